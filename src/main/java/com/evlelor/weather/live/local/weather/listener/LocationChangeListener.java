/*
 * Single-method callback through which row lists report a tapped row to the screen that owns them.
 */
package com.evlelor.weather.live.local.weather.listener;

import android.view.View;

/**
 * Told when a row of a location or day list is tapped, with the row's position; the flag is the
 * caller's own (the lists pass false).
 */
public interface LocationChangeListener {
    void onItemClick(View view, int position, boolean state);
}
