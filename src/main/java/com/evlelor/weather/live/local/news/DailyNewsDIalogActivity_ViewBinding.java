/*
 * Connects a DailyNewsDIalogActivity to the views of an inflated layout. The constructor looks up
 * each view by id, stores it in the matching field of the target and wires four click handlers to
 * the target's methods. unbind() reverses all of that. Views that carry a click handler are also
 * kept in this object's own fields, so unbind() can still detach their listeners after the
 * target's fields are cleared. The constructor runs once per view tree and unbind() once
 * afterwards; a second unbind() throws.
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

public class DailyNewsDIalogActivity_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind(), which uses the null value to detect a
     * repeated call.
     */
    private DailyNewsDIalogActivity target;
    /**
     * Held only so unbind() can reach the views whose listeners it must clear; each is null after
     * unbind().
     */
    private View viewBackgroundWeatherNews;
    private View viewLinkAppSettings;
    private View viewGotIt;
    private View viewMoreDetails;

    /**
     * Each required lookup throws when its id is missing from source, and the message names the
     * field or method that needed it, so a layout lacking any of these ids cannot be bound at all.
     */
    public DailyNewsDIalogActivity_ViewBinding(final DailyNewsDIalogActivity target, View source) {
        this.target = target;

        View view;
        // One lookup serves both the field and the click handler; castView then checks that the
        // view really is an ImageView.
        view = Utils.findRequiredView(source, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews' and method 'onClickContainer'");
        target.ivBackgroundWeatherNews = Utils.castView(view, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews'", ImageView.class);
        viewBackgroundWeatherNews = view;
        // The debouncing listener treats clicks handled before the main thread's next message as
        // one, which matters because onClickContainer counts taps.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickContainer();
            }
        });
        target.tvAddressName = Utils.findRequiredViewAsType(source, R.id.tv_address_name, "field 'tvAddressName'", TextView.class);
        target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
        target.tvHour = Utils.findRequiredViewAsType(source, R.id.tvHour, "field 'tvHour'", TextView.class);
        target.tvHourType = Utils.findRequiredViewAsType(source, R.id.tvHourType, "field 'tvHourType'", TextView.class);
        target.tvTemperature = Utils.findRequiredViewAsType(source, R.id.tvTemperature, "field 'tvTemperature'", TextViewIos.class);
        target.tvTypeTemperature = Utils.findRequiredViewAsType(source, R.id.tvTypeTemperature, "field 'tvTypeTemperature'", TextView.class);
        // The field name differs from the id here: ivSummary is bound to ivPrecipType.
        target.ivSummary = Utils.findRequiredViewAsType(source, R.id.ivPrecipType, "field 'ivSummary'", ImageView.class);
        target.tvSummary = Utils.findRequiredViewAsType(source, R.id.tvSummary, "field 'tvSummary'", TextView.class);
        target.tvWind = Utils.findRequiredViewAsType(source, R.id.tvWind, "field 'tvWind'", TextView.class);
        target.tvRainProbability = Utils.findRequiredViewAsType(source, R.id.tv_rain_probability, "field 'tvRainProbability'", TextView.class);
        target.tvMaxTemperature = Utils.findRequiredViewAsType(source, R.id.tvMaxTemperature, "field 'tvMaxTemperature'", TextView.class);
        target.tvMinTemperature = Utils.findRequiredViewAsType(source, R.id.tvMinTemperature, "field 'tvMinTemperature'", TextView.class);
        // The settings link is both a stored field and a click target, bound the same way as the
        // background image above.
        view = Utils.findRequiredView(source, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings' and method 'onOpenAppSettings'");
        target.tvLinkToAppSettings = Utils.castView(view, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings'", TextView.class);
        viewLinkAppSettings = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOpenAppSettings();
            }
        });
        target.llAdsWeatherNews = Utils.findRequiredViewAsType(source, R.id.ll_ads_weather_news, "field 'llAdsWeatherNews'", LinearLayout.class);
        target.llTurnOffFeature = Utils.findRequiredViewAsType(source, R.id.ll_turn_off_feature, "field 'llTurnOffFeature'", LinearLayout.class);
        target.llContentNews = Utils.findRequiredViewAsType(source, R.id.ll_content_news, "field 'llContentNews'", LinearLayout.class);
        target.containerWeatherNews = Utils.findRequiredViewAsType(source, R.id.container_weather_news, "field 'containerWeatherNews'", CardView.class);
        // btn_got_it and btn_more_details get no field on the target; only their handlers are
        // wired, and the view is kept here for unbind().
        view = Utils.findRequiredView(source, R.id.btn_got_it, "method 'onGotIt'");
        viewGotIt = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onGotIt();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_more_details, "method 'onMoreDetails'");
        viewMoreDetails = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onMoreDetails();
            }
        });
    }

    @Override
    public void unbind() {
        // Reads and clears target first, so a second call finds null and throws instead of
        // clearing twice.
        DailyNewsDIalogActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the target's fields drops its references to the view tree.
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

        // Listeners are detached because each anonymous handler holds the target, which would
        // otherwise stay reachable from the views.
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
