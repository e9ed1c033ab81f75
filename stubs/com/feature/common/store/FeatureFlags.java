// Stand-in for the maker's com.feature.common.store.FeatureFlags (not served by any registry):
// with no remote flag store, a feature is on exactly when the app's built-in flag says so.
package com.feature.common.store;

import android.content.Context;

public class FeatureFlags {

    public static boolean isEnabled(Context context, boolean defaultValue) {
        return defaultValue;
    }
}
