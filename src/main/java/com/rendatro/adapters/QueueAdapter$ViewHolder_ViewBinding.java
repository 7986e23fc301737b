/*
 * Connects the views of one queue row to the fields of a QueueAdapter.ViewHolder and later
 * disconnects them. The constructor finds each view by id inside the row view and casts it to the
 * field's type. Required views must exist. Optional views leave their field null when the layout
 * lacks them. unbind clears every field and can run only once.
 */
package com.rendatro.adapters;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rendatro.R;

public final class QueueAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder whose fields were filled. unbind sets this to null, which is how a second unbind
   * call is detected.
   */
  private QueueAdapter.ViewHolder target;

  @UiThread
  public QueueAdapter$ViewHolder_ViewBinding(QueueAdapter.ViewHolder target, View source) {
    this.target = target;

    // A required lookup fails when the id is missing from the row layout or has another view type.
    // The quoted field name goes into that error message.
    target.image_thumbnail = Utils.findRequiredViewAsType(source, R.id.image_thumbnail, "field 'image_thumbnail'", ImageView.class);
    target.image_status = Utils.findRequiredViewAsType(source, R.id.image_status, "field 'image_status'", ImageView.class);
    target.text_title = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'text_title'", TextView.class);
    // An optional lookup leaves the field null when the id is absent. This is why the adapter
    // checks text_type, button_options and image_subtitle for null before using them.
    target.text_type = Utils.findOptionalViewAsType(source, R.id.text_type, "field 'text_type'", TextView.class);
    target.text_chrono = Utils.findRequiredViewAsType(source, R.id.text_chrono, "field 'text_chrono'", TextView.class);
    target.button_play = Utils.findRequiredViewAsType(source, R.id.button_play, "field 'button_play'", ImageButton.class);
    target.button_options = Utils.findOptionalViewAsType(source, R.id.button_options, "field 'button_options'", ImageButton.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.image_subtitle = Utils.findOptionalViewAsType(source, R.id.image_subtitle, "field 'image_subtitle'", ImageView.class);
  }

  @Override
  public void unbind() {
    QueueAdapter.ViewHolder target = this.target;
    // Unbinding twice throws here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image_thumbnail = null;
    target.image_status = null;
    target.text_title = null;
    target.text_type = null;
    target.text_chrono = null;
    target.button_play = null;
    target.button_options = null;
    target.progress = null;
    target.image_subtitle = null;
  }
}
