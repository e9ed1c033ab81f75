// Stand-in for the maker's com.utility.RuntimePermissions (not served by any registry): the
// location permission check, and the location request that MainActivity answers (code 1004).
package com.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class RuntimePermissions {

    private static final int REQUEST_CODE_LOCATION = 1004;

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static boolean checkAccessLocationPermission(Context context) {
        for (String permission : LOCATION_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for both location permissions; the answer reaches the activity's
     * onRequestPermissionsResult with REQUEST_CODE_LOCATION. The context must be an Activity.
     */
    public static void requestLocationPermission(Context context) {
        ActivityCompat.requestPermissions((Activity) context, LOCATION_PERMISSIONS, REQUEST_CODE_LOCATION);
    }
}
