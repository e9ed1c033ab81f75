/*
 * Holds one forecast row for widget lists as plain public fields filled and read directly.
 */
package com.evlelor.weather.live.local.widgets.hourly;

/**
 * One row of a widget list: an hour (temperature, also copied to temperatureMax) or a day
 * (temperatureMax and temperatureMin). The time is in milliseconds.
 */
public class DayForecastItem {
    public String icon;
    public long time;
    public double temperature;
    public double temperatureMax;
    public double temperatureMin;
}
