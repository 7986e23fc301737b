/*
 * Binds and unbinds the fragment's view field. The constructor finds recycler_view in the inflated
 * view, checked to be an AutofitRecyclerView, and assigns it to the fragment. unbind clears that
 * field and the stored target, so a second unbind throws.
 */
package com.rendatro.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rendatro.R;

import lib.external.AutofitRecyclerView;

public class LocalFilesFragment_ViewBinding<T extends LocalFilesFragment> implements Unbinder {
  protected T target;

  @UiThread
  public LocalFilesFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.recycler_view = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recycler_view'", AutofitRecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.recycler_view = null;

    this.target = null;
  }
}
