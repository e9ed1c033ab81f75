/*
 * Decides on each broadcast whether the lock screen service runs. With the feature disabled, it
 * cancels the lock screen and returns. Otherwise it reads the call state, stops any running
 * LockScreen service, and starts it again only when all of these hold: the screen turned on or the
 * device booted, the network is up, no call is ringing or active, KEY_LOCK_SCREEN is set and at
 * least one address is stored. When those start conditions fail, it cancels the lock screen.
 */
package com.evlelor.weather.live.local.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.service.LockScreen;
import com.evlelor.weather.live.local.service.ServiceLockScreen;
import com.evlelor.weather.live.local.util.PermissionHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class LockScreenReceiver extends BroadcastReceiver {

    /**
     * Hold the last call state read; they stay as they were when the phone state permission is
     * missing.
     */
    public volatile boolean isRinging = false, isOffHook = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PreferenceHelper.isLockScreenEnable(context)) {
            WeatherUtils.cancelLockScreen(context);
            return;
        }

        String action = intent.getAction();
        // After a reboot nothing listens for the screen coming on until the keeper runs again.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) context.startService(new Intent(context, ServiceLockScreen.class));
        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephonyManager.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    isRinging = false;
                    isOffHook = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    isRinging = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    isOffHook = true;
                    isRinging = false;
                    break;
            }
        }

        Intent lockScreenService = new Intent(context, LockScreen.class);
        // Stopped first, so a start below begins a fresh service and a failed check leaves none
        // running.
        context.stopService(lockScreenService);

        if (UtilsLib.isNetworkConnect(context) && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED)) && !isOffHook && !isRinging && PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try {
                // An error reading the address list is only logged, so the service stays stopped
                // and the lock screen is not cancelled.
                if (!ApplicationModules.getAddressList(context).isEmpty()) context.startService(lockScreenService);
            }catch (Exception e){
                DebugLog.loge(e);
            }
        } else {
            WeatherUtils.cancelLockScreen(context);
        }
    }

}
