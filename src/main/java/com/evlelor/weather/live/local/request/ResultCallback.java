/*
 * Single callback that receives a success flag and a response or error object.
 */
package com.evlelor.weather.live.local.request;

public interface ResultCallback {
    void onResult(boolean success, Object result);
}
