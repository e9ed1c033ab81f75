/*
 * Holds widget state in two tiers. Static in-memory maps and lists last only as long as the
 * process. A JSON object in shared preferences maps each widget id to its address key and list
 * position. saveWidgetAddress rewrites that whole document on each call, while the getters parse
 * it afresh and fall back to "" or -1 when a widget has no entry. Refresh state is a location key
 * per widget: markWidgetRefreshing sets it, clearWidgetRefreshing blanks every widget holding that
 * key, and isWidgetRefreshing treats any non-empty key as in progress.
 */
package com.evlelor.weather.live.local.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.evlelor.weather.live.local.receiver.ClockReceiver;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStore {
    private static Map<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Maps widget id to the location key being refreshed; "" means idle.
     */
    private static Map<Integer, String> widgetLoadingState = new HashMap<>();

    // Receiver instance kept so that the same object can be unregistered later
    private static ClockReceiver clockReceiver;

    /**
     * The provider checks this before starting a refresh for a widget with no data; a key listed
     * here suppresses that request.
     */
    public static List<String> addressKeys = new ArrayList<>();

    public static List<String> hourlyNextPageRequests = new ArrayList<>();

    public static List<String> dailyNextPageRequests = new ArrayList<>();

    public static boolean isWidgetRefreshing(int widgetId) {
        // Reports false both for a widget that was never marked and for one cleared to "".
        return widgetLoadingState.containsKey(widgetId) && !widgetLoadingState.get(widgetId).isEmpty();
    }

    /**
     * Resets every widget marked with this key.
     */
    public static void clearWidgetRefreshing(String locationKey) {
        // Matches by exact string equality, so two widgets showing the same location both clear
        // together. put only replaces values for keys already present, which does not structurally
        // change the HashMap during the keySet loop.
        for (Integer widgetId : widgetLoadingState.keySet()) {
            if (widgetLoadingState.get(widgetId).equals(locationKey)) {
                widgetLoadingState.put(widgetId, "");
            }
        }
    }

    public static void markWidgetRefreshing(int widgetId, String locationKey) {
        widgetLoadingState.put(widgetId, locationKey);
    }

    /**
     * Read-modify-write of the whole document: other widgets' entries are kept and this widget's
     * is replaced, giving for example {"12":{"address_id":"k","address_position":1}}. Any failure
     * drops the write silently.
     */
    public static void saveWidgetAddress(Context context, int widgetId, String addressId, int addressIndex) {
        try {
            String jsonStr = SharedPreference.getString(context, "com.evlelor.weather.live.local.WIDGET_APP_IDS", "");
            // An absent or empty preference becomes an empty JSON object, so the first save
            // succeeds.
            if (jsonStr.isEmpty()) jsonStr = "{}";

            JSONObject widgetJson = new JSONObject(jsonStr);

            JSONObject addressJson = new JSONObject();
            addressJson.put("address_id", addressId);
            addressJson.put("address_position", addressIndex);

            widgetJson.put(String.valueOf(widgetId), addressJson);
            SharedPreference.setString(context, "com.evlelor.weather.live.local.WIDGET_APP_IDS", widgetJson.toString());
        } catch (Exception e) {
        }
    }

    public static String getWidgetAddressId(Context context, int widgetId) {
        try {
            String jsonStr = SharedPreference.getString(context, "com.evlelor.weather.live.local.WIDGET_APP_IDS", "");
            if (jsonStr.isEmpty()) jsonStr = "{}";

            JSONObject widgetJson = new JSONObject(jsonStr);
            // getJSONObject throws when the widget has no entry, and the catch below then returns
            // "".
            JSONObject addressJson = widgetJson.getJSONObject(String.valueOf(widgetId));
            return addressJson.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static int getWidgetAddressPosition(Context context, int widgetId) {
        try {
            String jsonStr = SharedPreference.getString(context, "com.evlelor.weather.live.local.WIDGET_APP_IDS", "");
            if (jsonStr.isEmpty()) jsonStr = "{}";

            JSONObject widgetJson = new JSONObject(jsonStr);
            JSONObject addressJson = widgetJson.getJSONObject(String.valueOf(widgetId));
            // Returns -1 for a missing entry, a missing field or unparsable JSON; loadAddress
            // clamps that to 0.
            return addressJson.getInt("address_position");
        } catch (Exception e) {
        }
        return -1;
    }

    public static void setLargeResolution(Context context, boolean largeRes) {
        SharedPreference.setBoolean(context, "com.evlelor.weather.live.localLARGE_RESOLUTION", largeRes);
    }

    public static boolean isLargeResolution(Context context) {
        return SharedPreference.getBoolean(context, "com.evlelor.weather.live.localLARGE_RESOLUTION", false);
    }

    /**
     * Listens for the once-a-minute time tick and for locale changes. The receiver is kept so that
     * unregisterClockReceiver can remove the same object.
     */
    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter clockFM = new IntentFilter();
            clockFM.addAction(Intent.ACTION_TIME_TICK);
            clockFM.addAction(Intent.ACTION_LOCALE_CHANGED);
            clockReceiver = new ClockReceiver();
            context.registerReceiver(clockReceiver, clockFM);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the instance saved by registerClockReceiver is unregistered, and the reference is then
     * cleared, so a second call does nothing.
     */
    public static void unregisterClockReceiver(Context context) {
        try {
            if (clockReceiver != null) {
                context.unregisterReceiver(clockReceiver);
                clockReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
