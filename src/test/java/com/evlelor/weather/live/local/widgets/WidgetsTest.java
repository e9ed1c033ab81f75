/*
 * Runs one scenario for each of six widget kinds, chosen by the parameter name, with the device
 * zone set far from the forecast's place. The constructor picks view ids by whether the name
 * starts with "transparent". setUp picks the provider, the layout, the root view and the extras
 * map of views that only some kinds have, with the values they should show. The scenario adds two
 * widgets and checks the empty state, then saves two places. It follows the fetch, a refresh,
 * switching place, opening the app and the list rows, each time waiting on Screens.pump or runJob
 * until the views settle. assertForecast is the one place where shown values are compared with the
 * cached forecast.
 */
package com.evlelor.weather.live.local.widgets;

import static com.evlelor.weather.live.local.widgets.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.widget.ImageView;

import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.activities.SettingActivity;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.models.weather.DataHour;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.util.BackgroundResolver;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.widgets.hourly.WidgetProvider_4x4;
import com.evlelor.weather.live.local.widgets.transparent.WidgetTransparentDailyService;
import com.evlelor.weather.live.local.widgets.transparent.WidgetTransparentProvider_4x1;
import com.evlelor.weather.live.local.widgets.transparent.WidgetTransparentProvider_5x4;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

/**
 * Each kind of widget added twice to a home screen as Android adds it, first with no saved place,
 * then with two: the forecast WidgetService fetches for a place, next, refresh, a tap, list rows.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = WidgetHost.Recorder.class)
public class WidgetsTest {
    /** Fourteen hours ahead of UTC: its date is never Honolulu's. */
    static final String DEVICE_ZONE = "Pacific/Kiritimati";
    /**
     * Honolulu's coordinates. place and cached must both be given these exact values so they reach
     * the same forecast.
     */
    static final double LAT = 21.3069, LNG = -157.8583;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> kinds() {
        // Each entry is one run's name, and "{0}" in the annotation shows it in the test report.
        return Arrays.asList(new Object[][]{{"4x2"}, {"4x3"}, {"5x3"}, {"4x4"}, {"transparent 4x1"}, {"transparent 5x4"}});
    }

    private final String name;
    private final boolean transparent;
    private Class<? extends AppWidgetProvider> provider;
    /**
     * root is the view whose tap opens the app (ll_widget for 4x3 and 4x4), and empty is the view
     * checked before any place is saved.
     */
    private int layout, root = R.id.rl_widget, empty;
    private final int time, date, address, summary, icon, temp;
    /**
     * False for kinds without hourly and daily lists, which skips the row checks at the end of the
     * scenario.
     */
    private boolean lists = true;
    /** Views only some kinds have, with what they show. */
    private final Map<Integer, Function<WeatherEntity, Object>> extras = new LinkedHashMap<>();
    /**
     * The default zone from before the test, put back in tearDown because TimeZone.setDefault
     * changes it for the whole JVM.
     */
    private TimeZone zone;

    public WidgetsTest(String name) {
        this.name = name;
        transparent = name.startsWith("transparent");
        // Transparent kinds fill the same roles with other view ids, so every check goes through
        // these fields.
        time = transparent ? R.id.tv_time : R.id.tv_widget_hour;
        date = transparent ? R.id.tv_widget_day : R.id.tv_widget_date;
        address = transparent ? R.id.tv_address_name : R.id.tv_widget_address_name;
        summary = transparent ? R.id.tv_summary : R.id.tv_widget_summary;
        icon = transparent ? R.id.iv_summary : R.id.iv_widget_summary;
        temp = transparent ? R.id.tv_temp : R.id.tv_widget_temperature;
        empty = transparent ? R.id.tv_address_name : R.id.tv_day_widget_empty;
    }

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        // This is set before freshProcess so that anything built there sees the new zone.
        // Kiritimati is UTC+14 and Honolulu UTC−10, 24 hours apart: the same clock time falls on
        // different dates. Only the date and the weekday can show that a widget formats in the
        // device zone.
        TimeZone.setDefault(TimeZone.getTimeZone(DEVICE_ZONE));
        freshProcess();
        StandInServer.start();
        switch (name) {
            case "4x2":
                kind(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
                lists = false;
                // The 4x2 has no empty-day view, so its date view is checked instead.
                empty = R.id.tv_widget_date;
                rainAndHumidity(R.id.tv_widget_chance_of_rain, R.id.tv_widget_humidity);
                break;
            case "4x3":
            case "4x4":
                kind(name.equals("4x3") ? WidgetProvider_4x3.class : WidgetProvider_4x4.class,
                        name.equals("4x3") ? R.layout.view_widget_4x3 : R.layout.view_widget_4x4);
                root = R.id.ll_widget;
                maxMin(R.id.tv_widget_temperature_max, R.id.tv_widget_temperature_min);
                rainAndHumidity(R.id.tv_widget_chance_of_rain, R.id.tv_widget_humidity);
                break;
            case "5x3":
                kind(WidgetProvider_5x3.class, R.layout.view_widget_5x3);
                details();
                extras.put(R.id.tv_sunrise, e -> clock(today(e).getSunriseTime() * 1000, e, "HH:mm"));
                extras.put(R.id.tv_sunset, e -> clock(today(e).getSunsetTime() * 1000, e, "HH:mm"));
                break;
            case "transparent 4x1":
                kind(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);
                lists = false;
                maxMin(R.id.tv_temp_max, R.id.tv_temp_min);
                break;
            // Every other name is "transparent 5x4".
            default:
                kind(WidgetTransparentProvider_5x4.class, R.layout.view_widget_transparent_5x4);
                details();
                // The moon phase is stored as a string and must be parsed before its icon is
                // looked up.
                extras.put(R.id.iv_moon_phases, e -> WeatherUtils.getMoonPhaseIcon(Double.parseDouble(today(e).getMoonPhase())));
        }
        onlyProvider(provider);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
        TimeZone.setDefault(zone);
    }

    private void kind(Class<? extends AppWidgetProvider> provider, int layout) {
        this.provider = provider;
        this.layout = layout;
    }

    private void maxMin(int max, int min) {
        // Max and min come from today's daily entry, shown in °C.
        extras.put(max, e -> celsius(today(e).getTemperatureMax()));
        extras.put(min, e -> celsius(today(e).getTemperatureMin()));
    }

    private void rainAndHumidity(int rain, int humidity) {
        extras.put(rain, e -> {
            String type = WeatherUtils.getPrecipTypeLabel(app(), e.getCurrently().getPrecipType());
            // A missing probability counts as "0".
            String chance = e.getCurrently().getPrecipProbability() == null ? "0" : e.getCurrently().getPrecipProbability();
            // With a label "Rain" and a probability of "0.5", the result is "(Rain) 50%". An empty
            // label leaves just " 50%", keeping the leading space. The int cast truncates, so
            // 0.999 gives 99.
            return (type.isEmpty() ? "" : "(" + type + ")") + " " + (int) (Float.parseFloat(chance) * 100) + "%";
        });
        // A humidity of 0.73 shows as "73%".
        extras.put(humidity, e -> Math.round(e.getCurrently().getHumidity() * 100) + "%");
    }

    private void details() {
        maxMin(R.id.tv_temp_max, R.id.tv_temp_min);
        rainAndHumidity(R.id.tv_rain_probability, R.id.tv_humidity);
        extras.put(R.id.tv_uv_index, e -> WeatherUtils.getUvIndexLevel(app(), e.getCurrently().getUvIndex()));
        // Wind arrives in mph and is shown in km: 10 mph × 1.609344 = 16.09, shown as "16"
        // followed by the distance_km string.
        extras.put(R.id.tv_wind, e -> Math.round(e.getCurrently().getWindSpeed() * 1.609344) + " " + app().getString(R.string.distance_km));
    }

    @Test
    public void showsThePlacesForecastSwitchesRefreshesAndOpensTheApp() throws Exception {
        // Two widgets of the same kind let the test see whether each keeps its own place.
        int[] ids = shadowOf(manager()).createWidgets(provider, layout, 2);
        // With no place saved, transparent kinds say the location was not found. The others show
        // today's date, formatted in the device zone.
        assertEquals(transparent ? app().getString(R.string.lbl_location_not_found)
                : clock(System.currentTimeMillis(), DEVICE_ZONE, "EEE, " + WeatherUtils.getDatePattern(app())), text(ids[0], empty));

        place("Honolulu, Hawaii", LAT, LNG);
        place("London, England", 51.5074, -0.1278);
        // Both widgets take Honolulu, the first place saved.
        WeatherUtils.updateAllWidgets(app());
        // Both spinners must show before runJob, so the fetch is seen to be under way.
        assertTrue(Screens.pump(5000, () -> shown(ids[0], R.id.iv_refresh_widget_animation) && shown(ids[1], R.id.iv_refresh_widget_animation)));
        runJob(() -> !text(ids[0], summary).equals("--") && !text(ids[1], summary).equals("--"));
        WeatherEntity honolulu = cached(LAT, LNG);
        for (int id : ids) {
            assertForecast(id, "Honolulu, Hawaii", honolulu);
        }

        // Half an hour old and showing 100 °C: refresh, tapped on both, fetches the forecast again
        // once, and neither widget is left spinning.
        ReflectionHelpers.setField(honolulu.getCurrently(), "temperature", 212.0);
        // Dated 31 minutes back, which makes the cached forecast older than half an hour.
        honolulu.setUpdatedTime(System.currentTimeMillis() - 31 * 60 * 1000);
        // Saved under "21.3069,-157.8583", the same key the first fetch was cached under, so the
        // altered copy replaces it.
        ApplicationModules.getInstance().saveWeatherData(app(), LAT + "," + LNG, honolulu);
        for (int id : ids) {
            view(id).findViewById(R.id.iv_refresh_widget).performClick();
        }
        // 212 °F is (212 - 32) × 5 / 9 = 100 °C. Seeing "100" proves the widget drew the saved
        // copy before the new fetch finished.
        assertTrue(Screens.pump(3000, () -> text(ids[1], temp).equals("100") && shown(ids[0], R.id.iv_refresh_widget_animation)
                && shown(ids[1], R.id.iv_refresh_widget_animation)));
        // The job is done once no widget shows "100" and no spinner is left.
        runJob(() -> Arrays.stream(ids).noneMatch(id -> text(id, temp).equals("100") || shown(id, R.id.iv_refresh_widget_animation)));
        honolulu = cached(LAT, LNG);
        // An updated time within the last minute shows that a fresh fetch replaced the cached
        // forecast.
        assertTrue(System.currentTimeMillis() - honolulu.getUpdatedTime() < 60 * 1000);
        for (int id : ids) {
            assertForecast(id, "Honolulu, Hawaii", honolulu);
        }

        // Transparent kinds have no next button.
        if (!transparent) {
            view(ids[0]).findViewById(R.id.iv_next_widget).performClick();
            runJob(() -> text(ids[0], address).equals("London, England") && !text(ids[0], summary).equals("--"));
            assertForecast(ids[0], "London, England", cached(51.5074, -0.1278));
            // Only the tapped widget moves on, and the other keeps Honolulu.
            assertEquals("Honolulu, Hawaii", text(ids[1], address));
        }

        // A tap on the root opens SettingActivity with the widget's place in KEY_LOCATION_WIDGET.
        view(ids[1]).findViewById(root).performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Honolulu, Hawaii", started.getStringExtra("KEY_LOCATION_WIDGET"));

        // The hourly row is time and °C; the daily row is weekday, max and min, all taken from the
        // refreshed Honolulu forecast.
        if (lists) {
            DataHour hour = honolulu.getHourly().getData().get(0);
            assertEquals(Arrays.asList(clock(hour.getTime() * 1000, honolulu, "HH:mm"),
                    String.valueOf(Math.round((hour.getTemperature() - 32) * 5 / 9))), row(factory(ids[1], R.id.widget_hourly_list, null), 0));
            List<String> day = Arrays.asList(clock(today(honolulu).getTime() * 1000, honolulu, "EEE"),
                    String.valueOf(Math.round((today(honolulu).getTemperatureMax() - 32) * 5 / 9)),
                    String.valueOf(Math.round((today(honolulu).getTemperatureMin() - 32) * 5 / 9)));
            assertEquals(day, row(factory(ids[1], R.id.widget_daily_list, null), 0));
            // The transparent daily service must give the same first row as the default one.
            assertEquals(day, row(factory(ids[1], R.id.widget_daily_list, WidgetTransparentDailyService.class), 0));
        }
    }

    private void assertForecast(int id, String place, WeatherEntity e) {
        // before is read ahead of the shown time, so the check still passes if the minute turns
        // over between the reads.
        long before = System.currentTimeMillis();
        String shownTime = text(id, time);
        assertTrue(shownTime, shownTime.equals(clock(before, e, "HH:mm")) || shownTime.equals(clock(System.currentTimeMillis(), e, "HH:mm")));
        // Unlike the empty state, which was formatted in DEVICE_ZONE, the date here is formatted
        // in the forecast's zone.
        assertEquals(clock(before, e, "EEE") + ", " + clock(before, e, WeatherUtils.getDatePattern(app())), text(id, date));
        assertEquals(place, text(id, address));
        assertEquals(WeatherUtils.getLocalizedSummary(e.getCurrently().getSummary(), app()), text(id, summary));
        assertEquals(celsius(e.getCurrently().getTemperature()), text(id, temp));
        assertEquals(WeatherUtils.getWeatherIconResource(e.getCurrently().getSummary(), e.getCurrently().getIcon()), drawable(id, icon));
        if (!transparent) {
            // Only non-transparent kinds have a background chosen from the icon, plus previous and
            // next buttons.
            assertEquals(BackgroundResolver.getBackgroundResource(e.getCurrently().getIcon()), drawable(id, R.id.iv_default_background_widget));
            assertTrue(shown(id, R.id.iv_next_widget) && shown(id, R.id.iv_previous_widget));
        }
        // The spinner must be gone once the forecast is shown.
        assertFalse(shown(id, R.id.iv_refresh_widget_animation));
        for (Map.Entry<Integer, Function<WeatherEntity, Object>> extra : extras.entrySet()) {
            Object expected = extra.getValue().apply(e);
            // Integer expectations are drawable resource ids. Everything else is compared with the
            // view's text.
            assertEquals(expected, expected instanceof Integer ? drawable(id, extra.getKey()) : text(id, extra.getKey()));
        }
    }

    private static int drawable(int id, int viewId) {
        // Reads, through the Robolectric shadow, the resource id the drawable was created from.
        return shadowOf(((ImageView) view(id).findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }
}
