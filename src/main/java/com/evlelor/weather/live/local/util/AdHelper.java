/*
 * Builds Mobile Ads banners and interstitials with a unit id and a listener, and starts each
 * request at once so the outcome arrives through the listener. attachAdView then moves a banner
 * into a screen. hasAdConsent decides only by purchase state.
 */
package com.evlelor.weather.live.local.util;

import android.content.Context;
import android.view.ViewGroup;

import com.core.lib.utils.PurchaseUtils;
import com.evlelor.weather.live.local.BuildFlags;
import com.evlelor.weather.live.local.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Creates the banners and interstitials (each starts loading at once) and places a banner in a
 * screen's container.
 */
public class AdHelper {

    /**
     * Ads are shown unless the full version has been bought.
     */
    public static boolean hasAdConsent(Context context) {
        // Decided by purchase state alone, through PurchaseUtils and the full-version key.
        return !PurchaseUtils.isPurchased(context, BuildFlags.FULL_VERSION_KEY);
    }

    public static AdView createBannerAd(Context context, String adId, AdListener listener) {
        // The standard 320x50 dp banner size.
        return createAdView(context, adId, AdSize.BANNER, listener);
    }

    /**
     * The medium rectangle of the dialogs, the weather pages and the weather news.
     */
    public static AdView createLargeBannerAd(Context context, String adId, AdListener listener) {
        // MEDIUM_RECTANGLE is 300x250 dp.
        return createAdView(context, adId, AdSize.MEDIUM_RECTANGLE, listener);
    }

    /**
     * A banner with the main banner id.
     */
    public static AdView createDefaultBannerAd(Context context, AdListener listener) {
        return createBannerAd(context, context.getString(R.string.banner_id_main), listener);
    }

    private static AdView createAdView(Context context, String adId, AdSize adSize, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adId);
        adView.setAdListener(listener);
        // Every view gets a fresh empty request. Loading starts before the view is on screen, and
        // the listener hears whether it loaded or failed.
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static InterstitialAd createInterstitialAd(Context context, String adId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adId);
        interstitialAd.setAdListener(listener);
        // Loading starts at creation; the returned object is shown later by the caller.
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return interstitialAd;
    }

    /**
     * Moves the banner into the container, in place of what it held. One banner is shared by
     * several screens, so it is first taken out of the screen that showed it before. A banner not
     * created yet (null) leaves the container as it is.
     */
    public static void attachAdView(Context context, ViewGroup container, AdView adView) {
        if (adView == null) {
            return;
        }
        // A view can have only one parent; adding it to a second container while it is still
        // attached throws IllegalStateException.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // Clears whatever the container held before, so only this banner remains in it.
        container.removeAllViews();
        container.addView(adView);
    }
}
