package com.evlelor.weather.live.local.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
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
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.radar.RadarActivity;
import com.evlelor.weather.live.local.service.NotificationService;
import com.evlelor.weather.live.local.service.ServiceLockScreen;
import com.evlelor.weather.live.local.widget_guide.AppWidgetsGuideActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** Issue 7: the drawer's own jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NavigationDrawerTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        main = MainScreens.firstRun();
        nextStarted();
    }

    @After
    public void tearDown() {
        MainScreens.closeAll();
        StandInServer.stop();
    }

    private static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent last = null;
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            last = i;
        }
        return last;
    }

    private Intent tap(int id) {
        main.findViewById(R.id.navigation_drawer).findViewById(id).performClick();
        MainScreens.frames(main, 500);
        return nextStarted();
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void menuButtonOpensTheDrawerWhoseEntriesOpenTheirScreens() {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        MainScreens.frames(main, 500);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals("Version 1.7.1", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());

        Intent share = tap(R.id.llShare);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + main.getPackageName()));
        assertEquals("market://details?id=" + main.getPackageName(), tap(R.id.llRate).getDataString());
        assertEquals("market://search?q=pub:AppMaker", tap(R.id.llMoreApp).getDataString());
        Intent feedback = tap(R.id.llfeedback);
        assertEquals("mailto:feedback@appmaker.example", feedback.getDataString());
        assertEquals("Feedback WLL71", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Report a problem WLL71", tap(R.id.ll_report_problem).getStringExtra(Intent.EXTRA_SUBJECT));

        assertEquals(MyLocationActivity.class.getName(), target(tap(R.id.llLocation)));
        Intent radar = tap(R.id.llWeatherRadar);
        assertEquals(RadarActivity.class.getName(), target(radar));
        assertEquals("Chicago,United States", radar.getStringExtra("ADDRESS_NAME"));
        assertEquals(41.8781, radar.getDoubleExtra("ADDRESS_LAT", 0), 1e-6);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_get_full_version).getVisibility());
        assertEquals(RemoveAdsActivity.class.getName(), target(tap(R.id.ll_get_full_version)));
        assertEquals(AppWidgetsGuideActivity.class.getName(), target(tap(R.id.ll_weather_widgets)));
    }

    @Test
    public void unitAndBackgroundTogglesAreSavedAndShownOnTheOpenPage() {
        assertEquals("F", MainScreens.pageText(main, 1, R.id.tvTypeTemperature));
        assertEquals("PM", MainScreens.pageText(main, 1, R.id.tvHourType).replace("AM", "PM"));
        main.findViewById(R.id.tgTemperature).performClick();
        main.findViewById(R.id.tg_time_format_menu).performClick();
        main.findViewById(R.id.tg_hide_bg).performClick();

        assertEquals("false", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", main));
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", main));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", main));
        assertEquals("C", MainScreens.pageText(main, 1, R.id.tvTypeTemperature));
        assertEquals("", MainScreens.pageText(main, 1, R.id.tvHourType));
        ImageView background = main.findViewById(R.id.ivHome);
        assertEquals(R.drawable.nobg, shadowOf(background.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void notificationAndLockTogglesGoToTheirHelpers() {
        Context context = main;
        main.findViewById(R.id.tg_alarm).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", context));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        MainScreens.startedServices();
        main.findViewById(R.id.tg_notifi_ongoing).performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context));
        assertTrue(MainScreens.startedServices().contains(NotificationService.class.getName()));

        // lock screen: without the overlay permission its screen is asked for
        Intent asked = tap(R.id.tg_lock_screen);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        shadowOf(main).receiveResult(asked, 0, null);
        ShadowSettings.setCanDrawOverlays(true);
        main.findViewById(R.id.tg_lock_screen).performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        assertTrue(MainScreens.startedServices().contains(ServiceLockScreen.class.getName()));
        ImageView lockIcon = main.findViewById(R.id.iv_lock_home);
        assertEquals(R.drawable.ic_lock_home, shadowOf(lockIcon.getDrawable()).getCreatedFromResId());

        // turning it off asks first
        main.findViewById(R.id.tg_lock_screen).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.pump(100, null);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        assertTrue(MainScreens.stoppedServices().contains(ServiceLockScreen.class.getName()));
        assertEquals(R.drawable.ic_unlock_home, shadowOf(lockIcon.getDrawable()).getCreatedFromResId());
    }
}
