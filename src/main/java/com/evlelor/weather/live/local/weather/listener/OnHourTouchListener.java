/*
 * Single-method callback from an hourly strip for touches on its cells.
 */
package com.evlelor.weather.live.local.weather.listener;

import android.view.View;

/**
 * Told when an hour cell of an hourly strip is touched, with the cell's position.
 */
public interface OnHourTouchListener {

    void onHourTouched(View view, int position);
}
