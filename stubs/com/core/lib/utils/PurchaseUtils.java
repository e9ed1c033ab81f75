// Stand-in for the maker's billing helper com.core.lib.utils.PurchaseUtils (not served by any
// registry). There is no billing here: every product answers "not purchased", and nothing changes
// that.
package com.core.lib.utils;

import android.content.Context;

public class PurchaseUtils {

    public static boolean isPurchased(Context context, String productKey) {
        return false;
    }
}
