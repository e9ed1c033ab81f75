/*
 * Renders the 4x2 weather widget for one saved address. updateAppWidget resolves the widget's
 * address from its stored position and pushes placeholder views when there is none. Otherwise it
 * starts a WeatherLoadTask that reads weather on a worker thread and passes the result to
 * bindWeatherViews, which fills the RemoteViews and pushes them to AppWidgetManager. dataLoader,
 * timeFormat, temperatureUnit and addressCount are not declared here; they come from the
 * superclass and are read on every bind. The single loadTask field is shared by every widget id
 * this instance updates.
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

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_4x2 extends WeatherWidgetProvider {

    /**
     * A newer update of the same widget cancels its older load before starting its own.
     */
    private  WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass( )
    {
        return WidgetProvider_4x2.class;
    }

    /**
     * Tries the height checks from tallest to most compact and returns the first match, falling
     * back to the plain 4x2 layout when none fits. The order matters if more than one check can be
     * true on a screen. buildEmptyViews ignores this choice and always uses the plain layout.
     */
    public int getLayoutId(Context context) {
        if(fitsLargeHeight(context))
            return R.layout.view_widget_4x2_note8;
        else if(fitsMediumHeight(context))
            return R.layout.view_widget_4x2_s8;
        else if(fitsCompactHeight(context))
            return R.layout.view_widget_4x2_hl;
        else
            return R.layout.view_widget_4x2;
    }

    @Override
    public void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily because WeatherLoadTask reads dataLoader from this instance when it runs,
        // so it must exist before execute is called.
        if (dataLoader == null) {
            dataLoader = new WidgetDataLoader();
        }
        final int index = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        // The stored position picks which saved address this widget shows. A null address sends
        // the widget straight to the placeholder views, with no background work.
        final Address address = dataLoader.loadAddress(context, index,appWidgetId);
        // Built on the main thread with the height-based layout, then handed to the task, which
        // fills and pushes it later.
        final RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, this.buildEmptyViews(context, appWidgetId));
        }
        else {
            // This latitude/longitude key is passed to dataLoader.getWeatherEntity. It is also
            // checked against WidgetStore.addressKeys when no weather comes back.
            final String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // Only a pending task for the same widget id is cancelled. A cancelled AsyncTask skips
            // onPostExecute, so its older result never overwrites the newer views. A task for
            // another widget keeps running, but this field then refers only to the new one.
            if (loadTask != null && loadTask.widgetId == appWidgetId)
                loadTask.cancel(true);
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, locationKey);
            loadTask.execute("");
        }
    }

    /**
     * Non-static inner task, so both its background and result steps reach the outer provider's
     * dataLoader and bindWeatherViews. The string passed to execute is ignored.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        /**
         * Compared by updateAppWidget to decide whether a newer update for the same widget cancels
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
            // Runs on a worker thread. A null return sends bindWeatherViews down its placeholder
            // branch.
            return dataLoader.getWeatherEntity(context, location);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread unless the task was cancelled, and also runs when the result
            // is null.
            bindWeatherViews(context, appWidgetManager, widgetId, views, address, location, weatherEntity);
        }
    }

    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String location, WeatherEntity weatherEntity) {
        // Device-clock time is written first so something is shown when weatherEntity is null. The
        // non-null branch overwrites these fields with the location's time. In 12-hour mode, the
        // hour and the AM/PM marker go to separate views.
        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        views.setTextViewText(R.id.tv_widget_date, getDateLabel( context,TimeZone.getDefault().getID() ));
        views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackgroundResource(""));
        // Set only when no weather was found and a refresh was just started. It forces the spinner
        // even if WidgetStore does not yet mark this widget as refreshing.
        boolean shouldRefreshIfNull = false;
        if (weatherEntity != null) {
        	int offset=0;
        	  try
        	  {
        		  // The reported offset is in hours and is converted to milliseconds, so "5.5"
        		  // becomes 5.5 × 3,600,000 = 19,800,000. If parsing throws, the time-zone block
        		  // is skipped and offset stays 0. If a later step throws, the last assigned value
        		  // is kept.
        		  offset=(int)(Float.parseFloat(weatherEntity.getOffset())*60*60*1000);
        	 	
        	 	// the time zone (device or location) takes precedence over the reported offset
        	 	if(address.isCurrentAddress)
        	 	{
        	 		TimeZone  tz= TimeZone.getDefault();
        	 		// Raw offset plus DST savings when the current instant is in daylight time. A
        	 		// zone with raw +1 h and 1 h of DST gives 7,200,000 ms in summer.
        	 		offset=tz.getRawOffset();
        	 		if(tz.inDaylightTime( Calendar.getInstance().getTime()))
        	 			offset+= tz.getDSTSavings();
        	 	}
        	 	else
        	 	{
        	 		 // TimeZone.getTimeZone returns GMT for an unrecognised ID, so an unknown
        	 		 // timezone string yields offset 0 rather than an exception.
        	 		 TimeZone  tz= TimeZone.getTimeZone( weatherEntity.getTimezone());
        	 		 offset=tz.getRawOffset();
        	 	 		if(tz.inDaylightTime( Calendar.getInstance().getTime()))
        	 	 			offset+= tz.getDSTSavings();
        	 	}
        	    
        	  }
        	  catch(Exception e){DebugLog.loge(e);}
            views.setTextViewText(R.id.tv_widget_date, getDateLabel( context,weatherEntity.getTimezone() ));
            // The computed millisecond offset, not the device zone, sets the shown clock and the
            // AM/PM marker.
            views.setTextViewText(R.id.tv_widget_hour, DateFormatHelper.formatCurrentTimeWithOffset(offset, "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, DateFormatHelper.formatCurrentTimeWithOffset(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, DateFormatHelper.formatCurrentTimeWithOffset(offset, "a"));
            }

            views.setTextViewText(R.id.tv_widget_address_name,address.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.getLocalizedSummary(weatherEntity.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_widget_summary, getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackgroundResource(weatherEntity.getCurrently().getIcon()));

            if (temperatureUnit.equals("C")) {
                // Temperatures are treated as Fahrenheit and rounded both before and after
                // conversion. For example, 71.6 becomes 72 before convertFahrenheitToCelsius is applied.
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
                // Max and min are written only for the compact-height layout. Other layouts keep
                // what the layout defines. get(0) reads the first daily entry, so the daily list
                // must not be empty.
                if(fitsCompactHeight(context))
                {
                    views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                }
            } else {
                // Fahrenheit values are only rounded, so 71.6 shows as 72.
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                if(fitsCompactHeight(context))
                {
                    views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                }
            }
            views.setImageViewBitmap(R.id.iv_background_widget, null);


            // A probability of "0.5" with a precipitation type gives "(label) 50%"; without a type
            // it gives " 50%". A null probability counts as "0", giving " 0%". An unparsable
            // probability reaches the catch after the space was appended, so the result is "  0%".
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

            // Data updated 1,800,000 ms (30 minutes) ago or more is still displayed. A background
            // refresh is started only when the network is up.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context,address,null);
            }
        } else {
            // With no weather, a refresh starts only when this key is not already in
            // WidgetStore.addressKeys and the device is online. Otherwise only the dashes are
            // shown.
            if (!WidgetStore.addressKeys.contains(location) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address,null);
                shouldRefreshIfNull = true;
            }

            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIconResource( ""));
            views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.getBackgroundResource(""));
            views.setTextViewText(R.id.tv_widget_temperature, "--");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        PendingIntent nextIntent = this.createActionIntent(context, appWidgetId, "com.evlelor.weather.live.localWIDGET_NEXT");
        PendingIntent prevIntent = this.createActionIntent(context, appWidgetId, "com.evlelor.weather.live.localWIDGET_PREVIOUS");
        PendingIntent refreshIntent = this.createActionIntent(context, appWidgetId, "com.evlelor.weather.live.localWIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, prevIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context,11,"fake"));

        // Arrows appear only when more than one address is saved.
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        if (WidgetStore.isWidgetRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Applied after the WidgetStore check, so a refresh just started here overrides it.
        if (shouldRefreshIfNull) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // The widget id as action makes each widget's intent differ under Intent.filterEquals.
        // With request code 0 and FLAG_UPDATE_CURRENT, widgets then get separate PendingIntents
        // instead of overwriting one shared intent.
        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Nothing reaches the screen until this call; the setters above only record changes in the
        // RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Placeholder for a widget with no address, using device clock and date, dashes and a default
     * icon. In 12-hour mode the AM/PM marker is part of the hour text, and the separate marker
     * view is emptied.
     */
    public RemoteViews buildEmptyViews(Context context, int widget_id) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x2);
        views.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDatePattern(context)));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        views.setTextViewText(R.id.tv_widget_temp_unit, "");

        views.setTextViewText(R.id.tv_widget_address_name, "--");
        views.setTextViewText(R.id.tv_widget_temperature, "--");
        views.setTextViewText(R.id.tv_widget_summary, "--");
        views.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        // Unlike the full views, this intent carries the widget id as the "appWidgetId" extra
        // instead of an address, and it omits FLAG_ACTIVITY_CLEAR_TASK.
        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(widget_id));
        configIntent.putExtra("appWidgetId", widget_id);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

}
