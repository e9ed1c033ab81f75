/*
 * Base class for the weather screens: it wires each fragment into the app's shared change
 * notifications and gives subclasses empty hooks to override. onCreate registers the fragment with
 * ten listener registries held as static fields on AdPlacement, and onDestroy removes it from the
 * same ten, so events reach only fragments that are still alive. Every callback here does nothing
 * until a subclass overrides it. The settings helpers read preferences through the foreground
 * activity that getContext returns.
 */
package com.evlelor.weather.live.local.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.activities.BaseActivity;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.request.RequestType;
import com.evlelor.weather.live.local.request.WeatherCallback;
import com.evlelor.weather.live.local.request.WeatherLoader;
import com.evlelor.weather.live.local.weather.AdPlacement;
import com.evlelor.weather.live.local.weather.listener.background.BackgroundListener;
import com.evlelor.weather.live.local.weather.listener.date.DateFormatListener;
import com.evlelor.weather.live.local.weather.listener.page.PageVisibilityListener;
import com.evlelor.weather.live.local.weather.listener.pager.PagerTouchListener;
import com.evlelor.weather.live.local.weather.listener.precipitation.PrecipitationUnitListener;
import com.evlelor.weather.live.local.weather.listener.pressure.PressureUnitListener;
import com.evlelor.weather.live.local.weather.listener.screen.ScreenLifecycleListener;
import com.evlelor.weather.live.local.weather.listener.temperature.TemperatureUnitListener;
import com.evlelor.weather.live.local.weather.listener.time.TimeFormatListener;
import com.evlelor.weather.live.local.weather.listener.wind.WindSpeedUnitListener;

public class BaseWeatherFragment extends Fragment
        implements Response.ErrorListener, WeatherCallback, TemperatureUnitListener, ScreenLifecycleListener,
        TimeFormatListener, DateFormatListener, PagerTouchListener, PageVisibilityListener,
        WindSpeedUnitListener, PressureUnitListener, PrecipitationUnitListener, BackgroundListener {
    /**
     * Captured once, when the fragment is constructed, so it holds whatever
     * MainActivity.getInstance() returned then; subclasses call setHeaderBackground on it when
     * their lists are empty.
     */
    public MainActivity mainActivity;
    /**
     * Built in onCreate and given this fragment, which implements WeatherCallback.
     */
    private WeatherLoader weatherPresenter;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public BaseWeatherFragment() {
        this.mainActivity = MainActivity.getInstance();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.weatherPresenter = new WeatherLoader(this);
        // Each register here is paired with an unregister in onDestroy; adding a registry without
        // its matching removal would keep the fragment reachable from a static registry after it
        // is destroyed.
        AdPlacement.screenLifecycleListeners.register(this);
        AdPlacement.timeFormatListeners.register(this);
        AdPlacement.temperatureUnitListeners.register(this);
        AdPlacement.dateFormatListeners.register(this);
        AdPlacement.pagerTouchListeners.register(this);
        AdPlacement.pageVisibilityListeners.register(this);
        AdPlacement.windSpeedObserver.register(this);
        AdPlacement.pressureObserver.register(this);
        AdPlacement.precipitationObserver.register(this);
        AdPlacement.backgroundListener.register(this);
    }

    @Override
    public void onDestroy() {
        // Listeners are removed before super.onDestroy, in the same ten registries that onCreate
        // filled.
        AdPlacement.screenLifecycleListeners.unregister(this);
        AdPlacement.timeFormatListeners.unregister(this);
        AdPlacement.temperatureUnitListeners.unregister(this);
        AdPlacement.dateFormatListeners.unregister(this);
        AdPlacement.pagerTouchListeners.unregister(this);
        AdPlacement.pageVisibilityListeners.unregister(this);
        AdPlacement.windSpeedObserver.unregister(this);
        AdPlacement.pressureObserver.unregister(this);
        AdPlacement.precipitationObserver.unregister(this);
        AdPlacement.backgroundListener.unregister(this);
        super.onDestroy();
    }

    /**
     * Empty hooks: a subclass overrides only the events it reacts to, and the rest stay no-ops.
     */
    @Override
    public void onScreenPaused() {
    }

    public void onDataReady() {
    }

    @Override
    public void onTemperatureUnitChanged() {
    }

    @Override
    public void onDateFormatChanged() {
    }

    @Override
    public void onPagerTouched() {
    }

    @Override
    public void onPageVisible() {
    }

    @Override
    public void onScreenResumed() {
    }

    /**
     * Volley errors are dropped unless a subclass overrides this.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void refreshWindSpeed() {
    }

    @Override
    public void refreshPressureText() {
    }

    @Override
    public void refreshPrecipitationText() {
    }

    @Override
    public void refreshBackground() {
    }

    // The context is always the activity currently in the foreground
    @Override
    public Context getContext() {
        return BaseActivity.getCurrentActivity();
    }

    /**
     * The flag is stored as a string preference; Boolean.parseBoolean returns true only for "true"
     * in any case, so a missing or other value means 24-hour time.
     */
    public boolean is12HourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    /**
     * Unlike the two string-backed flags, this one is read as a native boolean preference.
     */
    public boolean isBgImageHidden() {
        return PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getContext());
    }

    /**
     * Parsed the same way as the time format, so Celsius is the default when the preference is
     * absent or not "true".
     */
    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    public void showToast(String message) {
        // The concatenation turns a null message into the text "null" instead of failing.
        Toast.makeText(MainActivity.getInstance(), "" + message, Toast.LENGTH_LONG).show();
    }

    /**
     * Both request callbacks are no-ops here; HourlyFragment overrides them and calls super first.
     */
    @Override
    public void onError(RequestType requestType, int status, String message) {
    }

    @Override
    public void onSuccess(RequestType type, String response, String extra) {
    }

    @Override
    public void onTimeFormatChanged() {
    }
}
