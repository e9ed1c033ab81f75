// Stand-in for Google Play services' LocationServices (play-services-location). The fused provider
// needs the Play services app; here FusedLocationApi takes its fixes from Android's
// LocationManager instead: GPS and network providers for PRIORITY_HIGH_ACCURACY, the network
// provider otherwise. Fixes reach the listener on the main looper, no faster than the request's
// fastest interval, until its number of updates is reached or the client disconnects.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                                           final LocationListener listener) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            final LocationManager locationManager =
                    (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            final android.location.LocationListener platformListener = new android.location.LocationListener() {
                private int delivered;
                private long lastDeliveredAt;

                @Override
                public void onLocationChanged(Location location) {
                    long now = SystemClock.elapsedRealtime();
                    if (delivered > 0 && now - lastDeliveredAt < request.getFastestInterval()) {
                        return;
                    }
                    delivered++;
                    lastDeliveredAt = now;
                    if (delivered >= request.getNumUpdates()) {
                        locationManager.removeUpdates(this);
                    }
                    listener.onLocationChanged(location);
                }
            };
            List<String> providers = new ArrayList<>();
            if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
            providers.add(LocationManager.NETWORK_PROVIDER);
            List<String> existing = locationManager.getAllProviders();
            for (String provider : providers) {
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
