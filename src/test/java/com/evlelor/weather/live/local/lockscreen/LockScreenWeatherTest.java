/*
 * Takes the app through first-launch settings into MainActivity, then drives the services that run
 * the lock screen. ServiceLockScreen listens for SCREEN_ON and starts LockScreen, whose window is
 * looked up through the shadow window manager. The tests cover three paths: showing the first
 * location's weather until the bar is dragged open, showing nothing while the setting is off or a
 * call is ringing, and withdrawing the overlay permission. Service intents are taken from the
 * application's started and stopped queues, so each lookup consumes what it passes and the order
 * of the calls matters.
 */
package com.evlelor.weather.live.local.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.activities.SettingActivity;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.request.ApiUrls;
import com.evlelor.weather.live.local.service.LockScreen;
import com.evlelor.weather.live.local.service.ServiceLockScreen;
import com.evlelor.weather.live.local.weather.customview.UnlockBar;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/** Lock-screen weather: turned on, shown on SCREEN_ON over the lock screen, unlocked; off shows nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockScreenWeatherTest {

    /**
     * The application that receives the broadcasts and records started and stopped services; every
     * test reads its queues.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE is granted before every test, so the call-state check that the ringing
        // test relies on can read the phone's state.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void screenOnShowsFirstLocationWeatherUntilUnlocked() throws Exception {
        // °C chosen in the drawer
        openMain(true).findViewById(R.id.tgTemperature).performClick();

        // MainActivity starts the keeper service, which listens for the screen coming on.
        Robolectric.buildService(ServiceLockScreen.class, started(ServiceLockScreen.class)).create().startCommand(0, 1);
        // The LockScreen service created from the start intent that SCREEN_ON caused; null would
        // mean none was started.
        LockScreen lock = screenOn();
        // Looked up in the LockScreen service's own window manager, where its full-screen view is
        // added.
        View overlay = overlay(lock);
        assertNotNull("no lock-screen window", overlay);
        SwipeRefreshLayout spinner = overlay.findViewById(R.id.swipe_refresh_lock_screen);
        // The first location's weather is asked for again (LOCK_WEATHER); the spinner runs until it is in.
        assertTrue(Screens.pump(15000, () -> !spinner.isRefreshing()));

        // The first saved location, whose forecast the test fetches itself so it can compare
        // against the overlay.
        Address first = ApplicationModules.getAddressList(app).get(0);
        JsonObject forecast = serverForecast(first.getGeometry().getLocation().getLat(), first.getGeometry().getLocation().getLng());
        // Today's values are the first entry of daily.data in the forecast.
        JsonObject today = forecast.getAsJsonObject("daily").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(first.getFormatted_address(), text(overlay, R.id.tv_address_lock));
        assertEquals(first.getFormatted_address(), text(overlay, R.id.tv_name_lock));
        JsonObject currently = forecast.getAsJsonObject("currently");
        // The server gives Fahrenheit; celsius() converts and rounds, matching what the overlay
        // shows after the drawer switched to °C.
        assertEquals(celsius(today, "temperatureMax"), text(overlay, R.id.tv_temperature_max_lock));
        assertEquals(celsius(today, "temperatureMin"), text(overlay, R.id.tv_temperature_min_lock));
        assertEquals(celsius(today, "temperatureMax"), text(overlay, R.id.tv_temperature_max_lock_details));
        // the current values, asked a moment later than the lock screen asked them
        assertEquals(Double.parseDouble(celsius(currently, "temperature")), Double.parseDouble(text(overlay, R.id.tv_temperature_lock)), 1);
        // Current values are compared within 1 degree because the overlay asked for them at a
        // different moment than this test did.
        assertEquals(Double.parseDouble(celsius(currently, "dewPoint")), Double.parseDouble(text(overlay, R.id.tvDewPoint)), 1);

        // Dragging the unlock bar to its end closes the lock screen.
        UnlockBar bar = overlay.findViewById(R.id.iv_unlock);
        // Drags to width − 1, the bar's last pixel, so the move ends inside the view.
        drag(bar, bar.getWidth() - 1);
        // Unlocking must stop the service itself and remove its overlay window.
        assertTrue(shadowOf(lock).isStoppedBySelf());
        assertNull(overlay(lock));
        assertTrue("its touch window goes too", ((ShadowWindowManagerImpl) Shadow.extract(lock.getSystemService(Context.WINDOW_SERVICE)))
                .getViews().stream().noneMatch(view -> view.getContext() == lock));
        // After a reboot the keeper comes back while the setting is on.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the boot broadcast's receiver run; started() then requires ServiceLockScreen
        // to have been started again.
        shadowOf(Looper.getMainLooper()).idle();
        started(ServiceLockScreen.class);
    }

    @Test
    public void screenOnShowsNothingWhileOffOrDuringACall() {
        // Overlay permission is granted from the start, so only the setting and the call state
        // decide whether anything shows.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = openMain(false);
        // With the setting off, opening MainActivity must not start the keeper service.
        assertNull(next(ServiceLockScreen.class, true));
        assertNull(screenOn());

        // MainActivity's lock icon turns it on.
        main.findViewById(R.id.ll_lock_home).performClick();
        // The lock icon's click must start the keeper; the test builds and starts it from the
        // recorded intent.
        ServiceController<ServiceLockScreen> keeper = Robolectric.buildService(ServiceLockScreen.class, started(ServiceLockScreen.class)).create().startCommand(0, 1);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // While a call is ringing, SCREEN_ON must not start LockScreen.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(screenOn());
        // Back to idle, SCREEN_ON shows the lock screen again.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        LockScreen lock = screenOn();
        View overlay = overlay(lock);
        assertNotNull(overlay);

        // The lock screen's own menu turns it off: the overlay closes, Android then destroys the keeper.
        overlay.findViewById(R.id.iv_setting_lock).performClick();
        // The lock screen's menu dialog: its toggle turns the setting off, and Done applies it.
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.tg_lock_screen_menu).performClick();
        menu.findViewById(R.id.tvDoneLock).performClick();
        assertFalse(PreferenceHelper.isLockScreenEnable(app));
        assertNull(overlay(lock));
        // The keeper's stop must be recorded; Robolectric does not destroy the service on its own,
        // so the test does.
        stopped(ServiceLockScreen.class);
        keeper.destroy();
        // With the keeper gone, SCREEN_ON must reach nothing.
        assertNull(screenOn());
    }

    @Test
    public void overlayPermissionWithdrawnAsksOnceThenTurnsTheSettingOff() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = openMain(false);
        // The drawer's toggle turns it on.
        ToggleButton drawerToggle = main.findViewById(R.id.tg_lock_screen);
        drawerToggle.performClick();
        Robolectric.buildService(ServiceLockScreen.class, started(ServiceLockScreen.class)).create().startCommand(0, 1);
        // The permission is withdrawn only after the keeper runs, so LockScreen is started and has
        // to find out by itself.
        ShadowSettings.setCanDrawOverlays(false);

        LockScreen lock = screenOn();
        // The first SCREEN_ON without the permission opens the overlay permission settings and
        // stops without adding a window.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(lock).isStoppedBySelf());
        assertNull(overlay(lock));

        // A second SCREEN_ON asks no more; it stops again and turns the setting off.
        lock = screenOn();
        assertTrue(shadowOf(lock).isStoppedBySelf());
        assertNull(overlay(lock));
        assertFalse(PreferenceHelper.isLockScreenEnable(app));
        // Idling lets MainActivity pick up the change, so its lock icon and the drawer toggle show
        // the off state.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView lockIcon = main.findViewById(R.id.iv_lock_home);
        assertEquals(R.drawable.ic_unlock_home, shadowOf(lockIcon.getDrawable()).getCreatedFromResId());
        assertFalse(drawerToggle.isChecked());
        // A SCREEN_ON that still reaches the receiver finds the setting off.
        assertNull(screenOn());
    }

    /**
     * SettingActivity as on first launch: waits for the place's units, turns the lock screen on when
     * asked (granting the overlay permission it asks for), presses Done and runs MainActivity until it
     * shows weather.
     */
    private MainActivity openMain(boolean lockScreen) {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ToggleButton fahrenheit = settings.findViewById(R.id.tgTemperature_setting);
        // Waits up to 10 s for the Fahrenheit toggle to be checked; the rest of the test starts
        // from that unit, which is why the first test clicks the drawer to get °C.
        assertTrue(Screens.pump(10000, fahrenheit::isChecked));
        if (lockScreen) {
            settings.findViewById(R.id.tgLock_settings).performClick();
            // Turning the lock screen on makes the settings screen ask for the overlay permission;
            // the permission is granted before the result arrives so the screen sees it on return.
            Intent ask = shadowOf(settings).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
            ShadowSettings.setCanDrawOverlays(true);
            shadowOf(settings).receiveResult(ask, Activity.RESULT_OK, null);
        }
        settings.findViewById(R.id.tvDone).performClick();
        // MainActivity is built from the intent that Done started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Waits up to 20 s for the splash to be hidden and some view to show a whole-number text
        // such as "21" or "-3", taken as weather being on screen.
        assertTrue(Screens.pump(20000, () -> main.findViewById(R.id.rl_splash).getVisibility() != View.VISIBLE
                && Screens.texts(main.getWindow().getDecorView()).stream().anyMatch(t -> t.matches("-?\\d+"))));
        return main;
    }

    /** Sends SCREEN_ON as Android does; creates the LockScreen service if it was started, else null. */
    private LockScreen screenOn() {
        // Idling runs the registered receivers, so a start they caused is in the queue before
        // next() reads it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = next(LockScreen.class, true);
        // Only creates the service; its start command is not run.
        return start == null ? null : Robolectric.buildService(LockScreen.class, start).create().get();
    }

    private Intent started(Class<?> service) {
        Intent intent = next(service, true);
        assertNotNull(service.getSimpleName() + " was not started", intent);
        return intent;
    }

    private void stopped(Class<?> service) {
        assertNotNull(service.getSimpleName() + " was not stopped", next(service, false));
    }

    /** The next service intent (started or stopped) for this class; others before it are passed over. */
    private Intent next(Class<?> service, boolean start) {
        // Drains the queue until it finds an intent for this class; intents for other services are
        // consumed and lost, and null means the queue ran out.
        Intent intent;
        while ((intent = start ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The lock screen's full-screen window, or null when none is shown. */
    private static View overlay(Context context) {
        // All views added through this context's window manager; the first one holding
        // view_main_lock_screen is the overlay.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View view : views) {
            if (view.findViewById(R.id.view_main_lock_screen) != null) {
                return view;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String celsius(JsonObject values, String field) {
        // Fahrenheit to whole Celsius: 50 °F gives (50 − 32) × 5 / 9 = 10 → "10"; 33 °F gives
        // 0.56, which rounds to "1". Math.round returns a long, so the text has no decimals.
        return String.valueOf(Math.round((values.get(field).getAsDouble() - 32) * 5 / 9));
    }

    /** The stand-in server's forecast for lat,lng, asked the way the app asks it. */
    private static JsonObject serverForecast(double lat, double lng) throws Exception {
        // Fetches the same URL the app builds; the body is MIME Base64, decoded to UTF-8 text
        // before it is parsed as JSON.
        try (InputStream in = new URL(ApiUrls.forecastUrl(lat, lng)).openStream()) {
            String body = new String(Base64.getMimeDecoder().decode(in.readAllBytes()), StandardCharsets.UTF_8);
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** A finger put on the left of the bar and moved right to x, then lifted. */
    private static void drag(View bar, float x) {
        // All events share the down time t; moves follow every 10 ms and the finger lifts at t +
        // 120 ms.
        long t = SystemClock.uptimeMillis();
        // Touches stay at mid-height so every event falls inside the bar.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten even steps toward x; with x = 299 the moves land at 29.9, 59.8, … 299.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x * i / 10, y, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y, 0));
    }
}
