/*
 * Binds the three row views of a bookmarks view holder into its fields when constructed, and nulls
 * them again in unbind. Each lookup is required, so a missing view or a view of another type
 * throws during construction. The holder is kept only so unbind can clear it; unbind clears the
 * stored target first, so a second call throws IllegalStateException.
 */
package com.rendatro.adapters;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rendatro.R;

public final class BookmarksAdapter$ViewHolder_ViewBinding implements Unbinder {
  private BookmarksAdapter.ViewHolder target;

  @UiThread
  public BookmarksAdapter$ViewHolder_ViewBinding(BookmarksAdapter.ViewHolder target, View source) {
    this.target = target;

    target.text_title = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'text_title'", TextView.class);
    target.image_thumbnail = Utils.findRequiredViewAsType(source, R.id.image_thumbnail, "field 'image_thumbnail'", ImageView.class);
    target.button_remove = Utils.findRequiredViewAsType(source, R.id.button_remove, "field 'button_remove'", ImageView.class);
  }

  @Override
  public void unbind() {
    BookmarksAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text_title = null;
    target.image_thumbnail = null;
    target.button_remove = null;
  }
}
