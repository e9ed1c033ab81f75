/*
 * Declares a single event constant, WEATHER_NEWS_STATUS_CHANGED.
 */
package com.evlelor.weather.live.local.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED
}
