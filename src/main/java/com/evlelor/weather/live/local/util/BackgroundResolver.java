/*
 * Maps forecast icon codes to widget background drawables through a static table filled once when
 * the class loads, with one fallback picture for every other code.
 */
package com.evlelor.weather.live.local.util;

import com.evlelor.weather.live.local.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The background picture of the widgets and the weather-news dialog for a forecast icon code.
 */
public class BackgroundResolver {

    /**
     * Keys are the exact icon strings and are case-sensitive, so "Rain" gets the fallback.
     */
    private static final Map<String, Integer> BACKGROUNDS = new HashMap<>();

    static {
        BACKGROUNDS.put("clear-day", R.drawable.clear_day_widget_bg);
        BACKGROUNDS.put("clear-night", R.drawable.clear_night_widget_bg);
        BACKGROUNDS.put("partly-cloudy-day", R.drawable.partly_cloudy_day_widget_bg);
        BACKGROUNDS.put("partly-cloudy-night", R.drawable.partly_cloudy_night_widget_bg);
        BACKGROUNDS.put("cloudy", R.drawable.cloudy_widget_bg);
        BACKGROUNDS.put("rain", R.drawable.rain_widget_bg);
        BACKGROUNDS.put("snow", R.drawable.snow_widget_bg);
        BACKGROUNDS.put("sleet", R.drawable.sleet_widget_bg);
        BACKGROUNDS.put("wind", R.drawable.wind_widget_bg);
        BACKGROUNDS.put("fog", R.drawable.fog_widget_bg);
    }

    /**
     * An unknown or empty code (the widgets pass "" when there is no data) gives the partly cloudy
     * day picture.
     */
    public static int getBackgroundResource(String icon) {
        // A null icon also misses the table and gets the fallback.
        Integer res = BACKGROUNDS.get(icon);
        return res != null ? res : R.drawable.partly_cloudy_day_widget_bg;
    }
}
