/*
 * Draws the 5x3 weather widget. It picks the address for a widget instance, loads that address's
 * stored weather off the main thread, and fills a RemoteViews with the clock, date, current
 * conditions, sunrise and sunset, temperatures and precipitation before pushing it to
 * AppWidgetManager. updateAppWidget resolves the address through WidgetDataLoader, which also
 * persists the clamped position, then either shows the empty layout or starts a WeatherUpdateTask.
 * That task's onPostExecute calls bindWeatherViews on the main thread. bindWeatherViews also wires
 * the next, previous and refresh buttons and the list templates to broadcast intents, shows or
 * hides the refresh spinner from WidgetStore state, and may start a background refresh when data
 * is stale or missing. timeFormat, temperatureUnit, addressCount and dataLoader are inherited from
 * WeatherWidgetProvider.
 */
package com.evlelor.weather.live.local.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.activities.SettingActivity;
import com.evlelor.weather.live.local.util.BackgroundResolver;
import com.evlelor.weather.live.local.util.DateFormatHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.weather.DataDay;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.widgets.base.WeatherWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_5x3 extends WeatherWidgetProvider {

    /**
     * Holds only the most recently started task, shared across every widget id this provider
     * instance updates. A task for a different widget is replaced here without being cancelled.
     */
    private WeatherUpdateTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x3.class;
    }

    /**
     * Tests the base-class height checks in order (large, medium, compact) and uses the first that
     * passes, with the plain 5x3 layout as the fallback.
     */
    public int getLayoutId(Context context) {
        return fitsLargeHeight(context) ? R.layout.view_widget_5x3_note8 :
                fitsMediumHeight(context) ? R.layout.view_widget_5x3_s8 :
                        (fitsCompactHeight(context) ? R.layout.view_widget_5x3_hl : R.layout.view_widget_5x3);
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created on the first update and reused for later ones.
        if (dataLoader == null) {
            dataLoader = new WidgetDataLoader();
        }
        // This is -1 when the widget has no saved entry; loadAddress clamps it into range.
        int addressPosition = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address address = dataLoader.loadAddress(context, addressPosition, appWidgetId);
        // Built before the address check, but replaced by the empty layout when no address exists.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            views = buildEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } else {
            // Uses the same key format that loadAddress stored, so the weather lookup and the
            // refresh state match what WidgetStore holds for this widget.
            String location = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            // Starting a task cancels the previous one of the same widget, and a cancelled AsyncTask
            // never reaches onPostExecute.
            if (loadTask != null && loadTask.widgetId == appWidgetId) loadTask.cancel(true);
            // The task captures these views, the address and the key now, so a later position
            // change does not alter this run.
            loadTask = new WeatherUpdateTask(context, appWidgetManager, appWidgetId, views, address, location);
            // The string argument reaches doInBackground, but loadWeather does not use it; the
            // lookup uses the captured location.
            loadTask.execute("");
        }
    }

    /**
     * Carries everything bindWeatherViews needs, so the background lookup and the view binding use
     * the same widget, address and key.
     */
    private class WeatherUpdateTask extends AsyncTask<String, Integer, WeatherEntity> {

        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        public WeatherUpdateTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... uri) {
            // Runs on an AsyncTask worker thread, which keeps the getWeatherEntity storage read
            // off the main thread.
            return loadWeather(uri);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            // Runs on the main thread only for tasks that were not cancelled. The result is null
            // when nothing is stored for the key, and bindWeatherViews renders that case as
            // placeholders.
            onWeatherLoaded(result);
        }

        protected WeatherEntity loadWeather(String... uri) {
            return dataLoader.getWeatherEntity(context, location);
        }

        protected void onWeatherLoaded(WeatherEntity result) {
            bindWeatherViews(context, manager, widgetId, views, address, location, result);
        }

    }

    /**
     * Works in three phases: a device-clock baseline, then either weather data or "--"
     * placeholders, then click handlers and visibility, ending in a single updateAppWidget call.
     * needUpdate is set only in the no-data branch and later forces the refresh spinner on.
     */
    private void bindWeatherViews(Context context,
                                  AppWidgetManager appWidgetManager,
                                  int appWidgetId,
                                  RemoteViews views,
                                  Address address,
                                  String location,
                                  WeatherEntity weatherEntity) {
        int gmtOffset = 0;
        boolean needUpdate = false;

        // Baseline clock from the device time; it is overwritten with the location's own time when
        // weather data is present.
        views.setTextViewText(R.id.tv_widget_hour,
                UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type,
                "");
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        views.setTextViewText(R.id.tv_widget_date,
                getDateLabel(context, TimeZone.getDefault().getID()));

        views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        views.setImageViewResource(R.id.iv_default_background_widget,
                BackgroundResolver.getBackgroundResource(""));

        if (weatherEntity != null) {
            // The first daily entry is treated as today for sunrise, sunset, maximum and minimum.
            DataDay daily = weatherEntity.getDaily().getData().get(0);

            try {
                // The offset text is in hours and is converted to milliseconds, so "5.5" gives 5.5
                // × 3600000 = 19800000. The zone lookup below then replaces it; a parse failure
                // leaves 0.
                gmtOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                // For the device's own location the device zone wins, including daylight saving: a
                // raw offset of +1h plus 1h DST gives 7200000.
                if (address.isCurrentAddress) {
                    int offsetInMillis = TimeZone.getDefault()
                            .getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(
                            Calendar.getInstance().getTime())) {
                        offsetInMillis += TimeZone.getDefault().getDSTSavings();
                    }
                    if (gmtOffset != offsetInMillis) {
                        gmtOffset = offsetInMillis;
                    }
                } else {
                    // Other addresses use the zone id from the weather data; TimeZone.getTimeZone
                    // returns GMT for an unrecognised id, which gives an offset of 0.
                    TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int offsetInMillis = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        offsetInMillis += tz.getDSTSavings();
                    }
                    if (gmtOffset != offsetInMillis) {
                        gmtOffset = offsetInMillis;
                    }
                }

            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // Recomputes the date in the address's zone, replacing the device-zone date set
            // earlier.
            views.setTextViewText(R.id.tv_widget_date,
                    getDateLabel(context, weatherEntity.getTimezone()));
            // Humidity is a 0–1 fraction, so 0.63 shows as "63%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexLevel(context, weatherEntity.getCurrently().getUvIndex()));
            views.setTextViewText(R.id.tv_widget_address_name,
                    address.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_summary,
                    WeatherUtils.getLocalizedSummary(weatherEntity.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_widget_summary,
                    getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackgroundResource(weatherEntity.getCurrently().getIcon()));

            if (timeFormat.equals("12h")) {
                // Sunrise and sunset are in seconds and are scaled to milliseconds before
                // formatting with the offset.
                views.setTextViewText(R.id.tv_sunrise, DateFormatHelper.formatWithOffset(daily.getSunriseTime() * 1000L,
                        gmtOffset, "hh:mm a"));
                views.setTextViewText(R.id.tv_sunset, DateFormatHelper.formatWithOffset(daily.getSunsetTime() * 1000L,
                        gmtOffset, "hh:mm a"));

                views.setTextViewText(R.id.tv_widget_hour,
                        DateFormatHelper.formatCurrentTimeWithOffset(gmtOffset, "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type,
                        DateFormatHelper.formatCurrentTimeWithOffset(gmtOffset, "a"));
            } else {
                views.setTextViewText(R.id.tv_sunrise, DateFormatHelper.formatWithOffset(daily.getSunriseTime() * 1000L,
                        gmtOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_sunset, DateFormatHelper.formatWithOffset(daily.getSunsetTime() * 1000L,
                        gmtOffset, "HH:mm"));

                views.setTextViewText(R.id.tv_widget_hour,
                        DateFormatHelper.formatCurrentTimeWithOffset(gmtOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type,
                        "");
            }

            // Stored temperatures are Fahrenheit. For Celsius the value is rounded, converted,
            // then rounded again: 71.6 → 72 → 22.2 → 22.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_widget_temperature,
                        String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));

                views.setTextViewText(R.id.tv_widget_temp_unit, "C");

                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_widget_temperature,
                        String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");

                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData()
                        .get(0).getTemperatureMin()))));
            }
            // Clears any bitmap so the resource background set above is the one shown.
            views.setImageViewBitmap(R.id.iv_background_widget, null);

            // Builds text such as "(label) 40%": the precipitation-type label in parentheses
            // appears only when a type is present, followed by the probability. A probability of
            // "0.4" gives 40, null counts as "0", and unparsable text yields " 0%".
            StringBuilder rainChanceStrBld = new StringBuilder();

            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                rainChanceStrBld.append("(")
                        .append(WeatherUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType()))
                        .append(")");
            }

            try {
                rainChanceStrBld.append(" ")
                        .append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0"
                                : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainChanceStrBld.append(" ").append("0");
            }

            rainChanceStrBld.append("%");

            views.setTextViewText(R.id.tv_rain_probability, rainChanceStrBld.toString());
            views.setTextViewText(R.id.tv_wind, getWindSpeedLabel(context, weatherEntity.getCurrently().getWindSpeed()));
            // When the data is 30 minutes old or more (1800000 ms since getUpdatedTime) and the
            // device is online, a refresh starts; the older data is still drawn now.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime()
                    >= 30 * 60000 && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address,
                        null);
            }
            // Binds the list adapters, then signals a data change so the list rows reload.
            bindListAdapters(context, views, appWidgetId);

            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        } else {
            views.setTextViewText(R.id.tv_widget_address_name,
                    "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setTextViewText(R.id.tv_humidity, "--");
            views.setTextViewText(R.id.tv_uv_index, "--");
            views.setTextViewText(R.id.tv_wind, "--");
            views.setTextViewText(R.id.tv_rain_probability, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setTextViewText(R.id.tv_sunrise, "--");
            views.setTextViewText(R.id.tv_sunset, "--");

            views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackgroundResource(""));

            views.setTextViewText(R.id.tv_widget_temperature, "--");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");

            // Without data, a refresh is requested only when the key is not already in
            // WidgetStore.addressKeys and the device is online; the same flag later forces the
            // spinner on.
            if (!WidgetStore.addressKeys.contains(location)
                    && UtilsLib.isNetworkConnect(context)) {
                needUpdate = true;
            }

            if (needUpdate) {
                startRefreshService(context, address, null);
            }
        }

        // Each button gets a broadcast intent from the base class tagged with this widget id and
        // an action. The two list templates are completed per row by fill-in intents from the list
        // items.
        PendingIntent widgetNextButtonPendingIntent = createActionIntent(context,
                appWidgetId, "com.evlelor.weather.live.localWIDGET_NEXT");
        PendingIntent widgetPreviousButtonPendingIntent = createActionIntent(context,
                appWidgetId, "com.evlelor.weather.live.localWIDGET_PREVIOUS");
        PendingIntent widgetRefreshButtonPendingIntent = createActionIntent(context,
                appWidgetId, "com.evlelor.weather.live.localWIDGET_REFRESH");
        PendingIntent widgetHourlyNextPendingIntentTemplate = createActionIntent(context,
                appWidgetId, "com.evlelor.weather.live.local.WIDGET_HOURLY_NEXT");
        PendingIntent widgetDailyNextPendingIntentTemplate = createActionIntent(context,
                appWidgetId, "com.evlelor.weather.live.local.WIDGET_DAILY_NEXT");
        views.setOnClickPendingIntent(R.id.iv_next_widget,
                widgetNextButtonPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget,
                widgetPreviousButtonPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget,
                widgetRefreshButtonPendingIntent);
        views.setPendingIntentTemplate(R.id.widget_hourly_list,
                widgetHourlyNextPendingIntentTemplate);
        views.setPendingIntentTemplate(R.id.widget_daily_list,
                widgetDailyNextPendingIntentTemplate);
        // The spinner view gets its own intent with a fixed id of 11 instead of the widget id.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // With zero or one address there is nothing to cycle through, so both arrows are hidden.
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // The spinner replaces the refresh button while WidgetStore holds a non-empty location key
        // for this widget.
        if (WidgetStore.isWidgetRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Applied last, so a refresh started just above shows the spinner even before WidgetStore
        // marks the widget.
        if (needUpdate) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // Using the widget id as the action keeps each widget's intent distinct under Intent
        // equality, which ignores extras. Without it, FLAG_UPDATE_CURRENT with the shared request
        // code 0 would overwrite another widget's settings intent.
        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra("KEY_LOCATION_WIDGET",
                address.getFormatted_address());
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0,
                configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Layout used when no address exists: the device date and time, plus a tap target that opens
     * settings with the widget id passed as an extra.
     */
    public RemoteViews buildEmptyViews(Context context, int wId) {

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_empty);
        views.setTextViewText(
                R.id.tv_day_widget_empty,
                UtilsLib.getDateTime(System.currentTimeMillis(), "EEE" + ", "
                        + WeatherUtils.getDatePattern(context)));
        views.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(
                    R.id.tv_time_widget_empty,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(
                    R.id.tv_time_widget_empty,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent configIntent = new Intent(context,
                SettingActivity.class);
        // As in bindWeatherViews, the id-based action keeps this pending intent separate for each
        // widget.
        configIntent.setAction(String.valueOf(wId));

        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wId);

        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent configPendingIntent = PendingIntent.getActivity(
                context,
                0,
                configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.ll_widget_empty, configPendingIntent);
        return views;
    }


    @Override
    public int getRowCount() {
        return 3;
    }
}
