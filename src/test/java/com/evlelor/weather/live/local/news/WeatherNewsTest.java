/*
 * Tests the daily weather news card. When the screen comes on, ScreenService starts
 * GetDataService, which shows a system-alert dialog built from the first saved location's cached
 * forecast. The tests also cover the card's buttons, the turn-off hint, the settings link and the
 * popup activity. setUp saves a Paris address before any screen runs, and screenOn and
 * startScreenService play Android's part by building services from the intents the app queued on
 * the shadow application. The card's numbers are checked against the forecast fetched directly
 * from StandInServer in the app's request format, converted from Fahrenheit to Celsius.
 */
package com.evlelor.weather.live.local.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.Preference;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.Location.Geometry;
import com.evlelor.weather.live.local.models.Location.Location;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WeatherNewsTest {

    /**
     * Used for the saved address, the cache key LAT + "," + LNG (here "48.8566,2.3522") and the
     * server query, so all three must agree.
     */
    private static final double LAT = 48.8566, LNG = 2.3522;
    private static final String NAME = "Paris, Ile-de-France, France";

    private Application app;
    /**
     * Only the latest ScreenService is kept. It is destroyed before a replacement is built and
     * again in tearDown, so at most one instance is alive.
     */
    private ServiceController<ScreenService> screenService;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        Address paris = new Address(NAME, false);
        paris.setGeometry(new Geometry(new Location(LAT, LNG)));
        // The location is saved before MainActivity is built, so it is the first location whose
        // forecast the card uses.
        Preference.addDataBase(app, paris);
    }

    @After
    public void tearDown() {
        if (screenService != null) {
            screenService.destroy();
        }
        StandInServer.stop();
    }

    @Test
    public void cardShowsOnceADayWhenTheScreenComesOnWithTheFirstLocationsForecast() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 15 s for the forecast to be cached, because the card is built from that
        // cache.
        Screens.pump(15000, () -> ApplicationModules.getInstance().getWeatherData(app, LAT + "," + LNG) != null);
        main.get().findViewById(R.id.tg_daily_weather_news).performClick();
        // Sending the app to the background matters: the second test shows that SCREEN_ON while
        // the app is in front starts nothing.
        main.pause().stop();
        // Built from the last ScreenService start the app queued, so it must come after the news
        // toggle was turned on.
        startScreenService();

        // The card comes from the forecast the app loaded just before.
        GetDataService service = screenOn();
        assertNotNull("SCREEN_ON with news on starts the news", service);
        Dialog card = waitForCard();
        // The card is a TYPE_SYSTEM_ALERT window, shown over other apps and not inside an
        // activity.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, card.getWindow().getAttributes().type);

        JsonObject forecast = serverForecast();
        JsonObject now = forecast.getAsJsonObject("currently");
        JsonObject today = forecast.getAsJsonObject("daily").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(NAME, text(card, R.id.tv_address_name));
        assertEquals(now.get("summary").getAsString(), text(card, R.id.tvSummary));
        // The current temperature allows a difference of 1 after rounding; the daily max and min
        // must match exactly.
        assertEquals(celsius(now, "temperature"), Long.parseLong(text(card, R.id.tvTemperature)), 1);
        assertEquals(celsius(today, "temperatureMax"), Long.parseLong(text(card, R.id.tvMaxTemperature)));
        assertEquals(celsius(today, "temperatureMin"), Long.parseLong(text(card, R.id.tvMinTemperature)));
        assertEquals("C", text(card, R.id.tvTypeTemperature));
        Screens.pump(500, null);
        ViewGroup banner = card.findViewById(R.id.ll_ads_weather_news);
        assertTrue("the card carries a banner", banner.getChildCount() > 0 && banner.getChildAt(0).getVisibility() == View.VISIBLE);

        card.findViewById(R.id.btn_got_it).performClick();
        // Idling runs the dismissal the button posted; only then is the card hidden and the
        // service stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(card.isShowing());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A second SCREEN_ON on the same day must start no GetDataService, so screenOn returns
        // null.
        assertNull("once a day", screenOn());
    }

    @Test
    public void nothingWhenNewsIsOffOrTheAppIsInFront() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The service is started while the activity is still in front and news is off; the first
        // SCREEN_ON must do nothing.
        startScreenService();
        main.pause().stop();
        assertNull("news off", screenOn());

        main.start().resume();
        main.get().findViewById(R.id.tg_daily_weather_news).performClick();
        // The service is rebuilt after the toggle so it reflects news being on; with the app
        // resumed, SCREEN_ON still starts nothing.
        startScreenService();
        assertNull("app in front", screenOn());

        main.pause().stop();
        // Once the app is backgrounded with news on, SCREEN_ON starts GetDataService.
        assertNotNull(screenOn());
    }

    @Test
    public void cardButtonsAndTheTurnOffHint() {
        for (int show = 1; show <= 11; show++) {
            // Eleven cards in a row, each from a new service whose start id is the show number.
            // The hint is expected on shows 1 to 10 and gone on show 11.
            GetDataService service = Robolectric.buildService(GetDataService.class).create().startCommand(0, show).get();
            Dialog card = waitForCard();
            View hint = card.findViewById(R.id.ll_turn_off_feature);
            assertEquals("hint below 10 shows", show <= 10 ? View.VISIBLE : View.GONE, hint.getVisibility());
            // Rotates the closing action: shows 3, 6 and 9 use Got it, which opens nothing. Shows
            // 1, 4, 7 and 10 use More details, which opens MainActivity. Shows 2, 5, 8 and 11 tap
            // the background twice.
            switch (show % 3) {
                case 0:
                    card.findViewById(R.id.btn_got_it).performClick();
                    assertNull(shadowOf(app).getNextStartedActivity());
                    break;
                case 1:
                    card.findViewById(R.id.btn_more_details).performClick();
                    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
                    break;
                default:
                    card.findViewById(R.id.iv_background_weather_news).performClick();
                    Screens.pump(100, null);
                    // A single background tap must neither close the card nor open anything; only
                    // the second tap opens MainActivity.
                    assertTrue("one tap keeps the card", card.isShowing());
                    assertNull(shadowOf(app).getNextStartedActivity());
                    card.findViewById(R.id.iv_background_weather_news).performClick();
                    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
                    break;
            }
            // Every branch must end with the card hidden and the service stopped after the looper
            // idles.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(card.isShowing());
            assertTrue(shadowOf(service).isStoppedBySelf());
            Screens.pump(100, null);
        }
    }

    @Test
    public void settingsLinkOpensTheAppWhereNewsTurnsOffWithoutAsking() {
        // Turns news on through WeatherNewsHelper directly, without going through MainActivity's
        // toggle.
        WeatherNewsHelper.setWeatherNewsEnabled(app, true);
        Robolectric.buildService(GetDataService.class).create().startCommand(0, 1);
        waitForCard().findViewById(R.id.tv_link_app_settings).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Both the extra's key and its value are "OPEN_APP_SETTINGS".
        assertEquals("OPEN_APP_SETTINGS", opened.getStringExtra("OPEN_APP_SETTINGS"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        Screens.pump(500, null);
        // Holds the dialog that is latest before the toggle. The identity check below shows that
        // turning news off from this entry raised no new dialog.
        Dialog card = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.tg_daily_weather_news).performClick();
        assertFalse(WeatherNewsHelper.isEnabled(app));
        assertEquals("no question asked", card, ShadowDialog.getLatestDialog());
    }

    @Test
    public void noCardWithoutASavedForecast() {
        // Nothing has been loaded in this test, so no forecast is saved and no dialog may appear.
        new WeatherNewsDialog().showDialog(app, null);
        assertNull("no empty card that cannot be closed", ShadowDialog.getLatestDialog());
    }

    @Test
    public void popupCarriesTheBanner() {
        // The news service saves the forecast that the popup shows.
        Robolectric.buildService(GetDataService.class).create();
        // Only create() is called, without startCommand, yet the card must still show; this also
        // leaves the forecast saved for the popup.
        waitForCard();
        DailyNewsDIalogActivity popup = Robolectric.buildActivity(DailyNewsDIalogActivity.class).setup().get();
        Screens.pump(500, null);
        assertFalse(popup.isFinishing());
        // Reads the popup's overlayView field directly, which this test can reach because it sits
        // in the same package.
        ViewGroup banner = popup.overlayView.findViewById(R.id.ll_ads_weather_news);
        assertTrue(banner.getChildCount() > 0 && banner.getChildAt(0).getVisibility() == View.VISIBLE);
    }

    /** Stops the running ScreenService and starts it as Android would for the last start the app asked for. */
    private void startScreenService() {
        Intent start = lastStarted(ScreenService.class);
        // Fails if the app has not asked to start ScreenService since the started-service queue
        // was last drained.
        assertNotNull(start);
        if (screenService != null) {
            screenService.destroy();
        }
        screenService = Robolectric.buildService(ScreenService.class, start).create().startCommand(0, 1);
    }

    /** Sends SCREEN_ON and returns the GetDataService it started, created and started; else null. */
    private GetDataService screenOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Gives the broadcast time to reach the app before the queue is read.
        Screens.pump(100, null);
        Intent start = lastStarted(GetDataService.class);
        return start == null ? null : Robolectric.buildService(GetDataService.class, start).create().startCommand(0, 1).get();
    }

    private Intent lastStarted(Class<?> service) {
        Intent found = null;
        // Drains the whole started-service queue and keeps the last matching intent. Starts of
        // other services are discarded, so a screenOn call also drops pending ScreenService
        // starts, and the order of calls in the tests matters.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    private static Dialog waitForCard() {
        // Waits up to 15 s. A dialog only counts if it is showing and contains
        // container_weather_news, so other dialogs are ignored.
        assertTrue("the card shows", Screens.pump(15000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.container_weather_news) != null));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static long celsius(JsonObject data, String name) {
        // Example: 68 °F gives (68-32)*5/9 = 20.
        return Math.round((data.get(name).getAsDouble() - 32) * 5 / 9);
    }

    /** The stand-in server's forecast for the location, asked for the way the app asks. */
    private static JsonObject serverForecast() throws Exception {
        String query = "version=1&type=2&app_id=test&request=https://forecast/forecast/key/" + LAT + "," + LNG;
        // The query is Base64-encoded with the URL-safe alphabet and no padding so it fits in the
        // param value.
        String param = Base64.getUrlEncoder().withoutPadding().encodeToString(query.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = new URL(StandInServer.baseUrl() + "/api.php?param=" + param).openStream()) {
            // The response body is itself Base64 in the standard alphabet. It is trimmed and
            // decoded before being parsed as JSON.
            byte[] body = Base64.getDecoder().decode(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
