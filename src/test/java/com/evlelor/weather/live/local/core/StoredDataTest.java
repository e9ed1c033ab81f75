/*
 * Exercises the stored data through the same calls the screens make. It covers saved addresses and
 * the page list built from them, the forecast cache keyed by "lat,lng", the hourly cache keyed by
 * place and day with its pruning, and the local address search over famous cities and saved server
 * results. searchLocal collects the results reported to its callback into a list.
 */
package com.evlelor.weather.live.local.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.Preference;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.search.SearchAddress;
import com.evlelor.weather.live.local.models.search.SearchAddressEntity;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.utils.CityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Saved addresses, the forecast caches and the local address search, through the callers' calls. */
@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A shared singleton: one instance serves every call in these tests.
     */
    private final ApplicationModules modules = ApplicationModules.getInstance();

    private List<Address> searchLocal(String text) {
        List<Address> found = new ArrayList<>();
        // The search text must come back unchanged with the results.
        modules.searchLocal(context, text, (search, addresses) -> {
            assertEquals(text, search);
            found.addAll(addresses);
        });
        // Returned straight after the call, so results the callback delivers later would be
        // missing. The assertions rely on the search answering before it returns.
        return found;
    }

    /**
     * Joins the formatted addresses with "|" so one equality check compares both order and
     * content.
     */
    private static String names(List<Address> addresses) {
        List<String> names = new ArrayList<>();
        addresses.forEach(a -> names.add(a.getFormatted_address()));
        return String.join("|", names);
    }

    @Test
    public void savedAddressCachedForecastAndFamousCityComeBack() throws Exception {
        // As MainActivity.ensureFamousCities fills them, then SearchLocationActivity's local search.
        CityHelper.saveFamousCities(context, WeatherUtils.readFromAssets(context, "Famous_Cities"));
        // The prefix "Pari" matches exactly one entry among the famous cities read from assets.
        List<Address> found = searchLocal("Pari");
        assertEquals("Paris, France", names(found));

        // A tapped result is saved (SearchLocationActivity); the pages list it after the current location.
        Preference.addDataBase(context, found.get(0));
        // Turns on the current-location page, which the page list places first, ahead of the saved
        // Paris.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        List<Address> pages = ApplicationModules.getAddressList(context);
        assertEquals(2, pages.size());
        assertTrue(pages.get(0).isCurrentAddress);
        assertEquals("Paris, France", pages.get(1).getFormatted_address());

        // The forecast cached under "lat,lng" and the address found again by that key (widgets).
        String key = WeatherUtils.buildLocationKey(48.8566, 2.3522);
        // The key is latitude and longitude as given, joined by a comma.
        assertEquals("48.8566,2.3522", key);
        assertEquals("Paris, France", WeatherUtils.getAddressById(context, key).getFormatted_address());
        WeatherEntity entity = WeatherUtils.parseWeatherEntity("{\"timezone\":\"Europe/Paris\",\"offset\":1,"
                + "\"currently\":{\"time\":1700000000,\"temperature\":50.5},\"hourly\":{\"data\":[]},\"daily\":{\"data\":[]}}");
        entity.setUpdatedTime(1700000100000L);
        modules.saveWeatherData(context, key, entity);
        WeatherEntity cached = modules.getWeatherData(context, key);
        assertEquals(1700000100000L, cached.getUpdatedTime());
        assertEquals("1", cached.getOffset());
        assertEquals(50.5, cached.getCurrently().getTemperature(), 0);
        // Longitude 2.35 instead of 2.3522 makes a different key, so nothing is found: keys match
        // as text, not by distance.
        assertNull(modules.getWeatherData(context, WeatherUtils.buildLocationKey(48.8566, 2.35)));

        // Deleting on the locations screen: the index is into the saved list.
        Preference.removeDataBase(context, 0);
        assertEquals(1, ApplicationModules.getAddressList(context).size());
        // Once the last saved address is removed, the saved list reads as null rather than empty.
        // The page list still holds the current-location page.
        assertNull(Preference.getAddressList(context));
    }

    @Test
    public void earlierServerResultsComeFirstAndFamousCitiesAreNotRepeated() {
        // One city per line: name, country, latitude and longitude separated by semicolons.
        CityHelper.saveFamousCities(context, "Paris;France;48.8566;2.3522\nParma;Italy;44.8015;10.3279\n");
        SearchAddress searched = new SearchAddress();
        // The key is built from "Paris " with a trailing space, yet the search "paris" finds it.
        // The key and the search text end up in the same form.
        searched.key = WeatherUtils.toSearchKey("Paris ");
        searched.results = new ArrayList<>();
        for (String name : new String[]{"Paris, Texas, USA", "Paris, France"}) {
            SearchAddressEntity entity = new SearchAddressEntity();
            entity.address_name = name;
            searched.results.add(entity);
        }
        modules.saveAddressSearched(context, searched);
        // The saved server results come back in their saved order, and the famous "Paris, France"
        // is not listed a second time.
        assertEquals("Paris, Texas, USA|Paris, France", names(searchLocal("paris")));
        // Matching ignores case: "PARM" finds Parma.
        assertEquals("Parma, Italy", names(searchLocal("PARM")));
        assertEquals(Collections.emptyList(), searchLocal("Oslo"));
    }

    @Test
    public void hourlyCacheKeyedByPlaceAndDayAndOldDaysDropped() {
        // HourlyFragment writes under the place and the day as text and reads it back with the day as a long.
        long today = System.currentTimeMillis() / 1000 - 3600;
        // 3 × 24 × 3600 = 259,200 s earlier.
        long threeDaysAgo = today - 3 * 24 * 3600;
        String place = "-34.6037,-58.3816";
        WeatherEntity entity = WeatherUtils.parseWeatherEntity("{\"timezone\":\"UTC\",\"offset\":0,\"hourly\":{\"data\":[{\"time\":1}]}}");
        // The day is stored as text, and getHourlyWeatherData looks it up with the same day as a
        // long.
        modules.saveHourlyWeatherData(context, place, String.valueOf(today), entity);
        modules.saveHourlyWeatherData(context, place, String.valueOf(threeDaysAgo), entity);
        // The old entry can still be read before pruning.
        assertNotNull(modules.getHourlyWeatherData(context, place, threeDaysAgo));
        // Pruning drops the entry from three days back but keeps the one from an hour ago.
        modules.clearOldDataOfHourlyWeather(context);
        assertNull(modules.getHourlyWeatherData(context, place, threeDaysAgo));
        // Today's entry survives with its parsed hour time of 1.
        assertEquals(1, modules.getHourlyWeatherData(context, place, today).getHourly().getData().get(0).getTime());
    }
}
