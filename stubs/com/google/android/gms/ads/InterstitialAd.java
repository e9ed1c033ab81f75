// Stand-in for the Google Mobile Ads SDK's InterstitialAd (pre-v20 API; the SDK is not used here).
// No ad is fetched: loadAd reports the ad loaded to the listener on the main looper; show() displays
// nothing and reports the ad closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /**
     * The stand-in fetches nothing, so the id is not kept.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The loaded ad is used up; nothing is shown and the close is reported on the main looper.
     */
    public void show() {
        // Unlike the SDK, this reports onAdClosed even when no ad is loaded and never calls
        // onAdOpened.
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adListener.onAdClosed();
            }
        });
    }
}
