/*
 * Exercises MainActivity's navigation drawer after a first run in which London was saved
 * beforehand. It covers the menu button opening the drawer, each entry's outgoing intent, the unit
 * and background toggles changing preferences and the open page, and the notification and lock
 * toggles. Those last toggles schedule alarms, start or stop services, and request the overlay
 * permission. tap clicks an entry, draws frames for half a second so the drawer can animate, and
 * returns the last activity intent queued since the previous call. setUp drains the first run's
 * intents so the first tap sees only its own.
 */
package com.evlelor.weather.live.local.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.activities.MyLocationActivity;
import com.evlelor.weather.live.local.activities.RemoveAdsActivity;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.radar.RadarActivity;
import com.evlelor.weather.live.local.service.NotificationService;
import com.evlelor.weather.live.local.service.ServiceLockScreen;
import com.evlelor.weather.live.local.widget_guide.AppWidgetsGuideActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Issue 7: the drawer's own jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NavigationDrawerTest {
    /**
     * A fresh activity for every test, created by setUp and destroyed through MainScreens.closeAll
     * in tearDown.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Saved before the first run, so the pager holds London next to the location the first run
        // sets up. The toggle test reaches it at position 2.
        MainScreens.saveLocation("London,United Kingdom", 51.5074, -0.1278);
        main = MainScreens.firstRun();
        // Discards the intents queued during the first run; the result is ignored.
        MainScreens.startedActivity();
    }

    @After
    public void tearDown() {
        MainScreens.closeAll();
        StandInServer.stop();
    }

    /** Taps a drawer entry; the last screen it started. */
    private Intent tap(int id) {
        // The id is looked up inside navigation_drawer, so a view with the same id elsewhere in
        // the activity is never the one clicked.
        main.findViewById(R.id.navigation_drawer).findViewById(id).performClick();
        MainScreens.frames(main, 500);
        // Null when the tap started nothing, in which case opened() throws a NullPointerException
        // on it.
        return MainScreens.startedActivity();
    }

    private String opened(int id) {
        return tap(id).getComponent().getClassName();
    }

    private int image(int id) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so images can be
        // compared with R.drawable constants.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void menuButtonOpensTheDrawerWhoseEntriesOpenTheirScreens() {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's navigation icon is an ImageButton child. Every ImageButton child is
            // clicked, so any other image button in the toolbar would be clicked too.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Lets the drawer's opening animation run before isDrawerOpen is checked.
        MainScreens.frames(main, 500);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertTrue(Screens.texts(main.findViewById(R.id.navigation_drawer)).containsAll(Arrays.asList("Home", "My locations",
                "Weather radar", "Unit settings", "Weather widgets", "Full version", "Share", "Rate", "Feedback", "Report a problem", "More apps")));
        assertEquals("Version 1.7.1", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());

        Intent share = tap(R.id.llShare);
        // Tapping an entry must also close the drawer.
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // The share tap starts a chooser, and the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the ending is fixed: the shared text must end with this app's package id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + main.getPackageName()));
        assertEquals("market://details?id=" + main.getPackageName(), tap(R.id.llRate).getDataString());
        assertEquals("market://search?q=pub:AppMaker", tap(R.id.llMoreApp).getDataString());
        Intent feedback = tap(R.id.llfeedback);
        assertEquals("mailto:feedback@appmaker.example", feedback.getDataString());
        assertEquals("Feedback WLL71", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Report a problem WLL71", tap(R.id.ll_report_problem).getStringExtra(Intent.EXTRA_SUBJECT));

        assertEquals(MyLocationActivity.class.getName(), opened(R.id.llLocation));
        Intent radar = tap(R.id.llWeatherRadar);
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        assertEquals("Chicago,United States", radar.getStringExtra("ADDRESS_NAME"));
        // The radar screen gets the shown location's name and latitude as extras. The 1e-6
        // tolerance absorbs double rounding.
        assertEquals(41.8781, radar.getDoubleExtra("ADDRESS_LAT", 0), 1e-6);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_get_full_version).getVisibility());
        assertEquals(RemoveAdsActivity.class.getName(), opened(R.id.ll_get_full_version));
        assertEquals(AppWidgetsGuideActivity.class.getName(), opened(R.id.ll_weather_widgets));
    }

    @Test
    public void unitAndBackgroundTogglesAreSavedAndShownOnTheOpenPage() {
        // Before any toggle, page 1 shows Fahrenheit and a 12-hour marker, the defaults the first
        // run chose.
        assertEquals("F", MainScreens.pageText(main, 1, R.id.tvTypeTemperature));
        assertTrue(MainScreens.pageText(main, 1, R.id.tvHourType).matches("AM|PM"));
        // Each tap flips one toggle. Afterwards the temperature shows C, the hour marker is empty
        // for 24-hour time, and the header shows the nobg image.
        tap(R.id.tgTemperature);
        tap(R.id.tg_time_format_menu);
        tap(R.id.tg_hide_bg);

        // These two settings are stored as the strings "true"/"false". The background flag is a
        // real boolean read through getBooleanSPR.
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", main));
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", main));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", main));
        assertEquals("C", MainScreens.pageText(main, 1, R.id.tvTypeTemperature));
        assertEquals("", MainScreens.pageText(main, 1, R.id.tvHourType));
        assertEquals(R.drawable.nobg, image(R.id.ivHome));

        // shown again, then off and on while London's page is shown (a clear night here): the header is London's
        tap(R.id.tg_hide_bg);
        // Moves to London's page and waits up to 10 s until its forecast is cached under "lat,lng"
        // and its temperature reads as a number.
        MainScreens.pager(main).setCurrentItem(2);
        String london = "51.5074,-0.1278";
        Screens.pump(10000, () -> ApplicationModules.getInstance().getWeatherData(main, london) != null
                && MainScreens.temperature(main, 2).matches("-?\\d+"));
        WeatherEntity cached = ApplicationModules.getInstance().getWeatherData(main, london);
        // The cached icon is rewritten by reflection and saved back, so the header image depends
        // on a known icon and not on whatever the server returned.
        ReflectionHelpers.setField(cached.getCurrently(), "icon", "clear-night");
        ApplicationModules.getInstance().saveWeatherData(main, london, cached);
        // Moving away and back makes the activity pick page 2's header again, this time from the
        // edited cache.
        MainScreens.pager(main).setCurrentItem(1);
        MainScreens.pager(main).setCurrentItem(2);
        MainScreens.frames(main, 1000);
        assertEquals(R.drawable.bg_clear_night, image(R.id.ivHome));
        tap(R.id.tg_hide_bg);
        // Hiding the background replaces London's image with nobg. Showing it again must restore
        // bg_clear_night rather than a default image.
        assertEquals(R.drawable.nobg, image(R.id.ivHome));
        tap(R.id.tg_hide_bg);
        assertEquals(R.drawable.bg_clear_night, image(R.id.ivHome));
    }

    @Test
    public void notificationAndLockTogglesGoToTheirHelpers() {
        // Turning the alarm on stores KEY_NOTIFICATION as "true" and must schedule at least one
        // alarm.
        tap(R.id.tg_alarm);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", main));
        assertFalse(shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        // Drains earlier service starts, so the check below sees only what the ongoing toggle
        // started.
        MainScreens.startedServices();
        tap(R.id.tg_notifi_ongoing);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", main));
        assertTrue(MainScreens.startedServices().contains(NotificationService.class.getName()));

        // lock screen: without the overlay permission its screen is asked for
        Intent asked = tap(R.id.tg_lock_screen);
        // Overlay drawing is not yet allowed, so the tap asks for the permission screen and leaves
        // KEY_LOCK_SCREEN false.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", main));
        // Result code 0 is RESULT_CANCELED, delivered while the permission is still missing.
        shadowOf(main).receiveResult(asked, 0, null);
        ShadowSettings.setCanDrawOverlays(true);
        // With the permission granted, the same tap now turns the lock screen on and starts
        // ServiceLockScreen.
        tap(R.id.tg_lock_screen);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", main));
        assertTrue(MainScreens.startedServices().contains(ServiceLockScreen.class.getName()));
        assertEquals(R.drawable.ic_lock_home, image(R.id.iv_lock_home));

        // turning it off asks first
        tap(R.id.tg_lock_screen);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation here is a platform android.app.AlertDialog, unlike the androidx one the
        // exit test casts to. Pressing its positive button turns the lock off, stops the service
        // and switches the home icon back.
        Screens.pump(100, null);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", main));
        assertTrue(MainScreens.stoppedServices().contains(ServiceLockScreen.class.getName()));
        assertEquals(R.drawable.ic_unlock_home, image(R.id.iv_lock_home));
    }
}
