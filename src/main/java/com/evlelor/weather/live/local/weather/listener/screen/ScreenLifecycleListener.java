/*
 * Declares the callback for when the screen a listener lives on is resumed or paused.
 */
package com.evlelor.weather.live.local.weather.listener.screen;

/**
 * Registered in AdPlacement.screenLifecycleListeners: told when the screen it lives on is resumed
 * or paused.
 */
public interface ScreenLifecycleListener {

    void onScreenResumed();

    void onScreenPaused();
}
