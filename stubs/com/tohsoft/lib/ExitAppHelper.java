// Stand-in for the maker's com.tohsoft.lib.ExitAppHelper (not served by any registry). The
// library's own exit dialog (with its ad) is not rebuilt: showExitDialog shows nothing and answers
// false, so the app uses its own exit dialog, and no exit is ever confirmed through the helper.
package com.tohsoft.lib;

import android.app.Activity;

public class ExitAppHelper {

    /**
     * @return true when a dialog of this helper is showing; always false here.
     */
    public static boolean showExitDialog(Activity activity, int style, String adId, String appName) {
        return false;
    }

    /**
     * Whether the helper's dialog confirmed the exit; with no dialog, never.
     */
    public static boolean isExitConfirmed() {
        return false;
    }

    /**
     * The app only clears the confirmation, which is never set here; nothing to keep.
     */
    public static void setExitConfirmed(boolean confirmed) {
    }
}
