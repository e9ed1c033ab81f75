// Stand-in for Google Play services' LocationRequest (play-services-location): what the fused
// location stand-in should deliver. The app asks for one high-accuracy fix; the stand-in keeps the
// interval and the number of fixes.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    /**
     * Defaults to 0 here, where the SDK's is unlimited, so an unset count stops updates after the
     * first fix.
     */
    private int numUpdates;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * The stand-in always asks the GPS and network providers, as for PRIORITY_HIGH_ACCURACY, the
     * only priority the app asks for.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    /**
     * Fixes are not paced: the app asks for one (setNumUpdates(1)).
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    public int getNumUpdates() {
        return numUpdates;
    }
}
