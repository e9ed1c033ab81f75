/*
 * Marker interface for screen views; adds nothing to MvpView.
 */
package com.evlelor.weather.live.local.base;

public interface BaseView extends MvpView{

}
