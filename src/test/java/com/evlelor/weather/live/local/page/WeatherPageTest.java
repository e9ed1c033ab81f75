/*
 * Checks a saved place's weather page in MainActivity against the forecast StandInServer's
 * ForecastMaker gives for the same place and request time. Tests save settings through PageFixture
 * and launch the screen. They then read the page's text views, chart and strips, open its dialogs,
 * and check the intents its share and rate buttons start. check holds the field-by-field
 * comparison for one page in either unit, and the last test seeds the forecast cache to cover its
 * age rules and the pull-to-refresh path.
 */
package com.evlelor.weather.live.local.page;

import static com.evlelor.weather.live.local.page.PageFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.fragments.WeatherHomeFragment;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Issue 8: a location's weather page against the stand-in server's forecast. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WeatherPageTest {

    @Before
    public void start() throws Exception {
        StandInServer.start();
    }

    @After
    public void stop() {
        close();
        StandInServer.stop();
    }

    /** Two saved places, °F then °C through the drawer's toggle; the first page is the home slot. */
    @Test
    public void pagesShowServerForecastInBothUnits() throws Exception {
        // Taken before launch, so the clock check can accept every minute from here until each
        // page is checked.
        long t0 = System.currentTimeMillis();
        settings(true, false, "Chicago, Illinois, United States", "Tokyo, Japan");
        MainActivity main = launch();
        View chicago = shownPage(main).getView();
        check(chicago, CHICAGO, true, t0);
        // Moves to the Tokyo page and pumps until it shows a temperature.
        pager(main).setCurrentItem(2);
        Screens.pump(20000, () -> hasWeather(shownPage(main)));
        View tokyo = shownPage(main).getView();
        check(tokyo, TOKYO, true, t0);
        // the background follows the shown place's conditions, through MainActivity
        Context context = RuntimeEnvironment.getApplication();
        // The conditions icon cached for Tokyo, the page now on screen.
        String icon = ApplicationModules.getInstance().getWeatherData(context, key(TOKYO)).getCurrently().getIcon();
        // The icon name becomes a drawable name with hyphens turned into underscores, e.g.
        // "partly-cloudy-day" gives "bg_partly_cloudy_day"; getIdentifier returns 0 when no such
        // drawable exists, which cannot match.
        assertEquals(context.getResources().getIdentifier("bg_" + icon.replace('-', '_'), "drawable", context.getPackageName()),
                shadowOf(((ImageView) main.findViewById(R.id.ivHome)).getDrawable()).getCreatedFromResId());

        // The toggle sits on the activity; both page views kept from before are rechecked, so the
        // page not on screen must update as well.
        main.findViewById(R.id.tgTemperature).performClick();
        Screens.pump(300, null);
        check(tokyo, TOKYO, false, t0);
        check(chicago, CHICAGO, false, t0);
    }

    private static void check(View page, double[] ll, boolean f, long t0) throws Exception {
        // Fetched again on every check, so each comparison uses the request time that page cached.
        Map<String, Object> forecast = shownForecast(ll);
        Map<String, Object> now = currently(forecast);
        Map<String, Object> today = data(forecast, "daily").get(0);
        assertEquals(degrees(num(now, "temperature"), f), text(page, R.id.tvTemperature));
        assertEquals(f ? "F" : "C", text(page, R.id.tvTypeTemperature));
        assertEquals(degrees(num(today, "temperatureMin"), f), text(page, R.id.tvMinTemperature));
        assertEquals(degrees(num(today, "temperatureMax"), f), text(page, R.id.tvMaxTemperature));
        assertEquals(now.get("summary"), text(page, R.id.tvSummary));
        // the clock at the place's own offset (the first page is a saved place, not the current location)
        ZoneOffset zone = ZoneOffset.ofTotalSeconds((int) Math.round(num(forecast, "offset") * 3600));
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm").withZone(zone);
        Set<String> clock = new HashSet<>();
        // Steps one minute at a time from t0, with min clamping the last step to now, so every
        // minute label the page could show since launch is accepted; a 150-second run gives t0,
        // t0+60s, t0+120s and now.
        for (long t = t0, end = System.currentTimeMillis(); t < end + 60000; t += 60000) {
            clock.add(hhmm.format(Instant.ofEpochMilli(Math.min(t, end))));
        }
        assertTrue(text(page, R.id.tvHour) + " not in " + clock, clock.contains(text(page, R.id.tvHour)));
        // Sunrise and sunset use the same fixed offset as the clock.
        assertEquals(hhmm.format(Instant.ofEpochSecond((long) num(today, "sunriseTime"))), text(page, R.id.tvSunrise));
        assertEquals(hhmm.format(Instant.ofEpochSecond((long) num(today, "sunsetTime"))), text(page, R.id.tvSunset));
        // the details card, in the default units (km/h, mbar)
        assertEquals(degrees(num(now, "apparentTemperature"), f), text(page, R.id.tvWillHome));
        assertEquals(degrees(num(now, "dewPoint"), f), text(page, R.id.tvDewPoint));
        // Ratios from 0 to 1 become whole percents, e.g. 0.634 gives "63%".
        assertEquals(Math.round(num(now, "humidity") * 100) + "%", text(page, R.id.tvHumidity));
        assertEquals(Math.round(num(now, "cloudCover") * 100) + "%", text(page, R.id.tvCloudCover));
        assertEquals(Math.round(num(now, "pressure")) + " mbar", text(page, R.id.tvPressure));
        // windSpeed is converted from miles to kilometres per hour, e.g. 10 gives "16 km/h", and
        // is read from tv_rain_probability as the id stands.
        assertEquals(Math.round(num(now, "windSpeed") * 1.609344) + " km/h", text(page, R.id.tv_rain_probability));
        // the 24-hour line chart and the 7-day strip
        List<Map<String, Object>> hours = data(forecast, "hourly");
        LineData line = ((LineChart) page.findViewById(R.id.line_chart_hourly)).getData();
        // The chart holds exactly the first 24 hourly temperatures; the cast to int means each
        // entry's y must already be a whole number for the texts to match.
        assertEquals(24, line.getDataSetByIndex(0).getEntryCount());
        for (int i = 0; i < 24; i++) {
            assertEquals(degrees(num(hours.get(i), "temperature"), f), String.valueOf((int) line.getDataSetByIndex(0).getEntryForIndex(i).getY()));
        }
        // Both the day strip and the daily chart hold eight days.
        assertEquals(8, ((RecyclerView) page.findViewById(R.id.rvDay)).getAdapter().getItemCount());
        assertEquals(8, ((RecyclerView) page.findViewById(R.id.rvChartDaily)).getAdapter().getItemCount());
    }

    /** The current-card dialogs show the server's current conditions; share and rate leave the app. */
    @Test
    public void detailDialogsShareAndRate() throws Exception {
        // Celsius, so every degree value below is converted from the server's Fahrenheit.
        settings(false, false, "Tokyo, Japan");
        MainActivity main = launch();
        View page = shownPage(main).getView();
        Context context = RuntimeEnvironment.getApplication();
        Map<String, Object> now = currently(shownForecast(TOKYO));

        page.findViewById(R.id.tv_detail_currently).performClick();
        // The current-conditions dialog is read from the root view of its container.
        View current = ShadowDialog.getLatestDialog().findViewById(R.id.rl_dialog_container).getRootView();
        assertEquals(degrees(num(now, "temperature"), false), text(current, R.id.tvTemperature));
        assertEquals(now.get("summary"), text(current, R.id.tvSummary));

        // getLatestDialog returns the newest dialog, so each one is read right after its own
        // click.
        page.findViewById(R.id.tv_detail_weather_detail).performClick();
        View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(Math.round(num(now, "humidity") * 100) + "%", text(detail, R.id.tvHumidity));
        assertEquals(degrees(num(now, "dewPoint"), false), text(detail, R.id.tvDewPoint));

        page.findViewById(R.id.iv_share_home).performClick();
        // Share starts a chooser that wraps an ACTION_SEND intent, not ACTION_SEND directly.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        page.findViewById(R.id.iv_rate_home).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens a view intent whose data ends with the app's package name.
        assertTrue(rate.getDataString().endsWith(context.getPackageName()));
    }

    /**
     * A cached forecast up to 30 minutes old is shown without asking the server; pulling to
     * refresh after 15 minutes asks again and shows the new forecast.
     */
    @Test
    public void cacheThenPullToRefresh() throws Exception {
        settings(true, false, "Tokyo, Japan");
        Context context = RuntimeEnvironment.getApplication();
        String tokyo = key(TOKYO);
        // Same place and a current time, with the summary changed so the cached copy can be told
        // apart from a fresh reply.
        Map<String, Object> forecast = server(TOKYO, System.currentTimeMillis() / 1000, false);
        currently(forecast).put("summary", "From the cache");
        WeatherEntity cached = entity(forecast);
        // 20 minutes is inside the 30-minute window for showing the cache, but past the 15 minutes
        // after which a refresh asks again.
        long stale = System.currentTimeMillis() - 20 * 60 * 1000;
        cached.setUpdatedTime(stale);
        ApplicationModules.getInstance().saveWeatherData(context, tokyo, cached);

        MainActivity main = launch();
        WeatherHomeFragment page = shownPage(main);
        // Gives the page time to make a request if it were going to; the unchanged update time
        // below shows it did not.
        Screens.pump(1000, null);
        assertEquals("From the cache", text(page.getView(), R.id.tvSummary));
        assertEquals(stale, ApplicationModules.getInstance().getWeatherData(context, tokyo).getUpdatedTime());

        // Called directly, in place of the swipe gesture.
        page.onRefresh();
        // Pumps until the stored update time has moved and the summary is no longer the cached
        // one.
        Screens.pump(20000, () -> ApplicationModules.getInstance().getWeatherData(context, tokyo).getUpdatedTime() != stale
                && !"From the cache".equals(text(page.getView(), R.id.tvSummary)));
        // shownForecast now reads the newly cached request time, so the server's map for that time
        // must be the one shown.
        assertEquals(currently(shownForecast(TOKYO)).get("summary"), text(page.getView(), R.id.tvSummary));
        // The refresh spinner must have stopped once the reply is shown.
        assertFalse(((SwipeRefreshLayout) page.getView().findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }
}
