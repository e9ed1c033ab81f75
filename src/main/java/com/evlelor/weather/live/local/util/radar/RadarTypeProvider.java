/*
 * Builds a fresh list of the six radar types on every call. Each entry has its localized title,
 * its type key from RadarHelper, and a normal and an active icon. Titles are read from the context
 * each time, so they follow the current locale. RadarHelper.getRadarTypeTitle scans this list, so
 * the rain entry must stay in it.
 */
package com.evlelor.weather.live.local.util.radar;

import android.content.Context;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar types of the drop menu, in menu order; the first is the default.
 */
public class RadarTypeProvider {

    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> radarTypes = new ArrayList<>();
        // Rain is added first, which makes it the first menu item and matches
        // RadarHelper.DEFAULT_RADAR_TYPE.
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_rain), RadarHelper.TYPE_RAIN,
                R.drawable.ic_radar_type_rain, R.drawable.ic_radar_type_rain_active));
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_wind), RadarHelper.TYPE_WIND,
                R.drawable.ic_radar_type_wind, R.drawable.ic_radar_type_wind_active));
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_temperature), RadarHelper.TYPE_TEMPERATURE,
                R.drawable.ic_radar_type_temperature, R.drawable.ic_radar_type_temperature_active));
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_clouds), RadarHelper.TYPE_CLOUDS,
                R.drawable.ic_radar_type_clouds, R.drawable.ic_radar_type_clouds_active));
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_pressure), RadarHelper.TYPE_PRESSURE,
                R.drawable.ic_radar_type_pressure, R.drawable.ic_radar_type_pressure_active));
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_humidity), RadarHelper.TYPE_HUMIDITY,
                R.drawable.ic_radar_type_humidity, R.drawable.ic_radar_type_humidity_active));
        return radarTypes;
    }
}
