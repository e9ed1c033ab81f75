/*
 * Keeps a device location and turns it into a saved address for the weather screens. Each enqueued
 * work item connects a Play services client, which asks the fused location provider for one
 * high-accuracy fix. A new fix is stored in lastLocation and sent to FetchAddressIntentService,
 * which replies through AddressResultReceiver. SaveAddressTask then stores that address, or falls
 * back to an HTTP reverse-geocode request whose reply ParseAddressTask parses and stores. Both
 * paths save the address under KEY_OBJECT_ADDRESS, flag current weather for update, send the
 * location broadcast and refresh widgets and the notification. lastLocation and addressRequested
 * are shared by the main-thread callbacks and the background tasks.
 */
package com.evlelor.weather.live.local.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.evlelor.weather.live.local.request.ApiUrls;
import com.evlelor.weather.live.local.request.HttpRequester;
import com.evlelor.weather.live.local.request.RequestType;
import com.evlelor.weather.live.local.request.WeatherCallback;
import com.evlelor.weather.live.local.util.NotificationAlarmHelper;
import com.evlelor.weather.live.local.util.GeoPlaceCache;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.CurrentLocation.AddressLocation;
import com.evlelor.weather.live.local.models.CurrentLocation.Components;
import com.evlelor.weather.live.local.models.CurrentLocation.CurrentLocation;
import com.evlelor.weather.live.local.models.GeoPlace;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.Location.Geometry;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LocationService extends JobIntentService implements Response.ErrorListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, WeatherCallback {
    /**
     * Latest non-null fix from the fused provider. It is null until the first onLocationChanged,
     * and both address paths build their saved coordinates from it.
     */
    protected Location lastLocation;
    /**
     * Set when an address lookup starts and cleared by SaveAddressTask once the geocoder result
     * arrives. While it is still true, every later onConnected starts the lookup again.
     */
    protected boolean addressRequested = false;
    private GoogleApiClient apiClient;
    private Context context;
    private LocationService.AddressResultReceiver resultReceiver;
    /**
     * A new HTTP reply cancels the previous parse task before starting its own, so at most one
     * parse task is referenced at a time.
     */
    private LocationService.ParseAddressTask addressTask;
    /**
     * Replaced the same way as addressTask: each geocoder result cancels the previous save task
     * first.
     */
    private LocationService.SaveAddressTask saveTask;

    private PreferenceHelper preferences = new PreferenceHelper();


    /**
     * Runs on every location provider change. With GPS on, the client is reconnected, which
     * requests a fresh fix. Otherwise the address is looked up again for the last known fix, if
     * there is one.
     */
    BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                connectApiClient();
            } else
                refreshAddressIfLocated();
        }
    };


    /**
     * The int is the JobIntentService job id, which must be the same for every enqueue of this
     * class. Exceptions from enqueueing are printed and dropped, so callers get no failure signal.
     */
    public static void enqueueWork(Context context, Intent work) {
        try {
            enqueueWork(context, LocationService.class,
                    179654, work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The Handler is created on the thread running onCreate, the main thread, so geocoder
        // results and the start of SaveAddressTask happen there.
        resultReceiver = new AddressResultReceiver(new Handler());
        buildApiClient();
        // Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
        // registered throws, so the two calls must stay in step.
        registerReceiver(gpsReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }


    /**
     * The client is built only when Play services reports SUCCESS. Otherwise apiClient stays null,
     * connectApiClient does nothing, and no fix is ever requested.
     */
    protected synchronized void buildApiClient() {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                    ConnectionResult.SUCCESS)
                apiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        } catch (Exception e) {
            // Listeners still get the location broadcast when building the client throws.
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));

        }

    }

    private void connectApiClient() {
        // Disconnecting first makes each call a fresh connection, so every call reaches
        // onConnected again and requests a new fix.
        disconnectApiClient();
        if (apiClient == null)
            buildApiClient();
        if (apiClient != null)
            apiClient.connect();
    }

    private void disconnectApiClient() {
        if (apiClient != null && apiClient.isConnected())
            apiClient.disconnect();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(gpsReceiver);
        disconnectApiClient();
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Work only starts a connection. The fix and the address arrive later through the
        // callbacks, not within this method.
        connectApiClient();
    }


    @Override
    public void onConnected(Bundle bundle) {
        // context is assigned in onCreate, so this guards callbacks that run without it.
        if (context == null)
            return;
        try {
            if (hasLocationPermission(context)) {
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // With setNumUpdates(1), the provider delivers a single fix and then stops, so the
            // intervals matter only until that first fix arrives.
            mLocationRequest.setInterval(10000L); // Update location every ten seconds
            mLocationRequest.setFastestInterval(1000L);
            mLocationRequest.setNumUpdates(1);

            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, mLocationRequest, this);

            } else
                DebugLog.loge("Location permission not granted");
            // This runs even without permission, so a lookup left pending before the reconnect is
            // retried with whatever lastLocation holds.
            if (addressRequested) {
                requestAddressFetch();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Both fine and coarse location must be granted. If either is denied, this returns false and
     * onConnected requests no updates.
     */
    @TargetApi(23)
    public boolean hasLocationPermission(Context context) {
        int fineResult = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION");
        int coarseResult = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
        return (fineResult == PackageManager.PERMISSION_GRANTED) && (coarseResult == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects the same client; a successful reconnect calls onConnected, which requests
        // another fix.
        apiClient.connect();
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection ends with the same location broadcast as the other outcomes, so
        // receivers cannot tell from it whether the address changed.
        disconnectApiClient();
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));

    }


    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, so lastLocation keeps its previous value.
        if (location != null) {
            lastLocation = location;
            requestAddressFetch();
        }
    }

    private void refreshAddressIfLocated() {
        if (lastLocation != null)
            requestAddressFetch();
    }

    /**
     * If reading the provider state throws for any reason, GPS counts as off.
     */
    public boolean isGpsEnabled() {
        try {
            LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    private void fetchAddressFromLatLng(double lat, double lng) {
        try {
            // Without a network nothing is sent, and no broadcast follows. The reply arrives in
            // onSuccess or onError tagged ADDRESS_DETAILS.
            if (UtilsLib.isNetworkConnect(this))
                new HttpRequester().sendRequestWithError(ApiUrls.geocodeUrl(lat, lng),
                        "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        sendLocationBroadcast();

    }

    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        // Null or empty replies are dropped silently, with no broadcast.
        if (requestType == RequestType.ADDRESS_DETAILS
                && response != null && !response.isEmpty()) {
            if (addressTask != null) {
                addressTask.cancel(true);
                addressTask = null;
            }
            addressTask = new LocationService.ParseAddressTask(this, response);
            addressTask.execute("");
        }
    }

    /**
     * Builds the short name from components typed administrative_area_level_1 or country, in list
     * order, joined by ", ". Components [locality, administrative_area_level_1 "Ontario", country
     * "Canada"] give "Ontario, Canada". With no matching component the result is "". If the loop
     * throws, for example on a null component list, the full formatted address is returned
     * instead.
     */
    private String formatAddress(AddressLocation addressLocation) {
        if (addressLocation == null)
            return "";
        try {
            StringBuilder address = new StringBuilder();
            ArrayList<Components> components = addressLocation.address_components;
            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).types.contains("administrative_area_level_1")) {
                    if (address.length() > 0) address.append(", ");
                    address.append(components.get(i).long_name);
                }
                if (components.get(i).types.contains("country")) {
                    if (address.length() > 0) address.append(", ");
                    address.append(components.get(i).long_name);
                }
            }

            return address.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            return addressLocation.getFormatted_address();
        }
    }

    @Override
    public void onError(RequestType requestType, int error, String message) {
        if (requestType == RequestType.ADDRESS_DETAILS) {
            sendLocationBroadcast();
        }
    }

    private void sendLocationBroadcast() {
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    private CurrentLocation parseLocation(String response) {
        CurrentLocation currentLocation;
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // The text is read into a JsonObject first and then mapped to CurrentLocation. Any
            // parse error returns null, which ParseAddressTask treats as no result.
            JsonObject jsonNode = gson.fromJson(response, JsonObject.class);
            currentLocation = gson.fromJson(jsonNode, new com.google.gson.reflect.TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
        return currentLocation;
    }

    public void requestAddressFetch() {
        // The flag is set before starting the service, so a connection made while the lookup runs
        // will restart it.
        addressRequested = true;
        startFetchAddressService();
    }

    /**
     * Creates an intent, adds location data to it as an extra, and starts the intent service for
     * fetching an address.
     */
    protected void startFetchAddressService() {
        // The lookup uses whatever lastLocation holds when this runs. Failures to start the
        // service are swallowed.
        try {
            // Create an intent for passing to the intent service responsible for fetching the address.
            Intent intent = new Intent(this, FetchAddressIntentService.class);

            // Pass the result receiver as an extra to the service.
            intent.putExtra("com.evlelor.weather.live.local.RECEIVER", resultReceiver);

            // Pass the location data as an extra to the service.
            intent.putExtra("com.evlelor.weather.live.local.LOCATION_DATA_EXTRA", lastLocation);

            // Start the service.
            context.startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Gets results from FetchAddressIntentService on the main-thread Handler and hands each one to
     * a new SaveAddressTask off the main thread.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            if (saveTask != null) {
                saveTask.cancel(true);
                saveTask = null;
            }
            saveTask = new LocationService.SaveAddressTask(resultCode, resultData);
            saveTask.execute("");
        }
    }

    /**
     * Parses the HTTP reverse-geocode reply off the main thread and saves the first result, which
     * is the one the code uses.
     */
    private class ParseAddressTask extends AsyncTask<String, Void, Boolean> {
        private String response;
        private Context context;

        ParseAddressTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            return parseAddressInBackground(args);
        }

        protected Boolean parseAddressInBackground(String... args) {
            CurrentLocation currentLocation = parseLocation(response);
            // A reply that fails to parse, or has no results, ends with the location broadcast and
            // false.
            if (currentLocation == null || currentLocation.getResults().isEmpty()) {
                sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                return false;
            }
            try {
                String address = currentLocation.getResults().get(0).getFormatted_address();
                String shortName = formatAddress(currentLocation.getResults().get(0));
                // The full formatted address is kept only when that setting is on. Otherwise the
                // state and country short name from formatAddress replaces it.
                if (!WeatherUtils.isFullAddressEnabled(context))
                    address = shortName;

                com.evlelor.weather.live.local.models.Location.Location location =
                        new com.evlelor.weather.live.local.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude());
                Geometry geometry = new Geometry(location);
                Address savedAddress = new Address();

                savedAddress.setFormatted_address(address);
                savedAddress.setGeometry(geometry);

                // This uses the same key and update flag as SaveAddressTask, so readers see one
                // address format whichever path produced it.
                PreferenceHelper.saveObjectSPR(savedAddress, "KEY_OBJECT_ADDRESS", context);
                PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);

                Intent intent = new Intent("com.droidteam.weather.location.service");
                sendBroadcast(intent);
                updateNotification();
                WeatherUtils.updateAllWidgets(context);


                // The cache gets coordinates with at most four decimals and no trailing zeros. For
                // example, 43.653226 becomes "43.6532" and 2.5 stays "2.5".
                DecimalFormat df = new DecimalFormat("#.####");
                GeoPlace place = new GeoPlace();
                place.latitude = df.format(lastLocation.getLatitude());
                place.longitude = df.format(lastLocation.getLongitude());
                place.full_address_name = address;
                place.short_address_name = shortName;
                GeoPlaceCache.saveGeoPlace(context, place);
            } catch (Exception ignored) {
            }

            // Returns true even when the saving steps threw, because those exceptions are
            // swallowed above.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onAddressParsed(success);
        }


        /**
         * Empty hook, called on the main thread with the parse result.
         */
        protected void onAddressParsed(Boolean success) {
        }
    }

    private class SaveAddressTask extends AsyncTask<String, Void, Boolean> {
        int resultCode;
        Bundle resultData;

        SaveAddressTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            return saveAddressInBackground(args);
        }

        protected Boolean saveAddressInBackground(String... args) {
            // Cleared first so that later connections stop restarting the lookup, whatever the
            // outcome below.
            addressRequested = false;
            String address = resultData.getString("com.evlelor.weather.live.local.RESULT_DATA_KEY");

            // Without a fix there are no coordinates to save or to geocode.
            if (lastLocation == null)
                return true;
            // Any result code other than 0 means the geocoder failed
            if (resultCode != 0) {
                DebugLog.loge("ERROR: " + address);
                // Falls back to the HTTP geocoder. Its reply goes through onSuccess and
                // ParseAddressTask.
                fetchAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                return true;
            }


            // An empty geocoder text also takes the HTTP fallback.
            if (address == null || address.isEmpty()) {
                fetchAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                return true;
            }
            // The geocoder text is saved as it is. Unlike ParseAddressTask, there is no full or
            // short choice and no GeoPlace cache entry.
            Address savedAddress = new Address();
            savedAddress.setFormatted_address(address);
            com.evlelor.weather.live.local.models.Location.Location location =
                    new com.evlelor.weather.live.local.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude());
            Geometry geometry = new Geometry(location);
            savedAddress.setGeometry(geometry);
            PreferenceHelper.saveObjectSPR(savedAddress, "KEY_OBJECT_ADDRESS", context);
            PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
            Intent intent = new Intent("com.droidteam.weather.location.service");
            sendBroadcast(intent);
            updateNotification();


            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onAddressSaved(success);
        }


        /**
         * Empty hook, called on the main thread with the save result.
         */
        protected void onAddressSaved(Boolean success) {
        }
    }

    /**
     * Widgets are always refreshed. The ongoing notification service starts only when
     * KEY_NOTIFICATION_ONGOING is true.
     */
    public void updateNotification() {
        WeatherUtils.updateAllWidgets(context);
        if (preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this))
            showOngoingNotification();
    }

    private void showOngoingNotification() {
        NotificationAlarmHelper.startNotificationServiceCompat(this);
    }
}
