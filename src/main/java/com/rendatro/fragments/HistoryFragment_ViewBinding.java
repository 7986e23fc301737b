package com.rendatro.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rendatro.R;

public class HistoryFragment_ViewBinding<T extends HistoryFragment> implements Unbinder {
    protected T target;

    @UiThread
    public HistoryFragment_ViewBinding(T target, View source) {
        this.target = target;

        target._recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field '_recyclerView'", RecyclerView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target._recyclerView = null;

        this.target = null;
    }
}
