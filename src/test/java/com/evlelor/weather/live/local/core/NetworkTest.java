/*
 * Tests the app's request classes against StandInServer over real HTTP. Every answer goes through
 * one WeatherCallback that appends to the answers list, and nextAnswer pumps the main looper until
 * the next entry appears. Each test makes its requests one after another, so answers are read in
 * order. The server is started before each test and stopped after it, and the timeout test points
 * the URL properties at a silent socket and then restores them.
 */
package com.evlelor.weather.live.local.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evlelor.standin.StandInServer;
import com.evlelor.weather.live.local.Screens;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.LocationNetwork;
import com.evlelor.weather.live.local.models.Location.ResultSearch;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.request.ApiUrls;
import com.evlelor.weather.live.local.request.HttpRequester;
import com.evlelor.weather.live.local.request.LocationDetector;
import com.evlelor.weather.live.local.request.RequestType;
import com.evlelor.weather.live.local.request.WeatherCallback;
import com.evlelor.weather.live.local.request.WeatherLoader;
import com.evlelor.weather.live.local.util.DateFormatHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** Forecast, geocode and IP location from the stand-in server through the app's request classes. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * Coordinates used for the forecast, day and geocode requests. The reply for them is expected
     * in the Asia/Kolkata zone.
     */
    private static final double MUMBAI_LAT = 19.076, MUMBAI_LNG = 72.8777;

    private final Context context = RuntimeEnvironment.getApplication();
    /** Each answer as "SUCCESS"/code, type, body or extra. */
    private final List<Object[]> answers = new ArrayList<>();
    /**
     * A success entry is {"SUCCESS", type, body, extra}. An error entry is {code, type, extra}, so
     * index 0 tells the two apart and the extra sits at index 2 or 3.
     */
    private final WeatherCallback callback = new WeatherCallback() {
        @Override
        public void onSuccess(RequestType type, String respond, String extra) {
            answers.add(new Object[]{"SUCCESS", type, respond, extra});
        }

        @Override
        public void onError(RequestType type, int code, String extra) {
            answers.add(new Object[]{code, type, extra});
        }
    };

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private Object[] nextAnswer() {
        // The index of the answer still to come, fixed before pumping, so the call waits for
        // exactly one new answer whatever earlier calls left.
        int wanted = answers.size() + 1;
        // Fails the test with "no answer" if nothing arrives within 8 s.
        assertTrue("no answer", Screens.pump(8000, () -> answers.size() >= wanted));
        return answers.get(wanted - 1);
    }

    @Test
    public void forecastGeocodeAndIpLocationFromStandIn() {
        new WeatherLoader(callback).getWeatherData(MUMBAI_LAT, MUMBAI_LNG, 0);
        Object[] answer = nextAnswer();
        assertEquals(RequestType.WEATHER_REQUEST, answer[1]);
        WeatherEntity weather = WeatherUtils.parseWeatherEntity((String) answer[2]);
        assertEquals("Asia/Kolkata", weather.getTimezone());
        // Kolkata is 5.5 h ahead of UTC: 5.5 × 3,600,000 = 19,800,000 ms.
        assertEquals(19800000, DateFormatHelper.getOffsetMillis(weather));
        long now = weather.getCurrently().getTime();
        // The helper's time at the offset must equal what java.time gives in the zone itself.
        assertEquals(DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochSecond(now).atZone(ZoneId.of("Asia/Kolkata"))),
                DateFormatHelper.formatWithOffset(now * 1000L, DateFormatHelper.getOffsetMillis(weather), "HH:mm"));

        // The day view's time-machine request: its hours start at that day's local midnight.
        long day = weather.getDaily().getData().get(1).getTime();
        // Requests the hours of the second day in the daily list.
        new WeatherLoader(callback).requestHourlyWeather(MUMBAI_LAT, MUMBAI_LNG, day);
        answer = nextAnswer();
        assertEquals(RequestType.WEATHER_REQUEST_HOURLY, answer[1]);
        // The extra carries the day's time as text, so the caller can match the answer to the day
        // it asked for.
        assertEquals(String.valueOf(day), answer[3]);
        // The first hour of the reply starts exactly at that day's time.
        assertEquals(day, WeatherUtils.parseWeatherEntity((String) answer[2]).getHourly().getData().get(0).getTime());

        // Reverse geocode as LocationService asks it.
        new HttpRequester().sendRequestWithError(ApiUrls.geocodeUrl(MUMBAI_LAT, MUMBAI_LNG), "GET_ADDRESS_FROM_LAT_LNG", true,
                callback, RequestType.ADDRESS_DETAILS);
        // The geocode body is the JSON that Gson maps onto ResultSearch.
        ResultSearch geocode = new Gson().fromJson((String) nextAnswer()[2], ResultSearch.class);
        assertTrue(geocode.getResults().get(0).getFormatted_address().startsWith("Mumbai"));

        // The IP lookup: the key comes from the proxy first and is kept.
        new LocationDetector(callback).detectLocation(context);
        // The first call has no stored key, so the detector fetches one before the lookup. This is
        // why the stored key is checked afterwards.
        answer = nextAnswer();
        assertEquals(RequestType.CURRENT_LOCATION_IP, answer[1]);
        LocationNetwork place = new Gson().fromJson((String) answer[2], LocationNetwork.class);
        assertEquals("Chicago", place.getCity());
        assertEquals(41.8781, place.getLatitude(), 1e-4);
        // The fetched key is kept in preferences for later lookups.
        assertEquals(StandInServer.apiKey(), PreferenceHelper.getApiKeyFindLocation(context));
    }

    @Test
    public void errorsReportedForBadReplies() {
        // A body that is not a forecast.
        new WeatherLoader(callback).getWeatherData(999, 0, 0);
        Object[] answer = nextAnswer();
        assertEquals(-101, answer[0]);
        assertEquals(RequestType.WEATHER_REQUEST, answer[1]);

        // A body the codec cannot decode reaches the caller as null.
        new HttpRequester().sendRequestWithError(ApiUrls.ipLookupUrl(StandInServer.apiKey()), "T", true,
                callback, RequestType.ADDRESS_DETAILS);
        // Still reported as a success, but with a null body, so callers must check the body for
        // null.
        answer = nextAnswer();
        assertEquals("SUCCESS", answer[0]);
        assertNull(answer[2]);

        // A stored IP-lookup key the server refuses.
        PreferenceHelper.saveApiKeyFindLocation(context, "expired");
        // The stored key is used as it is, without a new one being fetched, and the server's
        // refusal comes back as an error.
        new LocationDetector(callback).detectLocation(context);
        answer = nextAnswer();
        assertEquals(-101, answer[0]);
        assertEquals(RequestType.CURRENT_LOCATION_IP, answer[1]);
    }

    @Test
    public void aServerSilentForTenSecondsTimesOutAndTheNextRequestsGoThrough() throws Exception {
        // Kept so the finally block can point the app back at StandInServer.
        String proxy = System.getProperty(StandInServer.PROXY_URL_PROPERTY);
        String ipLookup = System.getProperty(StandInServer.IP_LOOKUP_URL_PROPERTY);
        WeatherLoader loader = new WeatherLoader(callback);
        // The socket accepts connections, because the system completes them into its backlog, but
        // nothing ever reads or writes. Each request therefore waits until it gives up.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty(StandInServer.PROXY_URL_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort() + "/api.php");
            System.setProperty(StandInServer.IP_LOOKUP_URL_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort() + "/me");
            // The key, then the lookup itself, each given up after ten seconds.
            LocationDetector detector = new LocationDetector(callback);
            // The key request goes first, then the lookup. Each takes one ten-second wait.
            detector.detectLocation(context);
            // Advancing the looper's clock by 11 s is what ends the ten-second wait. Afterwards
            // the detector is no longer locating, so the next detectLocation call starts a new
            // attempt.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertFalse(detector.isLocating());
            detector.detectLocation(context);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertFalse(detector.isLocating());
            // Exactly one answer, an error, for each of the two attempts.
            assertEquals(2, answers.size());

            // A pending day request does not hold up the forecast; both are given up and dropped.
            loader.requestHourlyWeather(MUMBAI_LAT, MUMBAI_LNG, 1700000000L);
            loader.getWeatherData(MUMBAI_LAT, MUMBAI_LNG, 0);
            // Nothing has answered yet: both requests are waiting on the silent socket at the same
            // time.
            assertEquals(2, answers.size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            // The day request was given up first, then the forecast. The answers come in that
            // order.
            assertEquals(RequestType.WEATHER_REQUEST_HOURLY, answers.get(2)[1]);
            assertEquals(RequestType.WEATHER_REQUEST, answers.get(3)[1]);
            // Real time for the blocked threads to finish. Any late answer would raise the count
            // above four.
            Screens.pump(6000, null);
            assertEquals("no late answer from the dropped requests", 4, answers.size());
        } finally {
            System.setProperty(StandInServer.PROXY_URL_PROPERTY, proxy);
            System.setProperty(StandInServer.IP_LOOKUP_URL_PROPERTY, ipLookup);
        }
        // The same loader reaches the restored server, so the earlier timeouts leave no state that
        // blocks later requests.
        loader.getWeatherData(MUMBAI_LAT, MUMBAI_LNG, 0);
        assertEquals("SUCCESS", nextAnswer()[0]);
        loader.requestHourlyWeather(MUMBAI_LAT, MUMBAI_LNG, 1700000000L);
        assertEquals("SUCCESS", nextAnswer()[0]);
    }
}
