/*
 * Draws a 5x4 transparent weather widget with current conditions, local time, and hourly and daily
 * lists. updateAppWidget resolves the widget's saved address. With none, it shows a dashed
 * placeholder; otherwise it starts a WeatherLoadTask that reads the weather entity off the main
 * thread and hands it to fillViews on completion. fillViews writes either the weather fields or
 * dashes, starts a background refresh when data is stale or absent, wires the refresh button, list
 * templates and open-app click, and pushes the views to AppWidgetManager. Only the newest load
 * task is kept, so a new update for the same widget cancels the one still running.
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
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.util.DateFormatHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.widgets.WidgetDataLoader;
import com.evlelor.weather.live.local.widgets.WidgetStore;
import com.evlelor.weather.live.local.widgets.base.WeatherWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_5x4 extends WeatherWidgetProvider {
    /**
     * Holds only the most recent task across all widgets this provider updates; a task for another
     * widget is replaced without being cancelled and still completes.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    public int getLayoutId(Context context) {
        // The checks run from the largest height down, so the first matching size wins and the
        // plain layout is the fallback.
        if (fitsLargeHeight(context)) {
            return R.layout.view_widget_transparent_5x4_note8;
        } else if (fitsMediumHeight(context)) {
            return R.layout.view_widget_transparent_5x4_s8;
        } else if (fitsCompactHeight(context)) {
            return R.layout.view_widget_transparent_5x4_hl;
        } else {
            return R.layout.view_widget_transparent_5x4;
        }
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // dataLoader is created on the first update and reused afterwards, including by the load
        // task.
        if (dataLoader == null) {
            dataLoader = new WidgetDataLoader();
        }
        int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        final Address address = dataLoader.loadAddress(context, position, appWidgetId);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), this.getLayoutId(context));

        // With no address, the views built above go unused and the placeholder replaces the whole
        // widget.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
        } else {

            String key = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            // A cancelled AsyncTask does not reach onPostExecute, so the older task for this
            // widget cannot overwrite the newer result.
            if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, key);
            // The single empty string becomes the task's parameter array; loadWeather ignores it
            // and uses the key held by the task.
            loadTask.execute(new String[]{""});
        }
    }

    private void fillViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String key, WeatherEntity weatherEntity) {
        remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // Set from the device's zone first so the label exists even without weather data; it is
        // overwritten below with the data's zone.
        remoteViews.setTextViewText(R.id.tv_widget_day, this.getDateLabel(context, TimeZone.getDefault().getID()));
        boolean isAddressRefreshing = false;
        if (weatherEntity != null) {
            int offset = 0;
            try {
                // The reported offset is replaced by the zone's current offset, daylight saving included
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                // The device zone is used for the current address, and the data's named zone for
                // any other; e.g. a UTC+1 zone during one hour of daylight saving gives 7,200,000
                // ms.
                if (address.isCurrentAddress) {
                    int dstOffset = 0;
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        dstOffset = TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset != TimeZone.getDefault().getRawOffset() + dstOffset) {
                        offset = TimeZone.getDefault().getRawOffset() + dstOffset;
                    }
                } else {
                    // An unknown zone id makes TimeZone.getTimeZone return GMT, which gives an
                    // offset of 0.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int dstOffset = 0;
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        dstOffset = timeZone.getDSTSavings();
                    }
                    if (offset != timeZone.getRawOffset() + dstOffset) {
                        offset = timeZone.getRawOffset() + dstOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            remoteViews.setTextViewText(R.id.tv_widget_day, this.getDateLabel(context, weatherEntity.getTimezone()));
            remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.getLocalizedSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity is a fraction: 0.63 shows as "63%".
            remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexLevel(context, weatherEntity.getCurrently().getUvIndex()));
            int summaryIcon = getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon());
            remoteViews.setImageViewResource(R.id.iv_summary, summaryIcon);
            // Needs daily entry 0 and a numeric moon phase string; an exception here propagates
            // out of fillViews.
            remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
            if (temperatureUnit.equals("C")) {
                // The temperature is rounded in Fahrenheit, converted, then rounded again: 71.6
                // becomes 72, then 22.2, shown as 22.
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                // Fahrenheit values are shown rounded, as they are stored.
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // timeFormat "12h" splits hours and the AM/PM marker across two views; 24-hour mode
            // blanks the marker.
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_time, DateFormatHelper.formatCurrentTimeWithOffset(offset, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, DateFormatHelper.formatCurrentTimeWithOffset(offset, "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_time, DateFormatHelper.formatCurrentTimeWithOffset(offset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }

            StringBuilder strb_rain = new StringBuilder();
            // With a precipitation type, the text reads "(label) 40%"; without one, it starts with
            // a space, as in " 40%".
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                strb_rain.append("(");
                strb_rain.append(WeatherUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType()));
                strb_rain.append(")");
            }
            try {
                // A missing probability counts as "0"; "0.4" is scaled and truncated to 40, and
                // unparsable text shows 0.
                String tmp = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                strb_rain.append(" ").append((int) (Float.parseFloat(tmp) * 100));
            } catch (NumberFormatException e) {
                strb_rain.append(" ").append(0);
            }
            strb_rain.append("%");
            remoteViews.setTextViewText(R.id.tv_rain_probability, strb_rain.toString());
            remoteViews.setTextViewText(R.id.tv_wind, getWindSpeedLabel(context, weatherEntity.getCurrently().getWindSpeed()));

            // Data older than 30 minutes is refreshed when a network is available
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }
            // List adapters are bound and the lists refreshed only when weather data exists; the
            // no-data branch leaves the lists as they were.
            bindListAdapters(context, remoteViews, appWidgetId);
            WeatherUtils.refreshHourlyList(context, appWidgetId);
            WeatherUtils.refreshDailyList(context, appWidgetId);
        } else {
            // A refresh starts only for a key not already in WidgetStore.addressKeys and only with
            // a network connection; starting one turns on the spinner further down.
            if (!WidgetStore.addressKeys.contains(key) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                isAddressRefreshing = true;
            }
            // Without data, the date and time come from the device clock.
            remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            remoteViews.setTextViewText(R.id.tv_summary, "--");
            remoteViews.setTextViewText(R.id.tv_temp, "--");
            remoteViews.setTextViewText(R.id.tv_temp_max, "--");
            remoteViews.setTextViewText(R.id.tv_temp_min, "--");
            remoteViews.setTextViewText(R.id.tv_wind, "--");
            remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
            remoteViews.setTextViewText(R.id.tv_humidity, "--");
            remoteViews.setTextViewText(R.id.tv_uv_index, "--");
            int summaryIcon = R.drawable.ic_cloudy_max;
            remoteViews.setImageViewResource(R.id.iv_summary, summaryIcon);
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }

        }

        // Each action string marks one kind of click; row fill-in intents from the list factories
        // are merged into the hourly and daily templates.
        PendingIntent intentRefresh = this.createActionIntent(context, appWidgetId, "com.evlelor.weather.live.localWIDGET_REFRESH");
        PendingIntent intentListItemClickTemplate_hourlyList = this.createActionIntent(context, appWidgetId, "com.evlelor.weather.live.local.WIDGET_HOURLY_NEXT");
        PendingIntent intentListItemClickTemplate_dailyList = this.createActionIntent(context, appWidgetId, "com.evlelor.weather.live.local.WIDGET_DAILY_NEXT");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, intentRefresh);
        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, intentListItemClickTemplate_hourlyList);
        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, intentListItemClickTemplate_dailyList);

        // The animated refresh view gets its own pending intent, built with id 11 and action
        // "fake" instead of the widget id.
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, this.createActionIntent(context, 11, "fake"));

        // The animated icon replaces the refresh button while WidgetStore reports this widget as
        // refreshing.
        if (WidgetStore.isWidgetRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A refresh started in the no-data branch forces the animation even if WidgetStore does
        // not yet report it.
        if (isAddressRefreshing) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intentOpenApp = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct under Intent
        // equality, so with request code 0 each widget still gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes its extras.
        intentOpenApp.setAction(String.valueOf(appWidgetId));
        // address is non-null here, because updateAppWidget starts a load task only when an
        // address was found.
        intentOpenApp.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intentOpenApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intentOpenApp, PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    public RemoteViews buildPlaceholderViews(Context context, int widgetId) {
        // Uses the 4x2 layout rather than the one chosen by getLayoutId, and shows the
        // R.string.lbl_location_not_found text with dashes and the device time.
        RemoteViews mView = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        mView.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        mView.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        mView.setTextViewText(R.id.tv_summary, "--");
        mView.setTextViewText(R.id.tv_temp, "--");
        mView.setTextViewText(R.id.tv_temp_max, "--");
        mView.setTextViewText(R.id.tv_temp_min, "--");
        mView.setTextViewText(R.id.tv_wind, "--");
        mView.setTextViewText(R.id.tv_rain_probability, "--");
        mView.setTextViewText(R.id.tv_humidity, "--");
        mView.setTextViewText(R.id.tv_uv_index, "--");
        int summaryIcon = R.drawable.ic_cloudy_max;
        mView.setImageViewResource(R.id.iv_summary, summaryIcon);

        if (timeFormat.equals("12h")) {
            mView.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            mView.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            mView.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            mView.setTextViewText(R.id.tv_time_type, "");
        }

        Intent intentOpenApp = new Intent(context, SettingActivity.class);
        intentOpenApp.setAction(String.valueOf(widgetId));
        // Unlike the loaded view, this intent carries the widget id instead of an address and
        // omits FLAG_ACTIVITY_CLEAR_TASK.
        intentOpenApp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intentOpenApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mView.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intentOpenApp, PendingIntent.FLAG_UPDATE_CURRENT));

        return mView;
    }

    /**
     * A raw AsyncTask: doInBackground reads the cached weather on a worker thread, and
     * onPostExecute, on the main thread, passes it to fillViews together with the arguments stored
     * at construction.
     */
    private class WeatherLoadTask extends AsyncTask {
        private Context context;
        private AppWidgetManager appWidgetManager;
        /**
         * Compared in updateAppWidget to decide whether a newer update for the same widget cancels
         * this task.
         */
        private int appWidgetId;
        private RemoteViews remoteViews;
        private Address address;
        private String key;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String key) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.key = key;
        }

        protected WeatherEntity loadWeather(String... params) {
            // Uses the outer provider's dataLoader, which updateAppWidget creates before starting
            // any task.
            return WidgetTransparentProvider_5x4.this.dataLoader.getWeatherEntity(this.context, key);
        }

        protected void applyWeather(WeatherEntity weatherEntity) {
            fillViews(context, appWidgetManager, appWidgetId, remoteViews, address, key, weatherEntity);
        }

        @Override
        protected void onPostExecute(Object weather) {
            // A null result takes the dashed branch of fillViews.
            applyWeather((WeatherEntity) weather);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute receives a String[], so the cast of the varargs array holds.
            return loadWeather((String[]) params);
        }
    }
}
