/*
 * Supplies the rows of an hourly-forecast collection widget, one RemoteViews per hour, for the
 * widget id taken from the launching intent. The constructor reads the widget's saved address id
 * and the 12h/Fahrenheit preferences. onCreate and onDataSetChanged both call loadItems, which
 * resolves the widget's address, reads its cached WeatherEntity and copies a five-hour window
 * chosen by pageIndex into hourlyItems. getViewAt then renders from that list, showing dashes for
 * null placeholders. pageIndex moves forward when WidgetStore.hourlyNextPageRequests holds this
 * widget's id, and goes back to 0 when the location changes, the page runs past the data or
 * placeholders are used.
 */
package com.evlelor.weather.live.local.widgets.hourly;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.weather.DataHour;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.util.DateFormatHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.widgets.WidgetDataLoader;
import com.evlelor.weather.live.local.widgets.WidgetStore;

import java.util.ArrayList;
import java.util.List;

public class HourlyWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    private volatile int appWidgetId;
    /**
     * Cleared and refilled by loadItems and read by position in getViewAt; null entries are
     * placeholders that render as dashes.
     */
    private volatile List<DayForecastItem> hourlyItems = new ArrayList();
    /**
     * Holds the last row built by getViewAt and is also returned as the loading view, so it is
     * null until the first row is built.
     */
    private RemoteViews loadingView;
    /**
     * Location key of the last loaded address; when a new key differs from it, loadItems resets
     * pageIndex to 0.
     */
    private volatile String addressId = "";
    private volatile String addressName = "";
    /**
     * Milliseconds added to item times when formatting; an offset of "5.5" hours gives 5.5 × 60 ×
     * 60 × 1000 = 19800000.
     */
    private volatile int timeOffset = 0;
    private volatile String temperatureUnit = "C";
    private int pageIndex = 0;
    private WidgetDataLoader locationLoader;
    private volatile String timeFormat = "12h";

    public HourlyWidgetFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra("appWidgetId", 0);
        this.addressId = WidgetStore.getWidgetAddressId(this.context, this.appWidgetId);
        this.timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",
                this.context)) ? "12h" : "24h";
        this.temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",
                context)) ? "F" : "C";
        this.locationLoader = new WidgetDataLoader();
    }

    @Override
    public void onCreate() {
        this.loadItems();
    }

    @Override
    public int getCount() {
        // The count is fixed at 5 whatever loadItems produced, so surplus items are not shown and
        // missing positions fall through to the bare layout.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        this.loadingView = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item);
        if (WidgetStore.isLargeResolution(this.context)) {
            this.loadingView = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item_s8);
        }
        // A position past the end of hourlyItems leaves the item layout with its default contents;
        // only the click intent is set.
        if (position <= this.hourlyItems.size() - 1) {
            DayForecastItem dayForecastItem = this.hourlyItems.get(position);
            if (dayForecastItem != null) {
                this.loadingView.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIconResource(dayForecastItem.icon));
                // Temperatures are converted with convertFahrenheitToCelsius only for "C"; otherwise the stored
                // value is shown rounded.
                if (this.temperatureUnit.equals("C"))
                    this.loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(dayForecastItem.temperatureMax))));
                else
                    this.loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly,
                            String.valueOf(Math.round(dayForecastItem.temperatureMax)));
                if (this.timeFormat.equals("12h")) {
                    this.loadingView.setTextViewText(R.id.tv_day_item_widget_hourly,
                            DateFormatHelper.formatWithOffset(dayForecastItem.time, this.timeOffset, "hh:mm a"));
                } else {
                    this.loadingView.setTextViewText(R.id.tv_day_item_widget_hourly,
                            DateFormatHelper.formatWithOffset(dayForecastItem.time, this.timeOffset, "HH:mm"));
                }
            } else {
                // Null items come from addPlaceholders when there is no address or no cached
                // weather.
                this.loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                this.loadingView.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                this.loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
            }
        }
        // Under the RemoteViews API these extras are merged into the collection's pending intent
        // template when the row is tapped.
        Intent intent = new Intent();
        intent.putExtra("ADDRESS_NAME", this.addressName);
        intent.putExtra("ADDRESS_ID", this.addressId);
        this.loadingView.setOnClickFillInIntent(R.id.ll_item_widget_hourly, intent);

        return this.loadingView;
    }

    @Override
    public RemoteViews getLoadingView() {
        return this.loadingView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, which is what lets hasStableIds return true.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        // Preferences are read again on every refresh, so a changed time or unit setting applies
        // to the next data load.
        this.timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",
                this.context)) ? "12h" : "24h";
        this.temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",
                this.context)) ? "F" : "C";
        // A pending swipe request for this widget advances to the next page of hours
        if (WidgetStore.hourlyNextPageRequests.contains(String.valueOf(this.appWidgetId))) {
            WidgetStore.hourlyNextPageRequests.remove(String.valueOf(this.appWidgetId));
            this.pageIndex++;
        }
        this.loadItems();
    }

    private DayForecastItem toHourlyItem(DataHour dataHourly) {
        DayForecastItem hourlyItem = new DayForecastItem();
        hourlyItem.icon = dataHourly.getIcon();
        // Hour times are stored in seconds and are converted to milliseconds for DateFormatHelper.
        hourlyItem.time = dataHourly.getTime() * 1000L;
        hourlyItem.temperature = dataHourly.getTemperature();
        // The hourly temperature is also copied into temperatureMax because getViewAt displays
        // temperatureMax.
        hourlyItem.temperatureMax = dataHourly.getTemperature();
        return hourlyItem;
    }

    private void loadItems() {
        int addressPosition = WidgetStore.getWidgetAddressPosition(this.context, this.appWidgetId);
        Address address = this.locationLoader.loadAddress(this.context,
                addressPosition, this.appWidgetId);
        // The shared list is cleared before the address lookup and weather read, and it is
        // refilled only at the end.
        this.hourlyItems.clear();
        List hourlyItems = new ArrayList();
        if (address != null) {
            String key = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            if (!this.addressId.equals(key)) {
                this.pageIndex = 0;
            }
            this.addressId = key;
            String location = address.getGeometry().getLocation().getLat()
                    + "," + address.getGeometry().getLocation().getLng();
            WeatherEntity weatherEntity
                    = ApplicationModules.getInstance().getWeatherData(this.context, location);
            if (weatherEntity != null) {
                try {
                    // A non-numeric offset is ignored, and the timeOffset from the previous load
                    // is kept.
                    this.timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
                } catch (NumberFormatException e) {
                }
                this.addressName = address.getFormatted_address();
                // With 48 hours, page 10 gives 10 × 5 = 50 ≥ 48, so the page wraps to 0.
                if ((this.pageIndex - 1) * 5 >= weatherEntity.getHourly().getData().size() || this.pageIndex * 5 >= weatherEntity.getHourly().getData().size()) {
                    this.pageIndex = 0;
                }
                // Each page shows a window of hours; the last page is shifted back to stay within the data
                int startHourly = this.pageIndex * 5;
                int endHourly = startHourly + 5;
                // With 48 hours on page 9, start is 45 and end is 50. Start moves back by 50 - 47
                // = 3 to 42, but never below the first hour.
                if (endHourly >= weatherEntity.getHourly().getData().size()) {
                    startHourly = Math.max(0, startHourly - (endHourly - (weatherEntity.getHourly().getData().size() - 1)));
                }
                // The bounds are inclusive and indexes stop below size − 1. Page 0 of 48 hours
                // therefore adds indexes 0–5, six items of which getCount shows five, and the
                // final hour is never added.
                for (int index = startHourly; index <= endHourly; index++) {
                    if (index < weatherEntity.getHourly().getData().size() - 1)
                        hourlyItems.add(toHourlyItem(weatherEntity.getHourly().getData().get(index)));
                }
            } else {
                addPlaceholders();
            }
        } else {
            addPlaceholders();
        }
        // After placeholders the local list is empty, so only the nulls remain.
        this.hourlyItems.addAll(hourlyItems);
    }

    /**
     * Resets paging and adds six nulls (i = 0..5), enough to cover all five rows.
     */
    public void addPlaceholders() {
        this.pageIndex = 0;
        for (int i = 0; i <= 5; i++) {
            this.hourlyItems.add(null);
        }
    }

    @Override
    public void onDestroy() {
    }

}
