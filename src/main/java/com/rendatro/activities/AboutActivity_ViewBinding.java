package com.rendatro.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rendatro.R;

public class AboutActivity_ViewBinding<T extends AboutActivity> implements Unbinder {
    protected T target;

    /**
     * Kept so unbind can detach the click listeners it set.
     */
    private View view_text_review;

    private View view_button_tour;

    @UiThread
    public AboutActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.text_about = Utils.findRequiredViewAsType(source, R.id.text_about, "field 'text_about'", TextView.class);
        target.text_version = Utils.findRequiredViewAsType(source, R.id.text_version, "field 'text_version'", TextView.class);
        view = Utils.findRequiredView(source, R.id.text_review, "method 'onClick'");
        view_text_review = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.button_tour, "method 'onIntro'");
        view_button_tour = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onIntro(p0);
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.text_about = null;
        target.text_version = null;

        view_text_review.setOnClickListener(null);
        view_text_review = null;
        view_button_tour.setOnClickListener(null);
        view_button_tour = null;

        this.target = null;
    }
}
