/*
 * Single-method callback that lets a page react when the pager shows it.
 */
package com.evlelor.weather.live.local.weather.listener.page;

/**
 * Registered in AdPlacement.pageVisibilityListeners: told when its page becomes the visible one.
 */
public interface PageVisibilityListener {

    void onPageVisible();
}
