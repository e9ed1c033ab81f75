/*
 * Sticky service that keeps the screen-state receiver registered through WeatherNewsHelper while
 * it lives.
 */
package com.evlelor.weather.live.local.news;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ScreenService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unregistering first keeps repeated start commands from stacking registrations; any error
        // from that step is ignored.
        try {
            WeatherNewsHelper.unregisterScreenReceiver(this);
        } catch (Exception e) {
        }
        WeatherNewsHelper.registerScreenReceiver(this);
        // START_STICKY has the system recreate the service after it is killed, which registers the
        // receiver again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            WeatherNewsHelper.unregisterScreenReceiver(this);
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
