// Stand-in for Google Play services' FusedLocationProviderApi (play-services-location): asks for
// location updates through a connected GoogleApiClient.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    /**
     * Returns nothing here; the SDK returns a PendingResult.
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
