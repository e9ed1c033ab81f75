/*
 * Keeps an ongoing weather notification current for the first saved address. Each intent handled
 * on the IntentService worker either closes the notification, when it carries the close extra, or
 * refreshes it. A refresh first draws the last saved NotificationData with a loading spinner. It
 * then takes weather from the database cache if that data is under 30 minutes old, or requests it
 * over the network. For a network request the worker blocks in waitForWeatherTask for up to 10
 * seconds, until WeatherFetchTask or onError calls signalTaskComplete on the same monitor.
 */
package com.evlelor.weather.live.local.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.text.TextUtilsCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.request.WeatherLoader;
import com.evlelor.weather.live.local.request.WeatherCallback;
import com.evlelor.weather.live.local.request.RequestType;
import com.evlelor.weather.live.local.util.DateFormatHelper;
import com.evlelor.weather.live.local.util.NotificationAlarmHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.weather.Currently;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;
import java.util.Locale;

public class NotificationService extends IntentService implements Response.ErrorListener, WeatherCallback {
    /**
     * Replaced on every refresh by the first saved address; WeatherFetchTask reads it to label and
     * key the weather it stores.
     */
    private Address address = new Address();
    private WeatherEntity currentWeather;
    private String formattedAddress;
    private volatile boolean loading = false;

    /**
     * Guarded by this object's monitor: cleared before a network request, set by
     * signalTaskComplete, and checked by waitForWeatherTask both before and after waiting.
     */
    private boolean taskComplete;
    /**
     * Last saved notification data, loaded at the start of a refresh; it is redrawn without the
     * spinner when the request fails or times out.
     */
    private NotificationData notifyWeatherData;

    private PreferenceHelper preferences = new PreferenceHelper();
    private WeatherFetchTask weatherTask;
    /**
     * Set in onCreate so that the first intent does not post the foreground notification a second
     * time.
     */
    private boolean firstCreate = false;

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
        firstCreate = true;
    }

    private void startForegroundNotification() {
        // The foreground notification uses id 112244, separate from the weather notification id
        // 1122 used everywhere else.
        NotificationAlarmHelper.startForegroundNotification(this, 112244);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The first intent after onCreate already has the foreground notification; any later
        // intent delivered to the same running instance posts it again before its work starts.
        if (firstCreate) {
            firstCreate = false;
        } else {
            startForegroundNotification();
        }

        // Only the close button's PendingIntent carries this extra. It turns the ongoing
        // preference off, stops the service through the helper and broadcasts the close action,
        // with no weather refresh.
        if (intent != null && intent.hasExtra("PARAM_ACTION_CLOSE_NOTIFICATION")) {
            PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, NotificationService.this);
            NotificationAlarmHelper.stopNotificationService(this);
            sendBroadcast(new Intent("com.evlelor.weather.live.local.close.notification"));
        } else {
            refreshWeather();
        }
    }

    public void refreshWeather() {
        // Reset first so that a missing or empty address list leaves it null rather than reusing
        // the previous address.
        address = null;
        List<Address> listAddresses = ApplicationModules.getAddressList(this);
        if (listAddresses != null && !listAddresses.isEmpty()) {
            address = listAddresses.get(0);
        }
        // Three outcomes follow: no address cancels notification 1122, an address without geometry
        // or location does nothing, and otherwise the notification is refreshed.
        if (address == null) {
            NotificationManagerCompat.from(NotificationService.this).cancel(1122);
        } else if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
        } else {
            notifyWeatherData = PreferenceHelper.getNotifyWeatherData(this);
            // Shows the old values with the spinner in place of the refresh button while new data
            // is fetched.
            showNotification(notifyWeatherData, true);

            formattedAddress = address.getFormatted_address();
            final double latitude = address.getGeometry().getLocation().getLat();
            final double longitude = address.getGeometry().getLocation().getLng();
            // The cache key is the two doubles joined by a comma; for example 21.0285 and 105.8542
            // give "21.0285,105.8542". WeatherFetchTask saves under the same format, so this
            // lookup finds what it stored.
            String locationKey = address.getGeometry().getLocation().getLat() + ","
                    + address.getGeometry().getLocation().getLng();

            currentWeather = ApplicationModules.getInstance().getWeatherData(this, locationKey);

            // Cached weather is reused while it is younger than 1,800,000 ms. Data updated 29
            // minutes ago is shown directly, while at 31 minutes a new request is made.
            if (currentWeather != null && System.currentTimeMillis() - currentWeather.getUpdatedTime() < 30 * 60 * 1000) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(currentWeather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                showWeather(currentWeather);
            } else {
                // Cleared before the request is sent, so a callback that completes early still
                // leaves it true and waitForWeatherTask returns without waiting.
                taskComplete = false;
                new WeatherLoader(RequestType.NOTIFI_TEMP_WEATHER, this).getWeatherData(latitude, longitude, -1L);
                loading = true;
                // Blocks the worker so onHandleIntent does not return, and the IntentService does
                // not stop itself, before the result is shown or 10 seconds pass.
                waitForWeatherTask();
            }
        }
    }

    private void waitForWeatherTask() {
        synchronized (this) {
            if (!taskComplete) {
                Log.d("weather", "status notify wait task complete");
                try {
                    // Releases the monitor for up to 10,000 ms and returns early when
                    // signalTaskComplete calls notify.
                    this.wait(10000);
                } catch (InterruptedException e) {
                    Log.d("weather", "interrupted while wait task complete");
                }
                Log.d("weather", "is finish: " + taskComplete);
                // With no signal in time, the old data is redrawn without the spinner so the
                // notification does not stay in its loading state.
                if (!taskComplete) {
                    showNotification(this.notifyWeatherData, false);
                }
            }
        }
    }

    private void signalTaskComplete() {
        synchronized (this) {
            // The flag and the notify share the waiter's monitor, so a signal sent before the wait
            // begins is still seen through the flag.
            taskComplete = true;
            notify();
        }
    }

    /**
     * Builds fresh data, draws it without the spinner and saves it, so the next refresh starts
     * from these values.
     */
    private void showWeather(WeatherEntity weather) {
        NotificationData data = buildNotificationData(weather);

        showNotification(data, false);
        // Save Weather Data to SharePreferences
        PreferenceHelper.saveNotifyWeatherData(NotificationService.this, data);
    }

    @Override
    public void onSuccess(RequestType type, String data, String tag) {
        // Only NOTIFI_TEMP_WEATHER responses are handled. Any earlier parse task is cancelled
        // first, so one WeatherFetchTask is kept at a time.
        if (type.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            //Handle in different Thread
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(this, data);
            // The empty-string argument is not read; parsing, saving, redrawing and signalling all
            // happen in doInBackground.
            weatherTask.execute(new String[]{""});
        }
        loading = false;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        loading = false;
    }

    @Override
    public void onError(RequestType type, int status, String message) {
        loading = false;
        // Redraws the saved data without the spinner and wakes the waiting worker, so it does not
        // sit out the full 10 seconds.
        showNotification(this.notifyWeatherData, false);
        signalTaskComplete();
    }

    private NotificationData buildNotificationData(WeatherEntity weather) {
        NotificationData notifyWeatherData = new NotificationData();
        String temperatureMeasurement;
        String temperature;
        Currently currently = weather.getCurrently();
        // get temperature
        boolean isF = WeatherUtils.isFahrenheit(NotificationService.this);

        int temp = 0;
        int iconResId = -1;
        if (isF) {
            temperatureMeasurement = "°" + getString(R.string.F);
            // Fahrenheit values are rounded as given: 71.6 becomes 72, and the text is 72 followed
            // by ° and the R.string.F text.
            temp = (int) Math.round(currently.getTemperature());
            temperature = temp + temperatureMeasurement;
            int iconLevel = temp;
            // Negative values from -1 to -130 are moved above the positive range with level = 140
            // - temp, so -5 becomes 145 and -130 becomes 270. Zero, positive values and values
            // below -130 keep their value.
            if (iconLevel >= -130 && iconLevel <= -1) {
                iconLevel = 140 - temp;
            }
            iconResId = iconLevel;
        } else {
            temperatureMeasurement = "°" + getString(R.string.C);
            // The source temperature is in Fahrenheit, so it is converted before rounding.
            temp = (int) Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature()));
            temperature = temp + temperatureMeasurement;
            int iconLevel = temp;
            // This uses the same remapping with base 60: -1 gives 61 and -60 gives 120.
            if (iconLevel >= -60 && iconLevel <= -1) {
                iconLevel = 60 - temp;
            }
            iconResId = iconLevel;
        }

        notifyWeatherData.setIconResId(iconResId);
        notifyWeatherData.setFahrenheit(isF);
        notifyWeatherData.setTemperatureText(temperature);
        notifyWeatherData.setAddress(weather.getAddressFormatted());
        // get weather icon
        String iconTitle = currently.getIcon();
        notifyWeatherData.setIcon(iconTitle);

        // get time system
        int offset = DateFormatHelper.getOffsetMillis(weather);
        String mDisplayTime;
        if (WeatherUtils.is12HourFormat(NotificationService.this)) {
            mDisplayTime = DateFormatHelper.formatCurrentTimeWithOffset(offset, "hh:mm a");
        } else {
            mDisplayTime = DateFormatHelper.formatCurrentTimeWithOffset(offset, "HH:mm");
        }
        notifyWeatherData.setDisplayTime(mDisplayTime);

        if (isRtlLayout()) {
            // Humidity arrives as a fraction: 0.63 becomes 63. RTL layouts get "%63" and other
            // layouts get "63%".
            String humidity = '%' + Long.toString(Math.round(currently.getHumidity() * 100.0));
            notifyWeatherData.setHumidity(humidity);
        } else {
            String humidity = Long.toString(Math.round(currently.getHumidity() * 100.0)) + '%';
            notifyWeatherData.setHumidity(humidity);
        }

        notifyWeatherData.setSummary(currently.getSummary());

        return notifyWeatherData;
    }

    public void showNotification(NotificationData notifyWeatherData, boolean isLoading) {
        // When the ongoing preference is off, the weather notification is cancelled and nothing is
        // built, so callers need not check the preference themselves.
        boolean isShowNotification = preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (!isShowNotification) {
            NotificationManagerCompat.from(NotificationService.this).cancel(1122);
            return;
        }

        RemoteViews smallView = new RemoteViews(getPackageName(), R.layout.custom_layout_notification2_small);
        RemoteViews bigView = new RemoteViews(getPackageName(), R.layout.custom_layout_notification2_big);

        // Without data, both layouts show dash placeholders and the icon chosen for a null summary
        // and icon.
        if (notifyWeatherData == null) {
            smallView.setTextViewText(R.id.tv_time_system, "--:--");
            smallView.setTextViewText(R.id.tv_temperature, "--");
            smallView.setTextViewText(R.id.tv_summary, "---");
            smallView.setTextViewText(R.id.tv_address_second, "---");
            smallView.setImageViewResource(R.id.iv_large_weather,
                    WeatherUtils.getWeatherIconResource(null, null));

            bigView.setTextViewText(R.id.tv_time_system, "--:--");
            bigView.setTextViewText(R.id.tv_temperature, "--");
            bigView.setTextViewText(R.id.tv_summary, "---");
            bigView.setTextViewText(R.id.tv_address_second, "---");
            bigView.setImageViewResource(R.id.iv_large_weather,
                    WeatherUtils.getWeatherIconResource(null, null));
        } else {
            // set data to RemoteViews
            int iconResId = WeatherUtils.getWeatherIconResource(notifyWeatherData.getSummary(),
                    notifyWeatherData.getIcon());
            smallView.setImageViewResource(R.id.iv_large_weather, iconResId);
            smallView.setTextViewText(R.id.tv_time_system, notifyWeatherData.getDisplayTime());
            smallView.setTextViewText(R.id.tv_temperature, notifyWeatherData.getTemperatureText());
            smallView.setTextViewText(R.id.tv_summary,
                    WeatherUtils.getLocalizedSummary(notifyWeatherData.getSummary(), NotificationService.this));
            smallView.setTextViewText(R.id.tv_address_second, notifyWeatherData.getAddress());

            bigView.setImageViewResource(R.id.iv_large_weather, iconResId);
            bigView.setTextViewText(R.id.tv_time_system, notifyWeatherData.getDisplayTime());
            bigView.setTextViewText(R.id.tv_temperature, notifyWeatherData.getTemperatureText());
            bigView.setTextViewText(R.id.tv_summary,
                    WeatherUtils.getLocalizedSummary(notifyWeatherData.getSummary(), NotificationService.this));
            bigView.setTextViewText(R.id.tv_address_second, notifyWeatherData.getAddress());
        }

        // While loading, the refresh button is replaced by its animation in both layouts.
        if (isLoading) {
            smallView.setViewVisibility(R.id.iv_refresh, View.GONE);
            smallView.setViewVisibility(R.id.iv_refresh_animation, View.VISIBLE);

            bigView.setViewVisibility(R.id.iv_refresh, View.GONE);
            bigView.setViewVisibility(R.id.iv_refresh_animation, View.VISIBLE);
        } else {
            smallView.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
            smallView.setViewVisibility(R.id.iv_refresh_animation, View.GONE);

            bigView.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
            bigView.setViewVisibility(R.id.iv_refresh_animation, View.GONE);
        }

        // refresh
        Intent refreshIntent = new Intent(this, NotificationService.class);
        // Request codes 1, 2 and 3 keep the three PendingIntents distinct. Refresh and close
        // target the same service and differ only by an extra, which PendingIntent matching
        // ignores, so with equal codes FLAG_CANCEL_CURRENT would replace one with the other.
        PendingIntent pRefresh = PendingIntent.getService(this, 1, refreshIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Tapping refresh sends an intent without the close extra, which onHandleIntent treats as
        // a refresh.
        smallView.setOnClickPendingIntent(R.id.iv_refresh, pRefresh);
        bigView.setOnClickPendingIntent(R.id.iv_refresh, pRefresh);
        // close
        Intent closeIntent = new Intent(this, NotificationService.class);
        closeIntent.putExtra("PARAM_ACTION_CLOSE_NOTIFICATION", true);
        PendingIntent pAction = PendingIntent.getService(this, 2, closeIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        smallView.setOnClickPendingIntent(R.id.iv_close, pAction);
        bigView.setOnClickPendingIntent(R.id.iv_close, pAction);

        // intent to launch our app
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 3, notificationIntent, 0);

        // manager
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String NOTIFICATION_CHANNEL_ID = "OngoingNotifyChannel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Channels exist only from Android O. The id doubles as the channel name, and low
            // importance keeps updates silent.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notiBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        // The unit picks the F or C level-list drawable and the stored level picks the frame;
        // without data, the C drawable is used at level 0.
        if (notifyWeatherData == null) {
            notiBuilder.setSmallIcon(R.drawable.temp_image_c, 0);
        } else {
            if (notifyWeatherData.isFahrenheit()) {
                notiBuilder.setSmallIcon(R.drawable.temp_image_f,
                        notifyWeatherData.getIconResId());
            } else {
                notiBuilder.setSmallIcon(R.drawable.temp_image_c,
                        notifyWeatherData.getIconResId());
            }
        }

        notiBuilder.setOngoing(true);
        notiBuilder.setContentIntent(contentIntent);// intent
        notiBuilder.setCustomContentView(smallView);
        notiBuilder.setCustomBigContentView(bigView);
        // Repeated posts under id 1122 update the same notification, and onlyAlertOnce keeps those
        // updates from alerting again.
        notiBuilder.setOnlyAlertOnce(true);

        // create notification object
        Notification notification = notiBuilder.build();
        // FLAG_NO_CLEAR is added to the flags the builder set (ongoing, alert only once).
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // show notification
        notificationManager.notify(1122, notification);
    }

    public boolean isRtlLayout() {
        Configuration config = getResources().getConfiguration();
        // Before API 17, Configuration has no layout direction, so the default locale decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        } else {
            return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
    }

    /**
     * Parses a weather response in the background and, as an inner class, works through the
     * service's address field, showWeather and signalTaskComplete.
     */
    private class WeatherFetchTask extends AsyncTask<String, String, Boolean> {

        private String response;
        private Context appContext;
        private WeatherEntity weatherEntity = null;

        WeatherFetchTask(Context context, String response) {
            this.response = response;
            appContext = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        protected void handleResult(Boolean result) {
        }

        protected Boolean fetchWeather(String... params) {
            // response holds the data string received in onSuccess.
            weatherEntity = WeatherUtils.parseWeatherEntity(response);
            // On a parse failure, the saved data is redrawn without the spinner instead.
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());

                // Save data to Database
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());

                    // Any exception while building the key or saving, such as an address without
                    // geometry, is printed and skipped, so the notification is still updated and
                    // the waiter is still signalled.
                    try {
                        String id = address.getGeometry().getLocation().getLat() + ","
                                + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstance().saveWeatherData(appContext, id, weatherEntity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Show Weather to Notification bar
                showWeather(weatherEntity);
            } else {
                NotificationService.this.showNotification(NotificationService.this.notifyWeatherData, false);
            }
            // Signalled on both branches, so the worker in waitForWeatherTask is released as soon
            // as something is drawn.
            signalTaskComplete();
            return true;
        }
    }
}
