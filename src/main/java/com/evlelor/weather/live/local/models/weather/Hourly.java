package com.evlelor.weather.live.local.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The "hourly" block of a forecast.
 */
public class Hourly implements Serializable {
    private String summary;
    private String icon;
    private ArrayList<DataHour> data;

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public ArrayList<DataHour> getData() {
        return data;
    }
}
