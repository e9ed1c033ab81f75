/*
 * Sends GET requests through the application's Volley queue in four variants that differ in how
 * they report results. Each builds a StringRequest whose parse step reads the body as UTF-8, turns
 * caching off, optionally cancels requests queued under the same tag, and then adds the new one
 * under that tag. The first three decode the body with WeatherUtils.decodeResponse and allow one 5
 * second attempt; sendRequestWithContext passes the raw body on and keeps Volley's default retry
 * policy. Errors reach either a ResultCallback as an object or a WeatherCallback as a numeric
 * code.
 */
package com.evlelor.weather.live.local.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.evlelor.weather.live.local.BaseApplication;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.utility.DebugLog;

public class HttpRequester {

    /**
     * Both outcomes report success as true. A response yields the decoded string, with null
     * replaced by an empty string, and an error yields the VolleyError object itself, so callers
     * must look at the data's type or content.
     */
    public void sendRequest(String url, String requestTag, boolean cancelRequestProgress, final ResultCallback callback) {
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String decoded = WeatherUtils.decodeResponse(response);
                DebugLog.logd("response: " + decoded);
                if (callback != null) {
                    callback.onResult(true, decoded == null ? "" : decoded);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResult(true, error);
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The body is decoded as UTF-8 whatever charset the response headers name.
                    return Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }

        };
        // Timeout 5000 ms, zero retries and backoff multiplier 0, so a stalled request fails with
        // TimeoutError after about 5 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0f));
        request.setShouldCache(false);
        try {
            // Volley's cancelAll matches tags by identity, so only requests added with this same
            // tag object are dropped, and cancelled requests deliver no callback.
            if (cancelRequestProgress) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag);
            }
            // Any exception while reaching the queue is swallowed, and in that case no callback is
            // ever called.
            BaseApplication.getInstance().addToRequestQueue(request, requestTag);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike sendRequest, success and failure go to separate WeatherCallback methods, and failures
     * become numeric codes.
     */
    public void sendRequestWithError(String url, String requestTag, boolean cancelRequestProgress, final WeatherCallback callback, final RequestType requestType) {
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String decoded = WeatherUtils.decodeResponse(response);
                DebugLog.logd("response: " + decoded);
                if (callback != null) {
                    // The decoded string is passed on as it is, without sendRequest's
                    // null-to-empty step, and extra is always empty here.
                    callback.onSuccess(requestType, decoded, "");
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every error is logged before it is mapped, even when callback is null.
                Log.e("VolleyError", error.toString());
                if (callback != null) {
                    // Codes: timeout 408, no connection 201, auth failure 401, server error 100,
                    // other network error 102 and parse error 103, each with the text Network
                    // Error. NoConnectionError extends NetworkError in Volley, so its branch must
                    // stay before the NetworkError check or it would report 102. A VolleyError of
                    // none of these types reaches no callback.
                    if (error instanceof TimeoutError) {
                        callback.onError(requestType, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        callback.onError(requestType, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        callback.onError(requestType, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        callback.onError(requestType, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        callback.onError(requestType, 102, "Network Error");
                    } else if (error instanceof ParseError) {
                        callback.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }

        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0f));
        request.setShouldCache(false);
        try {
            if (cancelRequestProgress) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag);
            }
            BaseApplication.getInstance().addToRequestQueue(request, requestTag);
        } catch (Exception e) {
        }
    }

    /**
     * Same as sendRequestWithError, except that the caller's extra goes back with each successful
     * response, so one callback can match answers to requests.
     */
    public void sendRequestWithTag(String url, String requestTag, boolean cancelRequestProgress, final WeatherCallback callback, final RequestType requestType, final String extra) {
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DebugLog.logd("response: " + WeatherUtils.decodeResponse(response));
                if (callback != null) {
                    callback.onSuccess(requestType, WeatherUtils.decodeResponse(response), extra);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                if (callback != null) {
                    // Same error-code mapping as sendRequestWithError.
                    if (error instanceof TimeoutError) {
                        callback.onError(requestType, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        callback.onError(requestType, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        callback.onError(requestType, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        callback.onError(requestType, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        callback.onError(requestType, 102, "Network Error");
                    } else if (error instanceof ParseError) {
                        callback.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }

        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0f));
        request.setShouldCache(false);
        try {
            if (cancelRequestProgress) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag);
            }
            BaseApplication.getInstance().addToRequestQueue(request, requestTag);
        } catch (Exception e) {
        }
    }

    public void sendRequestWithContext(Context context, String url, String requestTag, boolean cancelRequestProgress, final ResultCallback callback) {
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // No decoding happens here. A non-empty raw body counts as success, and an empty
                // one is reported as a failure with the text Server error.
                if (response != null && !response.isEmpty()) {
                    if (callback != null) {
                        callback.onResult(true, response);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, "Server error");
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // String.valueOf gives the error's toString, which for a Throwable starts with
                    // its class name.
                    callback.onResult(false, String.valueOf(error));
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }

        };
        // No retry policy is set, so Volley's default timeout and retry count apply.
        request.setShouldCache(false);
        try {
            if (cancelRequestProgress) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag);
            }
            BaseApplication.getInstance().addToRequestQueue(request, requestTag);
        } catch (Exception e) {
        }
    }

}
