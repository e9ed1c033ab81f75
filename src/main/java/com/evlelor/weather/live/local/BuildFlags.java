/*
 * Holds fixed feature switches and the purchase key for the ad-free version.
 */
package com.evlelor.weather.live.local;

public final class BuildFlags {

    /**
     * parseBoolean is true only for "true" (case ignored), so these literals make FEATURE_THREE
     * and LIST_ADS_ENABLED true and the rest false.
     */
    public static final boolean FEATURE_ONE = Boolean.parseBoolean("false");
    public static final boolean FEATURE_TWO = Boolean.parseBoolean("false");


    public static final boolean FEATURE_THREE = Boolean.parseBoolean("true");
    public static final boolean FEATURE_FOUR = Boolean.parseBoolean("false");

    /**
     * Purchase key of the full version (no ads), checked through PurchaseUtils.
     */
    public static final String FULL_VERSION_KEY = "full_version";
    public static final boolean LIST_ADS_ENABLED = Boolean.parseBoolean("true");

}
