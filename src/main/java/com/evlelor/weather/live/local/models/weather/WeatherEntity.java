/*
 * Holds a whole forecast for one place as Gson fills it: the current, hourly and daily blocks.
 * Only updatedTime and addressFormatted can be set, so everything else stays as parsed, and
 * ApplicationModules caches the object whole.
 */
package com.evlelor.weather.live.local.models.weather;

import java.io.Serializable;

/**
 * A forecast for one place as the forecast JSON gives it: offset is the zone offset in
 * hours (text), timezone its id. updatedTime (ms) and addressFormatted are set by the app before
 * caching.
 */
public class WeatherEntity implements Serializable {
    private String timezone;
    /**
     * DateFormatHelper.getOffsetMillis parses this as a float and throws on null or non-numeric
     * text.
     */
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    /**
     * 0 until set.
     */
    private long updatedTime;
    private String addressFormatted;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
