/*
 * Runs the app from launch against the server, with London saved before each test. A first launch
 * goes through SettingActivity; Done must finish it and start MainActivity, whose pager holds the
 * current location, each saved place and an ad page, with copies at both ends so paging wraps
 * around. A later launch from a widget skips the settings and opens on that widget's city.
 * MainScreens builds and closes the activities, and closeAll runs before the server stops.
 */
package com.evlelor.weather.live.local.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.activities.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 7: SettingActivity, Done, MainActivity with a page per saved location. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // London is saved before any screen starts, so MainActivity counts it among its pages.
        MainScreens.saveLocation("London,United Kingdom", 51.5074, -0.1278);
    }

    @After
    public void tearDown() {
        MainScreens.closeAll();
        StandInServer.stop();
    }

    @Test
    public void doneOpensThePagerWithTheCurrentLocationFirstAndAPagePerSavedLocation() {
        SettingActivity settings = MainScreens.launchSettings(new Intent(Intent.ACTION_MAIN));
        settings.findViewById(R.id.tvDone).performClick();
        // Done must finish the settings screen and start MainActivity.
        assertTrue(settings.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = MainScreens.launchMain(next);
        // current location, London and the trailing ad page
        assertEquals(3, MainScreens.pages(main).getAddressCount());
        // The current location is item 1, because item 0 holds the loop's copy of the ad page.
        assertEquals(1, MainScreens.pager(main).getCurrentItem());
        assertEquals("Chicago,United States", MainScreens.title(main));
        assertTrue(MainScreens.temperature(main, 1).matches("\\d+"));

        MainScreens.pager(main).setCurrentItem(2);
        // Waits up to 10 s for London's page to show a whole-number temperature after paging to
        // it.
        Screens.pump(10000, () -> MainScreens.temperature(main, 2).matches("\\d+"));
        assertEquals("London,United Kingdom", MainScreens.title(main));
        assertTrue(MainScreens.temperature(main, 2).matches("\\d+"));

        // the pager loops: [ad page copy] current, London, ad page [current copy]
        MainScreens.pager(main).setCurrentItem(4);
        // Item 4 is the copy of the current location; once frames have run, the pager must jump
        // back to the real item 1.
        MainScreens.frames(main, 1000);
        assertEquals(1, MainScreens.pager(main).getCurrentItem());
        assertEquals("Chicago,United States", MainScreens.title(main));
        MainScreens.pager(main).setCurrentItem(0);
        MainScreens.frames(main, 1000);
        // Item 0, the copy of the ad page, jumps to the real ad page at 3.
        assertEquals(3, MainScreens.pager(main).getCurrentItem());
    }

    @Test
    public void laterLaunchGoesStraightToTheMainScreenAndTheWidgetsCity() {
        // A full first run, so the next launch counts as a later one.
        MainScreens.firstRun();
        MainScreens.closeAll();

        Intent fromWidget = new Intent(Intent.ACTION_MAIN).putExtra("KEY_LOCATION_WIDGET", "London,United Kingdom");
        SettingActivity settings = MainScreens.launchSettings(fromWidget);
        // On a later launch, SettingActivity finishes at once and forwards to MainActivity,
        // marking that it came from a widget.
        assertTrue(settings.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("KEY_HAS_WIDGET", false));

        MainActivity main = MainScreens.launchMain(next);
        // The widget's city, London, opens as item 2, right after the current location at 1.
        assertEquals(2, MainScreens.pager(main).getCurrentItem());
        assertEquals("London,United Kingdom", MainScreens.title(main));
        assertTrue(MainScreens.temperature(main, 2).matches("\\d+"));
    }
}
