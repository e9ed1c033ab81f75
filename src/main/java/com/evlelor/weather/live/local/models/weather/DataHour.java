/*
 * Adds ozone to the current-conditions fields, so an hourly entry offers every Currently getter.
 */
package com.evlelor.weather.live.local.models.weather;

/**
 * One entry of the "hourly" data of a forecast; the same fields as Currently plus ozone.
 * time is in seconds since the epoch.
 */
public class DataHour extends Currently {
    private double ozone;

    public double getOzone() {
        return ozone;
    }
}
