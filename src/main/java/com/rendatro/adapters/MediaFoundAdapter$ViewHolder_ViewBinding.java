/*
 * Wires the views of a MediaFoundAdapter.ViewHolder row to its fields and later releases them. The
 * constructor looks up six child views of the row by id and stores them on the holder. unbind
 * nulls those fields and the stored target, so each binding can be released once.
 */
package com.rendatro.adapters;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rendatro.R;

public final class MediaFoundAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MediaFoundAdapter.ViewHolder target;

  @UiThread
  public MediaFoundAdapter$ViewHolder_ViewBinding(MediaFoundAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup fails at once if the row layout lacks the id or the view is not of the given
    // class; the quoted string names the field in that error.
    target.text_title = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'text_title'", TextView.class);
    target.image_thumbnail = Utils.findRequiredViewAsType(source, R.id.image_thumbnail, "field 'image_thumbnail'", ImageView.class);
    target.text_type = Utils.findRequiredViewAsType(source, R.id.text_type, "field 'text_type'", TextView.class);
    target.button_play = Utils.findRequiredViewAsType(source, R.id.button_play, "field 'button_play'", ImageButton.class);
    target.button_queue = Utils.findRequiredViewAsType(source, R.id.button_queue, "field 'button_queue'", ImageButton.class);
    target.button_options = Utils.findRequiredViewAsType(source, R.id.button_options, "field 'button_options'", ImageButton.class);
  }

  @Override
  public void unbind() {
    MediaFoundAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is cleared before the fields, so any later unbind call fails the null check above
    // instead of running again on the holder.
    this.target = null;

    target.text_title = null;
    target.image_thumbnail = null;
    target.text_type = null;
    target.button_play = null;
    target.button_queue = null;
    target.button_options = null;
  }
}
