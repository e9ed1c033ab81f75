/*
 * Renders the 4x3 weather widget, which shows current conditions together with hourly and daily
 * lists. updateAppWidget picks the widget's saved address and shows a separate empty layout when
 * there is none. Otherwise it runs a WeatherLoadTask whose result goes to bindWeatherViews, which
 * fills and pushes the RemoteViews. When weather is present, the lists get their adapters and a
 * data-changed notice; clicks on list rows use pending-intent templates. Local time here comes
 * only from the offset the weather data reports.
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
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.util.BackgroundResolver;
import com.evlelor.weather.live.local.util.DateFormatHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.widgets.base.WeatherWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetProvider_4x3 extends WeatherWidgetProvider {

    /**
     * Each update cancels the previous load of the same widget.
     */
    private  WeatherLoadTask loadTask = null;
    @Override
    public Class getWidgetClass( )
    {
        return WidgetProvider_4x3.class;
    }

    /**
     * Height checks run from tallest to most compact; the first match wins, and the plain 4x3
     * layout is the fallback.
     */
    public int getLayoutId(Context context) {
        if(fitsLargeHeight(context))
            return R.layout.view_widget_4x3_note8;
        else if(fitsMediumHeight(context))
            return R.layout.view_widget_4x3_s8;
        else if(fitsCompactHeight(context))
            return R.layout.view_widget_4x3_hl;
        else
            return R.layout.view_widget_4x3;
    }

    @Override
    public void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily because WeatherLoadTask reads dataLoader from this instance on its worker
        // thread.
        if (this.dataLoader == null) {
            this.dataLoader = new WidgetDataLoader();
        }
        final int index = WidgetStore.getWidgetAddressPosition(context, appWidgetId);


        // A null address means no saved location for this position, so the empty layout is pushed
        // at once with no background load.
        final Address address = this.dataLoader.loadAddress(context, index,appWidgetId);
        final RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, this.buildEmptyViews(context, appWidgetId));
        } else {
            // The key from latitude and longitude feeds dataLoader.getWeatherEntity and the
            // WidgetStore.addressKeys check.
            final String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // Only a pending task for the same widget is cancelled, so its onPostExecute never
            // runs and cannot overwrite the newer views. The field then refers only to the new
            // task.
            if (loadTask != null && loadTask.widgetId == appWidgetId)
                loadTask.cancel(true);
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, locationKey);
            loadTask.execute("");
        }
    }

    /**
     * Carries one widget update from the worker thread back to the main thread. Being non-static,
     * it uses the outer provider's dataLoader and bindWeatherViews.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        /**
         * Read by updateAppWidget to decide whether a newer update for the same widget cancels
         * this task.
         */
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // May return null, which leads bindWeatherViews to its placeholder branch.
            return dataLoader.getWeatherEntity(context, location);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread for any result, null included, as long as the task was not
            // cancelled.
            bindWeatherViews(context, appWidgetManager, widgetId, views, address, location, weatherEntity);

        }
    }

    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String location, WeatherEntity weatherEntity) {
        // Device-clock time and date are set first as the fallback when no weather is available.
        // The non-null branch replaces them with the location's time.
        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        views.setTextViewText(R.id.tv_widget_hour_type, "");

        views.setTextViewText(R.id.tv_widget_date, getDateLabel( context,TimeZone.getDefault().getID() ));
        views.setTextViewText(R.id.tv_widget_address_name,  address.getFormatted_address());
        // A fixed default background, replaced by one chosen from the icon code once weather is
        // present.
        views.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);
        // Set only after a refresh is started for missing weather, so the spinner shows even
        // before WidgetStore marks the widget.
        boolean shouldRefreshIfNull = false;
        if (weatherEntity != null) {
        	int offset=0;
      	  try
      	  { 
      		  // Only the reported offset in hours is used, with no time-zone or DST correction.
      		  // "-3" becomes -10,800,000 ms. If parsing fails, offset stays 0 and the clock shows
      		  // UTC.
      		  offset=(int)(Float.parseFloat(weatherEntity.getOffset())*60*60*1000);
			  
      	  }
      	  catch(Exception e){DebugLog.loge(e);}
      	  // The date label uses the location's time zone string rather than the device zone.
      	  views.setTextViewText(R.id.tv_widget_date, getDateLabel( context,weatherEntity.getTimezone() ));
            views.setTextViewText(R.id.tv_widget_hour, DateFormatHelper.formatCurrentTimeWithOffset( offset, "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, DateFormatHelper.formatCurrentTimeWithOffset( offset, "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, DateFormatHelper.formatCurrentTimeWithOffset(offset, "a"));
            }
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.getLocalizedSummary(weatherEntity.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_widget_summary, getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
            // Max, min and current temperature are always written here. get(0) reads the first
            // daily entry, so the daily list must not be empty. Celsius values are rounded before
            // and after conversion.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                // Fahrenheit values are only rounded, so 71.6 shows as 72.
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }
            views.setImageViewBitmap(R.id.iv_background_widget, null);


            // A probability "0.5" with a precipitation type gives "(label) 50%"; without a type it
            // gives " 50%". A null probability counts as "0", giving " 0%". An unparsable one hits
            // the catch after the space, giving "  0%".
            StringBuilder chanceOfRainText = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                chanceOfRainText.append("(");
                chanceOfRainText.append(WeatherUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType()));
                chanceOfRainText.append(")");
            }
            try {
                chanceOfRainText.append(" ");
                chanceOfRainText.append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100.0f));
            } catch (NumberFormatException e) {
                chanceOfRainText.append(" 0");
            }
            chanceOfRainText.append("%");
            views.setTextViewText(R.id.tv_widget_chance_of_rain, chanceOfRainText.toString());
            // Humidity is a fraction, so 0.64 shows as "64%".
            views.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");

            // Data 1,800,000 ms (30 minutes) old or older is still shown, and a refresh is started
            // only when the network is up.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context,address,null);
            }
            // The hourly and daily list adapters are bound only when weather exists. The notice
            // then asks the lists to reload their data.
            bindListAdapters(context, views, widgetId);
            WeatherUtils.notifyWidgetDataChanged(context, widgetId);

        } else {
            // A refresh starts only when this key is absent from WidgetStore.addressKeys and the
            // device is online.
            if (!WidgetStore.addressKeys.contains(location) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address,null);
                shouldRefreshIfNull = true;
            }

            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackgroundResource(""));
            // Temperature is emptied rather than dashed.
            views.setTextViewText(R.id.tv_widget_temperature, "");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
            // The data-changed notice is sent even without weather, so the lists reload either
            // way.
            WeatherUtils.notifyWidgetDataChanged(context, widgetId);
        }

        PendingIntent nextIntent = this.createActionIntent(context, widgetId, "com.evlelor.weather.live.localWIDGET_NEXT");
        PendingIntent prevIntent = this.createActionIntent(context, widgetId, "com.evlelor.weather.live.localWIDGET_PREVIOUS");
        PendingIntent refreshIntent = this.createActionIntent(context, widgetId, "com.evlelor.weather.live.localWIDGET_REFRESH");
        PendingIntent nextHourIntent = this.createActionIntent(context, widgetId, "com.evlelor.weather.live.local.WIDGET_HOURLY_NEXT");
        PendingIntent nextDayIntent = this.createActionIntent(context, widgetId, "com.evlelor.weather.live.local.WIDGET_DAILY_NEXT");
        views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, prevIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        // List rows do not get their own pending intents; clicks on rows fill in these templates.
        views.setPendingIntentTemplate(R.id.widget_hourly_list, nextHourIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, nextDayIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context,11,"fake"));
        // Arrows appear only when more than one address is saved.
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }
        if (WidgetStore.isWidgetRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Checked last, so a refresh started in this bind overrides the WidgetStore state above.
        if (shouldRefreshIfNull) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        // The widget id as action keeps each widget's intent distinct under Intent.filterEquals.
        // With request code 0 and FLAG_UPDATE_CURRENT, widgets then do not share one
        // PendingIntent.
        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(widgetId));
        configIntent.putExtra("KEY_LOCATION_WIDGET",  address.getFormatted_address());
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.ll_widget, PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Only this call makes the recorded view changes visible.
        appWidgetManager.updateAppWidget(widgetId, views);
    }


    /**
     * Uses a dedicated empty layout, not the height-based one, showing device date and time with a
     * default background. In 12-hour mode the AM/PM marker is part of the time text.
     */
    public RemoteViews buildEmptyViews(Context context, int widget_id) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDatePattern(context)));
        views.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        // This intent passes the widget id as the "appWidgetId" extra instead of an address, and
        // it omits FLAG_ACTIVITY_CLEAR_TASK.
        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(widget_id));
        configIntent.putExtra("appWidgetId", widget_id);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }


    /**
     * Reports 3 rows for this provider to the base class.
     */
    @Override
    public int getRowCount() {
        return 3;
    }

}
