/*
 * Single-method callback through which open screens learn that the date format setting changed.
 */
package com.evlelor.weather.live.local.weather.listener.date;

/**
 * Registered in AdPlacement.dateFormatListeners: called after the DATE_FORMAT setting is saved.
 */
public interface DateFormatListener {

    void onDateFormatChanged();
}
