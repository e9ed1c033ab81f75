/*
 * Shared helpers for the mainscreen tests. They build activities with Robolectric controllers,
 * advance the main looper through Screens.pump, read text from pager pages, and drain the shadow
 * application's queues of started activities and services. Every controller made by launchSettings
 * or launchMain goes into the static started list. closeAll tears that list down and clears it,
 * and each test calls it in teardown. firstRun chains the two launches: it taps Done on
 * SettingActivity and then starts MainActivity with the exact intent that tap queued.
 */
package com.evlelor.weather.live.local.mainscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.activities.SettingActivity;
import com.evlelor.weather.live.local.adapter.AddressPagerAdapter;
import com.evlelor.weather.live.local.custom.CustomViewPager;
import com.evlelor.weather.live.local.database.Preference;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.Location.Geometry;
import com.evlelor.weather.live.local.models.Location.Location;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Drives the first-run screen and the main screen the way Android starts them. */
final class MainScreens {
    /**
     * Static, so it lives for the whole test JVM; only closeAll empties it, which is why every
     * test's teardown must call closeAll.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private MainScreens() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void saveLocation(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        // Stored before a launch, the address becomes one of the saved locations the pager shows.
        // NavigationDrawerTest uses this to add London ahead of firstRun.
        Preference.addDataBase(context(), address);
    }

    /** SettingActivity as the launcher starts it, run while the IP lookup answers. */
    static SettingActivity launchSettings(Intent intent) {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        started.add(controller);
        // A fixed wait with no condition. SettingActivityTest reads the IP-based defaults right
        // after this returns, so they must be in place within 1500 ms.
        Screens.pump(1500, null);
        return controller.get();
    }

    /**
     * MainActivity started with intent in Android's order: what onCreate posts runs after onResume
     * and before the first layout. Runs until the splash is gone and the shown page has weather.
     */
    static MainActivity launchMain(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        started.add(controller);
        controller.create().start().postCreate(null).resume();
        // Drains everything onCreate and the later callbacks posted. Only after that does
        // visible() attach the window, so the first layout comes after the posted work.
        shadowOf(Looper.getMainLooper()).idle();
        controller.visible();
        MainActivity main = controller.get();
        // Waits up to 20 s. The regex accepts text such as "72" or "-3" but rejects "", which
        // pageText returns while the page has no view yet.
        Screens.pump(20000, () -> main.findViewById(R.id.rl_splash).getVisibility() != View.VISIBLE
                && temperature(main, pager(main).getCurrentItem()).matches("-?\\d+"));
        return main;
    }

    /** First run: SettingActivity, Done, then MainActivity. */
    static MainActivity firstRun() {
        SettingActivity settings = launchSettings(new Intent(Intent.ACTION_MAIN));
        settings.findViewById(R.id.tvDone).performClick();
        // The intent Done queued on the settings activity's shadow is reused as is, so any extras
        // SettingActivity put on it reach MainActivity.
        return launchMain(shadowOf(settings).getNextStartedActivity());
    }

    static CustomViewPager pager(MainActivity main) {
        return main.findViewById(R.id.pager);
    }

    static AddressPagerAdapter pages(MainActivity main) {
        return (AddressPagerAdapter) pager(main).getAdapter();
    }

    /** The text of a view on the pager's page at position; "" while the page has no view. */
    static String pageText(MainActivity main, int position, int id) {
        View page = pages(main).getItem(position).getView();
        return page == null ? "" : ((TextView) page.findViewById(id)).getText().toString();
    }

    static String temperature(MainActivity main, int position) {
        return pageText(main, position, R.id.tvTemperature);
    }

    static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Runs the main looper for millis, drawing the window as the screen would (animations). */
    static void frames(Activity activity, long millis) {
        // The 8×8 bitmap only gives draw() a target. Each 50 ms step draws once and then pumps, so
        // 500 ms gives 10 draws, and 120 ms rounds up to 3 steps.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 50) {
            activity.getWindow().getDecorView().draw(canvas);
            Screens.pump(50, null);
        }
    }

    /** Taps item index of a shown list dialog. */
    static void pick(MaterialDialog dialog, int index) {
        // The first pump lets the list lay out so the child exists. An index beyond the laid-out
        // children makes getChildAt return null and the click throws.
        Screens.pump(200, null);
        dialog.getRecyclerView().getChildAt(index).performClick();
        Screens.pump(200, null);
    }

    /** The last screen started since the last call, null for none. */
    static Intent startedActivity() {
        // Drains the whole queue and keeps only the last intent, so one call also discards older
        // ones. NavigationDrawerTest's setUp calls it just to clear the first run's intents.
        List<Intent> all = all(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The class names of the services started, or stopped, since the last call. */
    static List<String> startedServices() {
        // Like startedActivity, each call drains the queue, so a test calls it once beforehand to
        // discard earlier starts before checking a later one.
        return names(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    static List<String> stoppedServices() {
        return names(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    private static List<String> names(Supplier<Intent> next) {
        List<String> names = new ArrayList<>();
        all(next).forEach(i -> names.add(i.getComponent().getClassName()));
        return names;
    }

    private static List<Intent> all(Supplier<Intent> next) {
        List<Intent> all = new ArrayList<>();
        // Stops at the first null, so the supplier must report null once its queue is empty, as
        // the shadow queues do.
        for (Intent i = next.get(); i != null; i = next.get()) {
            all.add(i);
        }
        return all;
    }

    /** Destroys what was started, so its fragments leave the shared listener lists. */
    static void closeAll() {
        for (ActivityController<?> controller : started) {
            try {
                // A controller whose activity is already past some state, for example one finished
                // by the exit dialog, can throw here. The exception is swallowed so the remaining
                // controllers are still closed.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        started.clear();
    }
}
