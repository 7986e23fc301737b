/*
 * Binds the five view fields of BrowserFragment.FoundViewHolder from a layout view by resource id,
 * and clears them again. The constructor looks up and casts each view. unbind must then be called
 * at most once, and afterwards the holder's fields are null.
 */
package com.rendatro.fragments;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rendatro.R;

public final class BrowserFragment$FoundViewHolder_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and nulled by unbind; its null state is what marks the bindings as
     * already cleared.
     */
    private BrowserFragment.FoundViewHolder target;

    @UiThread
    public BrowserFragment$FoundViewHolder_ViewBinding(BrowserFragment.FoundViewHolder target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if source has no view with this id or the view is of
        // another type, and the quoted field name goes into that error.
        target.text_title = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'text_title'", TextView.class);
        target.image_thumbnail = Utils.findRequiredViewAsType(source, R.id.image_thumbnail, "field 'image_thumbnail'", ImageView.class);
        target.button_play = Utils.findRequiredViewAsType(source, R.id.button_play, "field 'button_play'", ImageButton.class);
        target.button_queue = Utils.findRequiredViewAsType(source, R.id.button_queue, "field 'button_queue'", ImageButton.class);
        target.button_options = Utils.findRequiredViewAsType(source, R.id.button_options, "field 'button_options'", ImageButton.class);
    }

    @Override
    public void unbind() {
        BrowserFragment.FoundViewHolder target = this.target;
        // A second unbind call lands here, because the first one nulled target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.text_title = null;
        target.image_thumbnail = null;
        target.button_play = null;
        target.button_queue = null;
        target.button_options = null;
    }
}
