package com.evlelor.weather.live.local.request;

import android.os.Handler;
import android.util.Log;

import com.evlelor.weather.live.local.BaseApplication;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Loads current and hourly forecasts and reports through one WeatherCallback. Every throttle,
 * rejection, bad body or timeout reports -101. The timeout Handlers are created on first use, so
 * calls must come from a thread with a Looper.
 */
public class WeatherLoader {
    private RequestType weatherType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyType = RequestType.WEATHER_REQUEST_HOURLY;
    private WeatherCallback callback;
    private boolean weatherInProgress = false;
    private boolean hourlyInProgress = false;
    /**
     * Returned as extra with successful weather results.
     */
    private String extraTag = "";

    private Handler weatherHandler;
    private Handler hourlyHandler;
    /**
     * The tags the latest requests went out with. The queue cancels only the very same tag
     * object, so the timeouts pass these.
     */
    private String weatherTag;
    private String hourlyTag;

    public WeatherLoader(WeatherCallback callback) {
        this.callback = callback;
    }

    public WeatherLoader(RequestType weatherType, WeatherCallback callback) {
        this.callback = callback;
        this.weatherType = weatherType;
    }

    public void setExtraTag(String extraTag) {
        this.extraTag = extraTag;
    }

    /**
     * Set while a weather request is pending; callers clear it after an error so that the next
     * request is not refused.
     */
    public void setWeatherInProgress(boolean weatherInProgress) {
        this.weatherInProgress = weatherInProgress;
    }

    public void getWeatherData(double latitude, double longitude, long lastWeatherTime) {
        DebugLog.loge("getWeatherData");
        // Throttle: a fetch less than 15 minutes old (900000 ms) is answered with -101 instead of
        // a request. A lastWeatherTime of 0 or below always fetches.
        if (lastWeatherTime > 0 && System.currentTimeMillis() - lastWeatherTime < 15 * 60 * 1000) {
            Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: " + "\nCurrent Time: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + UtilsLib.getDateTime(lastWeatherTime, "HH:mm:ss"));
            if (callback != null) {
                callback.onError(weatherType, -101, "");
            }
            return;
        }
        requestWeather(latitude, longitude);
    }

    public void getHourlyWeatherData(double latitude, double longitude, long lastWeatherTime) {
        // Same throttle with a 30-minute window (1800000 ms).
        if (lastWeatherTime > 0 && System.currentTimeMillis() - lastWeatherTime < 30 * 60 * 1000) {
            Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: " + "\nCurrent Time: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + UtilsLib.getDateTime(lastWeatherTime, "HH:mm:ss"));
            if (callback != null) {
                callback.onError(weatherType, -101, "");
            }
            return;
        }
        requestWeather(latitude, longitude);
    }

    private void requestWeather(double lat, double lng) {
        if (weatherInProgress) {
            if (callback != null) {
                callback.onError(weatherType, -101, "");
            }
            return;
        }
        // Set before sending so that a second call while this one is pending is rejected with
        // -101. It is cleared when the response, the error or the timeout arrives.
        weatherInProgress = true;
        // Taken now, so the answer carries the extra set for this request, not a later one's.
        final String tag = extraTag;
        // The tag includes the type name, e.g. GET_WEATHER_DATAWEATHER_REQUEST. Each request gets
        // its own tag object, so HttpRequester's cancelling before sending drops none.
        weatherTag = "GET_WEATHER_DATA" + weatherType.toString();
        new HttpRequester().sendRequest(ApiUrls.forecastUrl(lat, lng), weatherTag, true, new ResultCallback() {
            @Override
            public void onResult(boolean success, Object data) {
                weatherInProgress = false;
                if (success) {
                    String response = String.valueOf(data);
                    // A body counts only if it contains both "timezone" and "hourly". Anything
                    // else, including an empty decoded body, reports -101.
                    if (response != null && !response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
                        if (callback != null) {
                            callback.onSuccess(weatherType, response, tag);
                        }
                        return;
                    }
                }
                if (callback != null) {
                    callback.onError(weatherType, -101, "");
                }
            }
        });
        if (weatherHandler == null) {
            weatherHandler = new Handler();
        }
        // Removing before posting keeps one pending timeout, and each new request restarts the
        // 10-second window.
        weatherHandler.removeCallbacks(weatherTimeoutTask);
        weatherHandler.postDelayed(weatherTimeoutTask, 10000);
    }

    /**
     * Runs 10 s after the last requestWeather. It reports -101 only if weatherInProgress is still
     * true, so a response that arrives first suppresses it.
     */
    Runnable weatherTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (weatherInProgress) {
                DebugLog.loge("Cancel get weather data");
                weatherInProgress = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll(weatherTag);
                if (callback != null) {
                    callback.onError(weatherType, -101, "");
                }
            }
        }
    };

    public void requestHourlyWeather(double lat, double lng, long time) {
        if (hourlyInProgress) {
            if (callback != null) {
                callback.onError(hourlyType, -101, "");
            }
            return;
        }
        // Set before sending so that a second call while this one is pending is rejected with
        // -101. It is cleared when the response, the error or the timeout arrives.
        hourlyInProgress = true;
        hourlyTag = "GET_WEATHER_DATA" + hourlyType.toString();
        new HttpRequester().sendRequest(ApiUrls.forecastHistoryUrl(lat, lng, time), hourlyTag, true, new ResultCallback() {
            @Override
            public void onResult(boolean success, Object data) {
                hourlyInProgress = false;
                if (success) {
                    String response = String.valueOf(data);
                    if (response != null && !response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
                        if (callback != null) {
                            // The requested time comes back as extra so the caller can match the
                            // result to its request.
                            callback.onSuccess(hourlyType, response, String.valueOf(time));
                        }
                        return;
                    }
                }
                if (callback != null) {
                    callback.onError(hourlyType, -101, "");
                }
            }
        });
        if (hourlyHandler == null) {
            hourlyHandler = new Handler();
        }
        hourlyHandler.removeCallbacks(hourlyTimeoutTask);
        // One pending hourly timeout at a time, restarted by every request.
        hourlyHandler.postDelayed(hourlyTimeoutTask, 10000);
    }

    Runnable hourlyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (hourlyInProgress) {
                DebugLog.loge("Cancel get weather data hourly");
                hourlyInProgress = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll(hourlyTag);
                if (callback != null) {
                    callback.onError(hourlyType, -101, "");
                }
            }
        }
    };

}
