/*
 * Declares the callback run once a new temperature unit setting has been saved.
 */
package com.evlelor.weather.live.local.weather.listener.temperature;

/**
 * Registered in AdPlacement.temperatureUnitListeners: called after the °C/°F setting is saved.
 */
public interface TemperatureUnitListener {

    void onTemperatureUnitChanged();
}
