// Stand-in for the maker's com.tohsoft.lib.ExitAppHelper (not served by any registry). The
// library's own exit dialog (with its ad) is not rebuilt: showExitDialog shows nothing and answers
// false, so the app uses its own exit dialog. The confirmation flag is kept as the callers use it.
package com.tohsoft.lib;

import android.app.Activity;

public class ExitAppHelper {

    private static volatile boolean exitConfirmed = false;

    /**
     * @return true when a dialog of this helper is showing; always false here.
     */
    public static boolean showExitDialog(Activity activity, int style, String adId, String appName) {
        return false;
    }

    public static boolean isExitConfirmed() {
        return exitConfirmed;
    }

    public static void setExitConfirmed(boolean confirmed) {
        exitConfirmed = confirmed;
    }
}
