/*
 * Maps a radar type key to what the radar screen needs: a localized menu title looked up in
 * RadarTypeProvider's list, the overlay name the radar page uses, and the unit string and URL
 * parameter for the overlays that carry one. The unit is read from stored settings on every call,
 * so a changed unit shows up the next time a URL is built.
 */
package com.evlelor.weather.live.local.util.radar;

import android.content.Context;
import android.net.Uri;

import com.evlelor.weather.live.local.models.WindSpeed;
import com.evlelor.weather.live.local.models.radar.RadarType;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.utility.SharedPreference;

/**
 * Radar types: their titles, the radar page's overlay for each, and the metric the overlay shows
 * in the user's units. An unknown or empty type counts as DEFAULT_RADAR_TYPE.
 */
public class RadarHelper {

    /**
     * Type keys passed between screens; they match the type field of RadarTypeProvider's entries.
     */
    public static final String TYPE_RAIN = "rain";
    public static final String TYPE_WIND = "wind";
    public static final String TYPE_TEMPERATURE = "temperature";
    public static final String TYPE_CLOUDS = "clouds";
    public static final String TYPE_PRESSURE = "pressure";
    public static final String TYPE_HUMIDITY = "humidity";

    public static final String DEFAULT_RADAR_TYPE = TYPE_RAIN;

    /**
     * Returns the matching entry's title. While scanning it remembers the default type's title, so
     * an unknown or null type such as "snow" falls back to the rain title; "" is returned only if
     * the list has no default entry.
     */
    public static String getRadarTypeTitle(Context context, String type) {
        String title = "";
        for (RadarType radarType : RadarTypeProvider.getRadarTypes(context)) {
            if (radarType.type.equals(type)) {
                return radarType.title;
            }
            if (radarType.type.equals(DEFAULT_RADAR_TYPE)) {
                title = radarType.title;
            }
        }
        return title;
    }

    /**
     * The overlay name the radar page knows, for its URL and its script calls.
     */
    public static String getOverlayName(String type) {
        // type must not be null, since a switch on a null String throws NullPointerException; any
        // other unknown key takes the default branch and shows rain.
        switch (type) {
            case TYPE_WIND:
                return "wind";
            case TYPE_TEMPERATURE:
                return "temp";
            case TYPE_CLOUDS:
                return "clouds";
            case TYPE_PRESSURE:
                return "pressure";
            case TYPE_HUMIDITY:
                return "rh";
            default:
                return "rain";
        }
    }

    /**
     * The metric of the temperature overlay (°C/°F) and of the wind overlay (the stored wind
     * unit); "" for the other overlays and for ft/s, which the page does not offer, so the page
     * keeps its own.
     */
    public static String getDefaultMetric(Context context, String type) {
        if (TYPE_TEMPERATURE.equals(type)) {
            return WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
        }
        if (TYPE_WIND.equals(type)) {
            // Kmh is also the fallback when no unit was ever saved, giving "km/h".
            String windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            if (windSpeedUnit.equals(WindSpeed.Mph.toString())) {
                return "mph";
            } else if (windSpeedUnit.equals(WindSpeed.Ms.toString())) {
                return "m/s";
            } else if (windSpeedUnit.equals(WindSpeed.Knot.toString())) {
                return "kt";
            } else if (windSpeedUnit.equals(WindSpeed.Kmh.toString())) {
                return "km/h";
            }
        }
        return "";
    }

    /**
     * The metric as a parameter of the radar page's URL, e.g. "&metricTemp=%C2%B0C"; "" when the
     * type has no metric.
     */
    public static String getMetricUrlParam(Context context, String type) {
        String metric = getDefaultMetric(context, type);
        if (metric.isEmpty()) {
            return "";
        }
        String name = TYPE_TEMPERATURE.equals(type) ? "metricTemp" : "metricWind";
        // Uri.encode percent-encodes the UTF-8 bytes of the degree sign and also the slash, so
        // wind in m/s gives "&metricWind=m%2Fs".
        return "&" + name + "=" + Uri.encode(metric);
    }
}
