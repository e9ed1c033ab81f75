/*
 * Drives the hourly and daily forecast lists of MainActivity under Robolectric against
 * StandInServer and checks each row against the forecast that StandInServer's ForecastMaker builds
 * for the same place and time. Each test saves settings and places through PageFixture and
 * launches the main screen. It then opens a list by tapping a view on the shown page or a day of
 * its strip. Row text, icons and the row dialog are compared with the server's map, and row()
 * scrolls each row into view first because a ListView only holds children for visible rows.
 */
package com.evlelor.weather.live.local.page;

import static com.evlelor.weather.live.local.page.PageFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.fragments.HourlyListFragment;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.weather.AdPlacement;
import com.utility.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Issue 9: the hourly and daily lists opened from a page, their rows and a row's dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ForecastListsTest {
    /**
     * Application context shared with the app code, so preferences written through
     * SharedPreference here are the ones the screens read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        StandInServer.start();
    }

    @After
    public void stop() {
        // The activity is destroyed before the server stops; PageFixture keeps one static
        // controller, so skipping this would leave this test's screen and its listeners alive into
        // the next test.
        close();
        StandInServer.stop();
    }

    /** "More hours": the next 24 hours in °C, 12-hour clock and the chosen date pattern; closed, it leaves the shared listeners. */
    @Test
    public void moreHoursListsServerHours() throws Exception {
        // Celsius and a 12-hour clock, so rows must show converted temperatures and times in the
        // "hh:mm a" pattern checked below.
        settings(false, true, "Tokyo, Japan");
        SharedPreference.setString(context, "DATE_FORMAT", "dd/MM/yyyy");
        MainActivity main = launch();
        tap(main, R.id.llMoreHour);
        Map<String, Object> forecast = shownForecast(TOKYO);
        // Only the first 24 hourly entries are expected in the list, and times and dates are
        // formatted in the forecast's own time zone id, not the device zone.
        checkHours(main.hourlyListFragment.getView(), data(forecast, "hourly").subList(0, 24), false, "hh:mm a", (String) forecast.get("timezone"), "dd/MM/yyyy");

        // The fragment is kept before the back press so the check can look for that exact instance
        // once it is closed.
        HourlyListFragment closed = main.hourlyListFragment;
        main.handleBackPress();
        Screens.pump(500, null);
        // The listeners list is private in AdPlacement.ListenerList, so reflection reads it; the
        // assertion fails if the closed hourly list stays registered on pagerTouchListeners.
        Field listeners = AdPlacement.ListenerList.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(AdPlacement.pagerTouchListeners)).contains(closed));
    }

    /**
     * A day of the 7-day strip: that day's hours from a type-5 request, cached for the next time;
     * a second place in the same time zone gets its own hours for the same day.
     */
    @Test
    public void dayOfStripListsThatDaysHours() throws Exception {
        // Fahrenheit and a 24-hour clock; both places share one UTC offset, which the later check
        // that Sao Paulo's third day has the same timestamp relies on.
        settings(true, false, "Buenos Aires, Argentina", "Sao Paulo, Brazil");
        MainActivity main = launch();
        // The timestamp of the third daily entry, index 2, is the day that strip position 2 opens.
        long day = ApplicationModules.getInstance().getWeatherData(context, key(BUENOS_AIRES)).getDaily().getData().get(2).getTime();
        openDay(main, day, BUENOS_AIRES);
        // After opening, the hours are stored under the place key and that day, so a later visit
        // can skip the server.
        assertNotNull(ApplicationModules.getInstance().getHourlyWeatherData(context, key(BUENOS_AIRES), day));
        main.handleBackPress();
        Screens.pump(500, null);
        // Switches to the Sao Paulo page and pumps until it shows a temperature.
        pager(main).setCurrentItem(2);
        Screens.pump(20000, () -> hasWeather(shownPage(main)));
        assertEquals(day, ApplicationModules.getInstance().getWeatherData(context, key(SAO_PAULO)).getDaily().getData().get(2).getTime());
        // openDay first asserts nothing is cached for Sao Paulo on this day, which shows the
        // hourly cache is kept per place key and not per day alone.
        Map<String, Object> forecast = openDay(main, day, SAO_PAULO);

        // opened again, the day comes from the cache
        data(forecast, "hourly").get(0).put("summary", "From the cache");
        // The changed summary is stored under the same key and day string the app reads, so seeing
        // it on the first row proves the list came from storage and not from a new request.
        ApplicationModules.getInstance().saveHourlyWeatherData(context, key(SAO_PAULO), String.valueOf(day), entity(forecast));
        main.handleBackPress();
        Screens.pump(500, null);
        RecyclerView strip = shownPage(main).getView().findViewById(R.id.rvDay);
        // Same strip position as in openDay, but only a short pump follows because no server reply
        // is awaited.
        strip.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rl_day_of_week).performClick();
        Screens.pump(500, null);
        assertEquals("From the cache", text(row(main.hourlyFragment.getView().findViewById(R.id.lvHour), 0), R.id.tv_summary_item));
    }

    /** Taps the strip's third day on the shown page, uncached: the place's hours of that day from the server. */
    private Map<String, Object> openDay(MainActivity main, long day, double[] place) throws Exception {
        // Precondition: the day must not be cached yet, or the list would not come from the server
        // and the comparison below would prove nothing.
        assertNull(ApplicationModules.getInstance().getHourlyWeatherData(context, key(place), day));
        RecyclerView strip = shownPage(main).getView().findViewById(R.id.rvDay);
        strip.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rl_day_of_week).performClick();
        // Pumps until the hourly fragment has a view and its list has at least one row, which
        // means the reply has been shown.
        Screens.pump(20000, () -> main.hourlyFragment.getView() != null
                && ((ListView) main.hourlyFragment.getView().findViewById(R.id.lvHour)).getCount() > 0);
        // timeMachine is true here, with the day timestamp as the time, matching the dated request
        // the day list makes.
        Map<String, Object> forecast = server(place, day, true);
        // Fahrenheit and "HH:mm" match the settings of dayOfStripListsThatDaysHours; the null date
        // skips the date column.
        checkHours(main.hourlyFragment.getView(), data(forecast, "hourly"), true, "HH:mm", (String) forecast.get("timezone"), null);
        return forecast;
    }

    /** "More days": the 8 days, each row's min, max and summary, and a row's dialog. */
    @Test
    public void moreDaysListsServerDays() throws Exception {
        // Fahrenheit, so min and max are compared unconverted; degrees only rounds them, e.g. 71.6
        // becomes "72".
        settings(true, false, "Tokyo, Japan");
        MainActivity main = launch();
        tap(main, R.id.llMoreDay);
        View screen = main.dailyFragment.getView();
        // The bottom banner container must have gained at least one child view.
        assertTrue(((ViewGroup) screen.findViewById(R.id.ll_banner_bottom)).getChildCount() > 0);
        List<Map<String, Object>> days = data(shownForecast(TOKYO), "daily");
        ListView list = screen.findViewById(R.id.lvDay);
        // Exactly one row per daily entry, none dropped or added.
        assertEquals(days.size(), list.getCount());
        for (int i = 0; i < days.size(); i++) {
            View row = row(list, i);
            assertEquals(degrees(num(days.get(i), "temperatureMin"), true), text(row, R.id.tvMinTemperature));
            assertEquals(degrees(num(days.get(i), "temperatureMax"), true), text(row, R.id.tvMaxTemperature));
            assertEquals(days.get(i).get("summary"), text(row, R.id.tv_summary_item));
        }
        // The dialog of the fourth row must repeat that row's min, max and summary.
        checkDialog(row(list, 3), R.id.tvMinTemperature, R.id.tvMaxTemperature, R.id.tv_summary_item);
    }

    /**
     * Snow hours and days among rain ones: each row shows its own precipitation icon, rows being
     * reused. The hours show the day's moon phase, in °C too.
     */
    @Test
    public void rowIconsFollowPrecipitationType() throws Exception {
        settings(true, false, "Tokyo, Japan");
        // Time in epoch seconds, as ForecastMaker takes it; the map is changed and then cached so
        // the app shows it without a request.
        Map<String, Object> forecast = server(TOKYO, System.currentTimeMillis() / 1000, false);
        List<Map<String, Object>> hours = data(forecast, "hourly"), days = data(forecast, "daily");
        for (List<Map<String, Object>> items : List.of(hours, days)) {
            for (int i = 0; i < items.size(); i++) {
                // Every third entry is snow (positions 0, 3, 6, ...), so rain rows sit between
                // snow ones and a row view reused without resetting its icon would show the wrong
                // drawable.
                items.get(i).put("precipType", i % 3 == 0 ? "snow" : "rain");
            }
        }
        // Only the first day gets a moon phase; the hourly rows are expected to take it from that
        // day, shown as "Full Moon" for 0.5.
        days.get(0).put("moonPhase", 0.5);
        WeatherEntity cached = entity(forecast);
        // A current update time keeps the cached entity from counting as old, so the screens show
        // this changed forecast.
        cached.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstance().saveWeatherData(context, key(TOKYO), cached);
        MainActivity main = launch();

        tap(main, R.id.llMoreHour);
        ListView hourList = main.hourlyListFragment.getView().findViewById(R.id.lvHour);
        // As in moreHoursListsServerHours, the hour list holds only the first 24 entries.
        checkIcons(hourList, hours.subList(0, 24));
        // Switches to Celsius while the list is open; the moon phase text must still be there
        // after the rows are redrawn.
        main.findViewById(R.id.tgTemperature).performClick();
        Screens.pump(300, null);
        assertTrue(text(row(hourList, 5), R.id.tv_moon_phases).endsWith("Full Moon"));
        main.handleBackPress();
        Screens.pump(500, null);
        tap(main, R.id.llMoreDay);
        checkIcons(main.dailyFragment.getView().findViewById(R.id.lvDay), days);
    }

    /**
     * Compares each row's drawable by the resource id Robolectric records when the drawable is
     * created, so no pixels are read.
     */
    private static void checkIcons(ListView list, List<Map<String, Object>> items) {
        for (int i = 0; i < items.size(); i++) {
            ImageView icon = row(list, i).findViewById(R.id.ivIconRainChanceDetail);
            assertEquals("row " + i, "snow".equals(items.get(i).get("precipType")) ? R.drawable.ic_snow_probability : R.drawable.ic_rain_probability,
                    shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    /** Every row against the server's hours; the date too when a pattern is given. */
    private void checkHours(View screen, List<Map<String, Object>> hours, boolean f, String clock, String zone, String date) {
        // f selects Fahrenheit output, clock is the time pattern, zone the forecast's time zone
        // id, and date is null when the date column is not checked.
        assertTrue(((ViewGroup) screen.findViewById(R.id.ll_banner_bottom)).getChildCount() > 0);
        ListView list = screen.findViewById(R.id.lvHour);
        assertEquals(hours.size(), list.getCount());
        for (int i = 0; i < hours.size(); i++) {
            View row = row(list, i);
            Instant at = Instant.ofEpochSecond((long) num(hours.get(i), "time"));
            // The clock pattern is formatted in the default locale, e.g. "hh:mm a" gives "03:00
            // PM" in an English locale.
            assertEquals(DateTimeFormatter.ofPattern(clock, Locale.getDefault()).format(at.atZone(ZoneId.of(zone))), text(row, R.id.tvTimeHour));
            assertEquals(degrees(num(hours.get(i), "temperature"), f), text(row, R.id.tvTemperature));
            assertEquals(hours.get(i).get("summary"), text(row, R.id.tv_summary_item));
            if (date != null) {
                assertEquals(DateTimeFormatter.ofPattern(date).format(at.atZone(ZoneId.of(zone))), text(row, R.id.tvDateHourly));
            }
        }
        // Row 5 is used for the dialog, so the list needs at least six rows.
        checkDialog(row(list, 5), R.id.tvTimeHour, R.id.tvDateHourly, R.id.tvTemperature, R.id.tv_summary_item);
    }

    /** The row's dialog shows the row's values. */
    private static void checkDialog(View row, int... ids) {
        // The dialog opens from the row's detail view, and getLatestDialog returns the one just
        // shown.
        row.findViewById(R.id.tv_detail_weather_item).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (int id : ids) {
            // Every id given must exist both in the row and in the dialog layout, since text casts
            // the found view to TextView.
            assertEquals(text(row, id), text(dialog, id));
        }
    }

    private static void tap(MainActivity main, int id) {
        // Looks the id up inside the selected page only, so the same id on other pages is never
        // clicked.
        shownPage(main).getView().findViewById(id).performClick();
        Screens.pump(500, null);
    }

    /** The list's row at position, scrolled into view. */
    private static View row(ListView list, int position) {
        // setSelection scrolls the list and idling the main looper runs the layout pass, after
        // which the row is among the list's children.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Children are indexed from the first visible row: with rows 10 to 16 visible, position 12
        // is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
