/*
 * Checks the widget rules one case at a time under Robolectric, with WidgetHost.Recorder installed
 * as a shadow and StandInServer running for each test. Setup saves Honolulu as the place before
 * any widget exists. Each test then adds a widget and waits through Screens.pump until a condition
 * on its views or on the pending job holds. It compares what the widget shows with values worked
 * out from the forecast cached for those same coordinates. The cases are a fetch that fails, the
 * next page of the hourly and daily lists, a resize to the taller layout, and a clock tick after
 * the unit and 12-hour choices change.
 */
package com.evlelor.weather.live.local.widgets;

import static com.evlelor.weather.live.local.widgets.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViewsService;

import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.weather.DataDay;
import com.evlelor.weather.live.local.models.weather.DataHour;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The rules the widgets rest on: a failed fetch, list paging, resizing, units and the clock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.Recorder.class)
public class WidgetRulesTest {

    @Before
    public void setUp() throws Exception {
        freshProcess();
        StandInServer.start();
        // These coordinates must equal the ones given to cached below, since the tests read the
        // forecast back by latitude and longitude.
        place("Honolulu, Hawaii", 21.3069, -157.8583);
    }

    @After
    public void tearDown() {
        // The first test already stops the server partway through, so in that test this call runs
        // after an earlier stop.
        StandInServer.stop();
    }

    @Test
    public void aFailedFetchEndsTheSpinnerWithoutFetchingAgain() throws Exception {
        onlyProvider(WidgetProvider_4x2.class);
        int id = shadowOf(manager()).createWidget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        // Waiting for both the spinner and a pending job makes sure a fetch is under way before
        // the server goes down, so the failure hits that fetch.
        assertTrue(Screens.pump(3000, () -> shown(id, R.id.iv_refresh_widget_animation) && jobPending()));
        // From here every request to the forecast server fails.
        StandInServer.stop();
        // The failed job must hide the spinner, which is the condition runJob is given.
        runJob(() -> !shown(id, R.id.iv_refresh_widget_animation));
        // The extra pump gives a retry the chance to be scheduled, and the jobPending check below
        // would then catch it.
        Screens.pump(1000, null);
        // No forecast ever arrived, so the summary keeps its "--" placeholder.
        assertEquals("--", text(id, R.id.tv_widget_summary));
        assertFalse(shown(id, R.id.iv_refresh_widget_animation));
        assertFalse(jobPending());
    }

    @Test
    public void tappingAListRowShowsItsNextPage() throws Exception {
        int id = addWithForecast(WidgetProvider_4x3.class, R.layout.view_widget_4x3, R.id.tv_widget_summary);
        RemoteViewsService.RemoteViewsFactory hourly = factory(id, R.id.widget_hourly_list, null);
        RemoteViewsService.RemoteViewsFactory daily = factory(id, R.id.widget_daily_list, null);
        // Sends each list's click PendingIntent, as a tap on one of its rows would.
        setOn(id, R.id.widget_hourly_list, PendingIntent.class).send();
        setOn(id, R.id.widget_daily_list, PendingIntent.class).send();
        String key = String.valueOf(id);
        // Both next-page request sets are keyed by the widget id as a string, so widget 7 is
        // looked up as "7".
        assertTrue(Screens.pump(3000, () -> WidgetStore.hourlyNextPageRequests.contains(key) && WidgetStore.dailyNextPageRequests.contains(key)));
        // What the host does when the provider says the lists' data changed.
        hourly.onDataSetChanged();
        daily.onDataSetChanged();
        WeatherEntity e = cached(21.3069, -157.8583);
        // The first row of the next hourly page is expected to be the hour at index 5. Its time is
        // shown as HH:mm in the place's zone, and its temperature in rounded °C: 80 °F gives (80 -
        // 32) × 5 / 9 = 26.67, shown as "27".
        DataHour hour = e.getHourly().getData().get(5);
        assertEquals(Arrays.asList(clock(hour.getTime() * 1000, e, "HH:mm"), String.valueOf(Math.round((hour.getTemperature() - 32) * 5 / 9))),
                row(hourly, 0));
        // Eight days: the second page is shifted back to end before the last day, at day 2.
        DataDay day = e.getDaily().getData().get(2);
        // Only the weekday column of the first daily row is compared.
        assertEquals(clock(day.getTime() * 1000, e, "EEE"), row(daily, 0).get(0));
    }

    @Test
    public void aForecastOfFewerThanSixHoursAndDaysListsFromItsFirst() throws Exception {
        int id = addWithForecast(WidgetProvider_4x3.class, R.layout.view_widget_4x3, R.id.tv_widget_summary);
        WeatherEntity e = cached(21.3069, -157.8583);
        // Cutting both hours and days to four leaves fewer rows than a page. Saving under the key
        // "21.3069,-157.8583" replaces the forecast cached for that place.
        e.getHourly().getData().subList(4, e.getHourly().getData().size()).clear();
        e.getDaily().getData().subList(4, e.getDaily().getData().size()).clear();
        ApplicationModules.getInstance().saveWeatherData(app(), 21.3069 + "," + -157.8583, e);
        DataHour hour = e.getHourly().getData().get(0);
        // With fewer hours than a page, the first row is index 0 rather than a shifted page.
        assertEquals(clock(hour.getTime() * 1000, e, "HH:mm"), row(factory(id, R.id.widget_hourly_list, null), 0).get(0));
        // The daily list likewise starts at today's entry.
        assertEquals(clock(today(e).getTime() * 1000, e, "EEE"), row(factory(id, R.id.widget_daily_list, null), 0).get(0));
    }

    @Test
    public void aTallerWidgetTakesTheTallerLayoutWithTodaysMaxAndMin() throws Exception {
        int id = addWithForecast(WidgetProvider_4x2.class, R.layout.view_widget_4x2, R.id.tv_widget_summary);
        // A newly added 4x2 widget starts on its own layout.
        assertEquals(R.layout.view_widget_4x2, layout(id));
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300);
        // The new size is both stored in the manager and carried in the broadcast below, which is
        // addressed to the 4x2 provider for this widget id.
        manager().updateAppWidgetOptions(id, options);
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(app(), WidgetProvider_4x2.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        // Waiting also for a summary other than "--" means forecast data has been drawn into the
        // taller layout before max and min are read.
        assertTrue(Screens.pump(3000, () -> layout(id) == R.layout.view_widget_4x2_note8 && !text(id, R.id.tv_widget_summary).equals("--")));
        WeatherEntity e = cached(21.3069, -157.8583);
        // The taller layout adds today's max and min, in °C since no unit was chosen.
        assertEquals(celsius(today(e).getTemperatureMax()), text(id, R.id.tv_widget_temperature_max));
        assertEquals(celsius(today(e).getTemperatureMin()), text(id, R.id.tv_widget_temperature_min));
    }

    @Test
    public void theClockTickRedrawsIn12HourTimeAndFahrenheitOnceChosen() throws Exception {
        int id = addWithForecast(com.evlelor.weather.live.local.widgets.hourly.WidgetProvider_4x4.class, R.layout.view_widget_4x4, R.id.tv_widget_summary);
        // Both choices are saved as the string "true" before the tick, so the redraw that the tick
        // triggers must pick them up.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app());
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", app());
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The "F" unit label is the sign that the redraw has happened.
        assertTrue(Screens.pump(3000, () -> text(id, R.id.tv_widget_temp_unit).equals("F")));
        WeatherEntity e = cached(21.3069, -157.8583);
        // In Fahrenheit the cached °F value is only rounded, with no conversion: 79.6 gives "80".
        assertEquals(String.valueOf(Math.round(e.getCurrently().getTemperature())), text(id, R.id.tv_widget_temperature));
        assertEquals(String.valueOf(Math.round(today(e).getTemperatureMax())), text(id, R.id.tv_widget_temperature_max));
        // now is read before the hour text. The check then accepts the minute at now or the minute
        // after the read, so a minute that turns over between the two does not fail it.
        long now = System.currentTimeMillis();
        assertEquals(clock(now, e, "a"), text(id, R.id.tv_widget_hour_type));
        String hour = text(id, R.id.tv_widget_hour);
        assertTrue(hour, hour.equals(clock(now, e, "hh:mm")) || hour.equals(clock(System.currentTimeMillis(), e, "hh:mm")));
    }
}
