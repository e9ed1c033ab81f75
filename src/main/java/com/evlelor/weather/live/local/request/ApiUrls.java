/*
 * Builds the URLs the app requests. Each public method except ipLookupUrl writes a plain query
 * holding version, a numeric type, the app id and an upstream request URL. It passes that query
 * through WeatherUtils.encodeRequest and sends the result as the single param value to the proxy
 * endpoint. The type values are 1 for the key fetch, 4 for both geocode lookups, 2 for the
 * forecast and 5 for the forecast history.
 */
package com.evlelor.weather.live.local.request;

import com.evlelor.weather.live.local.util.WeatherUtils;
import com.utility.DebugLog;

public class ApiUrls {

    /**
     * URL to look up the current location by IP; the system property weather.iplookup.url points
     * it elsewhere.
     */
    public static String ipLookupUrl(String key) {
        return System.getProperty("weather.iplookup.url", "https://ipfind.co/me") + "?auth=" + key;
    }

    /**
     * The proxy endpoint; the system property weather.proxy.url points it elsewhere (the local
     * stand-in server in tests and runs).
     */
    private static String proxyUrl() {
        // The property is read on every call, so setting it later changes all URLs built after
        // that.
        return System.getProperty("weather.proxy.url", "http://api.weatherproxy.example/api.php");
    }

    /**
     * URL to fetch the API key for the IP location lookup.
     */
    public static String apiKeyUrl() {
        // The inner request is a fixed IP-lookup URL with no arguments, so every call builds the
        // same string.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("version=1&");
        stringBuilder.append("type=1");
        stringBuilder.append("&app_id=");
        stringBuilder.append("com.evlelor.weather.live.local");
        stringBuilder.append("&request=");
        stringBuilder.append("https://ipfind.co/me?auth=TOH_KEY");
        // Only the encoded form goes into the URL; the debug log below shows the plain string.
        String param = WeatherUtils.encodeRequest(stringBuilder.toString());
        DebugLog.logd("URL: " + stringBuilder.toString());
        String url = proxyUrl() + "?" + "param=" + param;
        return url.trim();
    }

    /**
     * URL to retrieve address detail.
     */
    public static String geocodeUrl(final double Lat, final double Lon) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("version=1&");
        stringBuilder.append("type=4");
        stringBuilder.append("&app_id=");
        stringBuilder.append("com.evlelor.weather.live.local");
        stringBuilder.append("&request=");
        stringBuilder.append("https://maps.googleapis.com/maps/api/geocode/json?");
        // Doubles are written with Double.toString, so latitude 21.03 and longitude 105.85 give
        // latlng=21.03,105.85, while a value as small as 0.0001 comes out as 1.0E-4.
        stringBuilder.append("latlng=").append(Lat).append(",").append(Lon);
        stringBuilder.append("&key=TOH_KEY");
        String param = WeatherUtils.encodeRequest(stringBuilder.toString());
        DebugLog.logd("URL: " + stringBuilder.toString());
        String url = proxyUrl() + "?" + "param=" + param;
        return url.trim();
    }

    /**
     * URL to retrieve address detail.
     */
    public static String geocodeAddressUrl(final String params) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("version=1&");
        stringBuilder.append("type=4");
        stringBuilder.append("&app_id=");
        stringBuilder.append("com.evlelor.weather.live.local");
        stringBuilder.append("&request=");
        stringBuilder.append("https://maps.googleapis.com/maps/api/geocode/json?");
        // Unlike the coordinates in geocodeUrl, the free-text address goes through
        // WeatherUtils.encodeUrl before it joins the inner request.
        stringBuilder.append("address=").append(WeatherUtils.encodeUrl(params));
        stringBuilder.append("&key=TOH_KEY");
        String param = WeatherUtils.encodeRequest(stringBuilder.toString());
        DebugLog.logd("URL: " + stringBuilder.toString());
        String url = proxyUrl() + "?" + "param=" + param;
        return url.trim();
    }

    /**
     * URL to retrieve the weather forecast.
     */
    public static String forecastUrl(final double Lat, final double Lon) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("version=1&");
        stringBuilder.append("type=2");
        stringBuilder.append("&app_id=");
        stringBuilder.append("com.evlelor.weather.live.local");
        stringBuilder.append("&request=");
        stringBuilder.append("https://api.forecast.io/forecast/TOH_KEY/");
        // The coordinates form the last path segment, so for 21.03 and 105.85 the inner request
        // ends in /21.03,105.85.
        stringBuilder.append(Lat).append(",").append(Lon);
        String param = WeatherUtils.encodeRequest(stringBuilder.toString());
        DebugLog.logd("URL: " + stringBuilder.toString());
        String url = proxyUrl() + "?" + "param=" + param;
        return url.trim();
    }

    /**
     * URL to retrieve weather forecast history
     */
    public static String forecastHistoryUrl(final double Lat, final double Lon, long time) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("version=1&");
        stringBuilder.append("type=5");
        stringBuilder.append("&app_id=");
        stringBuilder.append("com.evlelor.weather.live.local");
        stringBuilder.append("&request=");
        stringBuilder.append("https://api.forecast.io/forecast/TOH_KEY/");
        // The time follows the coordinates as a third comma-separated value, written as plain long
        // digits.
        stringBuilder.append(Lat).append(",").append(Lon).append(",").append(time);
        String param = WeatherUtils.encodeRequest(stringBuilder.toString());
        DebugLog.logd("URL: " + stringBuilder.toString());
        String url = proxyUrl() + "?" + "param=" + param;
        return url.trim();
    }
}
