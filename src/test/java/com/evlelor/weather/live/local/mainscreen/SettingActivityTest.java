/*
 * Tests SettingActivity as the first screen. Its defaults come from the system 12/24 h setting and
 * from the country StandInServer reports for the IP lookup, chosen through the PLACE_PROPERTY
 * system property. The tests also cover the wind-speed picker, what Done saves and schedules, and
 * the lock toggle's overlay-permission request. Every activity comes from
 * MainScreens.launchSettings, so closeAll in tearDown destroys it. tearDown also clears the
 * property, because system properties outlive a single test.
 */
package com.evlelor.weather.live.local.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.activities.SettingActivity;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.service.NotificationService;
import com.utility.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 7: the first-run settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @After
    public void tearDown() {
        MainScreens.closeAll();
        // System properties are JVM-wide, so without this the place chosen in one test would leak
        // into the next.
        System.clearProperty(StandInServer.PLACE_PROPERTY);
        StandInServer.stop();
    }

    private static boolean checked(Activity activity, int id) {
        // The cast requires the id to be a ToggleButton; any other view type fails with a
        // ClassCastException.
        return ((ToggleButton) activity.findViewById(id)).isChecked();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void defaultsFollowTheSystemTimeFormatAndTheIpCountry() {
        // 24 h system clock, IP in France: °C, 24 h, km/h
        Settings.System.putString(MainScreens.context().getContentResolver(), Settings.System.TIME_12_24, "24");
        // The place must be set before the launch, because launchSettings waits out the IP lookup
        // that reads it.
        System.setProperty(StandInServer.PLACE_PROPERTY, "Paris");
        SettingActivity settings = MainScreens.launchSettings(new Intent(Intent.ACTION_MAIN));
        // Unchecked toggles mean 24-hour time and Celsius, matching the system clock and France.
        assertFalse(checked(settings, R.id.tg_format_time_setting));
        assertFalse(checked(settings, R.id.tgTemperature_setting));
        assertEquals("km/h", text(settings, R.id.tv_wind_speed_format));
        // Destroys the first activity mid-test and empties the started list, so the second launch
        // starts fresh and tearDown closes only that one.
        MainScreens.closeAll();

        // 12 h system clock, IP in the US: °F, 12 h, mph and inches
        Settings.System.putString(MainScreens.context().getContentResolver(), Settings.System.TIME_12_24, "12");
        System.setProperty(StandInServer.PLACE_PROPERTY, "Chicago");
        settings = MainScreens.launchSettings(new Intent(Intent.ACTION_MAIN));
        assertTrue(checked(settings, R.id.tg_format_time_setting));
        assertTrue(checked(settings, R.id.tgTemperature_setting));
        assertEquals("mph", text(settings, R.id.tv_wind_speed_format));
        // The precipitation unit has no view checked here; it is read straight from
        // SharedPreference.
        assertEquals("in", SharedPreference.getString(settings, "PRECIPITATION_UNIT", null));
    }

    @Test
    public void windDialogStartsOnTheShownUnitAndSavesThePickedOne() {
        // With Paris the shown unit is km/h, so the dialog's preselected item must be km/h as
        // well.
        System.setProperty(StandInServer.PLACE_PROPERTY, "Paris");
        SettingActivity settings = MainScreens.launchSettings(new Intent(Intent.ACTION_MAIN));
        assertEquals("km/h", text(settings, R.id.tv_wind_speed_format));
        settings.findViewById(R.id.rl_wind_speed_format).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("km/h", dialog.getItems().get(dialog.getSelectedIndex()).toString());

        // Picks item 3. The stored value is the key "Knot", while the row shows item 3's label,
        // which is compared by reference to the list and not to a literal.
        MainScreens.pick(dialog, 3);
        assertEquals("Knot", SharedPreference.getString(settings, "WIND_SPEED_UNIT", null));
        assertEquals(dialog.getItems().get(3).toString(), text(settings, R.id.tv_wind_speed_format));
    }

    @Test
    public void doneSavesTheTogglesAndHandsTheNotificationsToTheirHelpers() {
        SettingActivity settings = MainScreens.launchSettings(new Intent(Intent.ACTION_MAIN));
        // No place property is set. Each performClick flips a ToggleButton, so reading "false" for
        // both units afterwards means these defaults started checked.
        settings.findViewById(R.id.tgTemperature_setting).performClick();
        settings.findViewById(R.id.tg_format_time_setting).performClick();
        settings.findViewById(R.id.tgNotifi_settings).performClick();
        settings.findViewById(R.id.tg_notifi_second_settings).performClick();
        settings.findViewById(R.id.tvDone).performClick();

        // Done also writes KEY_REMEMBER as the string "true", alongside the toggle values.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", settings));
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", settings));
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", settings));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", settings));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", settings));
        // the daily alarms and the ongoing notification's alarm and service
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Activity.ALARM_SERVICE);
        // More than one alarm is required, covering both the daily alarms and the ongoing
        // notification's alarm.
        assertTrue(shadowOf(alarms).getScheduledAlarms().size() > 1);
        assertTrue(MainScreens.startedServices().contains(NotificationService.class.getName()));
    }

    @Test
    public void lockScreenToggleAsksForTheOverlayPermissionAndGoesOffWithoutIt() {
        SettingActivity settings = MainScreens.launchSettings(new Intent(Intent.ACTION_MAIN));
        settings.findViewById(R.id.tgLock_settings).performClick();
        // getNextStartedActivityForResult also yields the request code, which is pinned to 1102
        // below.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(1102, asked.requestCode);
        // A canceled result must leave the toggle unchecked rather than on without the permission.
        shadowOf(settings).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertFalse(checked(settings, R.id.tgLock_settings));
    }
}
