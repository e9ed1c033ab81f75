/*
 * Builds a full-width weather card over other apps for the first saved address, reading its
 * weather from storage. It fills in the date, time, temperatures, wind and rain chance, using the
 * location's time zone. showDialog binds the layout, sets up the window and fills the views, and
 * only then shows the card and records that it was shown today. A failure while filling drops the
 * card, so nothing appears. Buttons and taps dismiss the card, and some also open MainActivity;
 * dismissing a shown card calls the listener the caller passed in. showAd and
 * updateBackgroundHeight make the background taller to fit a banner.
 */
package com.evlelor.weather.live.local.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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

import com.google.android.gms.ads.AdView;
import com.htmlbuilder.HtmlBuilder;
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

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherNewsDialog {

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
    @BindView(R.id.tvWind)
    TextView tvWind;
    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;
    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;
    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;
    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;
    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;
    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;
    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;
    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;
    /**
     * Null until showDialog builds it, and again after dismissDialog.
     */
    private Dialog dialog;
    private Context context;

    private Unbinder unbinder;

    private WeatherEntity weatherEntity;
    private Address address;
    private Currently currently;

    /**
     * Milliseconds added to the current time when the date and hour are formatted.
     */
    private int timeZoneOffsetMs = 0;

    /**
     * Sizes in dp. The card is 326 dp wide; its content is 285 dp high when the turn-off hint may
     * show and 255 dp when it may not.
     */
    final int containerWidthDp = 326;
    final int heightFeatureOnDp = 285;
    final int heightFeatureOffDp = 255;
    final int bannerHeightSmallDp = 160;
    final int bannerHeightLargeDp = 180;
    /**
     * Extra background height once a banner is attached, e.g. 285 + 103 gives 388 dp.
     */
    final int adHeightDp = 103;

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Any exception is logged and swallowed. If nothing reaches the screen, for example when no
     * weather is saved for the first address, the dismiss listener is not called.
     */
    public void showDialog(Context context, DialogInterface.OnDismissListener onDismissListener) {
        try {
            this.context = context;

            // Inflated without a parent, so the size set on the window below decides the card's
            // width.
            View view = LayoutInflater.from(this.context).inflate(R.layout.view_weather_news, null);
            // The binding must be released with unbindViews once the card is gone.
            unbinder = ButterKnife.bind(this, view);

            HtmlBuilder html = new HtmlBuilder();
            // The hint is white description text, a space, then the settings label underlined in
            // blue; the whole view opens settings when tapped.
            html.font().color(Color.WHITE).text(context.getString(R.string.lbl_turn_off_feature_description)).close().text(" ");
            html.u().font().color(Color.parseColor("#42A8D0")).text(context.getString(R.string.lbl_app_settings)).close();

            // FROM_HTML_MODE_LEGACY exists from API 24 on; older releases use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvLinkToAppSettings.setText(Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvLinkToAppSettings.setText(Html.fromHtml(html.toString()));
            }


            // create dialog
            dialog = new Dialog(this.context);
            // Window features must be requested before setContentView, so the title is removed
            // first.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Not cancelable: back press and outside touches leave it open, so it closes only
            // through the buttons and taps below.
            dialog.setCancelable(false);

            dialog.setContentView(view);
            // A system-alert window lets the card appear from a service context with no activity
            // window behind it; showing it needs the overlay permission.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

            dialog.setOnDismissListener(onDismissListener);
            // Copies the current attributes and changes only size and gravity: full width, content
            // height, centered.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);

            // Filled before show(). A failure here drops the dialog, which is then not shown.
            updateWeatherViews();
            if (dialog == null) {
                return;
            }
            dialog.show();

            // The same check that sets the content and background heights decides whether the
            // turn-off hint shows.
            if (WeatherNewsHelper.canShowTurnOffDescription(this.context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }

            // Both are recorded only for a card that reached the screen; ScreenStateReceiver
            // checks the first before starting GetDataService again.
            WeatherNewsHelper.markNewsShownToday(this.context);

            WeatherNewsHelper.incrementTurnOffCount(this.context);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Called by the owner once the card is gone; unbinding the same binding a second time throws.
     */
    public void unbindViews() {
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * A null banner changes nothing; otherwise it goes into llAdsWeatherNews and the background
     * grows by adHeightDp.
     */
    public void showAd(AdView adView){
        if(adView != null){
            AdHelper.attachAdView(context, llAdsWeatherNews, adView);
            updateBackgroundHeight(adHeightDp);
        }
    }

    /**
     * height is the extra dp on top of the feature height. With the hint off, 255 + 103 = 358 dp
     * is converted to pixels.
     */
    public void updateBackgroundHeight(int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        int heightFeature;
        if (!WeatherNewsHelper.canShowTurnOffDescription(context)) {
            heightFeature = heightFeatureOffDp;
        } else {
            heightFeature = heightFeatureOnDp;
        }
        params.height = UtilsLib.convertDPtoPixel(context, heightFeature + height);
        ivBackgroundWeatherNews.setLayoutParams(params);
    }

    /**
     * Sets the content height and the card width from the dp constants before any data is filled
     * in.
     */
    private void layoutContent() {
        int heightFeature;
        if (!WeatherNewsHelper.canShowTurnOffDescription(context)) {
            heightFeature = heightFeatureOffDp;
        } else {
            heightFeature = heightFeatureOnDp;
        }
        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        contentParams.height = UtilsLib.convertDPtoPixel(context, heightFeature);
        llContentNews.setLayoutParams(contentParams);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        params.width = UtilsLib.convertDPtoPixel(context, containerWidthDp);
        containerWeatherNews.setLayoutParams(params);

    }


    public void updateWeatherViews() {
        // The card stays hidden until the stored weather and its first daily entry have been read.
        containerWeatherNews.setVisibility(View.GONE);
        layoutContent();

        // Reads the same first address and the same "lat,lng" key as GetDataService, so it shows
        // what that service stored.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            dismissDialog();
            return;
        }

        try {
            address = addressList.get(0);

            String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            weatherEntity = ApplicationModules.getInstance().getWeatherData(context, key);

            // A missing entity, current block or daily list throws here and ends in the catch
            // below, which drops the card.
            currently = weatherEntity.getCurrently();
            DataDay dataDay = weatherEntity.getDaily().getData().get(0);

            containerWeatherNews.setVisibility(View.VISIBLE);

            // UTC offset of the shown location in milliseconds
            try {
                // The offset is hours as text, e.g. "5.5" → 19800000 ms. A missing value or a
                // non-number keeps the previous value; the branch below replaces it in either case.
                timeZoneOffsetMs = (int) ((Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000));
            } catch (NumberFormatException | NullPointerException e) {
            }

            // The current-location address uses the device's zone; any other uses the entity's
            // zone ID, and an unknown ID gives GMT with offset 0. Example: raw +3600000 ms in
            // summer time with 3600000 ms savings gives 7200000 ms.
            if (address.isCurrentAddress) {
                int offset1 = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    offset1 += TimeZone.getDefault().getDSTSavings();
                }
                if (timeZoneOffsetMs != offset1) {
                    timeZoneOffsetMs = offset1;
                }
            } else {
                TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int offset1 = tz.getRawOffset();
                if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                    offset1 += tz.getDSTSavings();
                }
                if (timeZoneOffsetMs != offset1) {
                    timeZoneOffsetMs = offset1;
                }
            }


            int iconRes = WeatherUtils.getWeatherIconResource(currently.getIcon());

            // A summary containing "Humid" replaces the icon with the humidity drawable; the
            // background still follows the icon code.
            if (currently.getSummary().contains("Humid")) {
                iconRes = R.drawable.humidity;
            }
            ivBackgroundWeatherNews.setImageResource(BackgroundResolver.getBackgroundResource(currently.getIcon()));

            ivSummary.setImageResource(iconRes);

            tvDate.setText(DateFormatHelper.formatDateWithWeekday(context, timeZoneOffsetMs));

            // The 24-hour text is set first with an empty AM/PM field; the 12-hour setting then
            // overwrites both.
            tvHour.setText(DateFormatHelper.formatCurrentTimeWithOffset(timeZoneOffsetMs, "HH:mm"));
            tvHourType.setText("");

            if (WeatherUtils.is12HourFormat(context)) {
                tvHour.setText(DateFormatHelper.formatCurrentTimeWithOffset(timeZoneOffsetMs, "hh:mm"));
                tvHourType.setText(DateFormatHelper.formatCurrentTimeWithOffset(timeZoneOffsetMs, "a"));
            }

            tvSummary.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));

            tvAddressName.setText(address.getFormatted_address());

            // Stored temperatures are printed as they are when isFahrenheit holds, and are
            // otherwise passed through convertFahrenheitToCelsius. Each is rounded to a whole
            // number, e.g. 71.6 prints as 72.
            if (WeatherUtils.isFahrenheit(context)) {
                tvTemperature.setText("" + (Math.round(currently.getTemperature())));
                tvMinTemperature.setText("" + (Math.round(dataDay.getTemperatureMin())));
                tvMaxTemperature.setText("" + (Math.round(dataDay.getTemperatureMax())));

                tvTypeTemperature.setText("F");
            } else {
                tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature()))));
                tvMinTemperature.setText("" + (Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getTemperatureMin()))));
                tvMaxTemperature.setText("" + (Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getTemperatureMax()))));

                tvTypeTemperature.setText("C");
            }

            String windValue = WeatherWidgetProvider.getWindSpeedLabel(context, currently.getWindSpeed());
            String windDirection = WeatherUtils.getWindDirectionText(currently.getWindBearing(), context);

            // Reads as the speed label, a comma, then the direction text.
            tvWind.setText(windValue + ", " + windDirection);

            // The rain text is an optional "(type)" followed by a percent. A probability of "0.35"
            // gives "(label) 35%", or "35%" after trimming when there is no type.
            StringBuilder stringBuilder = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                stringBuilder.append("(");
                stringBuilder.append(WeatherUtils.getPrecipTypeLabel(context, currently.getPrecipType()));
                stringBuilder.append(")");

            }

            try {
                stringBuilder.append(" ");
                // A null probability counts as "0"; the cast truncates, so 0.359 gives 35.
                stringBuilder.append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                stringBuilder.append(" 0");
            }
            stringBuilder.append("%");
            final String value = stringBuilder.toString();
            tvRainProbability.setText(value.trim());
        } catch (Exception e) {
            // Any failure drops the card; before show() this makes showDialog return without
            // showing anything.
            dismissDialog();
            e.printStackTrace();
        }
    }

    /**
     * Stops the LockScreen service only when it is running.
     */
    private void stopLockScreenService() {
        if (WeatherUtils.isServiceRunning(context, LockScreen.class)) {
            try {
                context.stopService(new Intent(context, LockScreen.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dismissDialog() {
        // Dismissing a showing dialog fires the service's listener, which unbinds and stops the
        // service. Before show() the dialog is only dropped.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void openMainActivity() {
        stopLockScreenService();
        // MainActivity is started only when the app is not already active; the callers close the
        // card in either case.
        if (!BaseApplication.isActive()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Taps on the background since this card was created; it is never reset.
     */
    int tapCount = 0;

    // the app is opened from the second tap on
    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer() {
        tapCount++;
        if (tapCount >= 2) {
            // The activity is started before the dismissal, which, when the card was shown,
            // reaches the caller's listener.
            openMainActivity();
            dismissDialog();
        }
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {
        // Unlike onMoreDetails, the card is dismissed before the start. The OPEN_APP_SETTINGS
        // extra goes to MainActivity.
        stopLockScreenService();
        dismissDialog();
        if (!BaseApplication.isActive()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @OnClick(R.id.btn_got_it)
    void onGotIt() {
        // Only closes the card; the dismissal then reaches the caller's listener.
        dismissDialog();
    }

    @OnClick(R.id.btn_more_details)
    void onMoreDetails() {
        openMainActivity();
        dismissDialog();
    }
}
