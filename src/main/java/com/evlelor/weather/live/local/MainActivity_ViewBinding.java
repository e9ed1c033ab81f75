/*
 * Binds MainActivity's loading FrameLayout from a source view at construction and clears it on
 * unbind.
 */
package com.evlelor.weather.live.local;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Throws if progress_loading is missing from the source view or is not a FrameLayout.
    target.mProgressLoading = Utils.findRequiredViewAsType(source, R.id.progress_loading, "field 'mProgressLoading'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // The target is nulled on the first unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressLoading = null;
  }
}
