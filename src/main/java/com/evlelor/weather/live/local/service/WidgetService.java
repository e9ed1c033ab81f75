/*
 * Refreshes home-screen widget weather as queued JobIntentService work. A refresh intent carries
 * an Address or its id. refreshWeatherForAddress skips the work without network or when the screen
 * is not interactive, and starts location detection for a current-location address with no
 * coordinates. Otherwise it runs AddressWeatherTask, which uses a cached entity under 30 minutes
 * old or asks WeatherLoader for new data. Loader successes go to LocationRequestTask, which stores
 * the weather or turns an IP-location response into an address and refreshes again. Weather errors
 * run WidgetLoadTask. A Handler message also redraws all widgets every 30 minutes while the
 * service lives.
 */
package com.evlelor.weather.live.local.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;

import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.request.WeatherCallback;
import com.evlelor.weather.live.local.request.RequestType;
import com.evlelor.weather.live.local.request.LocationDetector;
import com.evlelor.weather.live.local.request.WeatherLoader;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.widgets.WidgetStore;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.Location.Geometry;
import com.evlelor.weather.live.local.models.Location.Location;
import com.evlelor.weather.live.local.models.LocationNetwork;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.UtilsLib;

public class WidgetService extends JobIntentService implements Handler.Callback, WeatherCallback {

    private WidgetService.LocationRequestTask locationTask;
    private LocationDetector locationHelper;
    private WeatherLoader weatherFetcher;
    private Context appContext;

    /**
     * Message id 22 in this handler is the periodic redraw; the service itself handles it as the
     * Handler callback.
     */
    private Handler refreshHandler = new Handler(this);
    private final int refreshMessageId = 22;

    /**
     * Key of the address in work: taken from the intent's id, or set to "lat,lng" just before a
     * network request. onError hands it to WidgetLoadTask.
     */
    String addressEntityId;

    WidgetService.AddressWeatherTask weatherTask = null;
    WidgetService.WidgetLoadTask widgetTask = null;

    public static void enqueueRefresh(Context context, Intent workIntent) {
        try {
            // All work is queued under the single job id 189400 for this class. Failures while
            // queuing are printed and the request is dropped.
            enqueueWork(context, WidgetService.class,
                    189400,
                    workIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;
        locationHelper = new LocationDetector(this);
        weatherFetcher = new WeatherLoader(this);

        // Starts the 1,800,000 ms (30 minute) redraw cycle when the service is created.
        scheduleRefresh(1800000L);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle bundle = intent.getExtras();

                // Only intents carrying the refresh key are handled. The serialized Address is
                // preferred, and the id lookup is the fallback.
                if (bundle.containsKey("com.evlelor.weather.live.localWIDGET_REFRESH")) {
                    Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                    if (address == null) {
                        addressEntityId = bundle.getString("ADDRESS_ENTITY_ID");
                        address = WeatherUtils.getAddressById(appContext, addressEntityId);
                    }
                    if (address != null) {
                        DebugLog.logd("WIDGET_REFRESH MANUAL: "
                                + address.getFormatted_address());
                        refreshWeatherForAddress(address);
                    }
                }
            } catch (Exception e) {
                // Any exception while handling the work, such as a bad extra, is logged and the
                // work item ends.
                DebugLog.loge(e);
            }
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        cancelRefreshMessages();
        // Returning true asks JobIntentService to reschedule the work that was stopped.
        return true;
    }

    /**
     * Detects the current location when the address has no coordinates,
     * otherwise loads the weather of the address for the widgets.
     *
     * @param address - Address
     */
    public void refreshWeatherForAddress(Address address) {
        if (!UtilsLib.isNetworkConnect(appContext) || address == null) {
            // No network or no address. Skip refresh
            return;
        }

        DebugLog.logd("address_id: " + address.getFormatted_address());

        // Stays true if the power service call throws, so a refresh is skipped only when the
        // screen is known to be off.
        boolean canRefresh = true;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canRefresh = pm.isInteractive();
            } else {
                canRefresh = pm.isScreenOn();
            }
        } catch (Exception e) {
        }
        if (!canRefresh)
            return;

        // A current-location address without geometry cannot be looked up. Location detection
        // starts and, with permission, LocationService is queued, and this call ends there.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            // Case current location
            locationHelper.detectLocation(appContext);
            // Check Permission
            if (RuntimePermissions.checkAccessLocationPermission(appContext)) {
                Intent locationIntent = new Intent(appContext, LocationService.class);
                LocationService.enqueueWork(appContext, locationIntent);
            }
        } else {
            final double latitude = address.getGeometry().getLocation().getLat();
            final double longitude = address.getGeometry().getLocation().getLng();
            // A new refresh cancels the previous AddressWeatherTask. Because applyWeather runs in
            // onPostExecute, a cancelled task does nothing.
            if (weatherTask != null) {
                weatherTask.cancel(true);
            }
            // Uses the same "lat,lng" key format that LocationRequestTask saves under.
            String id = latitude + "," + longitude;
            weatherTask = new WidgetService.AddressWeatherTask(this, id, latitude, longitude);
            weatherTask.execute(new String[]{""});
        }
    }

    @Override
    public void onSuccess(RequestType type, String data, String tag) {
        // Every successful response goes to LocationRequestTask, which branches on the request
        // type. The redraw below reaches the widgets' own load tasks, which AsyncTask runs one at a
        // time after this one, so they read what it has stored.
        if (locationTask != null) {
            locationTask.cancel(true);
            locationTask = null;
        }
        // Handle in background thread
        locationTask = new WidgetService.LocationRequestTask(type, this, data, tag);
        locationTask.execute(new String[]{""});

        WeatherUtils.updateAllWidgets(appContext);
    }

    /**
     * Parses the IP-location response through a JsonObject into LocationNetwork. Malformed input
     * prints the error and returns null, which sends LocationRequestTask into its
     * placeholder-address branch.
     */
    private LocationNetwork parseLocationNetwork(String data) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(data, JsonObject.class);
            return gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void onError(RequestType type, int errorCode, String message) {
        // Only weather request errors are handled. The loader sends an empty message, so the key
        // of the address being fetched is passed on.
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            if (widgetTask != null) {
                widgetTask.cancel(true);
            }
            // The task carries the key of the failed address, so that address's refreshing mark is
            // cleared and all widgets redraw.
            widgetTask = new WidgetService.WidgetLoadTask(this, addressEntityId);
            widgetTask.execute(new String[]{""});
        }
    }

    private class AddressWeatherTask extends AsyncTask<String, String, WeatherEntity> {
        private Context context;
        private String addressKey;
        private double latitude, longitude;

        public AddressWeatherTask(Context context, String addressKey, double latitude, double longitude) {
            this.context = context;
            this.addressKey = addressKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadCachedWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            applyWeather(weatherEntity);
        }

        protected WeatherEntity loadCachedWeather(String... params) {
            return ApplicationModules.getInstance().getWeatherData(context, addressKey);
        }

        protected void applyWeather(WeatherEntity weatherEntity) {
            // If either coordinate equals 0, the task stops here without any request.
            if (latitude == 0 || longitude == 0) {
                return;
            }
            // Check data in database
            if (weatherEntity != null && System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 1800000L) {
                WidgetStore.clearWidgetRefreshing(WeatherUtils.buildLocationKey(latitude, longitude));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.updateAllWidgets(appContext);
                    }
                }, 1000);
                return;
            } else {
                // The same "lat,lng" key is set as the loader's extra tag and as addressEntityId,
                // which onError passes on.
                weatherFetcher.setExtraTag(latitude + "," + longitude);
                addressEntityId = latitude + "," + longitude;
                weatherFetcher.getHourlyWeatherData(latitude, longitude, 0L);
            }
        }
    }

    private class WidgetLoadTask extends AsyncTask<String, String, WeatherEntity> {
        private Context context;
        private String addressId;

        public WidgetLoadTask(Context context, String addressId) {
            this.context = context;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            updateWidgetCache(weatherEntity);
        }

        protected WeatherEntity loadWeather(String... params) {
            return ApplicationModules.getInstance().getWeatherData(context, addressId);
        }

        protected void updateWidgetCache(WeatherEntity entity) {
            // If nothing is stored for the key, the key is added to WidgetStore.addressKeys; a
            // later successful parse in LocationRequestTask removes it. In both cases the
            // refreshing mark is cleared and every widget is redrawn.
            if (entity == null) {
                WidgetStore.addressKeys.add(addressId);
            }
            WidgetStore.clearWidgetRefreshing(addressId);
            WeatherUtils.updateAllWidgets(appContext);
        }
    }

    private class LocationRequestTask extends AsyncTask<String, String, Boolean> {
        private RequestType requestType;
        private String response;
        private String addressKey;
        private WeatherEntity weather = null;
        private Context context;

        LocationRequestTask(RequestType type, Context context, String response, String address) {
            requestType = type;
            this.response = response;
            addressKey = address;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return runRequest(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onRequestDone(result);
        }

        protected void onRequestDone(Boolean result) {
        }

        protected Boolean runRequest(String... params) {

            // Weather responses are parsed, stamped with the current time for the 30-minute check
            // in applyWeather, and saved under the callback tag when one is given.
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weather = WeatherUtils.parseWeatherEntity(response);
                if (weather != null) {
                    //Save Weather Data to database
                    weather.setUpdatedTime(System.currentTimeMillis());
                    if (addressKey != null) {
                        ApplicationModules.getInstance().saveWeatherData(appContext, addressKey, weather);
                    }

                    // A successful parse clears the refreshing mark and drops the key from
                    // addressKeys.
                    WidgetStore.clearWidgetRefreshing(addressKey);
                    if (WidgetStore.addressKeys.contains(addressKey))
                        WidgetStore.addressKeys.remove(addressKey);
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                LocationNetwork location = parseLocationNetwork(response);

                Address currentAddress = new Address();
                // Marked as current, so refreshWeatherForAddress takes its current-location branch
                // if no geometry ends up set.
                currentAddress.isCurrentAddress = true;

                try {
                    currentAddress.setFormatted_address(location.getCity() + "," + location.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));
                    // The address is saved and the change flag is set only when every field above
                    // was read without error.
                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e1) {
                    // A null or incomplete location lands here, leaving the address with a
                    // placeholder text and no geometry.
                    currentAddress.setFormatted_address(context.getString(
                            R.string.txt_advertisement));
                }

                // Runs the refresh with the parsed address; with no geometry, this starts location
                // detection again instead of a weather request.
                refreshWeatherForAddress(currentAddress);
            }
            return true;
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Pending redraw messages are removed so the handler does not call back into a
            // destroyed service.
            cancelRefreshMessages();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void cancelRefreshMessages() {
        if (refreshHandler != null) {
            refreshHandler.removeMessages(refreshMessageId);
        }
    }

    public void scheduleRefresh(long delayMillis) {
        if (refreshHandler == null) {
            refreshHandler = new Handler(this);
        }
        // Any pending message is removed first, so at most one redraw is queued; calling this
        // twice keeps only the later 30-minute timer.
        refreshHandler.removeMessages(refreshMessageId);
        Message msg = new Message();
        msg.what = refreshMessageId;
        refreshHandler.sendMessageDelayed(msg, delayMillis);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == refreshMessageId) {
            WeatherUtils.updateAllWidgets(appContext);
            if (appContext != null) {
                // Each redraw schedules the next one, so the cycle repeats until
                // cancelRefreshMessages runs.
                scheduleRefresh(1800000L);
            }
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }

}
