// Stand-in for the maker's com.support.helper.ConditionChecker (not served by any registry): the
// gate in front of the upsell prompt. With no remote conditions to consult, the app's own flag
// decides.
package com.support.helper;

import android.content.Context;

public class ConditionChecker {

    public static boolean check(Context context, boolean condition) {
        return condition;
    }
}
