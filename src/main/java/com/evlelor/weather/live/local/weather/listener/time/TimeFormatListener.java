/*
 * Declares the callback run once a new 12/24 hour clock setting is saved.
 */
package com.evlelor.weather.live.local.weather.listener.time;

/**
 * Registered in AdPlacement.timeFormatListeners: called after the 12/24 h setting is saved.
 */
public interface TimeFormatListener {

    void onTimeFormatChanged();
}
