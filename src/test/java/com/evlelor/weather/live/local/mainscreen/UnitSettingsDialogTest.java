/*
 * Opens the unit settings dialog fragment from the main screen, switches temperature to Celsius
 * and pressure to the first listed unit, and presses Done. It then checks that page 1 updates at
 * once: the shown temperature equals the cached Fahrenheit value converted, and the pressure shows
 * in mmHg. NotificationService must restart because the ongoing notification was turned on, and
 * the fragment tagged "dialog" must be gone.
 */
package com.evlelor.weather.live.local.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Location.Location;
import com.evlelor.weather.live.local.models.weather.Currently;
import com.evlelor.weather.live.local.service.NotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Issue 11: the drawer's unit settings, and the open page showing a change at once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UnitSettingsDialogTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @After
    public void tearDown() {
        MainScreens.closeAll();
        StandInServer.stop();
    }

    @Test
    public void doneShowsTheNewTemperatureAndPressureUnitsOnTheOpenPage() {
        MainActivity main = MainScreens.firstRun();
        assertEquals("F", MainScreens.pageText(main, 1, R.id.tvTypeTemperature));
        Location at = ApplicationModules.getCurrentAddress(main).getGeometry().getLocation();
        // The cache key is "lat,lng" of the current address. The Fahrenheit values are captured
        // before the change so the expected Celsius figures can be computed from them.
        Currently now = ApplicationModules.getInstance().getWeatherData(main, at.getLat() + "," + at.getLng()).getCurrently();
        // Turning the ongoing notification on directly in preferences is what makes Done restart
        // NotificationService.
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, main);

        main.findViewById(R.id.ll_unit_settings).performClick();
        Screens.pump(1000, null);
        // The settings dialog is a fragment tagged "dialog", and its view holds the toggles and
        // the Done button.
        View dialog = main.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        dialog.findViewById(R.id.tg_temperature).performClick();
        dialog.findViewById(R.id.rl_pressure_format).performClick();
        // Item 0 of the pressure list is the unit expected below, mmHg.
        MainScreens.pick((MaterialDialog) ShadowDialog.getLatestDialog(), 0);
        // Drains earlier service starts, so the later check sees only the restart Done causes.
        MainScreens.startedServices();
        dialog.findViewById(R.id.btn_done).performClick();

        assertEquals("C", MainScreens.pageText(main, 1, R.id.tvTypeTemperature));
        // Worked example: a cached 50.0 °F gives (50-32)*5/9 = 10, shown as "10". Math.round on a
        // double yields a long, so no decimal point appears.
        assertEquals(String.valueOf(Math.round((now.getTemperature() - 32) * 5 / 9)), MainScreens.temperature(main, 1));
        // 0.750062 converts hPa to mmHg, so a cached 1013.25 gives 760 and the text "760 mmHg".
        assertEquals(Math.round(now.getPressure() * 0.750062) + " mmHg", MainScreens.pageText(main, 1, R.id.tvPressure));
        // the ongoing notification is restarted with the new units
        assertTrue(MainScreens.startedServices().contains(NotificationService.class.getName()));
        Screens.pump(500, null);
        // After the pump the fragment must be removed, not merely hidden.
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
