// Stand-in for the Google Mobile Ads SDK's InterstitialAd (pre-v20 API; the SDK is not used here).
// No ad is fetched: loadAd reports the outcome to the listener on the main looper (loaded when an
// ad unit id is set, else an invalid request); show() displays nothing and reports the ad closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final boolean success = !TextUtils.isEmpty(adUnitId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = success;
                if (adListener == null) {
                    return;
                }
                if (success) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * An ad that has loaded is used up; nothing is shown and the close is reported on the main
     * looper. Without a loaded ad nothing happens.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}
