/*
 * Single-method callback through which screens refresh pressure text when its unit changes.
 */
package com.evlelor.weather.live.local.weather.listener.pressure;

/**
 * Registered in AdPlacement.pressureObserver: called after the PRESSURE_UNIT setting is saved.
 */
public interface PressureUnitListener {

    void refreshPressureText();
}
