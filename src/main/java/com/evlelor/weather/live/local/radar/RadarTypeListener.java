/*
 * Callback by which the radar drop menu reports a chosen radar type to its owner.
 */
package com.evlelor.weather.live.local.radar;

import com.evlelor.weather.live.local.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType radarType);
}
