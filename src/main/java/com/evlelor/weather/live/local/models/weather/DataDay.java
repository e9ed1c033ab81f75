/*
 * Holds one day of a forecast as Gson fills it; there are no setters, so values stay as parsed.
 * Times use seconds, as in Currently.
 */
package com.evlelor.weather.live.local.models.weather;

import java.io.Serializable;

/**
 * One entry of the "daily" data of a forecast. Times are in seconds since the epoch;
 * moonPhase (0–1) is kept as text.
 */
public class DataDay implements Serializable {
    /**
     * The day's start in seconds; multiply by 1000 to get the milliseconds that DateFormatHelper
     * takes.
     */
    private long time;
    private String summary;
    private String icon;
    private double temperatureMin;
    private double temperatureMax;
    /**
     * Only the maximum apparent temperature is kept; there is no minimum.
     */
    private double apparentTemperatureMax;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;
    private double ozone;
    private String precipType;
    /**
     * Text, like Currently's, so it must be parsed before use; null when absent.
     */
    private String precipProbability;
    private double precipIntensity;
    /**
     * Seconds since the epoch like time; 0 when the JSON lacks the key.
     */
    private long sunriseTime;
    private long sunsetTime;
    /**
     * Text, so parse it before comparing phases; null when absent.
     */
    private String moonPhase;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public double getOzone() {
        return ozone;
    }

    public String getPrecipType() {
        return precipType;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
    }
}
