/*
 * Renders a one-row weather widget. updateAppWidget resolves the widget's address and builds
 * RemoteViews on a layout picked by screen height. Without an address it pushes buildErrorViews'
 * layout at once. Otherwise it starts a WeatherLoadTask, whose background step reads weather
 * through the inherited dataLoader and whose result goes to fillViews. fillViews sets the texts,
 * icon, clock, refresh buttons and settings click, and pushes the views. It also starts a refresh
 * when the weather is missing or 30 minutes old.
 */
package com.evlelor.weather.live.local.widgets.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.activities.SettingActivity;
import com.evlelor.weather.live.local.util.DateFormatHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.widgets.WidgetDataLoader;
import com.evlelor.weather.live.local.widgets.WidgetStore;
import com.evlelor.weather.live.local.widgets.base.WeatherWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_4x1 extends WeatherWidgetProvider {

    /**
     * A newer update of the same widget cancels its pending load. A cancelled AsyncTask does not
     * run onPostExecute, so an older result cannot overwrite a newer update.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x1.class;
    }

    /**
     * Checks run from the largest height down, and the first match wins; if no check matches, the
     * default layout is used.
     */
    public int getLayoutId(Context context) {
        if (this.fitsLargeHeight(context)) {
            return R.layout.view_widget_transparent_4x1_note8;
        } else if (this.fitsMediumHeight(context)) {
            return R.layout.view_widget_transparent_4x1_s8;
        } else if (this.fitsCompactHeight(context)) {
            return R.layout.view_widget_transparent_4x1_hl;
        }
        return R.layout.view_widget_transparent_4x1;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager widgetManager, int widgetId) {
        // The loader is created lazily and then shared with every WeatherLoadTask of this provider
        // instance.
        if (this.dataLoader == null) {
            this.dataLoader = new WidgetDataLoader();
        }
        int addressPosition = WidgetStore.getWidgetAddressPosition(context, widgetId);
        Address address = this.dataLoader.loadAddress(context, addressPosition, widgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // This date label uses the device's time zone and is set before any weather is loaded.
        views.setTextViewText(R.id.tv_widget_date, getDateLabel(context, TimeZone.getDefault().getID()));
        if (address == null) {
            widgetManager.updateAppWidget(widgetId, buildErrorViews(context, widgetId));
        } else {
            String keyLocation = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // Only a task for the same widget id is cancelled; a task for another widget is just
            // dropped from the field and still runs to completion.
            if (this.loadTask != null && this.loadTask.widgetId == widgetId)
                this.loadTask.cancel(true);
            this.loadTask = new WeatherLoadTask(context, widgetManager, widgetId, views, address, keyLocation);
            // The argument reaches loadWeather, which ignores it.
            this.loadTask.execute("");
        }
    }

    private void fillViews(Context context, AppWidgetManager widgetManager, int widgetId, RemoteViews views,
                           Address address, String key, WeatherEntity weather) {
        boolean autoRefresh = false;
        int timeOffset = 0;
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        if (weather != null) {
            try {
                // The weather offset in hours becomes milliseconds, then is replaced by the
                // current offset of the relevant zone including DST. For example, a zone with a
                // raw offset of +1 h during daylight time gives 3600000 + 3600000 = 7200000. Any
                // exception is logged and keeps the value reached so far, which is 0 if parsing
                // failed.
                timeOffset = (int) (Float.parseFloat(weather.getOffset()) * 60.0f * 60.0f * 1000.0f);
                // The current address uses the device's default zone, and any other address uses
                // the zone named by the weather data.
                if(address.isCurrentAddress) {
                    int currentTimeOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        currentTimeOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (timeOffset != currentTimeOffset) {
                        timeOffset = currentTimeOffset;
                    }
                }else{
                    TimeZone localTimeZone = TimeZone.getTimeZone(weather.getTimezone());
                    int currentTimeOffset = localTimeZone.getRawOffset();
                    if (localTimeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        currentTimeOffset += localTimeZone.getDSTSavings();
                    }
                    if (timeOffset != currentTimeOffset) {
                        timeOffset = currentTimeOffset;
                    }
                }
            }catch (Exception ex){
                DebugLog.loge(ex);
            }
            views.setTextViewText(R.id.tv_widget_day, getDateLabel(context, weather.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.getLocalizedSummary(weather.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_summary, getIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
            if (this.temperatureUnit.equals("C")) {
                // Values are rounded before conversion and again after it, so 71.6 is converted as
                // 72. The daily values come from the first day's entry, and an empty daily list
                // makes get(0) throw.
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                // The stored values are shown rounded; rounding a second time changes nothing.
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
            }
            if (this.timeFormat.equals("12h")) {
                // The 12h layout splits the clock into digits and an AM/PM marker, and 24h clears
                // the marker view.
                views.setTextViewText(R.id.tv_time, DateFormatHelper.formatCurrentTimeWithOffset(timeOffset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateFormatHelper.formatCurrentTimeWithOffset(timeOffset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateFormatHelper.formatCurrentTimeWithOffset(timeOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
            // A refresh is started when the cached data is at least 1800000 ms (30 minutes) old
            // and a network is available.
            if (System.currentTimeMillis() - weather.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }
        } else {
            // A location whose refresh failed (WidgetStore.addressKeys) is not fetched again here,
            // so repeated updates don't restart it.
            if (!WidgetStore.addressKeys.contains(key) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                // Makes the spinner visible further down even if WidgetStore does not yet mark
                // this widget as refreshing.
                autoRefresh = true;
            }
            // Without weather, the date and clock fall back to the device's current time with no
            // offset.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (this.timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
        }
        // The refresh icon fires this widget's refresh action; the animation icon gets a "fake"
        // action with id 11.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, widgetId, "com.evlelor.weather.live.localWIDGET_REFRESH"));
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // Exactly one of the refresh icon and its animation is visible, depending on WidgetStore's
        // refreshing state.
        if (WidgetStore.isWidgetRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        if (autoRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent intent = new Intent(context, SettingActivity.class);
        // Setting the action to the widget id makes each widget's intent distinct by filterEquals,
        // so request code 0 with FLAG_UPDATE_CURRENT does not share one PendingIntent across
        // widgets.
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Pushes the filled views; fillViews runs from onPostExecute, so this happens on the main
        // thread.
        widgetManager.updateAppWidget(widgetId, views);
    }

    public RemoteViews buildErrorViews(Context context, int widgetId) {
        // Always uses the 4x2 transparent layout instead of getLayoutId, shows "location not
        // found" with dashes and the device clock, and its click passes the widget id instead of
        // an address.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.tv_summary, "--");
        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (this.timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, "");
        }
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra("appWidgetId", widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return remoteViews;
    }

    /**
     * Carries everything fillViews needs across the thread switch; updateAppWidget reads its
     * widgetId to decide whether to cancel it.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Address address;
        private String addressKey;
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String addressKey) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.addressKey = addressKey;
        }

        protected WeatherEntity loadWeather(String... params) {
            // Runs on the background thread, using the provider's shared dataLoader.
            return dataLoader.getWeatherEntity(this.context, this.addressKey);
        }

        /**
         * Called from onPostExecute on the main thread, and also when the entity is null, in which
         * case fillViews shows the missing-data state.
         */
        protected void showWeather(WeatherEntity weatherEntity) {
            fillViews(this.context, this.manager, this.widgetId, this.views, this.address, this.addressKey, weatherEntity);
        }

        @Override
        protected final WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        @Override
        protected final void onPostExecute(WeatherEntity weather) {
            showWeather(weather);
        }
    }


}
