/*
 * Defines five wind speed units whose value text equals the constant name, so toString() and
 * getValue() give the same string; getList maps them to labels via WeatherUtils.getUnitLabel.
 */
package com.evlelor.weather.live.local.models;

import android.content.Context;

import com.evlelor.weather.live.local.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");
    protected String value;

    public String getValue() {
        return this.value;
    }

    WindSpeed(String value) {
        this.value = value;
    }

    /**
     * Labels come back in declaration order, Mph first and Fts last.
     */
    public static List<String> getList(Context mContext) {
        List<String> list = new ArrayList<>();
        for (WindSpeed windSpeed :
                WindSpeed.values()) {
            list.add(WeatherUtils.getUnitLabel(mContext, windSpeed));
        }
        return list;
    }
}
