/*
 * Binds the four row views of a local-files group holder when constructed and nulls them in
 * unbind. The title, thumbnail and letter views are required and throw if missing or of another
 * type, while the play button is optional. unbind clears the stored target first, so calling it
 * twice throws IllegalStateException.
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

public final class LocalFilesAdapter$viewHolder_ViewBinding implements Unbinder {
  private LocalFilesAdapter.viewHolder target;

  @UiThread
  public LocalFilesAdapter$viewHolder_ViewBinding(LocalFilesAdapter.viewHolder target, View source) {
    this.target = target;

    target.text_title = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'text_title'", TextView.class);
    // The optional lookup leaves the field null when the layout has no button_play, matching the
    // @Nullable field in the holder.
    target.button_play = Utils.findOptionalViewAsType(source, R.id.button_play, "field 'button_play'", ImageButton.class);
    target.image_thumbnail = Utils.findRequiredViewAsType(source, R.id.image_thumbnail, "field 'image_thumbnail'", ImageView.class);
    target.text_letter = Utils.findRequiredViewAsType(source, R.id.text_letter, "field 'text_letter'", TextView.class);
  }

  @Override
  public void unbind() {
    LocalFilesAdapter.viewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text_title = null;
    target.button_play = null;
    target.image_thumbnail = null;
    target.text_letter = null;
  }
}
