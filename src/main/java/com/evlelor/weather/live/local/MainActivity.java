/*
 * Runs the app's main screen. It shows a splash while an open-app interstitial loads, then sets up
 * location detection, the lock-screen service and the pro-version prompt, and it hosts a pager of
 * saved addresses with an ad entry moved to the end of the list. onCreate registers four broadcast
 * receivers and posts the address load and pager setup. showSplash starts a 4500 ms timer, and
 * hideSplash is where every splash path ends and checkLocationSetup starts. Location results
 * arrive either as a LocationService broadcast, which AddressLoadTask turns into a rebuilt list,
 * or as an IP lookup response, which LocationIpTask parses and saves. Each path that refills the
 * shared addressList passes it through appendAdAddress before the pager is rebuilt or notified.
 */
package com.evlelor.weather.live.local;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.evlelor.weather.live.local.adapter.AddressPagerAdapter;
import com.evlelor.weather.live.local.activities.BaseActivity;
import com.evlelor.weather.live.local.activities.MyLocationActivity;
import com.evlelor.weather.live.local.activities.RemoveAdsActivity;
import com.evlelor.weather.live.local.request.LocationDetector;
import com.evlelor.weather.live.local.request.RequestType;
import com.evlelor.weather.live.local.custom.CustomViewPager;
import com.evlelor.weather.live.local.util.AdHelper;
import com.evlelor.weather.live.local.utils.CityHelper;
import com.evlelor.weather.live.local.util.NotificationAlarmHelper;
import com.evlelor.weather.live.local.util.PermissionHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.Preference;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.fragments.DailyFragment;
import com.evlelor.weather.live.local.fragments.HourlyFragment;
import com.evlelor.weather.live.local.fragments.HourlyListFragment;
import com.evlelor.weather.live.local.fragments.NavigationDrawerFragment;
import com.evlelor.weather.live.local.models.FamousCity;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.Location.Geometry;
import com.evlelor.weather.live.local.models.Location.Location;
import com.evlelor.weather.live.local.models.LocationNetwork;
import com.evlelor.weather.live.local.radar.RadarActivity;
import com.evlelor.weather.live.local.service.LocationService;
import com.evlelor.weather.live.local.service.ServiceLockScreen;
import com.evlelor.weather.live.local.weather.AdPlacement;
import com.evlelor.weather.live.local.weather.listener.LockSettingsListener;
import com.evlelor.weather.live.local.weather.listeners.ViewClickListener;
import com.evlelor.weather.live.local.weather.customview.PageChangeListener;
import com.evlelor.weather.live.local.weather.indicator.CirclePageIndicator;
import com.support.helper.ActivityUtils;
import com.support.helper.ConditionChecker;
import com.tohsoft.lib.ExitAppHelper;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, NavigationDrawerFragment.NavigationDrawerCallbacks, LockSettingsListener {
    private int unusedCounterA = 0;
    LinearLayout lockLayout;
    ImageView lockImage;
    TextView lockTextView;
    /**
     * Set to the newest activity in onCreate; getInstance and other classes read it through this
     * static field.
     */
    public static MainActivity instance;
    private View splashView;
    private boolean hasWidget;
    private String titleText;
    private int unusedCounterB = 0;
    private LinearLayout locationLayout;
    private LinearLayout titleLayout;
    private ImageView locationImage;
    private ImageView homeImage;
    private Toolbar toolbar;
    private CustomViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private TextView titleView;
    private int backgroundRes;
    private ImageView giftImage;
    private PageChangeListener pageChangeListener;
    private InterstitialAd openAppAd;
    /**
     * False while the splash is up and true once it has ended or the open-app ad has been shown;
     * the splash timer and the ad's load and failure callbacks check it so only the first of them
     * acts.
     */
    private boolean adsFinished;
    private ConnectivityManager connectivityManager;
    private volatile boolean adPending = false;
    private RelativeLayout optionLayout;
    private boolean hasCurrentLocation;
    private LocationIpTask locationIpTask;
    private String widgetLocation;
    private AddressLoadTask addressLoadTask;
    private ProgressDialog progressDialog;
    private AddressPagerAdapter pagerAdapter;
    private LocationDetector locationHelper;
    private AlertDialog dialog;
    private AlertDialog exitDialog;
    /**
     * Both AsyncTask onPostExecute bodies lock on this shared static string while they clear and
     * refill addressList and update the pager.
     */
    private static String syncKey = "syncUpdateUI";
    /**
     * Looked up in initViews; lockReceiver reads it to refresh the drawer's lock state.
     */
    public static NavigationDrawerFragment navigationDrawerFragment;
    /**
     * Set by localeReceiver; onRestoreInstanceState relaunches the activity in a cleared task only
     * when this is true.
     */
    private volatile boolean restartRequested = false;
    /**
     * Cleared first in onDestroy, so IP-lookup success or error callbacks that arrive later no
     * longer touch views or start tasks.
     */
    private volatile boolean running = true;
    private volatile boolean openAppAdShown = false;
    private volatile boolean interstitialPending = false;
    private int adShowCounter = 0;
    /**
     * Longest time in ms that the splash stays up when no open-app ad is shown;
     * hideSplashIfNotShown is posted with this delay.
     */
    private static int splashDelay = 4500;
    /**
     * Open-app ad phase: -1 before any request, 0 once a request is made, 1 when shown over the
     * splash so closing it ends the splash, 2 when shown on back press so closing it opens the
     * exit dialog.
     */
    private int openAppAdState = -1;
    /**
     * Posts exitRunnable every 100 ms while the exit confirmation is awaited; set to null once the
     * exit is confirmed.
     */
    private Handler delayHandler = new Handler();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private boolean onlineAtStart = false;
    private LockSettingsListener lockListener;
    /**
     * Set by connectivityReceiver when network changes while the app is inactive; onResume then
     * runs refreshLocationOnResume and clears it on success.
     */
    boolean pendingReload = false;
    /**
     * Zero until the first onResume; after that it moves only when a page reload happens, so the
     * 60 s check measures time since the last reload, not since the pause.
     */
    private long lastRefreshTime = 0;
    @BindView(R.id.progress_loading)
    FrameLayout mProgressLoading;
    /**
     * The list handed to AddressPagerAdapter and PageChangeListener in setupPager; the code
     * changes it in place with clear and addAll instead of assigning a new list.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    private boolean lockScreenEnabled = false;
    private boolean firstSettings = false;
    /**
     * Set when the user taps the location icon; a location result then moves the pager to page 1,
     * and the GPS dialog's cancel button picks an IP lookup instead of the location service.
     */
    private boolean locationRequested = false;
    public boolean openSettingsRequested = false;
    public volatile boolean stopped = false;
    /**
     * Detail fragments whose banners refreshAdViews re-shows after the main banner loads;
     * handleBackPress sets all three to null after popping the back stack.
     */
    public HourlyListFragment hourlyListFragment;
    public HourlyFragment hourlyFragment;
    public DailyFragment dailyFragment;
    /**
     * Counts failed gift interstitial loads, from 0 to 2, picking which fallback ad id the next
     * attempt uses.
     */
    int giftRetryCount;
    Handler handler;
    /**
     * Reloads addresses when connectivity changes; while the app is inactive it only marks
     * pendingReload for onResume.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registering for this action delivers the last sticky broadcast at once; skipping it
            // keeps the registration in onCreate from triggering a reload.
            if (isInitialStickyBroadcast()) return;
            boolean isNetworkConnected = false;
            try {
                isNetworkConnected = UtilsLib.isNetworkConnect(MainActivity.this);
            } catch (Exception ignore) {

            }
            try {
                if (!BaseApplication.isActive()) {
                    pendingReload = true;
                } else {
                    if (isNetworkConnected) {
                        pendingReload = false;
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        boolean isCurrent = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                        Address myaddress = ApplicationModules.getCurrentAddress(MainActivity.this.getContext());

                        // With a stored current address the pager is rebuilt from the saved list;
                        // with none but current-location mode on, an IP lookup runs with a
                        // progress dialog; otherwise the saved list is used as is.
                        if (myaddress != null) {
                            ArrayList<Address> addresses = new ArrayList<Address>(ApplicationModules.getAddressList(MainActivity.this.getContext()));
                            setAddressList(addresses);
                        } else if (isCurrent) {
                            requestLocationIp(true);
                        } else {
                            ArrayList<Address> addresses = new ArrayList<Address>(ApplicationModules.getAddressList(MainActivity.this.getContext()));
                            setAddressList(addresses);
                        }
                    } else {
                        // Offline: any progress dialog is closed, since no lookup can finish, and
                        // a long toast reports the missing network.
                        dismissProgressDialog();
                        Toast.makeText(MainActivity.this.getContext(), MainActivity.this.getContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of the saved state, so the superclass has nothing from an earlier
        // instance to restore and the screen is always built fresh.
        super.onCreate(null);
        prepareScreen();
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        UtilsLib.preventCrashError(this);
        locationHelper = new LocationDetector(this);
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        firstSettings = preferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        // Four receivers are registered here and the same four are unregistered in onDestroy; the
        // location and lock receivers listen for custom actions sent by other parts of the app.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(locationReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockReceiver, new IntentFilter("com.evlelor.weather.live.local.unlock"));
        // Must run before showSplash, which dereferences splashView and mProgressLoading, and
        // before the pager setup that initViews posts.
        initViews();
        // Offline at start means neither the
        // open-app ad nor the banners load, and the splash ends on its 4500 ms timer.
        onlineAtStart = UtilsLib.isNetworkConnect(this);
        // The open-app ad is requested only when FEATURE_ONE is off, consent exists and the device
        // was online at start; otherwise only the splashDelay timer ends the splash.
        if (!BuildFlags.FEATURE_ONE && AdHelper.hasAdConsent(this)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (onlineAtStart) {
                        loadOpenAppInterstitial(getString(R.string.interstitial_open_app_retry_0));
                    }
                }
            }, 0);
        }
        showSplash();
        // Runs on an RxJava io thread so seeding the famous-city table from assets does not block
        // onCreate.
        loadFamousCities();
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        WeatherUtils.loadImage(this, R.drawable.bg1, homeImage);
        loadOptionalData();
        // Banner and gift ad loading is posted after onCreate, and skipped entirely when offline
        // at start.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onlineAtStart) {
                    loadAdsInBackground();
                }
            }
        }, 0);
        // Posted so the notification alarm is scheduled after onCreate returns.
        new Handler().post(() -> showNotificationIfNeeded());
    }

    /**
     * Schedules the notification alarm only while the ongoing-notification preference is on; when
     * it is off nothing is cancelled here.
     */
    private void showNotificationIfNeeded() {
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", MainActivity.this)) {
            NotificationAlarmHelper.scheduleNotificationAlarm(MainActivity.this);
        }
    }

    /**
     * Runs once the splash ends. Online with location permission, it shows the GPS settings dialog
     * once, on the first run with GPS off, and starts the location service otherwise; without
     * permission it requests it. Offline, location is left alone.
     */
    private void checkLocationSetup() {
        if (UtilsLib.isNetworkConnect(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && firstSettings) {
                    // Clears the first-settings flag both in the field and in preferences before
                    // showing the dialog, so the GPS prompt from this path appears at most once
                    // per install.
                    firstSettings = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }

        // These three run even offline and in this order, because scheduleProVersionPromptIfNeeded
        // reads openSettingsRequested, which handleSettingsIntent sets.
        updateLockScreenService();
        handleSettingsIntent();
        scheduleProVersionPromptIfNeeded();
    }

    /**
     * openSettingsRequested must be set before scheduleProVersionPromptIfNeeded reads it, so
     * checkLocationSetup calls this first. The 200 ms delay lets the drawer be opened through
     * goBackInNavigation.
     */
    public void handleSettingsIntent() {
        if (getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openSettingsRequested = true;
        }
        new Handler().postDelayed(() -> openSettingsIfNeeded(), 200L);
    }

    private void openSettingsIfNeeded() {
        if (openSettingsRequested) {
            goBackInNavigation();
        }
    }

    /**
     * Returns the activity stored by onCreate; when none has been stored it constructs one with
     * new and stores that.
     */
    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    public void showExitDialog() {
        buildExitDialog();
    }

    /**
     * Posted with no delay, so clearing old hourly weather data runs after onCreate returns.
     */
    private void loadOptionalData() {
        new Handler().postDelayed(() -> {
            clearHourlyWeatherCache();
        }, 0);
    }

    private void clearHourlyWeatherCache() {
        ApplicationModules.getInstance().clearOldDataOfHourlyWeather(getContext());
    }

    /**
     * Warns about low-accuracy mode when the GPS provider is on but the location mode is not high
     * accuracy, then enqueues LocationService either way; it returns true in every case.
     */
    public boolean startLocationService() {
        if (!isLocationModeEnabled() && isGpsEnabled()) {
            showGpsDialog();
        }
        LocationService.enqueueWork(this, new Intent(this, LocationService.class));
        return true;
    }

    /**
     * On KitKat and later only high-accuracy mode counts: battery-saving or sensors-only mode
     * returns false, and a missing setting leaves the mode at 0, which is LOCATION_MODE_OFF, so
     * false. Before KitKat any non-empty allowed-providers string counts.
     */
    public boolean isLocationModeEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            String locationProviders = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Not cancelable, so the user must choose. Cancel drops the pending location request and its
     * progress dialog; Settings opens the location source screen with request code 116, which
     * onActivityResult handles.
     */
    private void showGpsDialog() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_alert_gps_low_accuracy_mode)
                .cancelable(false)
                .negativeText(R.string.button_cancel)
                .onNegative((dialog, which) -> onGpsDialogCancelled(dialog, which))
                .positiveText(R.string.settings)
                .onPositive((dialog, which) -> onGpsSettingsChosen(dialog, which))
                .build().show();
    }

    private void onGpsDialogCancelled(MaterialDialog dialog, DialogAction which) {
        locationRequested = false;
        dismissProgressDialog();
    }

    private void onGpsSettingsChosen(MaterialDialog dialog, DialogAction which) {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 116);
    }

    /**
     * The reload block runs only when BaseApplication reports inactive. onPause deactivates and
     * this method activates after the block, so the block can run again on the next resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (lastRefreshTime == 0) {
            lastRefreshTime = System.currentTimeMillis();
        }
        if (!BaseApplication.isActive()) {
            if (pendingReload) {
                refreshLocationOnResume();
            }
            //reload weather information
            if (System.currentTimeMillis() - lastRefreshTime > 60 * 1000) {
                if (pagerAdapter != null) {
                    lastRefreshTime = System.currentTimeMillis();
                    pagerAdapter.reloadPage(viewPager.getCurrentItem());
                }
            }
        }
        BaseApplication.activate();
    }

    /**
     * Applies the same address choice as connectivityReceiver. pendingReload is cleared only when
     * online, so an offline resume leaves it set and the next resume tries again.
     */
    private void refreshLocationOnResume() {
        boolean isNetworkConnected = false;
        try {
            isNetworkConnected = UtilsLib.isNetworkConnect(this);
        } catch (Exception ignore) {

        }
        if (isNetworkConnected) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            boolean isCurrent = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
            Address myaddress = ApplicationModules.getCurrentAddress(getContext());

            if (myaddress != null) {
                ArrayList<Address> addresses = new ArrayList<Address>(ApplicationModules.getAddressList(getContext()));
                setAddressList(addresses);
            } else if (isCurrent) {
                requestLocationIp(true);
            } else {
                ArrayList<Address> addresses = new ArrayList<Address>(ApplicationModules.getAddressList(getContext()));
                setAddressList(addresses);
            }
            pendingReload = false;
        } else {
            dismissProgressDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.deactivate();
    }

    @Override
    protected void onStop() {
        stopped = true;
        UtilsLib.hideKeyboard(this, getWindow().getDecorView());
        super.onStop();
    }

    /**
     * running is cleared before unregistering so any IP-lookup callback that still arrives is
     * ignored by onError and onSuccess.
     */
    @Override
    protected void onDestroy() {
        running = false;

        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        super.onDestroy();
    }

    private void scheduleProVersionPromptIfNeeded() {
        // The pro-version prompt is shown 500 ms later. A request to open
        // settings suppresses it.
        if (BuildFlags.FEATURE_ONE || openSettingsRequested) {
            return;
        }
        if (ConditionChecker.check(getContext(),
                BuildFlags.FEATURE_THREE)) {
            new Handler().postDelayed(() -> showProVersionPromptIfNeeded(),
                    500);
        }
    }

    /**
     * Counts calls in shared preferences and prompts on multiples of 5. The 5th call shows the
     * prompt and stores 10; the 6th then reads 10 and stores 11, so the next prompt comes at 15,
     * on the 10th call, and then every fifth call. Yes or No stops it for good.
     */
    private void showProVersionPromptIfNeeded() {
        if (!SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", false)) {
            int countGoPro = SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0);
            countGoPro++;
            SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", countGoPro);

            if (countGoPro > 0) {
                if (countGoPro == 5 || countGoPro % 5 == 0) {
                    if (countGoPro == 5)
                        SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", 10);
                    showProVersionDialog();
                }
            }
        }
    }


    /**
     * Each start schedules a notification refresh 5 s later; several quick starts each post their
     * own refresh.
     */
    @Override
    protected void onStart() {
        super.onStart();
        new Handler().postDelayed(() -> scheduleNotificationRefresh(), 5000);
    }

    private void scheduleNotificationRefresh() {
        refreshNotification();
    }

    /**
     * Starts the notification service only while the ongoing-notification preference is on.
     */
    public void refreshNotification() {
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", MainActivity.this)) {
            NotificationAlarmHelper.startNotificationServiceCompat(MainActivity.this);
        }
    }

    /**
     * Does not call the superclass. When a locale change was received it starts a new instance in
     * a cleared task and finishes this one, so the screen is rebuilt with resources for the new
     * locale.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (restartRequested) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }


    private void loadAdsInBackground() {
        if (AdHelper.hasAdConsent(this) && UtilsLib.isNetworkConnect(getContext())) {
            new Thread(() -> loadAllBanners()).run();
        }
    }

    /**
     * Starts four independent ad chains, each with its own retry counter and its own list of three
     * ad ids.
     */
    private void loadAllBanners() {
        loadMainBanner(getString(R.string.banner_id_main));
        loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_0));
        loadPageBanner(getString(R.string.banner_medium_ad_page_retry_0));
        loadGiftInterstitial(getString(R.string.inter_gift_retry0));
    }

    /**
     * Each failure hides the banner, detaches it from its parent and retries with the next id: a
     * first failure moves the counter 0 to 1 and loads retry_1, a second moves it 1 to 2 and loads
     * retry_2, and a third resets it to 0 and stops. AdPlacement.mainBanner is replaced by every
     * attempt.
     */
    private void loadMainBanner(final String adId) {
        if (AdHelper.hasAdConsent(this)) {
            AdPlacement.mainBanner = AdHelper.createBannerAd(getContext(), adId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AdPlacement.mainBanner != null) {
                        AdPlacement.mainBanner.setVisibility(View.GONE);
                    }

                    DebugLog.loge("\n---\nadsId: " + adId + "\ntryToReloadBannerAds: " + bannerRetryCount + "\n---");
                    if (bannerRetryCount < 2) {

                        if (AdPlacement.mainBanner != null && AdPlacement.mainBanner.getParent() != null) {
                            ((ViewGroup) AdPlacement.mainBanner.getParent()).removeView(AdPlacement.mainBanner);
                        }
                        bannerRetryCount++;
                        if (bannerRetryCount == 1) {
                            loadMainBanner(getString(R.string.banner_id_main_retry_1));
                        } else if (bannerRetryCount == 2) {
                            loadMainBanner(getString(R.string.banner_id_main_retry_2));
                        }
                    } else {
                        bannerRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    bannerRetryCount = 0;
                    if (AdPlacement.mainBanner != null) {
                        AdPlacement.mainBanner.setVisibility(View.VISIBLE);
                    }
                    // Only the main banner triggers refreshAdViews on load, so the current page
                    // and any open detail fragments place the new view.
                    refreshAdViews();
                }
            });
        }
    }


    /**
     * Uses the same three-id retry scheme as loadMainBanner. The loaded view is later attached
     * into the exit dialog by buildExitDialog, and no refresh is triggered on load.
     */
    private void loadDialogBanner(final String adId) {
        if (AdHelper.hasAdConsent(this) && UtilsLib.isNetworkConnect(getContext())) {
            AdPlacement.dialogBanner = AdHelper.createLargeBannerAd(getContext(), adId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AdPlacement.dialogBanner != null) {
                        AdPlacement.dialogBanner.setVisibility(View.GONE);
                    }

                    DebugLog.loge("\n---\nadsId: " + adId + "\ntryToReloadBannerDialogQuitApp: " + dialogBannerRetryCount + "\n---");
                    if (dialogBannerRetryCount < 2) {

                        if (AdPlacement.dialogBanner != null && AdPlacement.dialogBanner.getParent() != null) {
                            ((ViewGroup) AdPlacement.dialogBanner.getParent()).removeView(AdPlacement.dialogBanner);
                        }
                        dialogBannerRetryCount++;
                        if (dialogBannerRetryCount == 1) {
                            loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_1));
                        } else if (dialogBannerRetryCount == 2) {
                            loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_2));
                        }
                    } else {
                        dialogBannerRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    dialogBannerRetryCount = 0;
                    if (AdPlacement.dialogBanner != null) {
                        AdPlacement.dialogBanner.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Uses the same three-id retry scheme; AdPlacement.pageBanner is left for pages to pick up, as
     * nothing is refreshed here when it loads.
     */
    private void loadPageBanner(final String adId) {
        if (AdHelper.hasAdConsent(this) && UtilsLib.isNetworkConnect(getContext())) {
            AdPlacement.pageBanner = AdHelper.createLargeBannerAd(getContext(), adId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AdPlacement.pageBanner != null) {
                        AdPlacement.pageBanner.setVisibility(View.GONE);
                    }

                    DebugLog.loge("\n---\nadsId: " + adId + "\ntryToReloadBannerAdsPage: " + pageBannerRetryCount + "\n---");
                    if (pageBannerRetryCount < 2) {

                        if (AdPlacement.pageBanner != null && AdPlacement.pageBanner.getParent() != null) {
                            ((ViewGroup) AdPlacement.pageBanner.getParent()).removeView(AdPlacement.pageBanner);
                        }
                        pageBannerRetryCount++;
                        if (pageBannerRetryCount == 1) {
                            loadPageBanner(getString(R.string.banner_medium_ad_page_retry_1));
                        } else if (pageBannerRetryCount == 2) {
                            loadPageBanner(getString(R.string.banner_medium_ad_page_retry_2));
                        }
                    } else {
                        pageBannerRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    pageBannerRetryCount = 0;
                    if (AdPlacement.pageBanner != null) {
                        AdPlacement.pageBanner.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void loadGiftInterstitial(final String adId) {
        // The gift icon stays hidden until an interstitial has loaded (see onAdLoaded() below). During the
        // gift cooldown nothing is requested.
        giftImage.setVisibility(View.GONE);
        if (AdHelper.hasAdConsent(this) && UtilsLib.isNetworkConnect(getContext())) {
            if (!PreferenceHelper.canShowAdsGift(getContext())) {
                DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
                return;
            }
            AdPlacement.giftInterstitial = AdHelper.createInterstitialAd(getContext(), adId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    DebugLog.loge("\n---\nadsId: " + adId + "\ntryToReloadInterstitialGift: " + giftRetryCount + "\n---");
                    if (giftRetryCount < 2) {

                        giftRetryCount++;
                        if (giftRetryCount == 1) {
                            loadGiftInterstitial(getString(R.string.inter_gift_retry1));
                        } else if (giftRetryCount == 2) {
                            loadGiftInterstitial(getString(R.string.inter_gift_retry2));
                        }
                    } else {
                        // After the third failure the interstitial reference is dropped and the
                        // counter resets, so the gift icon stays hidden until a later load
                        // succeeds.
                        AdPlacement.giftInterstitial = null;
                        giftRetryCount = 0;
                        giftImage.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // Records when the gift ad opened, through PreferenceHelper, the same helper
                    // whose canShowAdsGift check gates new requests above.
                    PreferenceHelper.saveTimeShowAdsGift(getContext(), System.currentTimeMillis());
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdLoaded() {
                    // The icon becomes visible only here, so a tap on it always has a loaded ad
                    // behind it unless it has since been shown.
                    giftImage.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        }
    }

    /**
     * Returns silently when offline, without consent, or when the ad is missing or not loaded;
     * after showing, the icon is hidden.
     */
    public void showGiftInterstitial() {
        if (!AdHelper.hasAdConsent(this) || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        if (AdPlacement.giftInterstitial != null && AdHelper.hasAdConsent(this)) {
            if (AdPlacement.giftInterstitial.isLoaded()) {
                AdPlacement.giftInterstitial.show();
                giftImage.setVisibility(View.GONE);
                return;
            }
        }
    }


    private int bannerRetryCount = 0;
    private int pageBannerRetryCount = 0;
    private int dialogBannerRetryCount = 0;
    private int giftRetryTotal = 0;
    private int openAppRetryCount = 0;

    /**
     * Initializes MobileAds and mutes ad audio before each attempt. During the cooldown it ends
     * the splash at once; without consent it also ends the splash.
     */
    private void loadOpenAppInterstitial(final String adId) {
        if (AdHelper.hasAdConsent(this)) {
            MobileAds.initialize(this);
            MobileAds.setAppMuted(true);
            if (!PreferenceHelper.canShowAdsOPA(getContext())) {
                DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
                hideSplash();
                return;
            }
            // State 0 marks an outstanding or loaded but unshown ad; handleBackPress shows such an
            // ad on exit only in this state.
            openAppAdState = 0;
            openAppAd = AdHelper.createInterstitialAd(
                    getContext(),
                    adId,
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {

                            super.onAdFailedToLoad(errorCode);
                            DebugLog.loge("\n---\nadsId: " + adId + "\ntryToReloadInterstitialOPA: " + openAppRetryCount + "\n---");
                            // Retries move through retry_1 and retry_2 just like the banners.
                            // After the third failure the ad is dropped and the splash ends,
                            // unless the timer or a shown ad has already ended it.
                            if (openAppRetryCount < 2) {

                                openAppRetryCount++;
                                if (openAppRetryCount == 1) {
                                    loadOpenAppInterstitial(getString(R.string.interstitial_open_app_retry_1));
                                } else if (openAppRetryCount == 2) {
                                    loadOpenAppInterstitial(getString(R.string.interstitial_open_app_retry_2));
                                }
                            } else {
                                openAppAd = null;
                                openAppRetryCount = 0;
                                if (!MainActivity.this.adsFinished) {
                                    hideSplash();
                                }
                            }
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            PreferenceHelper.saveTimeShowAdsOPA(getContext(), System.currentTimeMillis());
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            // Example: the ad loads at 3 s, so it is shown over the splash and the
                            // 4.5 s timer does nothing. If it loads at 5 s the timer has already
                            // set adsFinished, so it is kept with state 0 for later use on back
                            // press.
                            if (!MainActivity.this.adsFinished) {

                                MainActivity.this.adsFinished = true;
                                openAppAdState = 1;
                                openAppAd.show();
                                openAppAdShown = true;
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            // Each ad instance is shown once, so the reference is dropped on
                            // close; state 1 finishes the splash and state 2 continues the exit
                            // flow.
                            openAppAd = null;
                            if (openAppAdState == 1) {
                                hideSplash();
                            } else if (openAppAdState == 2) {
                                showExitDialog();
                            }
                        }
                    });
        } else {
            hideSplash();
        }
    }

    /**
     * Asks the current pager page and each detail fragment that exists to show their banners
     * again.
     */
    private void refreshAdViews() {
        if (pagerAdapter != null && viewPager != null) {
            pagerAdapter.refreshFragment(viewPager.getCurrentItem());
        }
        if (hourlyFragment != null) {
            hourlyFragment.showBanners();
        }
        if (hourlyListFragment != null) {
            hourlyListFragment.showBanner();
        }

        if (dailyFragment != null) {
            dailyFragment.showBanner();
        }
    }

    /**
     * Every way the splash ends passes through here, so location setup, the lock service, the
     * settings intent and the pro-version prompt all wait for the splash.
     */
    private void hideSplash() {
        // Setting adsFinished here is what makes the later timer and a late ad failure skip a
        // second pass, so checkLocationSetup runs once per splash.
        adsFinished = true;
        splashView.setVisibility(View.GONE);
        mProgressLoading.setVisibility(View.GONE);
        checkLocationSetup();
    }

    /**
     * Shows the splash and the loading overlay; handleBackPress ignores back while that overlay is
     * visible.
     */
    private void showSplash() {
        splashView.setVisibility(View.VISIBLE);
        mProgressLoading.setVisibility(View.VISIBLE);
        adsFinished = false;
        //hide splash panel if ads not shown
        new Handler().postDelayed(() -> hideSplashIfNotShown(), splashDelay);
    }

    private void hideSplashIfNotShown() {
        if (adsFinished) return;
        hideSplash();
    }

    /**
     * Checks only the GPS provider, so a device with network-only location reports false.
     */
    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * Not cancelable. Settings opens the location source screen with request code 116; Cancel runs
     * an IP lookup when the user asked for location with the icon, and otherwise enqueues
     * LocationService anyway.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.title_gps_settings);
        alertDialog.setMessage(R.string.msg_gps_settings);
        alertDialog.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 116);
            }
        });
        alertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (locationRequested) {
                    requestLocationIp(true);
                } else {
                    LocationService.enqueueWork(MainActivity.this, new Intent(MainActivity.this, LocationService.class));
                }
                dialog.dismiss();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, is treated as a denial in
        // both cases.
        switch (requestCode) {
            case 1010:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // The phone-state toast appears only when the system would show a rationale,
                    // that is after a plain denial; with "don't ask again" it stays silent.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                        UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                    }
                }
                break;
            case 1004:
                // On grant it repeats checkLocationSetup's GPS branch, storing the first-settings
                // flag as false; on denial it drops the location request and falls back to an IP
                // lookup.
                boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isGranted) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    } else {
                        startLocationService();
                    }
                } else {
                    locationRequested = false;
                    requestLocationIp(true);
                }
                break;
        }
    }


    /**
     * Opens Wi-Fi settings with request code 115 and returns true only when there is no connected
     * active network; online it does nothing and returns false.
     */
    public boolean openWifiSettingsIfOffline() {
        NetworkInfo netinfo = connectivityManager.getActiveNetworkInfo();
        if (netinfo == null || !netinfo.isConnected()) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(intent, 115);
            return true;
        }
        return false;
    }

    /**
     * Keeps the lock-screen service in step with the stored preference each time the splash ends.
     */
    private void updateLockScreenService() {
        if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", MainActivity.this)) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    /**
     * After starting the service it posts a phone-state permission request, made only when that
     * permission is missing.
     */
    private void startLockScreenService() {
        startService(new Intent(MainActivity.this, ServiceLockScreen.class));
        new Handler().postDelayed(() -> requestPhoneStatePermissionIfNeeded(), 0);
    }

    private void requestPhoneStatePermissionIfNeeded() {
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    private void stopLockScreenService() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    /**
     * Closes any earlier progress dialog first, so at most one is referenced; the new one can be
     * cancelled by back or an outside tap, and any exception while showing it is printed and
     * ignored.
     */
    private void showProgressDialog(String message) {
        try {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds addressList from stored addresses plus the ad entry. In current-location mode it
     * starts an IP lookup when online and the current address or its geometry is missing, and
     * shows the network dialog when offline.
     */
    private void loadAddressesAndLocation() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getContext()));
        appendAdAddress(addressList);
        hasCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        if (UtilsLib.isNetworkConnect(this) && hasCurrentLocation) {
            final Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                requestLocationIp(true);
            }
        } else if (hasCurrentLocation) {
            showNetworkSettingsDialog();
        }
    }

    /**
     * Does nothing while the detector is already locating, when offline, or when current-location
     * mode is off. Results tagged CURRENT_LOCATION_IP are handled in onSuccess and onError.
     */
    private void requestLocationIp(boolean isShowDialog) {
        if (locationHelper.isLocating()) return;
        if (UtilsLib.isNetworkConnect(this)) {
            if (!preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this)) {
                return;
            }
            DebugLog.loge("requestLocationIP");
            if (isShowDialog) {
                showProgressDialog(getString(R.string.alert_detecting_data));
            }
            locationHelper.detectLocation(getContext());
        }
    }

    /**
     * Kept in the dialog field so connectivityReceiver, refreshLocationOnResume and the 115 result
     * can dismiss it when the network returns. Cancel drops any pending location request.
     */
    private void showNetworkSettingsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.network_not_found);
        alertDialog.setMessage(R.string.msg_network_setttings);
        alertDialog.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openWifiSettingsIfOffline();
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                locationRequested = false;
                dialog.dismiss();
            }
        });
        alertDialog.setCancelable(false);
        dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Builds a new adapter over addressList each time and reattaches the indicator and page
     * listener. Every caller in this class has just run appendAdAddress, so the list holds at
     * least the ad entry and get(0) has an element.
     */
    private void setupPager() {
        try {
            pagerAdapter = new AddressPagerAdapter(getSupportFragmentManager(), addressList);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);
            final float density = getResources().getDisplayMetrics().density;
            // The indicator radius is 5 dp in pixels; for example, a density of 3.0 gives 15 px.
            pageIndicator.setRadius(5 * density);
            pageChangeListener = new PageChangeListener(viewPager, pagerAdapter, addressList);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // With two or more entries the pager opens on page 1; with only one entry that page's
            // fragment is told its address directly.
            if (addressList.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
            setTitleText(addressList.get(0).getFormatted_address());
            if (addressList.size() == 1) {
                pagerAdapter.updateFragmentAddress(0);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Selects the first address whose formatted name matches ignoring case. A null value matches
     * nothing, and any exception, such as a null formatted address in the list, is printed and
     * ignored.
     */
    private void selectAddressByName(final String value) {
        try {
            if (viewPager == null) {
                return;
            }
            for (int i = 0; i < addressList.size(); i++) {
                if (addressList.get(i).getFormatted_address().equalsIgnoreCase(value)) {
                    // page 0 is reserved, so address i sits on page i + 1
                    viewPager.setCurrentItem(i + 1);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves or adds the ad entry in the caller's list first, then copies it into addressList. For
     * a null argument, appendAdAddress works on a local list only, and the null check below skips
     * the update.
     */
    public void setAddressList(ArrayList<Address> addressList) {
        appendAdAddress(addressList);
        if (addressList != null) {
            this.addressList.clear();
            this.addressList.addAll(addressList);
            setupPager();
            if (hasWidget) {
                selectAddressByName(widgetLocation);
            }
        }
    }

    /**
     * Reads the widget extras, finds views, sets up the toolbar and drawer, and posts the address
     * load and pager setup so they run after onCreate has finished.
     */
    private void initViews() {
        boolean hasCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        viewPager = findViewById(R.id.pager);
        pageIndicator = findViewById(R.id.indicatorHome);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAddressesAndLocation();
                setupPager();
                if (hasWidget) {
                    selectAddressByName(widgetLocation);
                }
            }
        }, 0);
        splashView = findViewById(R.id.rl_splash);
        locationLayout = findViewById(R.id.llLocation);
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        final View drawerView = findViewById(R.id.navigation_drawer);
        optionLayout = findViewById(R.id.rl_option_home);
        titleLayout = findViewById(R.id.llTitleToolbar);
        homeImage = findViewById(R.id.ivHome);
        locationImage = findViewById(R.id.ivLocation);
        giftImage = findViewById(R.id.iv_gift_home);
        lockImage = findViewById(R.id.iv_lock_home);
        lockLayout = findViewById(R.id.ll_lock_home);
        lockTextView = findViewById(R.id.tv_lock_home);
        toolbar = findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleView = toolbar.findViewById(R.id.tvTitle);
        // The title starts as the advertisement label and is replaced by setupPager with the first
        // address's name.
        titleView.setText(getString(R.string.txt_advertisement));
        titleView.setSelected(true);
        giftImage.setVisibility(View.GONE);
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setLockSettingsListener(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int width = displayMetrics.widthPixels;
        assert drawerView != null;
        // The drawer takes 80% of the screen width; for example, a 1080 px wide screen gives 864
        // px, using integer division.
        drawerView.getLayoutParams().width = width * 8 / 10;
        if (hasCurrentLocation) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.VISIBLE);
        navigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                drawerLayout,
                toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Makes the pager not clickable while the drawer is open and clickable again when it
        // closes.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }
        });

        MainActivity activity = this;
        toolbar.setNavigationOnClickListener(view -> activity.onNavigationClick(view));
        // Ignored while the drawer is open. Online, it opens MyLocationActivity with request code
        // 110 and locks the drawer closed; offline, it shows the network dialog.
        titleLayout.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    return;
                }
                if (UtilsLib.isNetworkConnect(MainActivity.this)) {
                    Intent MyLocationIntent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(MyLocationIntent, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkSettingsDialog();
                }
            }
        });

        assert locationLayout != null;
        locationImage.setOnClickListener(view -> activity.onLocationClick(view));
        giftImage.setOnClickListener(view -> activity.onGiftClick(view));
        lockLayout.setOnClickListener(view -> activity.onLockClick(view));
        updateLockIcon();
    }

    private void onNavigationClick(View view) {
        goBackInNavigation();
    }

    /**
     * Clears hasWidget so a later location result does not jump to the widget's city, and sets
     * locationRequested so the result moves the pager to page 1 instead.
     */
    private void onLocationClick(View view) {
        hasWidget = false;
        locationRequested = true;
        if (UtilsLib.isNetworkConnect(MainActivity.this)) {
            // Online, the steps run in order: permission, then GPS, then a progress dialog and the
            // location service. Missing permission requests it, GPS off shows the settings dialog,
            // and offline shows the network dialog.
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (isGpsEnabled()) {
                    showProgressDialog(getString(R.string.alert_detecting_data));
                    startLocationService();
                } else {
                    showGpsSettingsDialog();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        } else {
            showNetworkSettingsDialog();
        }
    }

    /**
     * Online, it shows the gift ad if one is loaded; offline, it opens Wi-Fi settings.
     */
    private void onGiftClick(View view) {
        if (UtilsLib.isNetworkConnect(getContext())) {
            showGiftInterstitial();
        } else {
            openWifiSettingsIfOffline();
        }
    }

    /**
     * lockListener must have been set through setLockListener first, since both branches that
     * change the state call it.
     */
    private void onLockClick(View v) {
        lockScreenEnabled = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        AdPlacement.lockHandled = false;
        if (!lockScreenEnabled) {
            // Enabling needs overlay permission; without it the permission is requested and
            // nothing is stored. onActivityResult's 1102 branch runs the same enable steps once
            // the permission is present.
            if (WeatherUtils.hasOverlayPermission(this)) {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockSettingsChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
            } else {
                WeatherUtils.requestOverlayPermission(this);
            }
        } else {
            showLockOffDialog();
        }
    }


    public TextView getLockTextView() {
        return lockTextView;
    }

    public View getAddLocationView() {
        return locationLayout;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finishOnce();
        return super.onSupportNavigateUp();
    }

    /**
     * Not cancelable. Turn off stores false, swaps the icon, notifies the listener and stops the
     * service; Keep leaves everything as it is.
     */
    private void showLockOffDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.txt_off_lock_screen);
        alertDialog.setPositiveButton(getString(R.string.txt_turn_off), (dialog, which) -> onLockOffConfirmed(dialog, which));
        alertDialog.setNegativeButton(getString(R.string.txt_keep), (dialog, which) -> onLockOffKept(dialog, which));
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void onLockOffConfirmed(DialogInterface dialog, int which) {
        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
        lockImage.setImageResource(R.drawable.ic_unlock_home);
        lockListener.onLockSettingsChanged(false, "LOCK_HOME");
        stopLockScreenService();
    }

    private static void onLockOffKept(DialogInterface dialog, int which) {
    }

    /**
     * Sets the lock icon from the stored preference, not from the lockScreenEnabled field alone.
     */
    private void updateLockIcon() {
        lockScreenEnabled = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        if (lockScreenEnabled) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    public void setLocationClickable(boolean isClickable) {
        locationLayout.setClickable(isClickable);
        titleLayout.setClickable(isClickable);
    }

    public void setHeaderIcon(Drawable resIcon) {
        toolbar.setNavigationIcon(resIcon);
    }

    /**
     * titleText keeps the last title so back navigation can restore it after detail screens change
     * the header.
     */
    public void setTitleText(String text) {
        titleView.setText(text);
        scrollTitleOnce();
        titleText = text;
    }

    /**
     * Shows the title ellipsized, then switches it to a marquee after 3 s. Each call removes the
     * pending switch first, so a quick series of titles restarts the 3 s wait.
     */
    public void scrollTitleOnce() {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(marqueeRunnable);
        handler.postDelayed(marqueeRunnable, 3000L);
    }

    /**
     * A repeat limit of -1 makes the marquee scroll without end; it scrolls because initViews
     * marks titleView as selected.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };

    /**
     * Hides the pager, location icon and option bar behind a plain header background;
     * handleBackPress and goBackInNavigation make the pager and option bar visible again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setHeaderBackground(int resId) {
        homeImage.setBackgroundResource(resId);
        locationImage.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        optionLayout.setVisibility(View.GONE);
    }

    /**
     * With false it restores the last image set through setHeaderImage, or bg1 when none has been
     * set; with true it uses the search background.
     */
    public void setHeaderBackgroundFlag(boolean showSearchBackground) {
        if (!showSearchBackground) {
            if (backgroundRes != 0) {
                homeImage.setBackgroundResource(backgroundRes);
            } else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * The chosen resource is also stored in backgroundRes, so setHeaderBackgroundFlag(false) and
     * goBackInNavigation restore it later; extreme weather stores nobg.
     */
    public void setHeaderImage(int resId, boolean isExtreme) {
        if (isExtreme) {
            backgroundRes = R.drawable.nobg;
            homeImage.setImageResource(R.drawable.nobg);
        } else {
            backgroundRes = resId;
            homeImage.setImageResource(resId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean hasCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        // Back from Wi-Fi settings. Online, it dismisses the network dialog, may show the GPS
        // dialog on a first run, and then refreshes the page, starts the service or runs an IP
        // lookup. Offline, it shows the network dialog again.
        if (requestCode == 115) {
            Address addressTemp = ApplicationModules.getCurrentAddress(this);
            if (UtilsLib.isNetworkConnect(this)) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(getContext()) && hasCurrentLocation && !isGpsEnabled() && firstSettings) {
                    showGpsSettingsDialog();
                }

                // Groups as (current address has geometry) or (not in current-location mode);
                // either case only refreshes the current page's fragment.
                if (addressTemp != null && addressTemp.getGeometry() != null || !hasCurrentLocation) {
                    if (pagerAdapter != null) {
                        pagerAdapter.updateFragmentAddress(viewPager.getCurrentItem());
                    }
                } else if (WeatherUtils.isLocationAvailable(getContext()) && RuntimePermissions.checkAccessLocationPermission(getContext())) {
                    startLocationService();
                } else {
                    requestLocationIp(true);
                }
            } else {
                showNetworkSettingsDialog();
            }
        }
        // Back from the locations screen: the header is reset, the list and pager are rebuilt when
        // the list changed, and a returned address name is selected.
        if (resultCode == RESULT_OK && requestCode == 110) {
            resetHeader();
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                setupPager();
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddressByName(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }
        // Back from location settings: with GPS now on it shows progress and starts the service;
        // otherwise it tries an IP lookup, which does nothing outside current-location mode.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                startLocationService();
            } else {
                requestLocationIp(true);
            }
        }

        // With overlay permission present it enables the lock screen exactly as onLockClick does;
        // without it the listener is told it is off. In both cases the icon is then reloaded from
        // preferences.
        if (requestCode == 1102) {
            if (!WeatherUtils.hasOverlayPermission(MainActivity.this)) {
                lockListener.onLockSettingsChanged(false, "LOCK_HOME");
            } else {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockSettingsChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
            }
            updateLockIcon();
        }
        // Back from RadarActivity: acts only when ADDRESS_NAME is present, reloading addresses
        // first if the list changed and then selecting that name.
        if (resultCode == RESULT_OK && requestCode == 888) {
            if (data.getExtras() != null) {
                if (data.getExtras().containsKey("ADDRESS_NAME")) {
                    if (data.getExtras().containsKey("KEY_ADDRESS_LIST_BE_CHANGED")) {
                        reloadAddresses();
                        setupPager();
                    }
                    selectAddressByName(data.getExtras().getString("ADDRESS_NAME"));
                }
            }
        }
    }


    /**
     * Only the first entry is checked as the current address; if it has no geometry an IP lookup
     * starts with a progress dialog.
     */
    private void reloadAddresses() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getContext()));
        appendAdAddress(addressList);
        // load location
        if (!addressList.isEmpty() && addressList.get(0).isCurrentAddress) {
            if (addressList.get(0).getGeometry() == null)
                requestLocationIp(true);
        }
    }

    /**
     * Sets the field to null after dismissing, so repeated calls are harmless no-ops.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the list from Preference rather than ApplicationModules; when that returns null, the
     * current entries are kept and only the ad entry is moved or added.
     */
    private void loadSavedAddresses() {
        try {
            dismissProgressDialog();
            ArrayList<Address> addresses = Preference.getAddressList(MainActivity.this);
            if (addresses != null) {
                this.addressList.clear();
                this.addressList.addAll(addresses);
            }
            appendAdAddress(addressList);
            setupPager();
        } catch (Exception ignored) {
        }
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        dismissProgressDialog();
    }

    /**
     * Acts only on IP-lookup errors while the activity is alive. When no earlier address with
     * geometry was saved, it falls back to the stored list and shows the error; otherwise it stays
     * silent and keeps the current pages.
     */
    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {
        super.onError(requestType, errorCode, errorMessage);
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)
                && running) {
            dismissProgressDialog();
            Type type = new com.google.gson.reflect.TypeToken<Address>() {
            }.getType();
            Address oldAddress = (Address) preferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, getContext());
            if (oldAddress == null || oldAddress.getGeometry() == null) {
                loadSavedAddresses();
                UtilsLib.showToast(this, errorMessage);
            }
        }

    }


    /**
     * Accepts only IP-lookup responses that contain the text country_code. Any running parse task
     * is cancelled, so only the latest response updates the list.
     */
    @Override
    public void onSuccess(final RequestType requestType, final String response, String extra) {
        super.onSuccess(requestType, response, extra);
        try {
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP)
                    && running && response.contains("country_code")) {
                locationImage.setVisibility(View.VISIBLE);
                if (locationIpTask != null) {
                    locationIpTask.cancel(true);
                    locationIpTask = null;
                }
                locationIpTask = new LocationIpTask(response);
                locationIpTask.execute("");
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Parses in two steps, first into a JsonObject and then into LocationNetwork; malformed JSON
     * returns null, which LocationIpTask handles with its fallback name.
     */
    private LocationNetwork parseLocationJson(String response) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            JsonObject jsonElement = gson.fromJson(response, JsonObject.class);
            Type classType = new com.google.gson.reflect.TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(jsonElement, classType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces whatever is in fragment_container. A commit after the state is saved throws
     * IllegalStateException, which is caught here, so the fragment is then silently not shown.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception ignored) {
        }
    }

    private void showOpenAppAdEveryThirdTime() {
        if (!AdHelper.hasAdConsent(this)) {
            return;
        }
        // The open-app interstitial is reused here. It shows when the counter is 0, 3, 6 and so
        // on, so on the 1st, 4th and 7th call. It only shows when that ad exists and its isLoaded() check
        // passes. The counter advances on every call, shown or not.
        if ((adShowCounter == 0 || adShowCounter % 3 == 0) && openAppAd != null && openAppAd.isLoaded()) {
            openAppAd.show();
            adPending = true;
        }
        adShowCounter++;
    }

    /**
     * Synchronized so that two back requests in a row run handleBackPress one at a time.
     */
    @Override
    public synchronized void finishOnce() {
        handleBackPress();
    }

    /**
     * Back is handled in priority order: ignored while the splash overlay shows, then a detail
     * fragment is popped, then the drawer is closed, and otherwise the exit flow starts.
     */
    public void handleBackPress() {
        try {
            if (mProgressLoading != null && mProgressLoading.getVisibility() == View.VISIBLE) {
                return;
            }
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                try {
                    hourlyFragment = null;
                    hourlyListFragment = null;
                    dailyFragment = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                showOpenAppAdEveryThirdTime();
                UtilsLib.hideKeyboard(this, getWindow().getDecorView());
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                setHeaderBackgroundFlag(false);
                setTitleText(titleText);
                setHeaderIcon(getResources().getDrawable(R.drawable.ic_menu));
                resetHeader();
                optionLayout.setVisibility(View.VISIBLE);
                setHeaderUnclickable(false);
                if (pagerAdapter != null && viewPager != null) {
                    pagerAdapter.refreshFragment(viewPager.getCurrentItem());
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                // An open-app ad still unshown from startup is shown before exiting with state 2,
                // so its onAdClosed opens the exit dialog.
                if (openAppAd != null && openAppAdState == 0
                        && AdHelper.hasAdConsent(this)) {
                    if (openAppAd.isLoaded()) {
                        openAppAdState = 2;
                        openAppAd.show();
                        return;
                    }
                }
                // When ExitAppHelper shows nothing, this class's own exit dialog is used;
                // otherwise exitRunnable polls for its confirmation.
                if (!ExitAppHelper.showExitDialog(this, 1, AdPlacement.exitAdId, getString(R.string.app_name))) {
                    getSharedPreferences(
                            "com.evlelor.weather.live.local.EXIT_APP_PREF", Context.MODE_PRIVATE
                    );
                    showExitDialog();
                    return;
                }
                waitForExitConfirmation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the 100 ms polling; exitRunnable reposts itself until ExitAppHelper reports that exit
     * was confirmed.
     */
    private void waitForExitConfirmation() {
        delayHandler.postDelayed(exitRunnable, 100);
    }

    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ExitAppHelper.isExitConfirmed()) {
                delayHandler.postDelayed(this, 100);
            } else {
                // Resets the shared confirmation flag before finishing, removes any queued post,
                // and sets both the runnable and the handler fields to null.
                ExitAppHelper.setExitConfirmed(false);

                delayHandler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                delayHandler = null;
                finish();
            }
        }
    };

    /**
     * Re-enables the title and shows the location icon only in current-location mode.
     */
    private void resetHeader() {
        titleLayout.setEnabled(true);
        boolean hasCurrLoc = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        if (hasCurrLoc) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }


    /**
     * Yes and No both disable future prompts, and Yes also opens RemoveAdsActivity; Later sets
     * nothing, so counting goes on.
     */
    private void showProVersionDialog() {
        try {
            MainActivity activity = this;
            new MaterialDialog.Builder(this).content(R.string.iap_help2)
                    .neutralText(getString(R.string.lbl_later))
                    .positiveText(getString(R.string.btn_yes))
                    .onPositive((dialog, which) -> activity.onProVersionYes(dialog, which))
                    .negativeText(getString(R.string.lbl_no_thanks))
                    .onNegative((dialog, which) -> activity.onProVersionNo(dialog, which))
                    .build().show();
        } catch (Exception ignored) {

        }
    }

    private void onProVersionYes(MaterialDialog dialog, DialogAction which) {
        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
        ActivityUtils.startActivity(getContext(), RemoveAdsActivity.class);
    }

    private void onProVersionNo(MaterialDialog dialog, DialogAction which) {
        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
    }

    /**
     * Puts the dialog banner loaded at startup into the exit dialog's ad container. Yes finishes
     * the activity after 150 ms; No just cancels the dialog.
     */
    private void buildExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        View view = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);
        AdHelper.attachAdView(MainActivity.this,
                view.findViewById(R.id.ll_ads_container_exit), AdPlacement.dialogBanner);

        builder.setView(view);
        builder.setPositiveButton(R.string.btn_yes, (dialog, which) -> onExitConfirmed(dialog, which));
        builder.setNegativeButton(R.string.btn_no, (dialog, which) -> onExitCancelled(dialog, which));
        this.exitDialog = builder.create();
        this.exitDialog.show();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        exitDialog.dismiss();
        finishWithDelay();
    }

    private static void onExitCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void finishWithDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * Toolbar navigation. popBackStack is asynchronous, so the count read afterwards still
     * includes the popped entry. Example: with 2 entries the count is still 2, so the back icon
     * stays; with 1 entry the menu icon and main header return. With no fragments it opens or
     * closes the drawer.
     */
    public void goBackInNavigation() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                homeImage.setBackgroundResource(backgroundRes);
                UtilsLib.hideKeyboard(this, getWindow().getDecorView());
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setHeaderIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHeaderBackgroundFlag(false);
                    setHeaderIcon(getResources().getDrawable(R.drawable.ic_menu));
                    resetHeader();
                    setTitleText(titleText);
                    setHeaderUnclickable(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Position 0 opens the locations screen when online, position 1 jumps to page 1, and position
     * 2 does nothing.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        switch (position) {
            case 0:
                if (UtilsLib.isNetworkConnect(MainActivity.this)) {
                    Intent MyLocationIntent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(MyLocationIntent, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkSettingsDialog();
                }
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
            case 2:
                break;
        }
    }

    /**
     * Opens the locations screen without the network check that the title click and the drawer
     * item 0 make.
     */
    public void openMyLocation() {
        Intent MyLocationIntent = new Intent(MainActivity.this, MyLocationActivity.class);
        startActivityForResult(MyLocationIntent, 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * true makes the header not clickable, false makes it clickable.
     */
    public void setHeaderUnclickable(boolean unclickable) {
        if (unclickable) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    /**
     * Moves the first ad entry to the end, or adds a new one when none exists. Example: [A, Ad, B]
     * becomes [A, B, Ad], and [A] becomes [A, Ad]. A second ad entry stays where it is; a null
     * argument only fills a local list.
     */
    private void appendAdAddress(ArrayList<Address> addresses) {
        try {
            if (addresses == null) {
                addresses = new ArrayList<>();
            }
            Address adviewAddress = null;
            for (int i = 0; i < addresses.size(); i++) {
                Address item = addresses.get(i);
                if (item.isAdView()) {
                    adviewAddress = item;
                    addresses.remove(i);
                    break;
                }
            }
            if (adviewAddress != null) {
                addresses.add(adviewAddress);
            } else {
                adviewAddress = new Address(getString(R.string.txt_advertisement), true);
                addresses.add(adviewAddress);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Called back by NavigationDrawerFragment, registered in initViews, to keep the home lock icon
     * matching the drawer's lock setting.
     */
    @Override
    public void onLockSettingsChanged(boolean isEnable, String action) {
        if (isEnable) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    public void setLockListener(LockSettingsListener listener) {
        lockListener = listener;
    }

    /**
     * An intent with the DETECT_LOCATION extra starts an IP lookup; any other intent cancels an
     * earlier AddressLoadTask and rebuilds the list from stored addresses.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null
                    && intent.getExtras().containsKey("DETECT_LOCATION")) {
                requestLocationIp(true);
            } else {
                if (addressLoadTask != null) {
                    addressLoadTask.cancel(true);
                    addressLoadTask = null;
                }
                addressLoadTask = new AddressLoadTask();
                addressLoadTask.execute("");
            }
        }
    };

    /**
     * Only records the change; the relaunch happens in onRestoreInstanceState.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartRequested = true;
        }
    };

    /**
     * Reloads the lock icon and the drawer's lock state from the stored preference whenever the
     * unlock action is broadcast.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isEnable = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
            if (isEnable) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }
            if (navigationDrawerFragment != null) {
                navigationDrawerFragment.updateLockState();
            }
        }
    };

    private static void ignoreResult(Boolean result) {
    }

    private static void logError(Throwable throwable) {
        DebugLog.loge(throwable.getMessage());
    }

    /**
     * Works on an io thread and delivers on the main thread; a successful result is ignored and a
     * failure is only logged.
     */
    public void loadFamousCities() {
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> ensureFamousCities(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> ignoreResult(response),
                        failure -> logError(failure));
    }

    /**
     * Seeds the famous-city store from the Famous_Cities asset only when it is empty. The
     * onComplete that follows onError is dropped by RxJava after the stream has ended.
     */
    private void ensureFamousCities(ObservableEmitter<Boolean> emitter) {
        try {
            List<FamousCity> famousCities = ApplicationModules.getInstance().getFamousCities(this);
            if (famousCities == null || famousCities.isEmpty()) {
                String source = WeatherUtils.readFromAssets(this, "Famous_Cities");
                CityHelper.saveFamousCities(this, source);
            }
            emitter.onNext(true);

        } catch (Exception e) {
            e.printStackTrace();
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    /**
     * Maps the current page to a list index through the adapter and refills an empty list first.
     * Missing geometry is replaced by 0,0. The last index or an ad entry falls back to the first
     * address; for example, [Home, Work, Ad] at index 2 opens Home.
     */
    public void openRadarForAddress() {
        if (pagerAdapter != null) {
            try {
                int addressIndex = pagerAdapter.getAddressIndex(viewPager.getCurrentItem());
                if (addressList != null && addressList.size() == 0) {
                    List<Address> addressList = ApplicationModules.getAddressList(getContext());
                    MainActivity.this.addressList.clear();
                    MainActivity.this.addressList.addAll(addressList);
                    appendAdAddress(MainActivity.this.addressList);
                }
                Address address = addressList.get(addressIndex);
                if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                    if (address == null) {
                        address = new Address();
                    }
                    Location location = new Location(0, 0);
                    Geometry geometry = new Geometry(location);
                    address.setGeometry(geometry);
                }
                String name = "";
                try {
                    name = addressList.get(addressIndex).getFormatted_address();

                    if (addressIndex == addressList.size() - 1 || (address.isAdView() && addressList.size() >= 2)) {
                        address = addressList.get(0);
                        name = addressList.get(0).getFormatted_address();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(getContext(), RadarActivity.class);
                intent.putExtra("ADDRESS_NAME", name);
                intent.putExtra("ADDRESS_LAT", address.getGeometry().getLocation().getLat());
                intent.putExtra("ADDRESS_LNG", address.getGeometry().getLocation().getLng());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivityForResult(intent, 888);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * doInBackground does no work, so onPostExecute rebuilds the list on the main thread. Unlike
     * LocationIpTask, it leaves locationRequested set.
     */
    private class AddressLoadTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            dismissProgressDialog();

        }

        @Override
        protected Boolean doInBackground(String[] params) {
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            synchronized (syncKey) {
                // The pager's list changes on the main thread, right before the pager is told.
                List<Address> addresses = ApplicationModules
                        .getAddressList(getContext());
                MainActivity.this.addressList.clear();
                MainActivity.this.addressList.addAll(addresses);
                appendAdAddress(MainActivity.this.addressList);
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                if (viewPager != null) {
                    // After a requested location, page 1 is selected so the user sees the newly
                    // found place.
                    if (addressList.size() >= 2
                            && locationRequested) {
                        viewPager.setCurrentItem(1);
                    }
                }

                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.updateFragmentAddress(1);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Turns an IP-lookup JSON response into the current address, saves it under
     * KEY_OBJECT_ADDRESS, and then rebuilds the pager on the main thread.
     */
    private class LocationIpTask extends AsyncTask<String, Void, Boolean> {

        private LocationNetwork locationNetwork;
        private String jsonText;

        LocationIpTask(String json) {
            jsonText = json;
        }

        @Override
        protected Boolean doInBackground(String[] params) {
            locationNetwork = parseLocationJson(jsonText);
            Address current = ApplicationModules.getCurrentAddress(getContext());
            if (current == null) {
                current = new Address();
            }
            try {
                // The name joins city and country with a bare comma; for example, a city of Paris
                // and a country of France give Paris,France.
                current.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                Geometry geometry = new Geometry(new Location(locationNetwork.getLatitude(),
                        locationNetwork.getLongitude()));
                current.setGeometry(geometry);
                preferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", getContext());
            } catch (Exception e) {
                if (current.getFormatted_address() == null || current.getFormatted_address().isEmpty()) {
                    current.setFormatted_address(getString(R.string.txt_current_location));
                }
            }
            // Flags current-location weather for refresh whether or not parsing succeeded.
            preferenceHelper.saveKeyWeatherDataCurAllChange(MainActivity.this.getContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            dismissProgressDialog();
            synchronized (syncKey) {
                List<Address> addresses = ApplicationModules.getAddressList(getContext());
                MainActivity.this.addressList.clear();
                MainActivity.this.addressList.addAll(addresses);
                appendAdAddress(MainActivity.this.addressList);
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                if (viewPager != null) {
                    if (addressList.size() >= 2
                            && locationRequested) {
                        // Clears the request here so a later refresh does not jump to page 1
                        // again.
                        locationRequested = false;
                        viewPager.setCurrentItem(1);
                    }
                }

                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.updateFragmentAddress(1);
                }
                if (hasWidget) {
                    selectAddressByName(widgetLocation);
                }
            }
            //save country, when the reply parsed
            if (locationNetwork != null) {
                CityHelper.saveCountry(MainActivity.this, locationNetwork.getCountry());
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

    }


}
