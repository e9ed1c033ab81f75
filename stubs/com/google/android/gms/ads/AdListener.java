// Stand-in for the Google Mobile Ads SDK's AdListener (pre-v20 API; the SDK is not used here): the
// callbacks a banner or interstitial reports its state through. All do nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
