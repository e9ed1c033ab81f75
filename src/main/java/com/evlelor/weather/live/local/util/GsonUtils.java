package com.evlelor.weather.live.local.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * JSON text to objects with Gson.
 */
public class GsonUtils {

    /**
     * Null when the text is not JSON of that shape (for example an error page from the server),
     * so callers only need their null check.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        try {
            return new Gson().fromJson(json, classOfT);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
