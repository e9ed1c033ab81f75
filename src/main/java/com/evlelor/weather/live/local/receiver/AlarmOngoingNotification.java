/*
 * On any broadcast, restarts the ongoing notification service through NotificationAlarmHelper when
 * the stored KEY_NOTIFICATION_ONGOING flag is true; the intent's action is not read. Any exception
 * is logged and not rethrown.
 */
package com.evlelor.weather.live.local.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.util.NotificationAlarmHelper;
import com.utility.DebugLog;

public class AlarmOngoingNotification extends BroadcastReceiver {
    public AlarmOngoingNotification() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            DebugLog.loge("");
            boolean isNotificatioinActive = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context);
            if(isNotificatioinActive){
                NotificationAlarmHelper.startNotificationServiceCompat(context);
            }
        }catch (Exception e){
            DebugLog.loge(e);

        }
    }
}
