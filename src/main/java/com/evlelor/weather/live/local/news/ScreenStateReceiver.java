package com.evlelor.weather.live.local.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlelor.weather.live.local.BaseApplication;

/**
 * Registered by ScreenService for screen on/off. When the screen comes on, the news card is shown
 * once a day while news is on and the app is not in front; GetDataService stops at once when no
 * address is saved.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())
                && WeatherNewsHelper.isEnabled(context)
                && !WeatherNewsHelper.isNewsShownToday(context)
                && !BaseApplication.isActive()) {
            context.startService(new Intent(context, GetDataService.class));
        }
    }
}
