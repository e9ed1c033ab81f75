/*
 * Checks and asks for READ_PHONE_STATE. It is used through one lazily created instance that keeps
 * no state of its own, so every caller gets the answer straight from the system.
 */
package com.evlelor.weather.live.local.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The phone-state permission, which the lock screen needs to stay out of the way during calls.
 */
public class PermissionHelper {

    /**
     * An activity's onRequestPermissionsResult must compare against this code to tell the
     * phone-state answer from its other requests.
     */
    private static final int REQUEST_CODE_PHONE_STATE = 1010;

    private static PermissionHelper instance;

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer reaches the activity's onRequestPermissionsResult with REQUEST_CODE_PHONE_STATE.
     * The context must be an Activity.
     */
    public void requestPhoneStatePermission(Context context) {
        // A service or application context fails this cast with ClassCastException.
        ActivityCompat.requestPermissions((Activity) context,
                new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_PHONE_STATE);
    }
}
