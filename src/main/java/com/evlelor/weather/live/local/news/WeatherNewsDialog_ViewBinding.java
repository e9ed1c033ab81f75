/*
 * Attaches the WeatherNewsDialog layout's views to the dialog's fields and connects four clickable
 * views to the dialog's handler methods. The constructor looks up each required view in the source
 * hierarchy and casts it to the field's type. It keeps every clickable view in a private field so
 * that unbind can later remove that view's listener. unbind nulls the dialog's view fields and
 * clears those listeners, and it works once only, because a second call throws
 * IllegalStateException.
 */
package com.evlelor.weather.live.local.news;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.weather.customview.TextViewIos;

/**
 * The view fields of the dialog are filled by direct assignment, so they must be visible to this
 * class from the same package.
 */
public class WeatherNewsDialog_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; a null value is the sign that the bindings were
   * already cleared.
   */
  private WeatherNewsDialog target;

  /**
   * This is the same view as ivBackgroundWeatherNews, kept here only so unbind can remove its
   * click listener after the dialog field has been nulled.
   */
  private View viewBackgroundWeatherNews;

  private View viewLinkAppSettings;

  private View viewGotIt;

  private View viewMoreDetails;

  public WeatherNewsDialog_ViewBinding(WeatherNewsDialog target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from source, and the description string names
    // the field and the method in that error message.
    view = Utils.findRequiredView(source, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews' and method 'onClickContainer'");
    target.ivBackgroundWeatherNews = Utils.castView(view, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews'", ImageView.class);
    viewBackgroundWeatherNews = view;
    // ButterKnife's debouncing listener drops a second tap that arrives before the first one has
    // been handled, so a quick double tap calls onClickContainer once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickContainer();
      }
    });
    target.tvAddressName = Utils.findRequiredViewAsType(source, R.id.tv_address_name, "field 'tvAddressName'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.tvHour = Utils.findRequiredViewAsType(source, R.id.tvHour, "field 'tvHour'", TextView.class);
    target.tvHourType = Utils.findRequiredViewAsType(source, R.id.tvHourType, "field 'tvHourType'", TextView.class);
    target.tvTemperature = Utils.findRequiredViewAsType(source, R.id.tvTemperature, "field 'tvTemperature'", TextViewIos.class);
    target.tvTypeTemperature = Utils.findRequiredViewAsType(source, R.id.tvTypeTemperature, "field 'tvTypeTemperature'", TextView.class);
    // The layout id ivPrecipType is bound to the field ivSummary, so renaming either side means
    // changing this line too.
    target.ivSummary = Utils.findRequiredViewAsType(source, R.id.ivPrecipType, "field 'ivSummary'", ImageView.class);
    target.tvSummary = Utils.findRequiredViewAsType(source, R.id.tvSummary, "field 'tvSummary'", TextView.class);
    target.tvWind = Utils.findRequiredViewAsType(source, R.id.tvWind, "field 'tvWind'", TextView.class);
    target.tvRainProbability = Utils.findRequiredViewAsType(source, R.id.tv_rain_probability, "field 'tvRainProbability'", TextView.class);
    target.tvMaxTemperature = Utils.findRequiredViewAsType(source, R.id.tvMaxTemperature, "field 'tvMaxTemperature'", TextView.class);
    target.tvMinTemperature = Utils.findRequiredViewAsType(source, R.id.tvMinTemperature, "field 'tvMinTemperature'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings' and method 'onOpenAppSettings'");
    target.tvLinkToAppSettings = Utils.castView(view, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings'", TextView.class);
    viewLinkAppSettings = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenAppSettings();
      }
    });
    target.llAdsWeatherNews = Utils.findRequiredViewAsType(source, R.id.ll_ads_weather_news, "field 'llAdsWeatherNews'", LinearLayout.class);
    target.llTurnOffFeature = Utils.findRequiredViewAsType(source, R.id.ll_turn_off_feature, "field 'llTurnOffFeature'", LinearLayout.class);
    target.llContentNews = Utils.findRequiredViewAsType(source, R.id.ll_content_news, "field 'llContentNews'", LinearLayout.class);
    target.containerWeatherNews = Utils.findRequiredViewAsType(source, R.id.container_weather_news, "field 'containerWeatherNews'", CardView.class);
    // Got it and More details get only a listener and no dialog field, so viewGotIt and
    // viewMoreDetails hold the only references to them here.
    view = Utils.findRequiredView(source, R.id.btn_got_it, "method 'onGotIt'");
    viewGotIt = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGotIt();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_more_details, "method 'onMoreDetails'");
    viewMoreDetails = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMoreDetails();
      }
    });
  }

  @Override
  public void unbind() {
    WeatherNewsDialog target = this.target;
    // The guard makes a repeated unbind fail loudly instead of touching views that were already
    // released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBackgroundWeatherNews = null;
    target.tvAddressName = null;
    target.tvDate = null;
    target.tvHour = null;
    target.tvHourType = null;
    target.tvTemperature = null;
    target.tvTypeTemperature = null;
    target.ivSummary = null;
    target.tvSummary = null;
    target.tvWind = null;
    target.tvRainProbability = null;
    target.tvMaxTemperature = null;
    target.tvMinTemperature = null;
    target.tvLinkToAppSettings = null;
    target.llAdsWeatherNews = null;
    target.llTurnOffFeature = null;
    target.llContentNews = null;
    target.containerWeatherNews = null;

    // The anonymous listeners capture the dialog, so removing them is what stops these views from
    // keeping a reference to it after unbind.
    viewBackgroundWeatherNews.setOnClickListener(null);
    viewBackgroundWeatherNews = null;
    viewLinkAppSettings.setOnClickListener(null);
    viewLinkAppSettings = null;
    viewGotIt.setOnClickListener(null);
    viewGotIt = null;
    viewMoreDetails.setOnClickListener(null);
    viewMoreDetails = null;
  }
}
