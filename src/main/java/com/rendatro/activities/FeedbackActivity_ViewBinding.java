/*
 * Binds FeedbackActivity's two text fields and its submit button to views from the source layout,
 * and clears them again in unbind.
 */
package com.rendatro.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rendatro.R;

public class FeedbackActivity_ViewBinding<T extends FeedbackActivity> implements Unbinder {
    protected T target;

    private View view_button_submit;

    @UiThread
    public FeedbackActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the view is missing or of another type, naming the
        // field in the message.
        target.text_email = Utils.findRequiredViewAsType(source, R.id.text_email, "field 'text_email'", EditText.class);
        target.text_message = Utils.findRequiredViewAsType(source, R.id.text_message, "field 'text_message'", EditText.class);
        view = Utils.findRequiredView(source, R.id.button_submit, "method 'onClick'");
        view_button_submit = view;
        // ButterKnife's debouncing listener ignores clicks that come in quick succession before
        // forwarding one to the activity's onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because target is cleared at the end of the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.text_email = null;
        target.text_message = null;

        view_button_submit.setOnClickListener(null);
        view_button_submit = null;

        this.target = null;
    }
}
