/*
 * Launches the app as a user would and prints what it shows. It starts StandInServer, opens
 * SettingActivity from a launcher intent, presses Done, and builds MainActivity from the intent
 * Done started. It then pumps until the splash view is gone and some text is a whole number,
 * prints the texts and saves a screenshot. The server is stopped even when a step fails.
 */
package com.evlelor.weather.live.local;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.activities.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.TimeZone;

/**
 * The README's start command (not part of the test run): starts the stand-in server, launches
 * SettingActivity as the launcher would, presses Done, runs MainActivity until its first page shows
 * weather, prints the screen's texts and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The device stands where the stand-in's IP lookup puts it (Chicago by default).
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        // Started before any activity, because SettingActivity's location lookup begins during
        // setup.
        StandInServer.start();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup runs create, start and resume, so the screen is laid out before it is read.
            ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, launch).setup();
            // Half a second lets the location lookup answer before the texts are printed.
            Screens.pump(500, null);
            System.out.println("== SettingActivity ==");
            Screens.texts(settings.get().getWindow().getDecorView()).forEach(t -> System.out.println("  " + t));
            settings.get().findViewById(R.id.tvDone).performClick();
            // Done starts MainActivity. The intent is taken from the shadow and launched by hand,
            // because Robolectric does not start it.
            Intent next = shadowOf(settings.get()).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // Two conditions: the splash view is no longer visible, and some visible text is a
            // signed integer such as "-3" or "72", which shows the temperature arrived. The whole
            // loop gives up after 20 s.
            Screens.pump(20000, () -> main.findViewById(R.id.rl_splash).getVisibility() != android.view.View.VISIBLE
                    && Screens.texts(main.getWindow().getDecorView()).stream().anyMatch(t -> t.matches("-?\\d+")));
            // One more second for the rest of the page to fill.
            Screens.pump(1000, null);
            System.out.println("== " + main.getClass().getSimpleName() + " ==");
            Screens.texts(main.getWindow().getDecorView()).forEach(t -> System.out.println("  " + t));
            File png = Screens.savePng(main, "target/start-screen.png");
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            StandInServer.stop();
        }
    }
}
