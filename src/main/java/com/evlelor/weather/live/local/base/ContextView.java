/*
 * Marker for context-bound views; declares nothing beyond BaseView.
 */
package com.evlelor.weather.live.local.base;

public interface ContextView extends BaseView {

}
