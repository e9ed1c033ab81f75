/*
 * Parses the famous-city text into FamousCity records and stores the whole list under one
 * preference key; the country string goes under another key. Each record gets a display address of
 * the form "city, country" and a search key that WeatherUtils derives from it.
 */
package com.evlelor.weather.live.local.utils;

import android.content.Context;

import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.FamousCity;
import com.evlelor.weather.live.local.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the famous cities from the "Famous_Cities" asset and keeps the country of the current
 * location.
 */
public class CityHelper {

    /**
     * text holds one city a line, "city;country;latitude;longitude". The cities replace those
     * saved before.
     */
    public static void saveFamousCities(Context context, String text) {
        List<FamousCity> cities = new ArrayList<>();
        // Each line needs four fields and numeric coordinates, or parsing throws and nothing is
        // saved. A trailing newline does no harm because split drops trailing empty strings, but
        // an empty text throws.
        for (String line : text.split("\n")) {
            String[] parts = line.split(";");
            FamousCity city = new FamousCity();
            city.city_name = parts[0];
            city.country_name = parts[1];
            city.latitude = Double.parseDouble(parts[2]);
            city.longitude = Double.parseDouble(parts[3]);
            city.address_name = city.city_name + ", " + city.country_name;
            city.search_name = WeatherUtils.toSearchKey(city.address_name);
            cities.add(city);
        }
        PreferenceHelper.saveObjectSPR(cities, ApplicationModules.KEY_FAMOUS_CITIES, context);
    }

    /**
     * Keeps the country name of the current location (from the IP lookup).
     */
    public static void saveCountry(Context context, String country) {
        PreferenceHelper.saveStringSPR("KEY_COUNTRY", country, context);
    }
}
