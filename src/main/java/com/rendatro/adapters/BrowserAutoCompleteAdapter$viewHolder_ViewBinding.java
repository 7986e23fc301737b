/*
 * Fills the single text1 field of an autocomplete row holder when constructed and nulls it in
 * unbind. The stored target is cleared first, so a second unbind call throws
 * IllegalStateException.
 */
package com.rendatro.adapters;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public final class BrowserAutoCompleteAdapter$viewHolder_ViewBinding implements Unbinder {
  private BrowserAutoCompleteAdapter.viewHolder target;

  @UiThread
  public BrowserAutoCompleteAdapter$viewHolder_ViewBinding(BrowserAutoCompleteAdapter.viewHolder target,
      View source) {
    this.target = target;

    // Throws if the inflated row has no text1 view, or if that view is not a TextView.
    target.text1 = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'text1'", TextView.class);
  }

  @Override
  public void unbind() {
    BrowserAutoCompleteAdapter.viewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text1 = null;
  }
}
