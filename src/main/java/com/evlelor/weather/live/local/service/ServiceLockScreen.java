/*
 * Keeps one LockScreenReceiver registered for screen-on and screen-off broadcasts for as long as
 * the service lives. The first start command registers it and onDestroy unregisters it.
 */
package com.evlelor.weather.live.local.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.evlelor.weather.live.local.receiver.LockScreenReceiver;

/**
 * Runs while the lock-screen setting is on. SCREEN_ON and SCREEN_OFF reach only receivers
 * registered in code, so this service holds a LockScreenReceiver registered for them until it
 * is stopped.
 */
public class ServiceLockScreen extends Service {

    private LockScreenReceiver lockScreenReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands keep the one receiver registered the first time.
        if (lockScreenReceiver == null) {
            lockScreenReceiver = new LockScreenReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(lockScreenReceiver, filter);
        }
        // START_STICKY asks the system to recreate the service after killing it; the intent may
        // then be null, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (lockScreenReceiver != null) {
            unregisterReceiver(lockScreenReceiver);
            // Cleared so that the field again shows whether a receiver is registered.
            lockScreenReceiver = null;
        }
        super.onDestroy();
    }
}
