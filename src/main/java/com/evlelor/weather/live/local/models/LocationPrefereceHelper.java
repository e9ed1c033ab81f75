/*
 * Stores and reads one int under the "POSITION" key through PreferenceHelper, so a value saved by
 * one method is what the other returns.
 */
package com.evlelor.weather.live.local.models;

import android.content.Context;

import com.evlelor.weather.live.local.database.PreferenceHelper;

public class LocationPrefereceHelper {
    public void setLocationPosition(int position, Context context) {
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }

    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR("POSITION", context);
    }
}
