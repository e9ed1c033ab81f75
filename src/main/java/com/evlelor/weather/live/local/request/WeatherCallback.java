/*
 * Callback given the request type, plus a response or a numeric error code.
 */
package com.evlelor.weather.live.local.request;

public interface WeatherCallback {

    void onSuccess(RequestType type, String respond, String extra);

    void onError(RequestType type, int code, String extra);
}
