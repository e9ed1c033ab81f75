/*
 * Defines four pressure units, mmHg, inHg, hPa and mbar, each carrying matching text in value;
 * getList maps them to display labels via WeatherUtils.getUnitLabel.
 */
package com.evlelor.weather.live.local.models;

import android.content.Context;

import com.evlelor.weather.live.local.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {
    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");
    protected String value;

    public String getValue() {
        return this.value;
    }

    Pressure(String value) {
        this.value = value;
    }

    /**
     * Returns a new list per call, with labels in declaration order so index i matches
     * values()[i].
     */
    public static List<String> getList(Context mContext) {
        List<String> list = new ArrayList<>();
        for (Pressure pressure :
                Pressure.values()) {
            list.add(WeatherUtils.getUnitLabel(mContext, pressure));
        }
        return list;
    }
}
