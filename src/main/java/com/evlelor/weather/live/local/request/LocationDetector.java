/*
 * Finds the device's location by IP in up to two network steps. detectLocation reads the stored
 * lookup key; if none is stored and none has been fetched yet, it first calls fetchApiKey, which
 * saves the received key and calls detectLocation again. Each step posts a 10 second timeout task
 * and clears both tasks when its answer arrives. The flags show whether a step is still waiting.
 * Every failure reaches the callback as CURRENT_LOCATION_IP with code -101.
 */
package com.evlelor.weather.live.local.request;

import android.content.Context;
import android.os.Handler;

import com.evlelor.weather.live.local.BaseApplication;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationDetector {
    private RequestType locationType = RequestType.CURRENT_LOCATION_IP;
    private WeatherCallback callback;

    private volatile boolean locating = false;
    private volatile boolean apiKeyReady = true;
    private volatile boolean ipReady = true;
    private Handler handler;

    public LocationDetector(WeatherCallback callback) {
        this.callback = callback;
        // new Handler() binds to the constructing thread's Looper, so the detector must be built
        // on a thread that has one; the timeout tasks run on that thread.
        handler = new Handler();
    }

    /**
     * Both steps share this value, so a detection that also fetches a key can wait up to 10000 +
     * 10000 ms before the last timeout fires.
     */
    private static int timeoutMillis = 10 * 1000;
    private boolean apiKeyRequested = false;

    public boolean isLocating() {
        return locating;
    }

    public void detectLocation(final Context context) {
        if (context == null) {
            return;
        }
        String key = PreferenceHelper.getApiKeyFindLocation(context);
        // apiKeyRequested is never cleared, so after one fetch attempt a call with no stored key
        // goes straight to the lookup with the empty key.
        if (key.isEmpty() && !apiKeyRequested) {
            fetchApiKey(context);
            return;
        }
        DebugLog.loge("getAddressFromNetwork");
        ipReady = false;
        locating = true;
        new HttpRequester().sendRequestWithContext(context, ApiUrls.ipLookupUrl(key), "GET_ADDRESS_FROM_NETWORK", true, new ResultCallback() {
            @Override
            public void onResult(boolean success, Object data) {
                locating = false;
                ipReady = true;
                // Removing the pending tasks keeps a timeout from also reporting after this
                // answer.
                handler.removeCallbacks(ipTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);
                // Success needs the text country_code in the body, and the raw body is handed on
                // as the response.
                if (success && String.valueOf(data).contains("country_code")) {
                    callback.onSuccess(locationType, String.valueOf(data), "");
                } else {
                    if (callback != null) {
                        callback.onError(locationType, -101, "Detect current location failed.");
                    }
                }
            }
        });
        try {
            handler.removeCallbacks(ipTimeoutTask);
            handler.removeCallbacks(keyTimeoutTask);
            handler.postDelayed(ipTimeoutTask, timeoutMillis);
        } catch (Exception e) {
        }
    }

    Runnable ipTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // ipReady is still false only when no answer has arrived. The tag is the same interned
            // string literal the request was sent with, so cancelAll's identity match finds it.
            if (!ipReady) {
                DebugLog.loge("Cancel get location from network");
                locating = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                if (callback != null) {
                    callback.onError(locationType, -101, "Detect current location failed.");
                }
            }
        }
    };

    private void fetchApiKey(final Context context) {
        apiKeyRequested = true;
        apiKeyReady = false;
        locating = true;
        new HttpRequester().sendRequest(ApiUrls.apiKeyUrl(), "REQUEST_TAG_GET_KEY", true, new ResultCallback() {
            @Override
            public void onResult(boolean success, Object data) {
                apiKeyReady = true;
                handler.removeCallbacks(ipTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);
                if (success) {
                    String key = String.valueOf(data);
                    DebugLog.loge("apiKey received");
                    // sendRequest reports errors with success true and the VolleyError as data, so
                    // the text starts with a com.android.volley class name; this check turns such
                    // results into failures.
                    if (key.isEmpty() || key.contains("com.android.volley") || key.contains("Exception")) {
                        if (callback != null) {
                            locating = false;
                            callback.onError(locationType, -101, "Detect current location failed.");
                        }
                        return;
                    }
                    // The key is written only when it differs from the stored one, and the
                    // following detectLocation reads it back.
                    if (!key.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                        PreferenceHelper.saveApiKeyFindLocation(context, key);
                    }
                    detectLocation(context);
                } else {
                    locating = false;
                    if (callback != null) {
                        callback.onError(locationType, -101, "Detect current location failed.");
                    }
                }
            }
        });
        try {
            handler.removeCallbacks(ipTimeoutTask);
            handler.removeCallbacks(keyTimeoutTask);
            handler.postDelayed(keyTimeoutTask, timeoutMillis);
        } catch (Exception e) {
        }
    }

    Runnable keyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!apiKeyReady) {
                DebugLog.loge("Cancel get API key");
                locating = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                if (callback != null) {
                    callback.onError(locationType, -101, "Detect current location failed.");
                }
            }
        }
    };

}
