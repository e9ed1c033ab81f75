/*
 * Sets up the state the weather tests run against: saved preferences and places, a single
 * MainActivity built through Robolectric, and helpers to find the shown page and read its text.
 * Expected values come from calling StandInServer's package-private ForecastMaker by reflection
 * with the same place and time the app asked for. The checks only hold if ForecastMaker returns
 * the same map for the same arguments. Temperatures in those maps are Fahrenheit, and degrees
 * converts and rounds them the way the screens show them.
 */
package com.evlelor.weather.live.local.page;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.adapter.AddressPagerAdapter;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.Preference;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.fragments.WeatherHomeFragment;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.Location.Geometry;
import com.evlelor.weather.live.local.models.Location.Location;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/** Saved places, the main screen over them, and the stand-in server's own forecast for checking. */
final class PageFixture {
    /**
     * Latitude and longitude pairs; key builds the cache key from them and maker passes them to
     * ForecastMaker.
     */
    static final double[] CHICAGO = {41.8781, -87.6298};
    static final double[] TOKYO = {35.6762, 139.6503};
    static final double[] BUENOS_AIRES = {-34.6037, -58.3816};
    static final double[] SAO_PAULO = {-23.5505, -46.6333};

    private PageFixture() {
    }

    /** Settings as the first-run screen leaves them, with the given places saved and no current location. */
    static void settings(boolean fahrenheit, boolean hours12, String... names) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, context);
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        // Booleans are saved as the strings "true" or "false".
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", fahrenheit + "", context);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", hours12 + "", context);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        for (String name : names) {
            // Names are matched by prefix only; any name not starting with Tokyo, Buenos or Sao
            // gets the Chicago coordinates.
            double[] ll = name.startsWith("Tokyo") ? TOKYO : name.startsWith("Buenos") ? BUENOS_AIRES
                    : name.startsWith("Sao") ? SAO_PAULO : CHICAGO;
            Address address = new Address(name, false);
            address.setGeometry(new Geometry(new Location(ll[0], ll[1])));
            Preference.addDataBase(context, address);
        }
    }

    /**
     * Static so that launch and close, called from different test methods, reach the same
     * activity; a second launch without close would drop the first controller.
     */
    private static ActivityController<MainActivity> controller;

    /** Starts the main screen and waits until the selected page shows a temperature. */
    static MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Pumps until the adapter exists and the selected page shows a whole-number temperature.
        Screens.pump(20000, () -> shownPage(main) != null && hasWeather(shownPage(main)));
        return main;
    }

    /** Ends the main screen, so its pages leave the settings listeners. */
    static void close() {
        if (controller != null) {
            // The lifecycle runs in order pause, stop, destroy; clearing the field makes a
            // repeated close do nothing.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    static ViewPager pager(MainActivity main) {
        return main.findViewById(R.id.pager);
    }

    static WeatherHomeFragment shownPage(MainActivity main) {
        ViewPager pager = pager(main);
        // Before the adapter is set there is no page, and callers treat null as not ready.
        if (pager.getAdapter() == null) {
            return null;
        }
        return (WeatherHomeFragment) ((AddressPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    static boolean hasWeather(WeatherHomeFragment page) {
        View view = page.getView();
        // Accepts whole numbers with an optional minus, e.g. "-3" or "72"; empty text or "72.5"
        // does not count.
        return view != null && text(view, R.id.tvTemperature).matches("-?\\d+");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // ---- the stand-in server's forecast (ForecastMaker is package-private in com.evlelor.standin) ----

    /** ForecastMaker.forecast(time, timeMachine) for the place. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> server(double[] ll, long time, boolean timeMachine) throws Exception {
        // A new ForecastMaker is built on every call from the place's latitude and longitude.
        Object maker = maker(ll);
        Method forecast = maker.getClass().getDeclaredMethod("forecast", long.class, boolean.class);
        forecast.setAccessible(true);
        // time is in epoch seconds; timeMachine true is what the day lists are checked with.
        return (Map<String, Object>) forecast.invoke(maker, time, timeMachine);
    }

    /** The forecast cache key of a place. */
    static String key(double[] ll) {
        // Doubles print in Java's default form, e.g. TOKYO gives "35.6762,139.6503", and the app
        // must build the same string for lookups to match.
        return ll[0] + "," + ll[1];
    }

    /** The forecast the server gave for the page's own request (at its cached current time). */
    static Map<String, Object> shownForecast(double[] ll) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the cached currently time as the request time, so it must run after the page's
        // forecast has been cached.
        return server(ll, ApplicationModules.getInstance().getWeatherData(context, key(ll)).getCurrently().getTime(), false);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> currently(Map<String, Object> forecast) {
        return (Map<String, Object>) forecast.get("currently");
    }

    /** A forecast map as the app parses it from the server's reply. */
    static WeatherEntity entity(Map<String, Object> forecast) {
        // Round-trips through Gson JSON and the app's parser, so the entity is built the way a
        // server reply would be.
        return WeatherUtils.parseWeatherEntity(new Gson().toJson(forecast));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> data(Map<String, Object> forecast, String block) {
        // For the "hourly" or "daily" block this returns the "data" list held in the map itself,
        // so edits to its entries show up in a later entity call.
        return (List<Map<String, Object>>) ((Map<String, Object>) forecast.get(block)).get("data");
    }

    private static Object maker(double[] ll) throws Exception {
        Constructor<?> c = Class.forName("com.evlelor.standin.ForecastMaker").getDeclaredConstructor(double.class, double.class);
        c.setAccessible(true);
        return c.newInstance(ll[0], ll[1]);
    }

    static double num(Map<String, Object> m, String key) {
        // Accepts any Number, so integer and decimal JSON values both work; a missing key ends in
        // a NullPointerException.
        return ((Number) m.get(key)).doubleValue();
    }

    /** A Fahrenheit value as the screens show it: whole degrees, in the chosen unit. */
    static String degrees(double fahrenheit, boolean inFahrenheit) {
        // Math.round of a double gives a long, so the text has no decimal part: 50 °F gives "50",
        // or "10" in Celsius through (50 − 32) × 5 / 9, and 33.8 °F gives "1".
        return String.valueOf(Math.round(inFahrenheit ? fahrenheit : (fahrenheit - 32) * 5 / 9));
    }
}
