/*
 * Shows a weather radar map in a WebView, with a drop menu for choosing the overlay type, a reload
 * button and a banner ad. onCreate reads the saved radar type and the address extras, attaches a
 * RadarPresenter (which reports back through the RadarView methods), loads the ad, and then loads
 * the radar page from a URL built from the coordinates and the overlay. Later overlay or location
 * changes run JavaScript inside the page that is already loaded and do not load a new page. A
 * Handler-posted timeout and a progress overlay cover slow page loads. onDestroy stops loading,
 * detaches the presenter and cancels the timeout.
 */
package com.evlelor.weather.live.local.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.activities.BaseActivity;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.AppSettings;
import com.evlelor.weather.live.local.models.radar.RadarType;
import com.evlelor.weather.live.local.radar.view.RadarDropMenuView;
import com.evlelor.weather.live.local.util.AdHelper;
import com.evlelor.weather.live.local.util.radar.RadarHelper;
import com.evlelor.weather.live.local.weather.AdPlacement;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {
    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;
    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;
    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;

    /**
     * True while the overlay menu is shown. toggleDropMenu flips it and onRadarTypeSelected resets
     * it.
     */
    private boolean dropMenuOpen = false;
    /**
     * Becomes true on the first finished page and is never reset, so later page starts do not hide
     * the map again.
     */
    private boolean initialPageLoaded = false;
    /**
     * latitude and longitude stay at 0.0 when the intent has no ADDRESS_NAME extra. Reload and the
     * page URL then use that point.
     */
    private double latitude = 0.0f;
    private double longitude = 0.0f;
    private Context context;
    private RadarDropMenuView radarOverlayView;
    /**
     * The default holds only until onCreate reads the saved type. onRadarTypeSelected later
     * replaces it with the chosen type key, which loadLocation applies again.
     */
    private String radarType = RadarHelper.DEFAULT_RADAR_TYPE;
    /**
     * Created lazily by whichever runs first, startLoadTimeout or onPageFinished, and shared by
     * the timeout and the reveal of the web view.
     */
    private Handler handler;
    private String addressName;

    private RadarPresenter radarPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);
        context = this;
        // Must be read before loadRadarWebPage, which builds the overlay part of the URL from it.
        radarType = PreferenceHelper.getRadarType(context);

        // Must run before the presenter and the page load, which both take the address and the
        // coordinates.
        readAddressExtras();

        radarPresenter = new RadarPresenter(context, addressName, latitude, longitude);
        radarPresenter.attachView(this);
        radarPresenter.refresh();

        loadAds();

        loadRadarWebPage();

        tvTypeRadar.setText(RadarHelper.getRadarTypeTitle(context, radarType));

    }

    private void readAddressExtras() {
        Bundle bundleExtras = getIntent().getExtras();
        // The coordinates are read only when ADDRESS_NAME is present; otherwise addressName stays
        // null and the coordinates stay 0.0.
        if (bundleExtras != null && bundleExtras.containsKey("ADDRESS_NAME")) {
            addressName = getIntent().getStringExtra("ADDRESS_NAME");
            latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
            longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
        }
    }

    private void toggleDropMenu() {
        // Only opening the menu needs a network connection; closing is always allowed.
        if(!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);

        if (frDropMenuRadar != null) {
            // Each opening builds a new RadarDropMenuView, and hideDropMenu removes all child
            // views, so at most one menu view is attached.
            radarOverlayView = new RadarDropMenuView(getContext(), this);
            frDropMenuRadar.addView(radarOverlayView);
        }
    }

    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_back_radar)
    void onBack() {
        onBackPressed();
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        // Re-centres the current page by script and applies the overlay again, without loading a
        // new page.
        loadLocation(latitude, longitude);
    }

    @OnClick(R.id.btn_radar_gift)
    void onShowGift() {

    }

    @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // Closes the menu directly instead of calling toggleDropMenu, so no network check runs on
        // this path.
        dropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideDropMenu();
        this.radarType = radarType.type;
        changeOverlayLayer(radarType.type);

    }

    void changeOverlayLayer(String type) {
        // For an overlay name n, the page runs W.store.set('overlay', 'n').
        String script = "W.store.set('overlay', '" + RadarHelper.getOverlayName(type) + "')";
        // A javascript: URL runs the script inside the current page without navigating away.
        webViewRadar.loadUrl("javascript:" + script);
        DebugLog.loge("changeLayer\n" + script);
        changeOverlayMetric(type);
    }

    void changeOverlayMetric(String type) {
        String defaultMetric = RadarHelper.getDefaultMetric(getContext(), type);
        // An empty default metric means the overlay keeps the metric the page already has.
        if (defaultMetric.isEmpty()) return;
        String script = "W.overlays." + RadarHelper.getOverlayName(type) + ".setMetric('" + defaultMetric + "')";
        webViewRadar.loadUrl("javascript:" + script);
        DebugLog.loge("changeMetric:\n" + script);
    }

    @Override
    public void showAddressName(String addressName) {
        tvAddressRadar.setText(addressName);
        // The title comes from the saved preference, not from the radarType field that
        // onRadarTypeSelected updates.
        tvTypeRadar.setText(RadarHelper.getRadarTypeTitle(context, PreferenceHelper.getRadarType(context)));
    }

    @Override
    public void showSettings(AppSettings ignoredAppSettings) {
    }


    public void loadLocation(double lat, double lon) {
        try {
            this.latitude = lat;
            this.longitude = lon;
            // Doubles are joined by string concatenation, so latitude 21.0 and longitude 105.8
            // give W.maps.setView([21.0,105.8]).
            String script = "W.maps.setView([" + lat + "," + lon + "])";
            webViewRadar.loadUrl("javascript:" + script);
            changeOverlayLayer(radarType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final String BASE_RADAR_URL = "https://radar.appmaker.example/en/radar-mobile";

    @SuppressLint("SetJavaScriptEnabled")
    public void loadRadarWebPage() {
        // The metric parameter is appended right after the overlay name with no separator, so
        // whatever getMetricUrlParam returns is added as it is.
        final String radarUrl =
                "" + BASE_RADAR_URL +
                "?lat=" + latitude +
                "&lng=" + longitude +
                "&overlay=" + RadarHelper.getOverlayName(radarType) +
                RadarHelper.getMetricUrlParam(getContext(), radarType);
        // JavaScript must be enabled for the javascript: scripts that change the overlay, metric
        // and location.
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(radarUrl);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);

        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            webViewRadar.onResume();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // "%%" prints a literal percent sign, so a progress of 45 shows as 45%.
                    tvProgress.setText(String.format("%d%%", newProgress));
                } catch (Exception ex) {

                }

            }
        });
        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The web view stays hidden behind the progress overlay until the first page has
                // loaded, and the timeout is restarted on every page.
                if (!initialPageLoaded) {
                    webViewRadar.setVisibility(View.INVISIBLE);
                    rlProgress.setVisibility(View.VISIBLE);
                }
                // The timeout restarts on every page start, so each load gets its own full period.
                startLoadTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    if (handler == null) handler = new Handler();
                    // A finished page cancels the pending timeout, so the timeout does not stop a
                    // page that has already loaded.
                    handler.removeCallbacks(loadTimeoutTask);
                } catch (Exception ignored) {
                }
                // Only the first finished page reveals the web view.
                if (!initialPageLoaded) {
                    initialPageLoaded = true;
                    // A zero delay still posts the reveal to run after the current WebViewClient
                    // callback has returned.
                    handler.postDelayed(this::showWebView, 0);
                }
            }

            private void showWebView() {
                if (rlProgress != null) {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                }
            }


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Calling super keeps the WebViewClient default, which cancels a load that has an
                // SSL error.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                DebugLog.loge("");

            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }
        });
    }

    /**
     * 1 * 60 * 1500 is 90000 milliseconds, which is a 90 second limit.
     */
    private static final int LOAD_TIMEOUT = 1 * 60 * 1500;

    private void startLoadTimeout() {
        if (handler == null) handler = new Handler();
        // Removing the task before posting it keeps at most one timeout pending.
        handler.removeCallbacks(loadTimeoutTask);
        handler.postDelayed(loadTimeoutTask, LOAD_TIMEOUT);
    }

    // Stops a page load that takes longer than LOAD_TIMEOUT and shows what has loaded.
    Runnable loadTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // The null check covers the web view field being cleared before the timeout fires.
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
                webViewRadar.setVisibility(View.VISIBLE);
            }
        }
    };

    public void loadAds() {
        // The gift button is hidden whatever happens, and the banner is built only when there is
        // ad consent and a network connection.
        btnRadarGift.setVisibility(View.GONE);
        if(!AdHelper.hasAdConsent(this)) return;
        if (!UtilsLib.isNetworkConnect(context))
            return;
        // The banner is stored in the static AdPlacement field, so the listener hides it when
        // loading fails and shows it when it has loaded.
        AdPlacement.bannerAdView = AdHelper.createDefaultBannerAd(getContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if(AdPlacement.bannerAdView != null) AdPlacement.bannerAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if(AdPlacement.bannerAdView != null) AdPlacement.bannerAdView.setVisibility(View.VISIBLE);
            }
        });
        AdHelper.attachAdView(this, llAdsRadar, AdPlacement.bannerAdView);
    }

    @Override
    protected void onDestroy() {
        // The timeout is removed before destroy so it cannot call stopLoading on a destroyed web
        // view. Exceptions are swallowed so that super.onDestroy always runs.
        try {
            webViewRadar.stopLoading();
            radarPresenter.detachView();
            if (handler != null) handler.removeCallbacks(loadTimeoutTask);
            webViewRadar.destroy();
        }catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
