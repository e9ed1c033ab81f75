/*
 * Empty root type that bounds BasePresenter's view parameter.
 */
package com.evlelor.weather.live.local.base;

public interface MvpView {

}
