/*
 * Declares the callback run once a new wind speed unit setting is saved.
 */
package com.evlelor.weather.live.local.weather.listener.wind;

/**
 * Registered in AdPlacement.windSpeedObserver: called after the WIND_SPEED_UNIT setting is saved.
 */
public interface WindSpeedUnitListener {

    void refreshWindSpeed();
}
