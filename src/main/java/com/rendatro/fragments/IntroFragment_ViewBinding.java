package com.rendatro.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rendatro.R;

public class IntroFragment_ViewBinding<T extends IntroFragment> implements Unbinder {
    protected T target;

    @UiThread
    public IntroFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.button_search = Utils.findRequiredViewAsType(source, R.id.button_search, "field 'button_search'", ImageButton.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.button_search = null;

        this.target = null;
    }
}
