/*
 * Keeps one GeoPlace per point in shared preferences through PreferenceHelper, under a key built
 * from the point's coordinate texts. Saving a second address for the same texts overwrites the
 * first.
 */
package com.evlelor.weather.live.local.util;

import android.content.Context;

import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.GeoPlace;

/**
 * Addresses found for a point, kept so the point can still be named when the geocoder fails.
 * LocationService and FetchAddressIntentService both save here; FetchAddressIntentService reads.
 * The coordinates are the rounded texts the callers make ("#.####"), and a lookup must use the
 * same rounding as the save.
 */
public class GeoPlaceCache {

    /**
     * Example: "21.0285" and "105.8542" give KEY_GEO_PLACE_21.0285,105.8542. "21.02850" would give
     * a different key and miss the saved address.
     */
    private static String key(String latitude, String longitude) {
        return "KEY_GEO_PLACE_" + latitude + "," + longitude;
    }

    public static void saveGeoPlace(Context context, GeoPlace geoPlace) {
        PreferenceHelper.saveObjectSPR(geoPlace, key(geoPlace.latitude, geoPlace.longitude), context);
    }

    /**
     * Null when no address was saved for that point.
     */
    public static GeoPlace findGeoPlace(Context context, String latitude, String longitude) {
        return (GeoPlace) PreferenceHelper.getObjectSPR(key(latitude, longitude), GeoPlace.class, context);
    }
}
