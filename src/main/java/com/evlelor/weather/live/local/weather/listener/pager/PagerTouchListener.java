/*
 * Single-method callback that lets views react to touches on the pager.
 */
package com.evlelor.weather.live.local.weather.listener.pager;

/**
 * Registered in AdPlacement.pagerTouchListeners: told when the page pager is touched.
 */
public interface PagerTouchListener {

    void onPagerTouched();
}
