/*
 * Assigns a PagerWidgetGuideItem's image and text views from its inflated layout, failing when
 * either id is missing or of the wrong type, and clears both fields on unbind().
 */
package com.evlelor.weather.live.local.widget_guide;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evlelor.weather.live.local.R;

public class PagerWidgetGuideItem_ViewBinding implements Unbinder {
  private PagerWidgetGuideItem target;

  public PagerWidgetGuideItem_ViewBinding(PagerWidgetGuideItem target, View source) {
    this.target = target;

    target.ivStepOfGuide = Utils.findRequiredViewAsType(source, R.id.iv_step_of_guide, "field 'ivStepOfGuide'", AppCompatImageView.class);
    target.tvStepDescription = Utils.findRequiredViewAsType(source, R.id.tv_step_description, "field 'tvStepDescription'", TextView.class);
  }

  @Override
  public void unbind() {
    PagerWidgetGuideItem target = this.target;
    // A second unbind() call throws, since target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivStepOfGuide = null;
    target.tvStepDescription = null;
  }
}
