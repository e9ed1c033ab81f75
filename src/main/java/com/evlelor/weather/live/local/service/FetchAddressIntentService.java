/*
 * Turns a Location passed in the intent into an address string for the caller's ResultReceiver. A
 * success is sent with result code 0, and a failure with code 1 and "No address found". The
 * service asks Geocoder for one address, joins its lines into a full text and a short text, and
 * delivers the one that the full-address setting selects. It then caches both texts in
 * GeoPlaceCache under the rounded coordinates. When Geocoder gives nothing or a later step throws,
 * the cached place for the same rounded coordinates is delivered instead.
 */
package com.evlelor.weather.live.local.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.evlelor.weather.live.local.models.GeoPlace;
import com.evlelor.weather.live.local.util.GeoPlaceCache;
import com.evlelor.weather.live.local.util.WeatherUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * Set from the intent before any result is sent; deliverResult sends through it.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        try {
            Location location = intent.getParcelableExtra("com.evlelor.weather.live.local.LOCATION_DATA_EXTRA");
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                resultReceiver = intent.getParcelableExtra("com.evlelor.weather.live.local.RECEIVER");

                List<Address> addresses = null;
                try {
                    // I/O errors and invalid coordinates leave addresses null, which leads to the
                    // cache lookup below.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException e) {
                } catch (IllegalArgumentException e) {
                }

                // Rounds to at most four decimals, so saving and lookup build the same key for
                // fixes that round alike, e.g. 21.028511 becomes "21.0285" and 10.5 stays "10.5".
                DecimalFormat df = new DecimalFormat("#.####");
                if (addresses == null || addresses.size() == 0) {
                    lookupCachedAddress(location);
                } else {
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<>();
                    ArrayList<String> addressFragments_Short = new ArrayList<>();

                    try{
                        // The bound is inclusive; an address with no lines reports a maximum of
                        // -1, so the loop runs zero times.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    }catch (Exception e){ // keep the address lines collected so far

                    }

                    // The short text is the last two lines, e.g. lines A, B, C give "B, C"; with
                    // two or fewer lines it stays empty.
                    if (addressFragments.size() > 2) {
                        addressFragments_Short.add(addressFragments.get(addressFragments.size() - 2));
                        addressFragments_Short.add(addressFragments.get(addressFragments.size() - 1));
                    }
                    String formattedAddress = TextUtils.join(", ", addressFragments);
                    String formattedAddress_Short = TextUtils.join(", ", addressFragments_Short);

                    if (!WeatherUtils.isFullAddressEnabled(this))
                        deliverResult(0, formattedAddress_Short);
                    else
                        deliverResult(0, formattedAddress);

                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = df.format(location.getLatitude());
                    geoPlace.longitude = df.format(location.getLongitude());
                    geoPlace.full_address_name = formattedAddress;
                    geoPlace.short_address_name = formattedAddress_Short;
                    // Cached after delivery and holding both texts, so a later lookup can honour
                    // either setting.
                    GeoPlaceCache.saveGeoPlace(this, geoPlace);
                }
            } catch (Exception e) {
                lookupCachedAddress(location);
            }
        } catch (Exception e) {
            // failures of the cached lookup are ignored
        }
    }

    private void lookupCachedAddress(Location locationData) {
        DecimalFormat df = new DecimalFormat("#.####");
        GeoPlace geoPlace = GeoPlaceCache.findGeoPlace(this,
                df.format(locationData.getLatitude()), df.format(locationData.getLongitude()));
        if (geoPlace != null) {
            if (!WeatherUtils.isFullAddressEnabled(this))
                deliverResult(0, geoPlace.short_address_name);
            else
                deliverResult(0, geoPlace.full_address_name);
        } else {
            deliverResult(1, "No address found");
        }
    }

    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.evlelor.weather.live.local.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }

}
