/*
 * Single-method callback through which screens refresh precipitation text when its unit changes.
 */
package com.evlelor.weather.live.local.weather.listener.precipitation;

/**
 * Registered in AdPlacement.precipitationObserver: called after the PRECIPITATION_UNIT setting is
 * saved.
 */
public interface PrecipitationUnitListener {

    void refreshPrecipitationText();
}
