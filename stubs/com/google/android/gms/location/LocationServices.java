// Stand-in for Google Play services' LocationServices (play-services-location). The fused provider
// needs the Play services app; here FusedLocationApi takes its fixes from Android's
// LocationManager instead, from its GPS and network providers (the app asks only for high
// accuracy). Fixes reach the listener on the main looper until the request's number of updates is
// reached or the client disconnects.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.List;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                                           final LocationListener listener) {
            // Unlike the SDK, which throws when the client is not connected, this stub does not
            // check the connection.
            final LocationManager locationManager =
                    (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            final android.location.LocationListener platformListener = new android.location.LocationListener() {
                private int delivered;

                @Override
                public void onLocationChanged(Location location) {
                    // Both providers feed one count, so with one update asked the first fix from
                    // either provider ends both.
                    delivered++;
                    if (delivered >= request.getNumUpdates()) {
                        locationManager.removeUpdates(this);
                    }
                    listener.onLocationChanged(location);
                }
            };
            List<String> existing = locationManager.getAllProviders();
            for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (existing.contains(provider)) {
                    locationManager.requestLocationUpdates(provider, request.getInterval(), 0f,
                            platformListener, Looper.getMainLooper());
                }
            }
            client.addDisconnectAction(new Runnable() {
                @Override
                public void run() {
                    locationManager.removeUpdates(platformListener);
                }
            });
        }
    };
}
