/*
 * Wraps the default SharedPreferences in typed getters and setters, where each getter returns a
 * fixed default for a missing key. Writes use apply, so later reads in the same process see them
 * at once while the disk write happens in the background. Objects pass through a new Gson on every
 * call, and the ad gates compare the current time with the time saved at the last show.
 */
package com.evlelor.weather.live.local.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evlelor.weather.live.local.service.NotificationData;
import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's settings and small stored objects, kept in its default SharedPreferences. Objects are
 * stored as Gson JSON text. Each key holds one type: booleans, strings, ints or objects.
 */
public class PreferenceHelper {

    /**
     * Package-private so that ApplicationModules can list and remove keys directly.
     */
    static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanSPR(String key, Context context) {
        // A missing boolean reads as false.
        return getBooleanSPR(key, context, false);
    }

    public static boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Null when the key was never saved.
     */
    public static String getStringKey(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        // A missing int reads as 0.
        return prefs(context).getInt(key, 0);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * The object saved under key, read back as type; null when nothing is saved.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = prefs(context).getString(key, null);
        if (json == null) {
            return null;
        }
        // Fields that are missing from the stored JSON keep their Java defaults in the returned
        // object.
        return new Gson().fromJson(json, type);
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        // A null object becomes the text "null", which getObjectSPR reads back as null.
        prefs(context).edit().putString(key, new Gson().toJson(object)).apply();
    }

    /**
     * Marks, under key, that the weather of the current location must be loaded again.
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, String key) {
        // Only ever sets the flag to true.
        saveBooleanSPR(key, true, context);
    }

    /**
     * The open-app interstitial is shown at most once in 10 minutes.
     */
    public static boolean canShowAdsOPA(Context context) {
        // A missing time reads as 0, so the first check passes. For example, a show at 1,000,000
        // ms allows the next one from 1,600,000 ms.
        return System.currentTimeMillis() - prefs(context).getLong("KEY_TIME_SHOW_ADS_OPA", 0L) >= 10 * 60 * 1000L;
    }

    public static void saveTimeShowAdsOPA(Context context, long time) {
        // time is in milliseconds since the epoch, the same scale as currentTimeMillis in
        // canShowAdsOPA.
        prefs(context).edit().putLong("KEY_TIME_SHOW_ADS_OPA", time).apply();
    }

    /**
     * The gift interstitial is shown at most once in 2 minutes.
     */
    public static boolean canShowAdsGift(Context context) {
        // The same rule with 120,000 ms: a show at 1,000,000 ms allows the next one from 1,120,000
        // ms.
        return System.currentTimeMillis() - prefs(context).getLong("KEY_TIME_SHOW_ADS_GIFT", 0L) >= 2 * 60 * 1000L;
    }

    public static void saveTimeShowAdsGift(Context context, long time) {
        prefs(context).edit().putLong("KEY_TIME_SHOW_ADS_GIFT", time).apply();
    }

    /**
     * The key for the IP location lookup; "" until one is saved.
     */
    public static String getApiKeyFindLocation(Context context) {
        return prefs(context).getString("KEY_API_FIND_LOCATION", "");
    }

    public static void saveApiKeyFindLocation(Context context, String key) {
        prefs(context).edit().putString("KEY_API_FIND_LOCATION", key).apply();
    }

    /**
     * The chosen radar type; "" until one is saved.
     */
    public static String getRadarType(Context context) {
        return prefs(context).getString("KEY_RADAR_TYPE", "");
    }

    public static void setRadarType(Context context, String type) {
        prefs(context).edit().putString("KEY_RADAR_TYPE", type).apply();
    }

    public static NotificationData getNotifyWeatherData(Context context) {
        // Null until a notification object has been saved.
        return (NotificationData) getObjectSPR("KEY_NOTIFY_WEATHER_DATA", NotificationData.class, context);
    }

    public static void saveNotifyWeatherData(Context context, NotificationData data) {
        saveObjectSPR(data, "KEY_NOTIFY_WEATHER_DATA", context);
    }

    public static boolean isLockScreenEnable(Context context) {
        // Off when never saved.
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }
}
