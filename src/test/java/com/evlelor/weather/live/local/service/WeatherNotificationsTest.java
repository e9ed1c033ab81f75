/*
 * Runs the app's two weather notifications the way Android would start them, with StandInServer
 * answering the requests. Each test first turns a toggle on in SettingActivity, then takes the
 * service or alarm intents that the app queued from Robolectric's shadows and runs them by hand. A
 * notification's RemoteViews are applied to real views, so their texts, icons and visibilities can
 * be read. The expected values are computed from the server's forecast, fetched just before and
 * just after the app's own load, and assertOneOf accepts a match with either. The ongoing
 * notification uses id 1122 and the daily one uses id 1100.
 */
package com.evlelor.weather.live.local.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.activities.SettingActivity;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.Location.Geometry;
import com.evlelor.weather.live.local.models.Location.Location;
import com.evlelor.weather.live.local.receiver.AlarmOngoingNotification;
import com.evlelor.weather.live.local.request.ApiUrls;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Function;

/**
 * The ongoing notification (NotificationService) and the daily one (AlarmService), turned on in
 * SettingActivity, run as Android would start them, against the stand-in server. Expected texts
 * come from the server's forecast fetched just before and just after the app's load, so a value
 * that changes in between may match either.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherNotificationsTest {
    /**
     * The coordinates saved as the current location in setUp and passed to ApiUrls.forecastUrl, so
     * the test asks for the same forecast the app does.
     */
    private static final double LAT = 41.88;
    private static final double LNG = -87.63;
    private static final String ADDRESS = "Chicago, IL, USA";

    private Application app;
    /**
     * setClockTo replaces the JVM-wide default zone, so the original is kept here and restored in
     * tearDown.
     */
    private TimeZone defaultZone;

    @Before
    public void setUp() throws IOException {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        defaultZone = TimeZone.getDefault();
        // The current location, as LocationService saves it (SettingActivity's Done turns current
        // location on, so it is the first location).
        Address address = new Address();
        address.setFormatted_address(ADDRESS);
        address.setGeometry(new Geometry(new Location(LAT, LNG)));
        // Saved under KEY_OBJECT_ADDRESS before any screen is opened, so the services find a first
        // location without LocationService running.
        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", app);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void ongoingTurnedOnShowsFirstLocationWeatherAndAlarmKeepsItAlive() throws Exception {
        turnOnInSettings(R.id.tg_notifi_second_settings);
        JsonObject before = serverForecast();
        // The forecasts fetched on either side of this call bracket the app's load, so a value
        // that changes during the load still matches one of them.
        showOngoing(startedService(NotificationService.class));
        JsonObject after = serverForecast();

        Notification n = notificationManager().getNotification(1122);
        assertEquals("OngoingNotifyChannel", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The collapsed and expanded layouts are both checked, and they must show the same values.
        for (RemoteViews views : new RemoteViews[]{n.contentView, n.bigContentView}) {
            View view = apply(views);
            assertOneOf(text(view, R.id.tv_temperature), f -> celsius(f) + "°" + app.getString(R.string.C), before, after);
            assertOneOf(text(view, R.id.tv_summary), f -> currently(f).get("summary").getAsString(), before, after);
            assertOneOf(text(view, R.id.tv_time_system), this::localTime, before, after);
            assertEquals(ADDRESS, text(view, R.id.tv_address_second));
            ImageView icon = view.findViewById(R.id.iv_large_weather);
            assertOneOf(shadowOf(icon.getDrawable()).getCreatedFromResId(),
                    f -> WeatherUtils.getWeatherIconResource(currently(f).get("summary").getAsString(),
                            currently(f).get("icon").getAsString()), before, after);
            assertEquals(View.VISIBLE, view.findViewById(R.id.iv_refresh).getVisibility());
            assertEquals(View.GONE, view.findViewById(R.id.iv_refresh_animation).getVisibility());
            assertEquals(View.VISIBLE, view.findViewById(R.id.iv_close).getVisibility());
        }
        // The small icon is the temperature level-list at the displayed temperature.
        assertEquals(R.drawable.temp_image_c, n.getSmallIcon().getResId());
        // Non-negative temperatures map directly to the level. A negative one maps to 60 minus it,
        // so -5 °C gives level 65 and 12 °C gives level 12.
        assertOneOf(n.iconLevel, f -> celsius(f) >= 0 ? celsius(f) : 60 - celsius(f), before, after);

        // The alarm the setting scheduled starts the service again while the setting is on.
        ScheduledAlarm alarm = alarmTo(AlarmOngoingNotification.class);
        // The alarm was scheduled when the setting was turned on, and firing it must start
        // NotificationService again.
        shadowOf(alarmManager()).fireAlarm(alarm);
        Screens.pump(200, null);
        assertNotNull(startedService(NotificationService.class));
    }

    @Test
    public void ongoingCloseButtonTurnsItOff() throws Exception {
        turnOnInSettings(R.id.tg_notifi_second_settings);
        // showOngoing used start id 1. The close intent below is delivered as start id 2 to the
        // same service instance.
        ServiceController<NotificationService> service = showOngoing(startedService(NotificationService.class));

        View big = apply(notificationManager().getNotification(1122).bigContentView);
        // The click fires the close button's pending intent, which queues a new start of
        // NotificationService.
        big.findViewById(R.id.iv_close).performClick();
        Intent close = startedService(NotificationService.class);
        service.withIntent(close).startCommand(0, 2);
        // Waits up to 5 s until the ongoing flag is cleared and notification 1122 is gone.
        Screens.pump(5000, () -> !PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app)
                && notificationManager().getNotification(1122) == null);

        assertFalse(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        assertNull(notificationManager().getNotification(1122));
        // Closing also cancels the alarm, so alarmTo no longer finds one aimed at
        // AlarmOngoingNotification.
        assertNull(alarmTo(AlarmOngoingNotification.class));
        // stoppedServices drains the stop queue, so this check can only be made once per test.
        assertTrue(stoppedServices().contains(NotificationService.class.getName()));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.evlelor.weather.live.local.close.notification".equals(i.getAction())));
        // Turned off, the alarm's receiver starts nothing.
        app.sendBroadcast(new Intent(app, AlarmOngoingNotification.class));
        Screens.pump(200, null);
        // startedService already took the close intent, so null here means no new start of
        // NotificationService was queued after the broadcast.
        assertNull(startedService(NotificationService.class));
    }

    @Test
    public void ongoingLoadErrorEndsTheSpinnerAtOnce() throws Exception {
        String url = StandInServer.baseUrl() + "/api.php";
        // The server is stopped first and its old address is then given as the proxy URL, so the
        // app's forecast request fails to connect.
        StandInServer.stop();
        System.setProperty(StandInServer.PROXY_URL_PROPERTY, url); // nothing answers there now
        turnOnInSettings(R.id.tg_notifi_second_settings);
        Robolectric.buildService(NotificationService.class, startedService(NotificationService.class))
                .create().startCommand(0, 1);

        // Well before the service's 10 s wait would end by itself.
        assertTrue(Screens.pump(5000, () -> {
            Notification n = notificationManager().getNotification(1122);
            return n != null && apply(n.contentView).findViewById(R.id.iv_refresh).getVisibility() == View.VISIBLE;
        }));
        View view = apply(notificationManager().getNotification(1122).contentView);
        // With no data, every text view shows its placeholder. The list is in the order
        // Screens.texts returns them.
        assertEquals(Arrays.asList("--", "---", "--:--", "---"), Screens.texts(view));
        assertEquals(View.GONE, view.findViewById(R.id.iv_refresh_animation).getVisibility());
    }

    @Test
    public void dailyTurnedOnPostsForecastAtItsHourOncePerDay() throws Exception {
        turnOnInSettings(R.id.tgNotifi_settings);
        // The hour the app scheduled the daily alarm for. If the alarm intent lacks the extra,
        // this is -1.
        int hour = shadowOf(alarmTo(AlarmService.class).operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1);

        // AlarmService reads the wall clock in the default time zone: a zone where it is now
        // minute 10 of the alarm's hour is outside its window (minutes 0 to 5) ...
        setClockTo(hour, 10);
        // Start id 1. The first two daily deliveries use different clocks, and the third repeats
        // the second.
        deliverDaily(hour, 1);
        assertNull(notificationManager().getNotification(1100));

        // ... and one where it is minute 2 is inside.
        setClockTo(hour, 2);
        JsonObject before = serverForecast();
        deliverDaily(hour, 2);
        // Waits up to 10 s for notification 1100 to be posted.
        Screens.pump(10000, () -> notificationManager().getNotification(1100) != null);
        JsonObject after = serverForecast();
        Notification n = notificationManager().getNotification(1100);
        assertEquals("DailyNotifyChannel", n.getChannelId());
        assertEquals(ADDRESS, n.extras.getString(Notification.EXTRA_TITLE));
        assertOneOf(n.extras.getString(Notification.EXTRA_TEXT),
                f -> celsius(f) + "°C (" + currently(f).get("summary").getAsString() + ")", before, after);

        // Once per day and hour: the same alarm again posts nothing.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1100);
        deliverDaily(hour, 3);
        Screens.pump(500, null);
        assertNull(notificationManager().getNotification(1100));
    }

    /** Turns a notification toggle on in the first-run settings and presses Done. */
    private void turnOnInSettings(int toggleId) {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A click flips the toggle, so this assumes the toggle starts off in a fresh first-run
        // screen.
        settings.findViewById(toggleId).performClick();
        settings.findViewById(R.id.tvDone).performClick();
    }

    /** Creates the service and hands it the intent; waits until it shows the loaded weather. */
    private ServiceController<NotificationService> showOngoing(Intent intent) {
        assertNotNull(intent);
        // Always uses start id 1. Then it waits up to 15 s for notification 1122 to contain
        // ADDRESS, which the loading view does not show.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, intent)
                .create().startCommand(0, 1);
        Screens.pump(15000, () -> {
            Notification n = notificationManager().getNotification(1122);
            return n != null && Screens.texts(apply(n.contentView)).contains(ADDRESS);
        });
        return service;
    }

    /** Fires the hour's daily alarm (it starts AlarmService) and runs the intent until the service stops. */
    private void deliverDaily(int hour, int startId) {
        // Only the first alarm whose HOUR_OF_DAY matches is fired. If none matches, nothing is
        // fired and the assertNotNull below fails.
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1) == hour) {
                shadowOf(alarmManager()).fireAlarm(alarm);
                break;
            }
        }
        Intent intent = startedService(AlarmService.class);
        assertNotNull(intent);
        // Every call builds a new AlarmService, and the wait ends only when that instance calls
        // stopSelf with this call's startId.
        AlarmService service = Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, startId).get();
        assertTrue(Screens.pump(5000, () -> shadowOf(service).getStopSelfId() == startId));
    }

    /** Makes the default time zone one in which it is now hour:minute (and a few seconds). */
    private static void setClockTo(int hour, int minute) {
        // One day in milliseconds is 86,400,000.
        long day = 24 * 3600 * 1000L;
        // Computes how far ahead of UTC's time of day the wanted time of day lies, wrapped into
        // [0, day). For example, at 15:00 UTC a target of 09:02 gives 64,920,000 ms (18 h 02 min).
        long offset = Math.floorMod((hour * 60L + minute) * 60000L - System.currentTimeMillis() % day, day);
        // Offsets above half a day are moved back one day to stay between -12 h and +12 h. The 18
        // h 02 min example becomes -21,480,000 ms, which is UTC-5:58 and still fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Test"));
    }

    private Intent startedService(Class<? extends Service> type) {
        Intent intent;
        // Drains the started-service queue up to and including the first intent for type.
        // Non-matching intents are discarded, so later calls never see them and never see the same
        // intent twice.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private List<String> stoppedServices() {
        List<String> stopped = new java.util.ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getClassName());
        }
        return stopped;
    }

    private ScheduledAlarm alarmTo(Class<?> target) {
        // Returns the first scheduled alarm whose pending intent names target's class, or null if
        // there is none.
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (target.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private org.robolectric.shadows.ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private View apply(RemoteViews views) {
        // Inflates the notification's RemoteViews into a throwaway parent so they can be queried
        // like normal views.
        return views.apply(app, new FrameLayout(app));
    }

    private static String text(View root, int id) {
        return String.valueOf(((android.widget.TextView) root.findViewById(id)).getText());
    }

    @SafeVarargs
    private static <T> void assertOneOf(T actual, Function<JsonObject, T> expected, JsonObject... forecasts) {
        // Maps each forecast through expected, so with before and after there are two allowed
        // values. The failure message lists both.
        List<Object> options = Arrays.asList(Arrays.stream(forecasts).map(expected).toArray());
        assertTrue(actual + " not in " + options, options.contains(actual));
    }

    /** The forecast the stand-in server gives now for the location, as the app requests it. */
    private static JsonObject serverForecast() throws IOException {
        try (InputStream in = new URL(ApiUrls.forecastUrl(LAT, LNG)).openStream()) {
            // The response body is Base64 text around JSON. It is trimmed and decoded as the app's
            // client does before parsing.
            String body = new String(Base64.getDecoder().decode(new String(in.readAllBytes(), UTF_8).trim()), UTF_8);
            JsonObject forecast = JsonParser.parseString(body).getAsJsonObject();
            // The moment of the fetch is stored in the forecast so localTime can format the clock
            // shown at that time.
            forecast.addProperty("fetchedAt", System.currentTimeMillis());
            return forecast;
        }
    }

    private static JsonObject currently(JsonObject forecast) {
        return forecast.getAsJsonObject("currently");
    }

    private static int celsius(JsonObject forecast) {
        // Fahrenheit to Celsius without rounding first. For example, 50.0 °F gives 10, and 33.6 °F
        // gives 0.89, which rounds to 1.
        return (int) Math.round((currently(forecast).get("temperature").getAsDouble() - 32) * 5 / 9);
    }

    /** The clock when the forecast was fetched, at its offset, in the format the settings chose. */
    private String localTime(JsonObject forecast) {
        SimpleDateFormat format = new SimpleDateFormat(WeatherUtils.getTimeFormat(app), Locale.getDefault());
        // The forecast's offset is in hours, so it is multiplied by 3,600,000. An offset of -5
        // gives -18,000,000 ms.
        format.setTimeZone(new SimpleTimeZone((int) (forecast.get("offset").getAsDouble() * 3600000), "Offset"));
        return format.format(new Date(forecast.get("fetchedAt").getAsLong()));
    }
}
