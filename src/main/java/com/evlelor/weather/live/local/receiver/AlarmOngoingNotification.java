package com.evlelor.weather.live.local.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.service.NotificationService;
import com.utility.DebugLog;

public class AlarmOngoingNotification extends BroadcastReceiver {
    public AlarmOngoingNotification() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            DebugLog.loge("");
            // NotificationService is restarted only when the ongoing-notification setting is on.
            boolean isNotificatioinActive = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context);
            if(isNotificatioinActive){
                Intent myIntent = new Intent(context, NotificationService.class);
                // From API 26 a background start needs startForegroundService; the service then
                // has to call startForeground promptly.
                if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(myIntent);
                else context.startService(myIntent);
            }
        }catch (Exception e){
            DebugLog.loge(e);

        }
    }
}
