// Stand-in for the maker's billing helper com.core.lib.utils.PurchaseUtils (not served by any
// registry). There is no billing here: every product answers "not purchased" unless a test has
// itself called setPurchased for it in the same process.
package com.core.lib.utils;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class PurchaseUtils {

    private static final Set<String> purchased = new HashSet<>();

    public static boolean isPurchased(Context context, String productKey) {
        synchronized (purchased) {
            return purchased.contains(productKey);
        }
    }

    /**
     * For tests only: marks a product bought (or not) for this process. Nothing in the app calls it.
     */
    public static void setPurchased(String productKey, boolean isPurchased) {
        synchronized (purchased) {
            if (isPurchased) {
                purchased.add(productKey);
            } else {
                purchased.remove(productKey);
            }
        }
    }
}
