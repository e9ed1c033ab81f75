/*
 * Posts a daily weather notification when an intent carrying HOUR_OF_DAY arrives within the first
 * five minutes of that hour, at most once per day for that hour. refreshWeather picks an address,
 * loads the cached weather for its coordinates and shows it at once. When the cache is missing or
 * too old and the network is up, WeatherLoader fetches fresh data and calls back onSuccess.
 * onSuccess starts a WeatherFetchTask, which parses the response in the background, replaces the
 * shared weather field, stamps and saves it, and then reposts the notification on the main thread.
 */
package com.evlelor.weather.live.local.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.request.RequestType;
import com.evlelor.weather.live.local.request.WeatherCallback;
import com.evlelor.weather.live.local.request.WeatherLoader;
import com.evlelor.weather.live.local.util.NotificationAlarmHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.Preference;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.weather.Currently;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener, WeatherCallback {
    /**
     * At most one task is kept; onSuccess cancels the previous one before starting another.
     */
    private WeatherFetchTask weatherTask;
    private PreferenceHelper preferences;
    private Address address = new Address();
    private String formattedAddress;
    private WeatherEntity weather;

    public AlarmService() {
        super("AlarmService");
        preferences = new PreferenceHelper();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
    }

    private void startForegroundNotification() {
        // Runs from onCreate, before any intent is handled, with the fixed id 112233, which
        // differs from the weather notification's id 1100.
        NotificationAlarmHelper.startForegroundNotification(this, 112233);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null && intent.getExtras()!=null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            Bundle bundle = intent.getExtras();
            int hour = bundle.getInt("HOUR_OF_DAY");

            int currentHour = Integer.parseInt(UtilsLib.getDateTime( System.currentTimeMillis(),"HH"));
            int currentMinutes = Integer.parseInt(UtilsLib.getDateTime( System.currentTimeMillis(),"mm"));

            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);

            // The flag is the day in dd/MM/yyyy followed by the alarm hour, so each hour gets at
            // most one notification per day.
            String dailyFlag = UtilsLib.getDateTime( System.currentTimeMillis(),"dd/MM/yyyy")+" "+hour;

            // Example: alarm hour 7 handled at 07:03 with an older flag passes and stores today's
            // flag. A repeat at 07:04 finds the same flag and is skipped, and a run at 07:06 fails
            // the minute window.
            if (hour == currentHour && currentMinutes <=5
                    && !SharedPreference.getString(this, "com.evlelor.weather.live.local.DAILY_NOTIFICATION_FLAG","").equals(dailyFlag)) {
                // The flag is stored before the refresh, so a fetch that fails still counts as
                // today's run.
                SharedPreference.setString(this, "com.evlelor.weather.live.local.DAILY_NOTIFICATION_FLAG", dailyFlag);
                refreshWeather();
            }
        }
    }


    private void showWeatherNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (weather != null) {
            Currently current = weather.getCurrently();

            // Celsius is the default text. Math.round gives the nearest whole degree with halves
            // going up, e.g. 20.5 becomes 21 and -0.5 becomes 0.
            double tempC = WeatherUtils.convertFahrenheitToCelsius(current.getTemperature());
            String content = Math.round(tempC) + "°C" + " (" + WeatherUtils.getLocalizedSummary(current.getSummary(), this) + ")";

            // Only a stored string that parses as "true", in any case, switches the text to the
            // raw temperature with °F; null or any other value keeps Celsius.
            if (Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                double tempF = current.getTemperature();
                content = Math.round(tempF) + "°F" + " (" + WeatherUtils.getLocalizedSummary(current.getSummary(), this) + ")";
            }

            int iconResId = WeatherUtils.getWeatherIconResource(current.getIcon());

            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            String NOTIFY_ID= "DailyNotifyChannel";
            Notification.Builder builder=null;

            // From Android O a notification must name a channel, so a low-importance channel is
            // created, using the same text as its id and its name, before the notification is
            // posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(NOTIFY_ID, NOTIFY_ID, importance);
                builder = new Notification.Builder(this, NOTIFY_ID);
                manager.createNotificationChannel(mChannel);
            }else builder = new Notification.Builder(this);


            Notification notification = builder
                    .setContentIntent(PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(formattedAddress)
                    .setContentText(content)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(iconResId)
                    .build();

            // The fixed id 1100 makes each post replace the previous weather notification;
            // refreshWeather cancels the same id when no address is found.
            manager.notify(1100, notification);

        }
    }

    private void refreshWeather() {
        // Cleared first, so when neither source yields an address the check below cancels the
        // notification instead of reusing an older address.
        address = null;
        boolean mGetCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {}.getType();

        // In current-location mode the stored address object is used; otherwise the first saved
        // address is used, if the list is not empty.
        if (mGetCurrentLocation) address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        else {
            List<Address> addressList = Preference.getAddressList(this);
            if (addressList != null && addressList.size() != 0) {
                address = addressList.get(0);
            }
        }

        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        if(address!=null && address.getGeometry()!=null && address.getGeometry().getLocation()!=null) {
            formattedAddress = address.getFormatted_address();

            double latitude = address.getGeometry().getLocation().getLat();
            double longtitude = address.getGeometry().getLocation().getLng();

            // The query is "lat,lng". The task saves fresh data under a key built the same way, so
            // the next refresh finds it in the cache.
            String query = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            weather = ApplicationModules.getInstance().getWeatherData(this, query);
            // Shown before any fetch, so cached weather appears at once and is replaced when fresh
            // data arrives; with no cached weather, nothing is posted yet.
            showWeatherNotification();
            // Cached data younger than 15 minutes is reused
            if (weather == null || System.currentTimeMillis() - weather.getUpdatedTime() >= 900000L) {
                if (UtilsLib.isNetworkConnect(this)) {
                    WeatherLoader loader = new WeatherLoader(RequestType.NOTIFI_WEATHER, this);
                    loader.getWeatherData(latitude, longtitude, 0);
                }
            } else {
                DebugLog.loge("\nUse data in DB - Data updated: " +
                        UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            }
        }
    }

    @Override
    public void onSuccess(RequestType type, String response, String extra) {
        if (type.equals(RequestType.NOTIFI_WEATHER)) {
            if (null != weatherTask) {
                // cancel(true) also keeps the older task's onPostExecute from running, so only the
                // newest response reposts the notification.
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(this, response);
            weatherTask.execute("");
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onError(RequestType type, int responseCode, String message) {

    }

    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        String response;
        WeatherEntity cachedWeather = null;
        Context context;

        WeatherFetchTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            return fetchWeather(args);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            notifyResult(result);
        }

        protected Boolean fetchWeather(String... args) {
            cachedWeather = WeatherUtils.parseWeatherEntity(response);
            if (cachedWeather != null) {
                weather = cachedWeather;
                // Stamped with the parse time, which the age check in refreshWeather compares
                // against.
                cachedWeather.setUpdatedTime(System.currentTimeMillis());
                if (null != address) {
                    cachedWeather.setAddressFormatted(address.getFormatted_address());
                    try {
                        String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        // Save errors are printed and ignored; the parsed weather is still shown.
                        ApplicationModules.getInstance().saveWeatherData(context, key, cachedWeather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        protected void notifyResult(Boolean result) {
            // Runs on the main thread and shows the weather the service holds: the fetched one, or
            // the cached one when parsing gave nothing.
            showWeatherNotification();
        }
    }
}
