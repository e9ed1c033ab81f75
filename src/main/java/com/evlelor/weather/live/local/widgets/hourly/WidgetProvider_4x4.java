/*
 * Draws a 4x4 weather widget that shows the address saved for each widget instance. An update
 * finds the widget's address position and loads that address. With no address it pushes an empty
 * placeholder layout. Otherwise it starts a WeatherLoadTask, which reads the cached weather off
 * the main thread and then binds it on the main thread. Binding fills the clock, date,
 * temperatures, rain chance and humidity, may start a refresh when the data is stale or missing,
 * and wires the navigation, refresh and list click intents before pushing the views. All widget
 * ids this provider updates share the single loadTask field.
 */
package com.evlelor.weather.live.local.widgets.hourly;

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
import com.evlelor.weather.live.local.widgets.WidgetDataLoader;
import com.evlelor.weather.live.local.widgets.WidgetStore;
import com.evlelor.weather.live.local.widgets.base.WeatherWidgetProvider;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetProvider_4x4 extends WeatherWidgetProvider {
    /**
     * The last load started; a new update of the same widget cancels it.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x4.class;
    }

    /**
     * The height checks run in order (large, then medium, then compact), so the first one that
     * matches picks the layout; if none match, the plain 4x4 layout is used.
     */
    public int getLayoutId(Context context) {
        if (fitsLargeHeight(context)) {
            return R.layout.view_widget_4x4_note8;
        } else if (fitsMediumHeight(context)) {
            return R.layout.view_widget_4x4_s8;
        } else if (fitsCompactHeight(context)) {
            return R.layout.view_widget_4x4_hl;
        }
        return R.layout.view_widget_4x4;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The loader is created lazily on first update. It is kept in a provider field that the
        // background task later reads.
        if (dataLoader == null) {
            dataLoader = new WidgetDataLoader();
        }
        // The stored position selects which saved address this widget shows. A null address means
        // nothing is available for that position.
        int pos = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address address = dataLoader.loadAddress(context, pos, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            // With no address, the placeholder layout from buildEmptyViews replaces the whole
            // widget and no load task is started.
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
        } else {
            String location = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // Only a task for the same widget is cancelled. A task for another widget keeps
            // running, but the field is overwritten, so that task can no longer be cancelled from
            // here. Cancelling with AsyncTask means onPostExecute, and therefore binding, is
            // skipped for the old task.
            if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, location);
            // The string array argument reaches doInBackground, but fetchWeather ignores it and
            // uses the captured location.
            loadTask.execute(new String[]{""});
        }
    }

    /**
     * Runs on the main thread from onPostExecute. weatherEntity may be null when nothing is cached
     * for the location key.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager,
                                  int appWidgetId, RemoteViews remoteViews, Address address,
                                  String location, WeatherEntity weatherEntity) {
        // Clock, date, address and background are first set from device time and the default time
        // zone. When weather data exists, they are overwritten with the location's own time.
        int offset = 0;
        remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        remoteViews.setTextViewText(R.id.tv_widget_date, getDateLabel(context, TimeZone.getDefault().getID()));
        remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);
        boolean isAddressRefreshing = false;
        if (weatherEntity != null) {
            try {
                // The offset is in hours, as a decimal string, and is turned into milliseconds:
                // "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms. If parsing fails, the offset stays
                // 0.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
            remoteViews.setTextViewText(R.id.tv_widget_date, getDateLabel(context, weatherEntity.getTimezone()));
            remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatHelper.formatCurrentTimeWithOffset(offset, "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatHelper.formatCurrentTimeWithOffset(offset, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateFormatHelper.formatCurrentTimeWithOffset(offset, "a"));
            }
            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.getLocalizedSummary(weatherEntity.getCurrently().getSummary(), context));
            remoteViews.setImageViewResource(R.id.iv_widget_summary, getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
            // Temperatures are stored in Fahrenheit. For Celsius, the Fahrenheit value is rounded,
            // then converted, then rounded again, so 71.6 is passed to the conversion as 72. The
            // first daily entry supplies today's max and min, which requires that the daily list
            // is non-empty.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }
            remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            // The text is built as "(precip label) N%". With no precip type it starts with a
            // space, as in " 35%".
            StringBuilder chance_rain = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                chance_rain.append("(");
                chance_rain.append(WeatherUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType()));
                chance_rain.append(")");
            }
            try {
                // A null probability counts as 0. A fraction such as "0.35" becomes 35, truncated
                // by the int cast. An unparsable string appends 0.
                String value = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                chance_rain.append(" ").append((int) (Float.parseFloat(value) * 100));
            } catch (NumberFormatException e) {
                chance_rain.append(" 0");
            }
            chance_rain.append("%");
            remoteViews.setTextViewText(R.id.tv_widget_chance_of_rain, chance_rain.toString());
            // Humidity is a fraction, rounded after scaling: 0.634 shows as 63%.
            remoteViews.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100d)) + "%");
            // Refresh when the cached data is at least 30 minutes old
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }
            // List adapters are bound only when weather data exists; the no-data branch below
            // skips them.
            bindListAdapters(context, remoteViews, appWidgetId);
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        } else {
            // A refresh starts only if the location key is not already in WidgetStore.addressKeys
            // and a network is available. In that case the spinner is forced on further down.
            if (!WidgetStore.addressKeys.contains(location) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                isAddressRefreshing = true;
            }
            remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
            remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
            remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIconResource(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackgroundResource(""));
            remoteViews.setTextViewText(R.id.tv_widget_temperature, "");
            remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        }

        // The same five intents are wired whether or not weather was loaded, so navigation and
        // refresh work even while data is missing.
        PendingIntent pendingNextClickIntent = createActionIntent(context, appWidgetId, "com.evlelor.weather.live.localWIDGET_NEXT");
        PendingIntent pendingPreClickIntent = createActionIntent(context, appWidgetId, "com.evlelor.weather.live.localWIDGET_PREVIOUS");
        PendingIntent pendingRefreshIntent = createActionIntent(context, appWidgetId, "com.evlelor.weather.live.localWIDGET_REFRESH");
        PendingIntent pendingHourlyNextClickIntent = createActionIntent(context, appWidgetId, "com.evlelor.weather.live.local.WIDGET_HOURLY_NEXT");
        PendingIntent pendingDailyNextClickIntent = createActionIntent(context, appWidgetId, "com.evlelor.weather.live.local.WIDGET_DAILY_NEXT");
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingNextClickIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPreClickIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefreshIntent);
        // Clicks on list rows fire these templates only when each row supplies a fill-in intent.
        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, pendingHourlyNextClickIntent);
        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, pendingDailyNextClickIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // Previous and next arrows are hidden when at most one address is saved, since there is
        // nothing to switch to.
        if (addressCount <= 1) {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }
        // Only one of the static refresh icon and the animated refresh view is visible at a time,
        // chosen by the widget's refreshing state in WidgetStore.
        if (WidgetStore.isWidgetRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // A refresh started in this pass overrides the stored state, so the animation shows
        // immediately.
        if (isAddressRefreshing) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct. Otherwise
        // PendingIntent.getActivity, with request code 0 and FLAG_UPDATE_CURRENT, would return one
        // shared PendingIntent and overwrite its extras.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);
        // The only push of these views on the loaded path. Everything set above is lost if this
        // call is skipped.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Uses device time only, with the 12h or 24h format from timeFormat, since there is no address
     * to take a time zone from.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        // The day pattern is the weekday abbreviation followed by the user's date pattern from
        // WeatherUtils.
        String dateTime = "EEE, " + WeatherUtils.getDatePattern(context);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), dateTime));
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        // Unlike the loaded layout, this intent carries the widget id as an extra rather than an
        // address.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return remoteViews;
    }

    /**
     * The task holds the context and the views built for one update. It passes the cached weather
     * back into the provider's bindWeatherViews on the main thread.
     */
    private class WeatherLoadTask extends AsyncTask {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager,
                               int appWidgetId, RemoteViews views,
                               Address address, String location) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(Object[] objects) {
            return fetchWeather((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object weatherEntity) {
            onWeatherLoaded((WeatherEntity) weatherEntity);
        }

        protected WeatherEntity fetchWeather(String... strings) {
            // Reads the provider's dataLoader field from the background thread.
            return dataLoader.getWeatherEntity(context, location);
        }

        protected void onWeatherLoaded(WeatherEntity weatherEntity) {
            bindWeatherViews(context, appWidgetManager, appWidgetId, views, address, location, weatherEntity);
        }
    }
}
