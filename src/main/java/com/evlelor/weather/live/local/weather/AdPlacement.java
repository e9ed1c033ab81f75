/*
 * Holds static state for the whole app: ad views created once and reused by several screens,
 * constants for list types and the feedback mail, and the listener registries that carry a
 * settings change to every open screen. Screens register while they live. Whoever saves a setting
 * then calls onSettingChanged on the matching SettingListeners. Because the fields are static they
 * last as long as the process, so every registered screen must unregister or it stays referenced.
 */
package com.evlelor.weather.live.local.weather;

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
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static holder shared by the whole app: the ad views MainActivity loads once and every screen
 * shows, the list types of WeatherDetailsAdapter, the feedback address, and the listener lists the
 * screens register with.
 */
public class AdPlacement {

    /**
     * List types for WeatherDetailsAdapter: DAILY lists the days, HOURLY the hours.
     */
    public static final String DAILY = "DAILY";
    public static final String HOURLY = "HOURLY";

    /**
     * Feedback and problem reports are mailed here; the subject ends with AV_UID + "71".
     */
    public static final String MY_EMAIL = "feedback@appmaker.example";
    public static final String AV_UID = "WLL";

    /**
     * Counts the hourly and daily list screens opened.
     */
    public static int listScreenCount = 0;

    /**
     * The bottom banner of the screens (banner_id_main).
     */
    public static AdView mainBanner;
    /**
     * The medium banner of the dialogs: exit and unit settings (banner_medium_ad_dialog).
     */
    public static AdView dialogBanner;
    /**
     * The medium banner of the weather pages and the ad page (banner_medium_ad_page).
     */
    public static AdView pageBanner;
    /**
     * The radar screen's banner.
     */
    public static AdView bannerAdView;
    public static InterstitialAd giftInterstitial;
    public static String exitAdId;
    public static boolean lockHandled;

    /**
     * Listeners of one kind. Each registers while it lives and unregisters when it goes.
     */
    public static class ListenerList<T> {
        /**
         * CopyOnWriteArrayList lets a listener register or unregister while the list is being
         * walked, for example inside onSettingChanged, without ConcurrentModificationException.
         * The walk sees the list as it was when the walk began.
         */
        protected final List<T> listeners = new CopyOnWriteArrayList<>();

        public void register(T listener) {
            // Duplicates are kept: a listener registered twice is called twice and needs two
            // unregister calls.
            listeners.add(listener);
        }

        public void unregister(T listener) {
            // Removes one occurrence, compared with equals; a listener that was never registered
            // is ignored.
            listeners.remove(listener);
        }

        public void clear() {
            listeners.clear();
        }
    }

    /**
     * Calls one listener about a changed setting.
     */
    public interface SettingCall<T> {
        void call(T listener);
    }

    /**
     * The listeners of one setting. Whoever saves the setting then calls onSettingChanged, which
     * calls each registered listener, so every open screen shows the new value.
     */
    public static class SettingListeners<T> extends ListenerList<T> {
        private final SettingCall<T> settingCall;

        /**
         * settingCall must not be null; it is called once per listener on every change.
         */
        public SettingListeners(SettingCall<T> settingCall) {
            this.settingCall = settingCall;
        }

        /**
         * Runs on the caller's thread in registration order; if one listener throws, the remaining
         * listeners are not called.
         */
        public void onSettingChanged() {
            for (T listener : listeners) {
                settingCall.call(listener);
            }
        }
    }

    /**
     * Unlike the registries below, these three carry no SettingCall, so they have no dispatch
     * method of their own.
     */
    public static final ListenerList<ScreenLifecycleListener> screenLifecycleListeners = new ListenerList<>();
    public static final ListenerList<PagerTouchListener> pagerTouchListeners = new ListenerList<>();
    public static final ListenerList<PageVisibilityListener> pageVisibilityListeners = new ListenerList<>();

    /**
     * Each SettingListeners gets a method reference as its SettingCall, so onSettingChanged calls
     * that one method, such as onTemperatureUnitChanged, on every registered listener.
     */
    public static final SettingListeners<TemperatureUnitListener> temperatureUnitListeners =
            new SettingListeners<>(TemperatureUnitListener::onTemperatureUnitChanged);
    public static final SettingListeners<TimeFormatListener> timeFormatListeners =
            new SettingListeners<>(TimeFormatListener::onTimeFormatChanged);
    public static final SettingListeners<DateFormatListener> dateFormatListeners =
            new SettingListeners<>(DateFormatListener::onDateFormatChanged);
    public static final SettingListeners<WindSpeedUnitListener> windSpeedObserver =
            new SettingListeners<>(WindSpeedUnitListener::refreshWindSpeed);
    public static final SettingListeners<PressureUnitListener> pressureObserver =
            new SettingListeners<>(PressureUnitListener::refreshPressureText);
    public static final SettingListeners<PrecipitationUnitListener> precipitationObserver =
            new SettingListeners<>(PrecipitationUnitListener::refreshPrecipitationText);
    public static final SettingListeners<BackgroundListener> backgroundListener =
            new SettingListeners<>(BackgroundListener::refreshBackground);
}
