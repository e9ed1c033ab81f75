/*
 * Shows a full-screen weather lock screen as windows that this service adds over other apps.
 * onCreate inflates the layout, then checkOverlayAndShow adds the windows when overlay permission
 * is held. Otherwise it opens the permission screen once, and on a later start without permission
 * it turns the lock screen setting off. Once shown, the cached weather is displayed at once and a
 * request for the first saved address follows; onSuccess parses, saves and shows the reply. Pages
 * from LockScreenAdapter sit in a ViewPager inside a SwipeLayout. A full swipe, or the unlock,
 * rate, share and camera buttons, stop the service and remove the windows in onDestroy.
 */
package com.evlelor.weather.live.local.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.evlelor.weather.live.local.BaseApplication;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.adapter.LockScreenAdapter;
import com.evlelor.weather.live.local.request.RequestType;
import com.evlelor.weather.live.local.request.WeatherCallback;
import com.evlelor.weather.live.local.request.WeatherLoader;
import com.evlelor.weather.live.local.util.AppShareHelper;
import com.evlelor.weather.live.local.util.NotificationPermissionChecker;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.weather.listener.ClickHandler;
import com.evlelor.weather.live.local.weather.indicator.CirclePageIndicatorLockScreen;
import com.evlelor.weather.live.local.weather.indicator.PageIndicator;
import com.evlelor.weather.live.local.weather.kenburnsview.KenBurnsView;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.List;

public class LockScreen extends Service implements Response.ErrorListener, LockScreenAdapter.LockScreenListener, WeatherCallback, ClickHandler, PageIndicator {

    /**
     * Preference key that records whether the overlay permission screen was already opened: 0
     * means never, 1 or more means it was.
     */
    private final String overlayPermissionKey = "FLAG_GRANT_OVERLAY_PERMISSION";
    private WindowManager windowManager;


    private Context context;
    private View rootView;
    /**
     * Zero-size window added before rootView in addViews and removed with it in onDestroy.
     */
    private View touchOverlayView;
    private ViewPager viewPager;
    private CirclePageIndicatorLockScreen pageIndicator;
    private LockScreenAdapter pagerAdapter;
    private KenBurnsView backgroundImage;
    private SwipeRefreshLayout refreshLayout;
    private NotificationPermissionChecker notificationChecker;
    private WeatherEntity weatherEntity;
    private SwipeLayout swipeLayout;


    /**
     * Starts empty and is replaced by the first saved address in refreshWeather. onSuccess uses
     * its coordinates as the key for saving weather.
     */
    private Address address = new Address();
    private PreferenceHelper preferences = new PreferenceHelper();

    public LockScreen() {
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean hasOverlayPermissionFlag() {
        int overlayPermissionFlag = SharedPreference.getInt(context, overlayPermissionKey, 0);
        return overlayPermissionFlag >= 1;

    }

    /**
     * Returns false whenever the lock screen must not show, and onCreate then stops the service.
     * Below API 23 it goes straight to addViews, which still checks
     * WeatherUtils.hasOverlayPermission itself.
     */
    public boolean checkOverlayAndShow() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            addViews();
            return true;
        }

        if (!WeatherUtils.hasOverlayPermission(this)) {
            // Permission was already requested once and not granted: turn the lock screen off
            if (hasOverlayPermissionFlag()) {
                // Turns the lock screen off completely: the setting is saved as false,
                // ServiceLockScreen is stopped if running, and the unlock broadcast is sent.
                preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                if (WeatherUtils.isServiceRunning(context, ServiceLockScreen.class))
                    context.stopService(new Intent(context, ServiceLockScreen.class));
                sendBroadcast(new Intent("com.evlelor.weather.live.local.unlock"));
                return false;
            } else {
                // Opens the system overlay settings for this package. FLAG_ACTIVITY_NEW_TASK is
                // needed because the activity starts from a service.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                // Setting the flag means the next start without permission takes the branch that
                // turns the lock screen off.
                SharedPreference.setInt(context, overlayPermissionKey, 1);
                return false;
            }
        }
        addViews();
        return true;
    }

    public void addViews() {
        if (WeatherUtils.hasOverlayPermission(this)) {
            try {

                // The touch window is 0 by 0, not focusable and not touch modal. If either addView
                // throws, the error is printed and the service carries on.
                WindowManager.LayoutParams touchParams = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                WindowManager wm = ((WindowManager) getSystemService(WINDOW_SERVICE));
                wm.addView(touchOverlayView, touchParams);


                // The main window fills the screen. FLAG_NOT_TOUCH_MODAL lets touches outside it
                // go to the windows behind, and FLAG_WATCH_OUTSIDE_TOUCH reports them.
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                windowManager.addView(rootView, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        notificationChecker = new NotificationPermissionChecker(context);
        touchOverlayView = new View(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.activity_lock_screen, null);
        // Views are looked up and filled only when the windows were added; otherwise the service
        // stops itself.
        if (checkOverlayAndShow()) {
            setupViews();
            // The cached entity may be null, and showWeather then builds the adapter without data.
            weatherEntity = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", new com.google.gson.reflect.TypeToken<WeatherEntity>() {
            }.getType(), context);
            showWeather(weatherEntity);
            refreshWeather();
            // API 11 to 13 get only the low profile flag. Later versions get the combined flags
            // value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(5890);
            }

        } else
            stopSelf();


    }

    private void setupViews() {

        swipeLayout = rootView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = rootView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = rootView.findViewById(R.id.viewpager_lock_screen);
        backgroundImage = rootView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = rootView.findViewById(R.id.indicator_lock);
        float density = getResources().getDisplayMetrics().density;
        // A radius of 5 dp in pixels: on a density 3.0 screen this is 15 px.
        pageIndicator.setRadius(5 * density);

        // Pull-to-refresh is disabled, so refreshes come only from code calling refreshWeather.
        refreshLayout.setEnabled(false);


        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWeather();
            }
        });
        // Consumes every touch on the indicator, so tapping it cannot change the page.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setupLeftSwipe();
    }

    /**
     * Page 0 is swiped away from the left edge. Each setup enables exactly one edge.
     */
    private void setupLeftSwipe() {

        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // add drag/swipe edge
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));

        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    private void setupRightSwipe() {

        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // add drag/swipe edge
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));

        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);

        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    @Override
    public void disableSwipeIntercept() {
        if (swipeLayout != null) {
            DebugLog.loge("");
            swipeLayout.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Only pages 0 and 1 switch the swipe edge; any other page keeps the current setting.
     */
    private void onPageChanged() {
        if (viewPager.getCurrentItem() == 0)
            setupLeftSwipe();
        else if (viewPager.getCurrentItem() == 1)
            setupRightSwipe();
    }


    private void refreshWeather() {
        // The spinner starts before the address checks, and the success and error callbacks turn
        // it off.
        refreshLayout.setRefreshing(true);
        List<Address> addressList = ApplicationModules.getAddressList(context);
        // Uses the first saved address. With no saved addresses, the previous address value is
        // kept.
        if (addressList != null && !addressList.isEmpty()) address = addressList.get(0);
        if (address == null || address.getGeometry() == null ||
                address.getGeometry().getLocation() == null) {
            return;
        }
        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();
        // The toast only informs the user; the request below is still made.
        if (!UtilsLib.isNetworkConnect(this))
            Toast.makeText(this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        // The LOCK_WEATHER type is what onSuccess checks to accept the reply.
        new WeatherLoader(RequestType.LOCK_WEATHER, this).getWeatherData(lat, lng, 0);


    }

    /**
     * Every close path calls stopSelf and onDestroy together, so the windows go at once, before
     * any store page, share sheet or app is opened.
     */
    @Override
    public void onViewClick(View view, boolean isChangeBackground) {
        switch (view.getId()) {
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();

                break;
            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                AppShareHelper.openAppInMarket(context);
                break;
            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                AppShareHelper.shareApp(context);
                break;
            case R.id.tvDoneLock:
                // Done closes the screen only when the lock screen setting is off, and then sends
                // the unlock broadcast.
                if (!preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    sendBroadcast(new Intent("com.evlelor.weather.live.local.unlock"));
                }
                break;
            case R.id.iv_camera_lock:
                // If the app package is not running, it is started from its launch intent. If it
                // runs but is not active, the current MainActivity is finished and restarted in a
                // fresh task. If it is active, nothing is launched and the screen just closes.
                if (!WeatherUtils.isPackageRunning(context, "com.evlelor.weather.live.local")) {
                    Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage("com.evlelor.weather.live.local");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(launchIntent);
                    }
                } else if (!BaseApplication.isActive()) {
                    MainActivity.getInstance().finish();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

                stopSelf();
                onDestroy();

                break;

        }

    }

    /**
     * removeView throws when the touch window and rootView are not attached, for example when no
     * permission was held or onDestroy already ran. This can happen because handlers call
     * onDestroy directly as well, and the exception is caught.
     */
    @Override
    public void onDestroy() {
        try {
            if (touchOverlayView != null && windowManager != null)
                windowManager.removeView(touchOverlayView);
            if (rootView != null && windowManager != null)
                windowManager.removeView(rootView);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The adapter exists only after showWeather ran. It holds a time receiver that must be
        // unregistered here.
        if (pagerAdapter != null)
            pagerAdapter.unregisterTimeReceiver();
        super.onDestroy();
    }


    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        // Replies of other request types are ignored.
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);
            weatherEntity = WeatherUtils.parseWeatherEntity(response);
            if (weatherEntity != null) {
                // The fetch time is stamped before saving, so later readers can tell how fresh the
                // data is.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    // The storage key is "lat,lng" from plain double text: 51.5 and -0.12 give
                    // "51.5,-0.12".
                    String key = address.getGeometry().getLocation().getLat() + "," +
                            address.getGeometry().getLocation().getLng();
                    ApplicationModules.getInstance().saveWeatherData(this, key, weatherEntity);
                }
                showWeather(weatherEntity);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The background follows the current weather icon. The adapter is built on the first call
     * only, with or without data, and later calls just refresh it.
     */
    private void showWeather(WeatherEntity weatherEntity) {

        int bg;
        if (weatherEntity != null) {
            bg = WeatherUtils.getWeatherIconResource(weatherEntity.getCurrently().getIcon());
            backgroundImage.setImageResource(bg);
            String addressFormatted = weatherEntity.getAddressFormatted();
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenAdapter(this, weatherEntity, addressFormatted, this, this, this, notificationChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        } else {
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenAdapter(this, null, null, this, this, this, notificationChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }


        // This refreshes the pages with the entity, which may be null when no cached weather
        // exists.
        pagerAdapter.refresh(weatherEntity);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageChanged();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // A fully opened swipe closes the lock screen, like the unlock button.
                unlock();
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onClose(SwipeLayout layout) {
                // Restores full opacity after an aborted swipe.
                viewPager.setAlpha(1);
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // Fade the pages out as the layout is swiped away
                viewPager.setAlpha((1f * (300 - Math.abs(leftOffset))) / 300);
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
            }
        });
    }

    /**
     * Network errors only stop the spinner; the weather already shown stays.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onError(RequestType requestType, int error, String message) {
        refreshLayout.setRefreshing(false);
    }


    @Override
    public void disablePagerIntercept() {
        // Keeps the ViewPager from taking over gestures that a page is handling.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void unlock() {
        stopSelf();
        onDestroy();

    }
}
