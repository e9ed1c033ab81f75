/*
 * Pairs a temperature unit string with a wind speed unit string, both supplied to the constructor.
 */
package com.evlelor.weather.live.local.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = WindSpeed.Kmh.toString();
    public AppSettings(String temperature,String windSpeed){
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
