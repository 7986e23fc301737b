/*
 * Binds the title, thumbnail and play views of a media row holder when constructed, and nulls them
 * in unbind. All three lookups are required, so a layout missing any of these ids, or holding
 * another view type under them, throws during construction. unbind clears the stored target first,
 * so calling it twice throws IllegalStateException.
 */
package com.rendatro.adapters;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rendatro.R;

public final class LiveStreamsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private LiveStreamsAdapter.ViewHolder target;

  @UiThread
  public LiveStreamsAdapter$ViewHolder_ViewBinding(LiveStreamsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.text_title = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'text_title'", TextView.class);
    target.image_thumbnail = Utils.findRequiredViewAsType(source, R.id.image_thumbnail, "field 'image_thumbnail'", ImageView.class);
    target.button_play = Utils.findRequiredViewAsType(source, R.id.button_play, "field 'button_play'", ImageView.class);
  }

  @Override
  public void unbind() {
    LiveStreamsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text_title = null;
    target.image_thumbnail = null;
    target.button_play = null;
  }
}
