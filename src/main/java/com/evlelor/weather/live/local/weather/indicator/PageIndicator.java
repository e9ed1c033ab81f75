package com.evlelor.weather.live.local.weather.indicator;

/**
 * Callbacks from the lock-screen pages to the lock screen that holds them.
 */
public interface PageIndicator {

    /**
     * The unlock bar is touched: the swipe layout must leave the gesture to it.
     */
    void disableSwipeIntercept();

    /**
     * The hourly list is touched: the pager must leave the gesture to it.
     */
    void disablePagerIntercept();

    /**
     * Closes the lock screen.
     */
    void unlock();
}
