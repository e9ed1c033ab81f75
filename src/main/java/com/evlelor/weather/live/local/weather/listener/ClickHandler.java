/*
 * Single-method callback through which lists and pages pass a clicked view back to their host.
 */
package com.evlelor.weather.live.local.weather.listener;

import android.view.View;

/**
 * Told when a view in a list or page is clicked; the flag is the caller's own (the lock-screen
 * pages pass true for their buttons and false for the menu's Done).
 */
public interface ClickHandler {

    void onViewClick(View view, boolean state);
}
