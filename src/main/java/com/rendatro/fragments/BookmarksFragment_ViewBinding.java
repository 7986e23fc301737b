/*
 * Binds BookmarksFragment's recycler_view field to the AutofitRecyclerView with that id in the
 * given layout, and clears the field again on unbind.
 */
package com.rendatro.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rendatro.R;

import lib.external.AutofitRecyclerView;

public class BookmarksFragment_ViewBinding<T extends BookmarksFragment> implements Unbinder {
  protected T target;

  @UiThread
  public BookmarksFragment_ViewBinding(T target, View source) {
    this.target = target;

    // ButterKnife throws here if the id is absent from the layout or the view has another type.
    target.recycler_view = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recycler_view'", AutofitRecyclerView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of unbind, so a second unbind call reaches this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.recycler_view = null;

    this.target = null;
  }
}
