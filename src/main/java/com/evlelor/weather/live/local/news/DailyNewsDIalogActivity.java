/*
 * Shows a weather summary card for the first saved address in a separate overlay window above a
 * full-screen activity whose background closes it on touch, and it ends at once when the main app
 * is active. onCreate inflates the card, binds its views with ButterKnife, adds it to the
 * WindowManager only when overlay drawing is allowed, fills it through loadWeather, then records
 * the showing with WeatherNewsHelper and starts a banner ad load. The overlay and the activity
 * share one lifetime: finish and onDestroy both remove the overlay view, and any failure while
 * filling the card calls finish. Buttons and a double tap on the card either close it or open
 * MainActivity.
 */
package com.evlelor.weather.live.local.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.evlelor.weather.live.local.BaseApplication;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.util.AdHelper;
import com.evlelor.weather.live.local.util.BackgroundResolver;
import com.evlelor.weather.live.local.util.DateFormatHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.widgets.base.WeatherWidgetProvider;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.weather.Currently;
import com.evlelor.weather.live.local.models.weather.DataDay;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.service.LockScreen;
import com.evlelor.weather.live.local.weather.customview.TextViewIos;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.htmlbuilder.HtmlBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DailyNewsDIalogActivity extends Activity {
    private static ArrayList<Activity> openActivities = new ArrayList<>();
    WindowManager windowManager;
    /**
     * The inflated card; it sits in its own window added through windowManager, outside this
     * activity's content view, so it has to be removed explicitly.
     */
    View overlayView;
    View backgroundView;
    /**
     * True below API 23, where no overlay permission is checked here; otherwise the result of
     * Settings.canDrawOverlays.
     */
    boolean canDrawOverlays;
    private Context context;
    private Unbinder unbinder;
    //View
    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;
    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;
    @BindView(R.id.tv_address_name)
    TextView tvAddressName;
    @BindView(R.id.tvDate)
    TextView tvDate;
    @BindView(R.id.tvHour)
    TextView tvHour;
    @BindView(R.id.tvHourType)
    TextView tvHourType;
    @BindView(R.id.tvTemperature)
    TextViewIos tvTemperature;
    @BindView(R.id.tvTypeTemperature)
    TextView tvTypeTemperature;
    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;
    @BindView(R.id.tvSummary)
    TextView tvSummary;
    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;
    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;
    @BindView(R.id.tvWind)
    TextView tvWind;
    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;
    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;
    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;
    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;
    private Address address;
    private WeatherEntity weatherEntity;
    private Currently currently;
    /**
     * Offset in milliseconds passed to DateFormatHelper for every shown date and time; loadWeather
     * sets it before any formatting.
     */
    private int timeZoneOffset = 0;
    private AdView adView;
    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;
    /**
     * resizeLayout uses widthDp and the two content heights, picking 285 dp when the turn-off hint
     * row is shown and 255 dp otherwise.
     */
    final int widthDp = 326, heightWithFeatureDp = 285, heightWithoutFeatureDp = 255, heightDp160 = 160, heightDp180 = 180, heightDp103 = 103;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CheckAct", "onCreate " + BaseApplication.isActive());
        //finish if main app is running
        if (BaseApplication.isActive()) {
            // Returning before any view exists means finish() runs with windowManager, overlayView
            // and backgroundView still null; its try blocks absorb those failures.
            finish();
            return;
        }

        //view on background
        backgroundView = new View(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        backgroundView.setLayoutParams(params);
        backgroundView.setBackgroundColor(getResources().getColor(R.color.news_dialog));
        // Touches outside the card reach this full-screen view and close the popup; returning
        // false leaves the event unconsumed.
        backgroundView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                finish();
                return false;
            }
        });
        setContentView(backgroundView);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        context = this;
        // Inflated without a parent because it goes into a separate window; ButterKnife binds to
        // this view, so every @BindView field comes from view_weather_news.
        overlayView = layoutInflater.inflate(R.layout.view_weather_news, null);
        unbinder = ButterKnife.bind(this, overlayView);
        int layoutParamsType = 0;
        // API 26 and later need TYPE_APPLICATION_OVERLAY for app overlay windows; older versions
        // use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParamsType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Not focusable so keys such as back go to the activity, not touch-modal so touches
        // outside the card pass to the windows behind it where backgroundView closes the popup,
        // and show-when-locked so it can appear over the lock screen.
        int overlayFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutParamsType,
                overlayFlags,
                PixelFormat.TRANSLUCENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlays = Settings.canDrawOverlays(this);
        } else {
            canDrawOverlays = true;
        }

        // Without overlay permission the card is never added, yet loadWeather and the rest of
        // onCreate still run and the activity shows only backgroundView.
        if (canDrawOverlays) {
            windowManager.addView(overlayView, localLayoutParams);
        }
        // loadWeather may call finish(), but that does not stop this method, so the hint, the
        // counters and the ad load below still run.
        loadWeather();
        // Builds white description text, a space, then an underlined colored settings label; from
        // API 24 Html.fromHtml takes the legacy mode flag, earlier versions use the one-argument
        // form.
        HtmlBuilder htmlLink = new HtmlBuilder();
        htmlLink.font()
                .color(Color.WHITE)
                .text(context.getString(R.string.lbl_turn_off_feature_description))
                .close()
                .text(" ");
        htmlLink.u().font()
                .color(Color.parseColor("#42A8D0"))
                .text(context.getString(R.string.lbl_app_settings))
                .close();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvLinkToAppSettings.setText(Html.fromHtml(htmlLink.toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvLinkToAppSettings.setText(Html.fromHtml(htmlLink.toString()));
        }

        // Checked before incrementTurnOffCount below, so the hint's visibility reflects the count
        // from before this showing.
        if (WeatherNewsHelper.canShowTurnOffDescription(context)) {
            llTurnOffFeature.setVisibility(View.VISIBLE);
        } else {
            llTurnOffFeature.setVisibility(View.GONE);
        }
        WeatherNewsHelper.incrementTurnOffCount(context);
        WeatherNewsHelper.markNewsShownToday(context);
        // Starts with the retry_0 ad unit; failures move on to retry_1 and then retry_2 inside
        // loadBannerAd.
        loadBannerAd(getString(R.string.banner_medium_ad_weather_news_retry_0));
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the ButterKnife bindings first; the overlay removal is wrapped because finish()
        // may already have removed it, or windowManager may be null when onCreate returned early.
        if (unbinder != null) {
            unbinder.unbind();
        }

        try {
            windowManager.removeView(overlayView);
            windowManager.removeViewImmediate(overlayView);
            overlayView = null;
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {

            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @OnClick(R.id.btn_got_it)
    void onGotIt() {
        finish();
    }

    /**
     * Opening the main app also stops the LockScreen service and finishes this popup, see
     * openMainActivity.
     */
    @OnClick(R.id.btn_more_details)
    void onMoreDetails() {
        openMainActivity();
    }

    /**
     * Counts failed loads since the last success: 0 means retry_0 is loading, 1 retry_1, 2
     * retry_2.
     */
    private int adRetryCount = 0;

    /**
     * Loads a large banner only with ad consent and a network connection; otherwise the ad slot
     * stays empty and no retry starts.
     */
    private void loadBannerAd(final String adsId) {
        if (AdHelper.hasAdConsent(DailyNewsDIalogActivity.this) && UtilsLib.isNetworkConnect(context)) {
            adView = AdHelper.createLargeBannerAd(context, adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Hidden on failure so the card shows no empty banner space.
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---" +
                            "\nadsId: " + adsId +
                            "\nretryadsnews: " + adRetryCount +
                            "\n---");
                    // Trace: first failure at count 0 sets count 1 and loads retry_1; the second
                    // sets count 2 and loads retry_2; the third sees 2, not below 2, resets to 0
                    // and starts no further load.
                    if (adRetryCount < 2) {//retry twice more
                        if (adView != null) {
                            // Detaching the failed banner before the next attempt keeps a single
                            // AdView in llAdsWeatherNews.
                            if (adView.getParent() != null) {
                                ((ViewGroup) adView.getParent()).removeView(adView);
                            }
                        }
                        adRetryCount++;
                        if (adRetryCount == 1) {
                            loadBannerAd(getString(R.string.banner_medium_ad_weather_news_retry_1));
                        } else if (adRetryCount == 2) {
                            loadBannerAd(getString(R.string.banner_medium_ad_weather_news_retry_2));
                        }
                    } else {
                        adRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A success resets the counter, so a later failure begins again with retry_1.
                    adRetryCount = 0;
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Each banner, a retry's too, takes the card's ad slot while the popup is open.
            if (!isFinishing()) {
                AdHelper.attachAdView(context, llAdsWeatherNews, adView);
            }
        }
    }

    /**
     * Sets the content height to 285 or 255 dp depending on the turn-off hint, and the card width
     * to 326 dp, each converted to pixels.
     */
    private void resizeLayout() {
        int heightLayout = heightWithoutFeatureDp;
        if (!WeatherNewsHelper.canShowTurnOffDescription(context)) {
            heightLayout = heightWithoutFeatureDp;
        } else {
            heightLayout = heightWithFeatureDp;
        }
        // Both casts require the parents of llContentNews and containerWeatherNews to be
        // RelativeLayouts, or they throw ClassCastException.
        RelativeLayout.LayoutParams paramsContentWeatherNews = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        paramsContentWeatherNews.height = UtilsLib.convertDPtoPixel(context, heightLayout);
        llContentNews.setLayoutParams(paramsContentWeatherNews);
        RelativeLayout.LayoutParams paramsContainerWeatherNews = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        paramsContainerWeatherNews.width = UtilsLib.convertDPtoPixel(context, widthDp);
        containerWeatherNews.setLayoutParams(paramsContainerWeatherNews);
    }

    public void loadWeather() {
        // Hidden until the address, weather entity and first daily entry are read; it becomes
        // visible before the text is filled, and any later exception ends in finish().
        containerWeatherNews.setVisibility(View.GONE);
        resizeLayout();
        List<Address> addressList = ApplicationModules.getAddressList(context);
        // With no saved address there is nothing to show, so the popup closes at once.
        if (addressList == null || addressList.isEmpty()) {
            finish();
            return;
        }
        try {
            // Only the first saved address is shown; its coordinates joined as "lat,lng" form the
            // key for the stored weather data.
            address = addressList.get(0);
            String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            // A null geometry, weather entity or daily data, or an empty daily list, throws here
            // and is caught at the end, which finishes the activity.
            weatherEntity = ApplicationModules.getInstance().getWeatherData(context, key);
            currently = weatherEntity.getCurrently();
            DataDay dataDay = weatherEntity.getDaily().getData().get(0);
            containerWeatherNews.setVisibility(View.VISIBLE);
            try {
                // The offset is in hours, so "5.5" gives 5.5 * 3,600,000 = 19,800,000 ms. A missing
                // or unparseable value keeps the previous offset, and both branches below
                // overwrite it anyway.
                timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException | NullPointerException e) {
            }
            // Each branch adds DST savings when now falls in daylight time; e.g. a zone with a raw
            // offset of 1 h in summer time gives 3,600,000 + 3,600,000 = 7,200,000 ms.
            if (address.isCurrentAddress) {
                int offset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    offset += TimeZone.getDefault().getDSTSavings();
                }
                if (timeZoneOffset != offset) {
                    timeZoneOffset = offset;
                }
            } else {
                // TimeZone.getTimeZone falls back to GMT for an unknown id, giving an offset of 0;
                // a null zone name throws and finishes the popup.
                TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int offset2 = timeZone.getRawOffset();
                if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    offset2 += timeZone.getDSTSavings();
                }
                if (timeZoneOffset != offset2) {
                    timeZoneOffset = offset2;
                }
            }
            int icon = WeatherUtils.getWeatherIconResource(currently.getIcon());
            // A summary containing "Humid" swaps the icon for the humidity drawable, while the
            // background is still chosen from the icon code.
            int image = currently.getSummary().contains("Humid") ? R.drawable.humidity : icon;
            ivBackgroundWeatherNews.setImageResource(BackgroundResolver.getBackgroundResource(currently.getIcon()));
            ivSummary.setImageResource(image);
            // Formatted with the chosen offset so the card shows the address's local time, which
            // may differ from the device's.
            tvDate.setText(DateFormatHelper.formatDateWithWeekday(context, timeZoneOffset));
            // The 24-hour text and an empty AM/PM label are set first; the 12-hour setting then
            // overwrites both, e.g. 14:05 becomes 02:05 plus the marker from pattern "a".
            tvHour.setText(DateFormatHelper.formatCurrentTimeWithOffset(timeZoneOffset, "HH:mm"));
            tvHourType.setText("");
            if (WeatherUtils.is12HourFormat(context)) {
                tvHour.setText(DateFormatHelper.formatCurrentTimeWithOffset(timeZoneOffset, "hh:mm"));
                tvHourType.setText(DateFormatHelper.formatCurrentTimeWithOffset(timeZoneOffset, "a"));
            }
            tvSummary.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));
            tvAddressName.setText(address.getFormatted_address());
            // Stored temperatures are in Fahrenheit: shown rounded as-is for Fahrenheit, otherwise
            // converted then rounded, e.g. 68.0 becomes 20; only the current value goes through
            // formatTemperature.
            if (WeatherUtils.isFahrenheit(context)) {
                tvTemperature.setText(Math.round(currently.getTemperature()) + "");
                tvMinTemperature.setText(Math.round(dataDay.getTemperatureMin()) + "");
                tvMaxTemperature.setText(Math.round(dataDay.getTemperatureMax()) + "");
                tvTypeTemperature.setText("F");
            } else {
                tvTemperature.setText(WeatherUtils.formatTemperature(Math.round((WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())))));
                tvMinTemperature.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                tvMaxTemperature.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
                tvTypeTemperature.setText("C");
            }
            // Shown as "<speed label>, <direction text>", both built by helpers from the current
            // block.
            String windSpeed = WeatherWidgetProvider.getWindSpeedLabel(context, currently.getWindSpeed());
            String windBearing = WeatherUtils.getWindDirectionText(currently.getWindBearing(), context);
            tvWind.setText(windSpeed + ", " + windBearing);

            // Builds text such as "(label) 40%" from a probability of "0.4": 0.4 * 100 = 40, and
            // the int cast truncates any fraction.
            StringBuilder rainText = new StringBuilder();
            // An empty type leaves out the bracket part, and the final trim removes the leading
            // space added before the number.
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType()))
                rainText.append("(" + WeatherUtils.getPrecipTypeLabel(context, currently.getPrecipType()) + ")");
            try {
                // A null probability counts as "0" and an unparseable one prints 0, so the label
                // always ends with a number and "%".
                String precipProbability = currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability();
                rainText.append(" ");
                rainText.append((int) (Float.parseFloat(precipProbability) * 100));
            } catch (NumberFormatException e) {
                rainText.append(" " + 0);
            }
            rainText.append("%");
            tvRainProbability.setText(rainText.toString().trim());
        } catch (Exception e) {
            // Any failure while reading data or filling views closes the popup instead of leaving
            // a partial card.
            finish();
            e.printStackTrace();
        }
    }

    /**
     * Overridden so every exit, including the early return in onCreate and failures in
     * loadWeather, tries to tear down the overlay window first; each step is guarded because
     * fields may still be null.
     */
    @Override
    public void finish() {
        //reset UI
        try {
            windowManager.removeView(overlayView);
            windowManager.removeViewImmediate(overlayView);
            overlayView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The background is cleared to transparent before super.finish() runs.
        try {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.transparent));
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finish();
        Log.d("CheckAct", "finish");
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {
    }

    /**
     * tapCount is never reset here, so the second tap and any later one opens the main app.
     */
    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer() {
        tapCount += 1;
        if (tapCount >= 2) {
            openMainActivity();
        }
    }

    int tapCount = 0;

    /**
     * A failure to stop the service is only logged, so opening the main app still goes ahead.
     */
    private void stopLockScreenService() {
        try {
            Intent lockScreenService = new Intent(context, LockScreen.class);
            context.stopService(lockScreenService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the LockScreen service, starts MainActivity, then finishes this popup.
     */
    private void openMainActivity() {
        stopLockScreenService();
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK with CLEAR_TOP starts MainActivity and clears any activities above an existing
        // instance of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        finish();
    }
}
