package com.evlelor.weather.live.local.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlelor.weather.live.local.util.WeatherUtils;

/**
 * Every broadcast it receives goes to WeatherUtils.updateAllWidgets, whatever the intent.
 */
public class ClockReceiver extends BroadcastReceiver {
    public ClockReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WeatherUtils.updateAllWidgets(context);
    }
}
