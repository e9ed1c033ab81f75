/*
 * Sets up the alarms and foreground state behind the app's weather notifications. Turning the
 * ongoing notification on schedules a half-hourly broadcast and starts NotificationService at
 * once. Turning it off stops the service, removes its notification and cancels that same
 * broadcast. The daily notification is two repeating alarms, one per entry of DAILY_HOURS, each
 * starting AlarmService with its hour. Cancelling works only because ongoingAlarmIntent and
 * dailyAlarmIntent rebuild PendingIntents equal to the scheduled ones, so the target, intent and
 * request code must stay the same on the schedule and cancel paths.
 */
package com.evlelor.weather.live.local.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.receiver.AlarmOngoingNotification;
import com.evlelor.weather.live.local.service.AlarmService;
import com.evlelor.weather.live.local.service.NotificationService;

import java.util.Calendar;

/**
 * Starts and stops the two weather notifications: the ongoing one (NotificationService, kept alive
 * by a repeating alarm to AlarmOngoingNotification) and the daily one (alarms at DAILY_HOURS that
 * deliver HOUR_OF_DAY to AlarmService, which acts in minutes 0 to 5 of that hour).
 */
public class NotificationAlarmHelper {

    private static final String ONGOING_CHANNEL_ID = "OngoingNotifyChannel";
    private static final String DAILY_CHANNEL_ID = "DailyNotifyChannel";

    /**
     * The hours of the daily forecast: one in the morning, one in the evening.
     */
    private static final int[] DAILY_HOURS = {7, 19};

    /**
     * The notification id and the alarm request code are separate namespaces, so sharing 1122
     * causes no clash.
     */
    private static final int ONGOING_NOTIFICATION_ID = 1122;
    private static final int ONGOING_ALARM_REQUEST_CODE = 1122;

    /**
     * Puts the service in the foreground under the given id, on the channel of its notification.
     */
    public static void startForegroundNotification(Service service, int id) {
        // Any service other than NotificationService, AlarmService included, posts on the daily
        // channel.
        String channelId = service instanceof NotificationService ? ONGOING_CHANNEL_ID : DAILY_CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists leaves that channel in place, so
            // repeating this on every start is fine. The id doubles as the channel name shown to
            // the user, and IMPORTANCE_LOW keeps the channel silent.
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(service.getString(R.string.notify_updating_weather))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        // A service started with startForegroundService must reach this within the system's time
        // limit, or the app is stopped with an error.
        service.startForeground(id, notification);
    }

    /**
     * Turns the ongoing notification on: the alarm that keeps it alive, and the service now.
     */
    public static void startNotificationService(Context context) {
        // The alarm is set before the start, so it stays scheduled even if starting the service
        // throws.
        scheduleNotificationAlarm(context);
        startNotificationServiceCompat(context);
    }

    /**
     * From API 26 a service started while the app may be in the background needs
     * startForegroundService; NotificationService calls startForeground in onCreate.
     */
    public static void startNotificationServiceCompat(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Turns the ongoing notification off: the service, notification 1122 and the alarm.
     */
    public static void stopNotificationService(Context context) {
        context.stopService(new Intent(context, NotificationService.class));
        // Cancelling by id removes the notification only when the service posted it under 1122.
        NotificationManagerCompat.from(context).cancel(ONGOING_NOTIFICATION_ID);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ongoingAlarmIntent builds a PendingIntent equal to the scheduled one, which is what lets
        // cancel find it.
        alarmManager.cancel(ongoingAlarmIntent(context));
    }

    /**
     * Every half hour (the age at which NotificationService loads fresh weather) the receiver
     * starts the service again while the setting is on. Scheduling again replaces the alarm.
     */
    public static void scheduleNotificationAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first run is half an hour away because startNotificationService starts the service
        // directly. RTC_WAKEUP wakes the device for each run.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR, ongoingAlarmIntent(context));
    }

    private static PendingIntent ongoingAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmOngoingNotification.class);
        // The component and request code are the same and there are no extras, so every call
        // returns the one existing PendingIntent, which FLAG_UPDATE_CURRENT updates in place.
        return PendingIntent.getBroadcast(context, ONGOING_ALARM_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * One alarm a day at minute 0 of each of DAILY_HOURS, the next one today or, when that hour has
     * passed, tomorrow.
     */
    public static void scheduleDailyAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int hour : DAILY_HOURS) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Example at 08:30: 07:00 today has passed and moves to tomorrow, while 19:00 stays
            // today. Using <= also moves an hour that is exactly now, so no alarm starts in the
            // past.
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, dailyAlarmIntent(context, hour));
        }
    }

    public static void cancelDailyAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int hour : DAILY_HOURS) {
            // Rebuilding with the hour as request code yields the scheduled PendingIntent; the
            // extra plays no part in the match.
            alarmManager.cancel(dailyAlarmIntent(context, hour));
        }
    }

    /**
     * The hour is the request code, so each hour has its own PendingIntent (extras alone do not
     * tell intents apart).
     */
    private static PendingIntent dailyAlarmIntent(Context context, int hour) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hour);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the alarm may fire while the app is in the background, where only a
            // foreground-service start is allowed. AlarmService must then call
            // startForegroundNotification.
            return PendingIntent.getForegroundService(context, hour, intent, flags);
        }
        return PendingIntent.getService(context, hour, intent, flags);
    }
}
