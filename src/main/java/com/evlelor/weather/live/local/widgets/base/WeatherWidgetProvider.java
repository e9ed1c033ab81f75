/*
 * Base home-screen widget provider that subclasses specialise by row count, widget class and
 * per-widget drawing. Android calls onUpdate, which reloads the address count and unit settings
 * into fields before calling the abstract updateAppWidget for each widget id.
 * onAppWidgetOptionsChanged saves the host's maximum height under a preference key chosen by row
 * count, and the fits*Height checks read those heights back. onReceive decodes the action extras
 * built by createActionIntent and routes them to the data loader, the WidgetStore page-request
 * sets or the refresh service.
 */
package com.evlelor.weather.live.local.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.util.DateFormatHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.WindSpeed;
import com.evlelor.weather.live.local.service.WidgetService;
import com.evlelor.weather.live.local.widgets.WidgetDataLoader;
import com.evlelor.weather.live.local.widgets.WidgetStore;
import com.evlelor.weather.live.local.widgets.hourly.WidgetDailyService;
import com.evlelor.weather.live.local.widgets.hourly.WidgetHourlyService;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public abstract class WeatherWidgetProvider extends AppWidgetProvider {
    /**
     * Created lazily in onReceive, and only when a broadcast carries a non-empty action extra.
     */
    protected WidgetDataLoader dataLoader;
    /**
     * Either "C" or "F", set by refreshUnitSettings; the default holds until onUpdate has run on
     * this instance.
     */
    protected String temperatureUnit = "C";
    /**
     * Either "12h" or "24h", set by refreshUnitSettings together with temperatureUnit.
     */
    protected String timeFormat = "12h";
    /**
     * Number of saved addresses, reloaded at the start of every onUpdate before any widget is
     * drawn.
     */
    protected int addressCount = 0;

    /**
     * Saves the reported maximum height under the key for this provider's row count and sets the
     * large-resolution flag at the same thresholds fitsMediumHeight uses. For example, a two-row
     * widget reporting 230 is stored under the TWO_ROW key, and 230 >= 224 sets the flag true. A
     * row count outside 1 to 4 stores nothing and leaves the flag alone, but every widget is still
     * redrawn.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        int originalWidth;
        int originalHeight;
        // The bundle values are read as Object and the cast unboxes them to int; only the height
        // drives the logic, and the width is only logged.
        originalWidth = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        originalHeight = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", originalHeight);
            if (originalHeight >= 100) {
                WidgetStore.setLargeResolution(context, true);
            } else {
                WidgetStore.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", originalHeight);
            if (originalHeight >= 224) {
                WidgetStore.setLargeResolution(context, true);
            } else {
                WidgetStore.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", originalHeight);
            if (originalHeight >= 345) {
                WidgetStore.setLargeResolution(context, true);
            } else {
                WidgetStore.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", originalHeight);
            if (originalHeight >= 468) {
                WidgetStore.setLargeResolution(context, true);
            } else {
                WidgetStore.setLargeResolution(context, false);
            }
        }

        // Runs after the height and flag are saved, so the redraw sees the new values.
        WeatherUtils.updateAllWidgets(context);
        DebugLog.loge("---------------");
        DebugLog.loge("appWidgetId: " + appWidgetId);
        DebugLog.loge("maxWidth: " + originalWidth);
        DebugLog.loge("maxHeight: " + originalHeight);
        DebugLog.loge("---------------");
    }

    /**
     * Lowest of the three height tiers. A missing preference reads as 1, which is below every
     * threshold, so the result is false until a height has been reported. For rows 1 and 2 only, a
     * device whose model string starts with the given prefix always fits.
     */
    protected boolean fitsCompactHeight(Context context) {
        boolean fits = false;
        String model = android.os.Build.MODEL;
        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 89 || model.startsWith("SM-G950F")) {
                fits = true;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 198 || model.startsWith("SM-G950F")) {
                fits = true;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 308) {
                fits = true;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 417) {
                fits = true;
            }
        }
        return fits;
    }

    /**
     * Middle tier, with the same thresholds (100, 224, 345, 468) that onAppWidgetOptionsChanged
     * uses for the large-resolution flag. An unsupported row count returns false.
     */
    protected boolean fitsMediumHeight(Context context) {
        boolean fits = false;
        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 100) {
                fits = true;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 224) {
                fits = true;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 345) {
                fits = true;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 468) {
                fits = true;
            }
        }
        return fits;
    }

    /**
     * Highest tier. For example, a three-row widget at 400 passes compact (>= 308) and medium (>=
     * 345) but fails large (>= 415).
     */
    protected boolean fitsLargeHeight(Context context) {
        boolean fits = false;
        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 125) {
                fits = true;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 270) {
                fits = true;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 415) {
                fits = true;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 560) {
                fits = true;
            }
        }
        return fits;
    }

    /**
     * The icon is looked up from the icon code first, but any condition containing "Humid" (a
     * case-sensitive match) replaces it with the humidity drawable.
     */
    protected int getIconResource(String condition, String icon) {
        int iconRes = WeatherUtils.getWeatherIconResource(icon);
        if (condition.contains("Humid")) {
            return R.drawable.humidity;
        }
        return iconRes;
    }

    /**
     * The weekday, in the same time zone as the date, is prefixed only when the formatted date
     * does not already begin with it, so it is never shown twice.
     */
    protected String getDateLabel(Context context, String timeZone) {
        StringBuilder date = new StringBuilder();
        // The "EEE" pattern gives the short weekday name, used both as the prefix and in the
        // startsWith test below.
        String today = WeatherUtils.formatTime(System.currentTimeMillis(), timeZone, "EEE");
        String formattedDate = DateFormatHelper.formatDateInTimeZone(context, System.currentTimeMillis(), timeZone);
        if (!formattedDate.startsWith(today))
            date.append(today).append(", ");
        date.append(formattedDate);
        return date.toString().trim();
    }

    /**
     * Reads the WIND_SPEED_UNIT preference, which defaults to the km/h name, and compares it with
     * each WindSpeed name in turn, converting and rounding to a whole number. For example, a
     * converted 3.6 shows as 4. Any value that matches none of them falls to the last branch,
     * which rounds the raw speed unconverted and labels it with the distance_mi string.
     */
    public static String getWindSpeedLabel(Context context, double windSpeed) {
        StringBuilder wind = new StringBuilder();
        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            wind.append(String.valueOf(Math.round(WeatherUtils.toKilometersPerHour(windSpeed)))).append(" ").append(context.getString(R.string.distance_km));
        }
        else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            wind.append(String.valueOf(Math.round(WeatherUtils.toMetersPerSecond(windSpeed)))).append(" ").append(context.getString(R.string.distance_ms));
        }
        else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            wind.append(String.valueOf(Math.round(WeatherUtils.toKnots(windSpeed)))).append(" ").append(context.getString(R.string.distance_knot));
        }
        else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            wind.append(String.valueOf(Math.round(WeatherUtils.toFeetPerSecond(windSpeed)))).append(" ").append(context.getString(R.string.distance_fts));
        }
        else {
            wind.append(String.valueOf(Math.round(windSpeed))).append(" ").append(context.getString(R.string.distance_mi));
        }
        return wind.toString().trim();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Refreshed before the loop so that every updateAppWidget call in this pass sees the same
        // count.
        addressCount = ApplicationModules.getAddressList(context).size();
        refreshUnitSettings(context);
        int size = appWidgetIds.length;
        for (int i = 0; i < size; i++) {
            int appWidgetId = appWidgetIds[i];
            DebugLog.logd("appWidgetId: " + appWidgetId);
            // Each widget is drawn inside its own try, so one failure only prints a stack trace
            // and the remaining ids are still updated.
            try {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget broadcasts first, so custom actions are
        // examined only afterwards.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String action = "";
            // Stays -1 when the id extra is absent; if the key is present but not an int, getInt
            // falls back to INVALID_APPWIDGET_ID instead.
            int appWidgetId = -1;
            if (bundle.containsKey("com.evlelor.weather.live.localWIDGET_ACTION")) {
                action = bundle.getString("com.evlelor.weather.live.localWIDGET_ACTION", "");
            }
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            // Broadcasts without the action extra, such as system update requests, stop here.
            if (!action.isEmpty()) {
                // handle user's action
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if (dataLoader == null)
                    dataLoader = new WidgetDataLoader();
                // The action strings must match the ones passed to createActionIntent exactly. The
                // hourly and daily actions have a dot before WIDGET, and the others do not.
                if (action.equals("com.evlelor.weather.live.localWIDGET_NEXT")) {
                    dataLoader.switchToNextAddress(context, appWidgetId, getWidgetClass());
                }
                if (action.equals("com.evlelor.weather.live.localWIDGET_PREVIOUS")) {
                    dataLoader.switchToPreviousAddress(context, appWidgetId, getWidgetClass());
                }
                if (action.equals("com.evlelor.weather.live.localWIDGET_REFRESH")) {
                    // Removes the widget's address id from addressKeys and marks this widget as
                    // refreshing, redraws all widgets so that state is drawn, then queues the
                    // service with a null address and only the id.
                    String addressId = WidgetStore.getWidgetAddressId(context, appWidgetId);
                    if (WidgetStore.addressKeys.contains(addressId))
                        WidgetStore.addressKeys.remove(addressId);
                    WidgetStore.markWidgetRefreshing(appWidgetId, addressId);

                    WeatherUtils.updateAllWidgets(context);
                    startRefreshService(context, null, addressId);
                }
                if (action.equals("com.evlelor.weather.live.local.WIDGET_HOURLY_NEXT")) {
                    // Records the page request as the widget id string in a shared set and
                    // notifies a data change for this widget alone, rather than redrawing every
                    // widget.
                    WidgetStore.hourlyNextPageRequests.add(String.valueOf(appWidgetId));
                    WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
                }
                if (action.equals("com.evlelor.weather.live.local.WIDGET_DAILY_NEXT")) {
                    WidgetStore.dailyNextPageRequests.add(String.valueOf(appWidgetId));
                    WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
                }
            }
        }
    }

    /**
     * Called by onUpdate before drawing; subclasses that draw from another entry point must call
     * it themselves to see current settings.
     */
    protected void refreshUnitSettings(Context c) {
        if (WeatherUtils.is12HourFormat(c)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        if (WeatherUtils.isFahrenheit(c)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Binds the daily and hourly list views to their RemoteViewsService classes, passing the
     * widget id so each service knows which widget it serves. setRemoteAdapter with an Intent
     * requires API 14.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindListAdapters(Context context, RemoteViews rv, int appWidgetId) {
        Intent serviceIntent;
        // daily list adapter
        serviceIntent = new Intent(context, WidgetDailyService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras, so the intent's own URI is stored as its data to make
        // each widget's intent distinct; without it the system could reuse one adapter for every
        // widget.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(R.id.widget_daily_list, serviceIntent);
        rv.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);

        // hourly list adapter
        serviceIntent = new Intent(context, WidgetHourlyService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(R.id.widget_hourly_list, serviceIntent);
        rv.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);
    }

    /**
     * Builds a broadcast addressed to the concrete subclass (getClass), carrying the widget id and
     * action extras that onReceive reads back.
     */
    protected PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.evlelor.weather.live.localWIDGET_ACTION", action);
        // Every call uses request code 0, so the action string alone keeps the pending intents
        // apart; action X for widget 7 becomes "X7". FLAG_UPDATE_CURRENT replaces the extras of
        // any matching pending intent.
        intent.setAction(action + String.valueOf(appWidgetId)); // append widget id to avoid reuse pending intent
        return PendingIntent.getBroadcast(context, 0 /* no requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only the values 1 to 4 are handled by the height logic; any other value leaves every fits
     * check false.
     */
    public abstract int getRowCount();

    /**
     * Passed to the data loader when the next and previous actions switch a widget's address.
     */
    public abstract Class getWidgetClass();

    /**
     * Called once per widget id by onUpdate, after addressCount and the unit fields have been
     * refreshed.
     */
    public abstract void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /**
     * The address may be null, as in the refresh action, in which case only the id identifies it.
     * Any exception while queuing is logged and swallowed.
     */
    protected void startRefreshService(Context context, Address address, String addressId) {
        try {
            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra("com.evlelor.weather.live.localWIDGET_REFRESH", "com.evlelor.weather.live.localWIDGET_REFRESH");
            intent.putExtra("ADDRESS_ENTITY", address);
            intent.putExtra("ADDRESS_ENTITY_ID", addressId);
            WidgetService.enqueueRefresh(context, intent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
