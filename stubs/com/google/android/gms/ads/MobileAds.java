// Stand-in for the Google Mobile Ads SDK's MobileAds (pre-v20 API; the SDK is not used here):
// initialisation and the mute setting. The stand-in ads need no set-up and play no sound.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static void setAppMuted(boolean muted) {
    }
}
