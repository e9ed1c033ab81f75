/*
 * Supplies the rows of the daily forecast list in a transparent home-screen widget. The
 * constructor fixes the widget id, the address id and the temperature unit. onCreate and
 * onDataSetChanged both call loadItems, which finds the widget's address, fetches cached weather
 * by a "lat,lng" key, and fills items with one page of days or with null placeholders. getViewAt
 * then renders each position from items, and every row carries a fill-in intent with the address
 * name and id. A page request queued in WidgetStore.dailyNextPageRequests advances pageIndex on
 * the next data refresh, and loadItems wraps it back to the first page once it runs past the data.
 */
package com.evlelor.weather.live.local.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.weather.DataDay;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.widgets.WidgetDataLoader;
import com.evlelor.weather.live.local.widgets.WidgetStore;
import com.evlelor.weather.live.local.widgets.hourly.DayForecastItem;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class WidgetTransparentDailyFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Rebuilt by loadItems and read by getViewAt; it holds up to six entries, which are either day
     * items or null placeholders.
     */
    private volatile List<DayForecastItem> items = new ArrayList<DayForecastItem>();
    private Context context;
    private volatile int appWidgetId;
    private volatile String addressId = "";
    private volatile String addressName = "";
    /**
     * Replaced by the weather data's zone once data loads; until then, day names are formatted in
     * the device's zone.
     */
    private volatile String timezone = TimeZone.getDefault().getID();
    /**
     * Either "C" or "F"; forecast temperatures are treated as Fahrenheit and converted only for
     * "C".
     */
    private volatile String temperatureUnit = "C";
    /**
     * The last row built by getViewAt, which getLoadingView also returns; it stays null until the
     * first row is built.
     */
    private RemoteViews itemViews;
    private WidgetDataLoader locationLoader;
    /**
     * Zero-based page of five days; only onDataSetChanged advances it, and loadItems resets it.
     */
    private int pageIndex = 0;

    public WidgetTransparentDailyFactory(Context context, Intent intent) {
        this.context = context;
        // Without the extra, the id is AppWidgetManager.INVALID_APPWIDGET_ID, and the store
        // lookups below use that value.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        addressId = WidgetStore.getWidgetAddressId(context, appWidgetId);
        temperatureUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        locationLoader = new WidgetDataLoader();
    }

    @Override
    public void onCreate() {
        DebugLog.loge("mAppWidgetId: " + appWidgetId);
        loadItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Fixed at five rows however many items loadItems produced; a position past the list gets
        // an empty row.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        itemViews = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_daily_item);
        // A position beyond the loaded items keeps the bare layout with no text set, but it still
        // gets the click intent below.
        if (position <= items.size() - 1) {
            DayForecastItem item = items.get(position);
            if (item != null) {
                itemViews.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatTime(item.time, this.timezone, "EEE"));
                itemViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIconResource(item.icon));
                if (temperatureUnit.equals("C")) {
                    // Celsius is derived from the stored Fahrenheit value and rounded, e.g. 50.0
                    // gives 10.
                    itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(item.temperatureMax))));
                    itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(item.temperatureMin))));
                } else {
                    itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(item.temperatureMax)));
                    itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(item.temperatureMin)));
                }
            } else {
                // Null entries are the placeholders that loadItems adds when no address or weather
                // is found.
                itemViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                itemViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }
        }
        Intent fillInIntent = new Intent();

        // addressName stays empty until weather data has loaded; addressId was fixed in the
        // constructor.
        fillInIntent.putExtra("ADDRESS_NAME", addressName);
        fillInIntent.putExtra("ADDRESS_ID", addressId);

        // The system merges this intent into the daily list's pending-intent template, which the
        // 5x4 provider sets.
        itemViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);
        return itemViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        return itemViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private DayForecastItem toDayItem(DataDay dayItem) {
        DayForecastItem item = new DayForecastItem();
        item.icon = dayItem.getIcon();
        // Day times are in seconds; multiplying by 1000 gives the milliseconds that formatTime
        // receives.
        item.time = dayItem.getTime() * 1000L;
        item.temperatureMin = dayItem.getTemperatureMin();
        item.temperatureMax = dayItem.getTemperatureMax();
        return item;
    }

    private void loadItems() {
        int addressPos = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address address = locationLoader.loadAddress(context, addressPos, appWidgetId);
        WeatherEntity weatherEntity = null;
        if (address != null) {
            // The cache key is latitude and longitude joined by a comma, e.g. "40.7,-74.0".
            String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            weatherEntity = ApplicationModules.getInstance().getWeatherData(context, key);
        }
        // The shared list is emptied before the new page is built and refilled by a single addAll
        // at the end.
        items.clear();


        List<DayForecastItem> _items = new ArrayList<DayForecastItem>();
        if (weatherEntity != null && address != null) {
            timezone = weatherEntity.getTimezone();
            addressName = address.getFormatted_address();
            // Pages of five days; past the available data the paging starts over
            if ((pageIndex - 1) * 5 >= weatherEntity.getDaily().getData().size() || pageIndex * 5 >= weatherEntity.getDaily().getData().size()) {
                // E.g. with 8 days, page 2 starts at 10, which is past the data, so the list
                // returns to page 0.
                pageIndex = 0;
            }

            // With 8 days and page 1, end is 10 and start becomes 5 - (10 - 7) = 2, so days 2 to 6
            // are shown, but start never goes before the first day. The last entry is never included.
            int start = pageIndex * 5;
            int end = (pageIndex + 1) * 5;
            if (end >= weatherEntity.getDaily().getData().size()) {
                start = Math.max(0, start - (end - (weatherEntity.getDaily().getData().size() - 1)));
            }
            // The range is inclusive at both ends, so up to six days are added, while getCount
            // asks for only five rows; with 8 days and page 0, days 0 to 5 are added.
            for (int i = start; i <= end; ++i) {
                if (i < weatherEntity.getDaily().getData().size() - 1) {
                    _items.add(toDayItem(weatherEntity.getDaily().getData().get(i)));
                }
            }
        } else {
            pageIndex = 0;
            // Six nulls make every requested row show dashes.
            for (int i = 0; i <= 5; ++i) {
                _items.add(null);
            }
        }
        this.items.addAll(_items);
    }

    @Override
    public void onDataSetChanged() {
        // Re-read on each refresh so that a unit change in settings shows on the next redraw.
        temperatureUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        // Each queued request is consumed once and moves this widget one page forward; loadItems
        // wraps the page if it runs past the data.
        if (WidgetStore.dailyNextPageRequests.contains(String.valueOf(appWidgetId))) {
            WidgetStore.dailyNextPageRequests.remove(String.valueOf(appWidgetId));
            ++pageIndex;
        }
        loadItems();
    }
}
