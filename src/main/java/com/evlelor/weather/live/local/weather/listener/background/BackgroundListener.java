/*
 * Single-method callback through which screens redraw their background after a setting change.
 */
package com.evlelor.weather.live.local.weather.listener.background;

/**
 * Registered in AdPlacement.backgroundListener: called after the KEY_HIDE_BG_IMAGE setting is
 * saved.
 */
public interface BackgroundListener {

    void refreshBackground();
}
