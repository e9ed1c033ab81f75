/*
 * Callback through which adapter tiles report a tapped radar type to their menu.
 */
package com.evlelor.weather.live.local.radar.view;

import com.evlelor.weather.live.local.models.radar.RadarType;

public interface RadarSelectionListener {
    void onRadarTypeSelected(RadarType radarType);
}
