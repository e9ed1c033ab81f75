/*
 * Static helpers for the weather news feature. An enable flag and a per-day "shown" marker are
 * kept in SharedPreference, and a counter for the turn-off description is kept through
 * PreferenceHelper. setWeatherNewsEnabled stores the flag, posts WEATHER_NEWS_STATUS_CHANGED on
 * the default EventBus, and then starts or stops ScreenService. The screen on/off receiver is held
 * in a static field, so only the instance from the latest registerScreenReceiver call can be
 * unregistered.
 */
package com.evlelor.weather.live.local.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Event;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsHelper {

    // Kept so that the registered instance can be unregistered later.
    private static ScreenStateReceiver screenStateReceiver;

    public static boolean isWeatherNewsSupported(Context context) {
        return false;
    }

    /**
     * Stores today's date as a dd/MM/yyyy string, and isNewsShownToday compares it by plain string
     * equality. Both methods must therefore use the same pattern.
     */
    public static void markNewsShownToday(Context context) {
        SharedPreference.setString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy"));
    }

    /**
     * True when markNewsShownToday was called on today's date.
     */
    public static boolean isNewsShownToday(Context context) {
        // Before the first mark, the default "" never equals a formatted date, so this returns
        // false.
        return UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy").equals(SharedPreference.getString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", ""));
    }

    public static void incrementTurnOffCount(Context context) {
        // This is a read, add one, then write sequence, so two calls running at once could both
        // read the same count.
        PreferenceHelper.saveIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", PreferenceHelper.getIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", context) + 1, context);
    }

    public static boolean canShowTurnOffDescription(Context context) {
        // Returns true while the stored count is 0 to 9, and false from the tenth increment
        // onward.
        return PreferenceHelper.getIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", context) < 10;
    }

    /**
     * Off until turned on with setWeatherNewsEnabled.
     */
    public static boolean isEnabled(Context context) {
        return SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", false);
    }

    public static void setWeatherNewsEnabled(Context context, boolean enable) {
        SharedPreference.setBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", enable);

        // The post comes after the write, so subscribers that read isEnabled see the new value.
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);

        if(enable) {
            WeatherNewsHelper.startScreenService(context);
        }else {
            WeatherNewsHelper.stopScreenService(context);
        }
    }

    public static void registerScreenReceiver(Context context) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

            // Each call replaces the static reference. An earlier receiver that is still
            // registered can then no longer be unregistered through this class.
            screenStateReceiver = new ScreenStateReceiver();
            context.registerReceiver(screenStateReceiver, intentFilter);
        }catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public static void unregisterScreenReceiver(Context context) {
        try {
            // The null check and the reset to null make a repeated unregister do nothing.
            if (screenStateReceiver != null) {
                context.unregisterReceiver(screenStateReceiver);
                screenStateReceiver = null;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

    }

    public static void startScreenService(Context context) {
        // Stopping first means an already running ScreenService is stopped and started again,
        // rather than only being sent another start command.
        stopScreenService(context);
        context.startService(new Intent(context, ScreenService.class));
    }

    public static void stopScreenService(Context context) {
        context.stopService(new Intent(context, ScreenService.class));
    }

}
