/*
 * Reads and writes the app's cached data through PreferenceHelper, which stores objects as JSON
 * text; each kind of data has its own key prefix. Forecasts are keyed by a "lat,lng" text, hourly
 * forecasts by place and day, and searches by the normalized search key. getAddressList puts the
 * current-location address in front of the list that Preference keeps. searchLocal merges stored
 * search results with matching famous cities, drops duplicate names, and calls the callback before
 * it returns. The instance from getInstance holds no state of its own, so every call reads
 * straight from storage.
 */
package com.evlelor.weather.live.local.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlelor.weather.live.local.models.FamousCity;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.Location.Geometry;
import com.evlelor.weather.live.local.models.Location.Location;
import com.evlelor.weather.live.local.models.search.SearchAddress;
import com.evlelor.weather.live.local.models.search.SearchAddressEntity;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's stored data beyond plain settings: the address list with the current location, the
 * forecast caches, the famous cities and the cached address searches. All of it lives in the
 * preferences of PreferenceHelper.
 */
public class ApplicationModules {

    /**
     * Preference key marking that the current location's weather must be loaded again.
     */
    public static final String IS_NEED_UPDATE_CURRENT = "IS_NEED_UPDATE_CURRENT";
    /**
     * The value is a JSON array of FamousCity. The key is public so that the code writing the list
     * uses the same key that getFamousCities reads.
     */
    public static final String KEY_FAMOUS_CITIES = "KEY_FAMOUS_CITIES";
    /**
     * The full key is this prefix plus the caller's "lat,lng" text, so each place gets one cached
     * forecast that each save overwrites.
     */
    private static final String KEY_WEATHER_DATA = "KEY_WEATHER_DATA_";
    /**
     * The full key is this prefix, the place, an underscore, then the day's time in seconds.
     * clearOldDataOfHourlyWeather relies on the time being the text after the last underscore.
     */
    private static final String KEY_HOURLY_WEATHER_DATA = "KEY_HOURLY_WEATHER_DATA_";
    /**
     * Followed by the key from WeatherUtils.toSearchKey, so search texts that normalize to the
     * same key share one stored entry.
     */
    private static final String KEY_ADDRESS_SEARCHED = "KEY_ADDRESS_SEARCHED_";

    private static ApplicationModules instance;

    public interface SearchLocalCallback {
        /**
         * search is the text as it was passed to searchLocal.
         */
        void onResult(String search, List<Address> addresses);
    }

    /**
     * Synchronized, so two threads calling at the same time cannot create two instances.
     */
    public static synchronized ApplicationModules getInstance() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The address of the current location (KEY_OBJECT_ADDRESS); null until one is found.
     */
    public static Address getCurrentAddress(Context context) {
        // Gson builds a new Address on each call, so changing the returned object does not change
        // what is stored.
        return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
    }

    /**
     * The addresses the pages show: with current location on, the current location first (an
     * address without geometry while it is not known yet), then the saved addresses. Never null.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = new ArrayList<>();
        // The switch reads as false when it was never saved, so a fresh install lists only the
        // saved addresses.
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            if (current == null) {
                // The placeholder keeps the first slot for the current location while no address
                // has been found for it yet.
                current = new Address();
            }
            // The flag is set on every read, so the first entry is always marked whatever the
            // stored copy held.
            current.isCurrentAddress = true;
            addresses.add(current);
        }
        // Preference returns null for an empty list as well as a missing one, so the null check
        // covers both.
        ArrayList<Address> saved = Preference.getAddressList(context);
        if (saved != null) {
            addresses.addAll(saved);
        }
        return addresses;
    }

    /**
     * The cached forecast for key ("lat,lng"); null when none is cached.
     */
    public WeatherEntity getWeatherData(Context context, String key) {
        return (WeatherEntity) PreferenceHelper.getObjectSPR(KEY_WEATHER_DATA + key, WeatherEntity.class, context);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity weatherEntity) {
        PreferenceHelper.saveObjectSPR(weatherEntity, KEY_WEATHER_DATA + key, context);
    }

    /**
     * The cached hourly forecast of the place ("lat,lng") for the day starting at time (seconds);
     * null when none is cached.
     */
    public WeatherEntity getHourlyWeatherData(Context context, String place, long time) {
        // time is a long here but text in saveHourlyWeatherData; both concatenate to the same key.
        // For example, place "10.0,20.0" and 86400 give KEY_HOURLY_WEATHER_DATA_10.0,20.0_86400.
        return (WeatherEntity) PreferenceHelper.getObjectSPR(KEY_HOURLY_WEATHER_DATA + place + "_" + time, WeatherEntity.class, context);
    }

    /**
     * Caches an hourly forecast under its place ("lat,lng") and its day's time in seconds, as text.
     */
    public void saveHourlyWeatherData(Context context, String place, String time, WeatherEntity weatherEntity) {
        PreferenceHelper.saveObjectSPR(weatherEntity, KEY_HOURLY_WEATHER_DATA + place + "_" + time, context);
    }

    /**
     * Drops the cached hourly forecasts of days that began more than a day ago; the day is the
     * key's last part.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        SharedPreferences prefs = PreferenceHelper.prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The cutoff is in milliseconds while the keys hold seconds, hence the * 1000L below. For
        // example, a key ending in _86400 stands for 86,400,000 ms and is removed once now passes
        // 172,800,000 ms.
        long oldest = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        // Removals are only collected in the editor during the loop and all take effect together
        // at apply.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(KEY_HOURLY_WEATHER_DATA)
                    && Long.parseLong(key.substring(key.lastIndexOf('_') + 1)) * 1000L < oldest) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * The famous cities saved by CityHelper.saveFamousCities; null before they are saved.
     */
    public List<FamousCity> getFamousCities(Context context) {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // FamousCity objects rather than maps.
        return (List<FamousCity>) PreferenceHelper.getObjectSPR(KEY_FAMOUS_CITIES, new TypeToken<ArrayList<FamousCity>>() {
        }.getType(), context);
    }

    /**
     * Keeps the results of an address search under its search key.
     */
    public void saveAddressSearched(Context context, SearchAddress searchAddress) {
        PreferenceHelper.saveObjectSPR(searchAddress, KEY_ADDRESS_SEARCHED + searchAddress.key, context);
    }

    /**
     * Searches without the network: the saved results of an earlier search for the same text,
     * then the famous cities whose name starts with it. The callback gets the text as passed.
     */
    public void searchLocal(Context context, String search, SearchLocalCallback callback) {
        // Both the stored-search lookup and the famous-city prefix match use this normalized key,
        // not the raw text.
        String key = WeatherUtils.toSearchKey(search);
        List<Address> addresses = new ArrayList<>();
        SearchAddress searched = (SearchAddress) PreferenceHelper.getObjectSPR(KEY_ADDRESS_SEARCHED + key, SearchAddress.class, context);
        if (searched != null && searched.results != null) {
            for (SearchAddressEntity entity : searched.results) {
                // Stored search results carry no city name, so city is set to empty text.
                addresses.add(toAddress(entity.address_name, "", entity.country_name, entity.latitude, entity.longitude));
            }
        }
        List<FamousCity> famousCities = getFamousCities(context);
        if (famousCities != null) {
            for (FamousCity city : famousCities) {
                // A city already present from the stored search (names compared ignoring case) is
                // skipped, so stored results stay first and appear only once.
                if (city.search_name.startsWith(key) && !containsAddress(addresses, city.address_name)) {
                    addresses.add(toAddress(city.address_name, city.city_name, city.country_name, city.latitude, city.longitude));
                }
            }
        }
        // The callback runs on the calling thread before searchLocal returns. Passing the raw text
        // lets the caller match the results to the search that produced them.
        callback.onResult(search, addresses);
    }

    /**
     * A linear scan that compares name, ignoring case, with each address's formatted address.
     */
    private static boolean containsAddress(List<Address> addresses, String name) {
        for (Address address : addresses) {
            if (name.equalsIgnoreCase(address.getFormatted_address())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the coordinates in Geometry and Location, the same nesting the geocode models use, so
     * callers read every result the same way.
     */
    private static Address toAddress(String name, String city, String country, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.city = city;
        address.country = country;
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }
}
