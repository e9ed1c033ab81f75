/*
 * Wraps one context and asks NotificationManagerCompat on every call, so the answer follows the
 * user's current system setting, not a saved value.
 */
package com.evlelor.weather.live.local.util;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Whether the user lets this app post notifications.
 */
public class NotificationPermissionChecker {

    private final Context context;

    public NotificationPermissionChecker(Context context) {
        this.context = context;
    }

    public boolean isNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
