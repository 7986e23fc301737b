package com.rendatro.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rendatro.R;

public class SubtitleFragment_ViewBinding<T extends SubtitleFragment> implements Unbinder {
    protected T target;

    @UiThread
    public SubtitleFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.list_view = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'list_view'", ListView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.list_view = null;

        this.target = null;
    }
}
