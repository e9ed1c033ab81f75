/*
 * Background service that, once created, takes the first saved address and gets its weather either
 * from a stored copy no older than fifteen minutes or from a WeatherLoader request. The weather is
 * then stored, widgets are refreshed, and a WeatherNewsDialog card is shown, with a banner ad when
 * one was created. Control enters in onCreate and comes back through onSuccess or onError.
 * stopSelf is called on a missing address, a failed request or parse, a card that never appeared,
 * and the card's dismissal through onDismiss. newsDialog, adView and adRetryCount are shared by
 * the show path and the ad listener, so a banner created by a retry reaches a card already on the
 * screen.
 */
package com.evlelor.weather.live.local.news;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.request.WeatherCallback;
import com.evlelor.weather.live.local.request.RequestType;
import com.evlelor.weather.live.local.request.WeatherLoader;
import com.evlelor.weather.live.local.util.AdHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class GetDataService extends Service implements DialogInterface.OnDismissListener, WeatherCallback {

    private WeatherLoader weatherLoader;

    private Context context;

    /**
     * The card this service owns; null before the first show and after onDismiss.
     */
    private WeatherNewsDialog newsDialog;
    private WeatherEntity weatherEntity;
    private Address address;
    private AdView adView;

    /**
     * Number of fallback ad units tried in the current failure chain: 0, 1 or 2.
     */
    private int adRetryCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        context = GetDataService.this;
        // onCreate runs once per service instance, so a later startService while this instance is
        // alive does not fetch or show again.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList != null && !addressList.isEmpty()) {
            // Loaded first, so that a card shown at once from the cache carries the banner too.
            // showWeatherNews passes whatever adView holds at that time. It is still null when
            // consent or network is missing.
            loadAd(getString(R.string.banner_medium_ad_weather_news_retry_0));
            try {
                address = addressList.get(0);

                // The key is "lat,lng" as the two values print, e.g. 10.5 and 106.7 give
                // "10.5,106.7". onSuccess and WeatherNewsDialog build it the same way, so all
                // three must agree.
                String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                weatherEntity = ApplicationModules.getInstance().getWeatherData(context, key);

                // cached weather is reused while it is at most 15 minutes old
                final long TIME = 1000 * 60 * 15;
                // TIME is 900000 ms. An entity updated 16 minutes ago (960000 ms) triggers a
                // request, one updated 10 minutes ago is reused, and a null entity always
                // requests.
                if (weatherEntity == null || System.currentTimeMillis() - weatherEntity.getUpdatedTime() > TIME) {
                    weatherLoader = new WeatherLoader(RequestType.WEATHER_REQUEST, this);
                    // The result comes back through onSuccess or onError on this service.
                    weatherLoader.getWeatherData(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0L);
                } else {
                    // Serialising the cached entity back to JSON sends it through the same parse,
                    // store, widget and show steps as a fresh response, which also stores it again
                    // with the current time.
                    String weatherJSON = new com.google.gson.Gson().toJson(weatherEntity);
                    onSuccess(RequestType.WEATHER_REQUEST, weatherJSON, "");
                }
            } catch (Exception e) {
                // Any failure building the key or the request ends the service.
                e.printStackTrace();
                stopSelf();
                return;
            }

        } else {
            stopSelf();
        }
    }

    /**
     * Shows at most one card at a time: a call while a card is showing does nothing.
     */
    private void showWeatherNews() {
        DebugLog.loge("showWeatherNews");
        if (newsDialog != null && newsDialog.isDialogShowing()) {
            return;
        }
        // A new dialog each time, so its bindings and tap counter start fresh.
        newsDialog = new WeatherNewsDialog();
        newsDialog.showDialog(context, this);
        // With no card on the screen no dismissal comes to stop the service.
        if (!newsDialog.isDialogShowing()) {
            onDismiss(null);
            return;
        }
        // adView may still be loading; its listener switches visibility when loading ends. It is
        // null when loadAd created nothing, and showAd then does nothing.
        newsDialog.showAd(adView);
    }

    /**
     * A banner is created only with ad consent and a connected network; otherwise adView keeps its
     * previous value.
     */
    private void loadAd(final String adId) {
        if (AdHelper.hasAdConsent(context) && UtilsLib.isNetworkConnect(context)) {
            adView = AdHelper.createBannerAd(context, adId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // adView here is the field, so it refers to the newest banner, not necessarily
                    // the one whose load failed.
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n" +
                            "---" + "\n" +
                            "adsId: " + adId + "\n" +
                            "retryadsnews: " + adRetryCount + "\n" +
                            "---");
                    // retries with the next ad unit, at most twice
                    if (adRetryCount < 2) {
                        if (adView != null) {
                            // The failed banner is taken out of the card before a replacement is
                            // created and attached.
                            if (adView.getParent() != null) {
                                ((ViewGroup) adView.getParent()).removeView(adView);
                            }
                        }
                        adRetryCount++;

                        if (adRetryCount == 1) {
                            loadAd(getString(R.string.banner_medium_ad_weather_news_retry_1));
                        } else if (adRetryCount == 2) {
                            loadAd(getString(R.string.banner_medium_ad_weather_news_retry_2));
                        }
                    } else {
                        adRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A success ends the chain, so a later failure starts again from the first
                    // fallback.
                    adRetryCount = 0;
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // A retry's banner goes to the card already on the screen.
            if (newsDialog != null) {
                newsDialog.showAd(adView);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface di) {
        // Frees the card's bindings. Clearing newsDialog keeps a repeated dismissal from unbinding
        // the same binding twice, which would throw.
        if (newsDialog != null) {
            newsDialog.unbindViews();
            newsDialog = null;
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onSuccess(RequestType requestType, String json, String extra) {
        if (context != null) {
            switch (requestType) {
                case WEATHER_REQUEST: {
                    // A null or empty body neither shows a card nor stops the service.
                    if (json != null && !json.isEmpty()) {
                        try {
                            // The entity is stored under the address key before showWeatherNews,
                            // because the dialog reads the weather back from storage, not from
                            // this object.
                            WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(json);
                            if (weatherEntity != null) {
                                weatherEntity.setAddressFormatted(address.getFormatted_address());
                                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                                if (address != null) {
                                    String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                                    ApplicationModules.getInstance().saveWeatherData(context, key, weatherEntity);
                                }
                                // The widgets are refreshed on their own thread, so showing the
                                // card does not wait for them.
                                new Thread(this::updateWidgets).start();
                            }
                            // Reached even when parsing yields null. The dialog then shows
                            // whatever is already stored; if nothing is, no card appears and
                            // showWeatherNews stops the service.
                            showWeatherNews();
                        } catch (Exception e) {
                            e.printStackTrace();
                            stopSelf();
                        }
                    }
                    break;
                }
            }
        }
    }

    private void updateWidgets() {
        WeatherUtils.updateAllWidgets(context);
    }

    @Override
    public void onError(RequestType requestType, int error, String message) {
        // Any failed request ends the service without showing a card.
        stopSelf();
    }
}
