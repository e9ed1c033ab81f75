/*
 * Builds the navigation drawer's content: a version label, menu rows whose clicks close the drawer
 * and then navigate, share, send email or open other screens, and settings toggles whose listeners
 * save choices through PreferenceHelper and restart notifications, widgets, the lock-screen
 * service or weather news. The host must be a MainActivity that implements
 * NavigationDrawerCallbacks, and it calls setUp with the DrawerLayout and Toolbar. setUp fills the
 * static drawerLayout, drawerView and drawerToggle, which all instances share. A broadcast
 * receiver, an EventBus subscription, LockSettingsListener callbacks and the unit-change hooks
 * update the toggles when state changes elsewhere. ignoreToggleEvents keeps the lock-screen
 * listener from acting on those changes made in code.
 */
package com.evlelor.weather.live.local.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.support.helper.ActivityUtils;
import com.core.lib.utils.PurchaseUtils;
import com.google.gson.reflect.TypeToken;
import com.evlelor.weather.live.local.BuildFlags;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.activities.RemoveAdsActivity;
import com.evlelor.weather.live.local.custom.UnitSettingsDialog;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Event;
import com.evlelor.weather.live.local.models.Settings;
import com.evlelor.weather.live.local.news.WeatherNewsHelper;
import com.evlelor.weather.live.local.service.ServiceLockScreen;
import com.evlelor.weather.live.local.util.AppShareHelper;
import com.evlelor.weather.live.local.util.NotificationAlarmHelper;
import com.evlelor.weather.live.local.util.NotificationPermissionChecker;
import com.evlelor.weather.live.local.util.PermissionHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.weather.AdPlacement;
import com.evlelor.weather.live.local.weather.listener.LockSettingsListener;
import com.evlelor.weather.live.local.widget_guide.AppWidgetsGuideActivity;
import com.tohsoft.lib.EmailUtils;

import java.lang.reflect.Type;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener, LockSettingsListener {

    /**
     * Cast from getActivity() in onCreate, so a host that is not a MainActivity fails there. It is
     * used to register and unregister statusReceiver and to install this fragment as the host's
     * lock listener.
     */
    private MainActivity hostActivity;
    /**
     * Static and null until setUp runs. closeDrawer and selectItem check it for null, but the
     * llLocation click case calls it directly.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerView;
    /**
     * Created in setUp. onOptionsItemSelected hands menu items to it first.
     */
    private static ActionBarDrawerToggle drawerToggle;
    /**
     * Loaded from the default SharedPreferences in onCreate. It becomes true, and is saved, the
     * first time the drawer finishes opening.
     */
    private boolean navigationDrawerLearned;
    /**
     * A one-shot guard that only the lock-screen listener reads. Code sets it to true before
     * changing lockScreenToggle, and the listener clears it instead of acting on that change.
     */
    private boolean ignoreToggleEvents = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    private LockSettingsListener lockSettingsListener;
    private NavigationDrawerFragment.NavigationDrawerCallbacks callbacks;
    /**
     * Defaults to 1, the position llHome selects. It is restored from the saved-state Bundle in
     * onCreate and written back in onSaveInstanceState.
     */
    private int selectedPosition = 1;
    private View rootView;

    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton lockScreenToggle;
    private ToggleButton notificationToggle;
    private ToggleButton ongoingNotificationToggle;
    private ToggleButton dailyNewsToggle;
    private ToggleButton hideBgToggle;
    private View fullVersionView;
    /**
     * Holds the tag passed to the most recent onLockSettingsChanged call.
     */
    private String lockSettingsTag;
    /**
     * Created in onCreate and checked before either notification toggle may schedule or start
     * anything.
     */
    private NotificationPermissionChecker notificationPermissionChecker;

    /**
     * The lock toggle listener and the turn-off dialog call this listener without a null check, so
     * it must be set before the user can flip the lock toggle.
     */
    public void setLockSettingsListener(LockSettingsListener listener) {
        lockSettingsListener = listener;
    }

    /**
     * onAttach requires the host activity to implement this. selectItem passes the chosen drawer
     * position to it.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Reloads the toggles from stored values each time the fragment resumes. Example: the user
     * turns the lock toggle on without overlay permission, so the flag is set and the permission
     * is requested. On return the stored value is still false, so the toggle flips back, and the
     * listener consumes the flag instead of showing the turn-off dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only the lock listener honours this. If these calls change the notification or ongoing
        // toggles, those listeners still run and save or restart as usual.
        ignoreToggleEvents = true;
        // KEY_NOTIFICATION is stored as the text "true" or "false". Boolean.parseBoolean gives
        // false for null or any other text, so a missing key shows as off.
        notificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION",
                getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING",
                getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        dailyNewsToggle.setChecked(WeatherNewsHelper.isEnabled(getContext()));
        hideBgToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getActivity()));
        ignoreToggleEvents = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here, before onCreateView, because setupViews and the toggle listeners query it.
        notificationPermissionChecker = new NotificationPermissionChecker(getContext());
        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        navigationDrawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        // On re-creation, restores the drawer position saved by onSaveInstanceState, which
        // overrides the default of 1.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        hostActivity = ((MainActivity) getActivity());
        // One receiver handles both actions. onReceive unchecks the ongoing toggle for the
        // close-notification action and calls updateLockState for anything else.
        IntentFilter filter = new IntentFilter("com.evlelor.weather.live.local.unlock");
        filter.addAction("com.evlelor.weather.live.local.close.notification");
        // Registered on the activity and paired with unregisterReceiver in onDestroy, so it lives
        // from onCreate to onDestroy, not with the view.
        hostActivity.registerReceiver(statusReceiver, filter);
        // Needed so that menu items reach onOptionsItemSelected, which hands them to the drawer
        // toggle.
        setHasOptionsMenu(true);
        // Paired with the unregister call in onDestroy. While registered, onMessageEvent receives
        // Event posts.
        EventBus.getDefault().register(this); // Register EventBus
    }

    @Override
    public void onDestroy() {
        hostActivity.unregisterReceiver(statusReceiver);
        EventBus.getDefault().unregister(this); // Unregister EventBus
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED) {
            if (dailyNewsToggle != null) dailyNewsToggle.setChecked(WeatherNewsHelper.isEnabled(getContext()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outInstanceState) {
        super.onSaveInstanceState(outInstanceState);
        outInstanceState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired on every onCreateView. setupViews replaces all the toggle
        // fields with the new view's widgets.
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        setupViews();
        // Makes this fragment the host's LockSettingsListener, so lock changes made elsewhere come
        // back through onLockSettingsChanged.
        hostActivity.setLockListener(this);
        return rootView;
    }

    /**
     * Finds every row and toggle in rootView, so it must run after inflation. It sets the toggles'
     * starting states before it attaches their listeners, so those initial setChecked calls run no
     * listener here.
     */
    public void setupViews() {
        TextView version = rootView.findViewById(R.id.tv_version);
        // Any failure to read the package info leaves the version label as the layout defines it.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String strVersion = getResources().getString(R.string.app_version) + " " + pInfo.versionName;
            version.setText(strVersion);
        } catch (Exception e) {
        }

        LinearLayout activityLayout = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = rootView.findViewById(R.id.llHome);
        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        LinearLayout llRate = rootView.findViewById(R.id.llRate);
        LinearLayout llfeedback = rootView.findViewById(R.id.llfeedback);
        LinearLayout llReportProblem = rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llMoreApp = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocationWeather = rootView.findViewById(R.id.llLocation);
        LinearLayout llFullVersion = rootView.findViewById(R.id.ll_get_full_version);

        LinearLayout llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llGuideWidget = rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout llUnitSettings = rootView.findViewById(R.id.ll_unit_settings);

        fullVersionView = rootView.findViewById(R.id.rl_get_full_version);
        temperatureToggle = rootView.findViewById(R.id.tgTemperature);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        notificationToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
        dailyNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        hideBgToggle = rootView.findViewById(R.id.tg_hide_bg);

        // Weather radar is hidden below Android 4.4 KitKat
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            llWeatherRadar.setVisibility(View.GONE);
        }

        llLocationWeather.setOnClickListener(this);
        // setOnClickListener makes the container clickable, and its onClick case does nothing, so
        // taps on empty drawer space stop there.
        activityLayout.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llfeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llFullVersion.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        llGuideWidget.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);

        // The Gson TypeToken gives the generic Type used to read the Settings object stored under
        // KEY_SETTINGS. A missing value falls back to a default Settings instance.
        Type type = new TypeToken<Settings>() {
        }.getType();
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", type, getContext());
        if (settings == null) {
            settings = new Settings();
        }
        // Picks where the starting toggle states come from: the separate string and boolean keys
        // when true, the Settings object when false. It also decides whether the temperature and
        // time listeners save anything.
        boolean remember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // Without notification permission the daily toggle cannot be tapped, and the ongoing
        // toggle starts unchecked. The remember branch below then sets the ongoing toggle again.
        // For example, with permission granted but settings.isOngoingNotification false and
        // remember false, it ends unchecked.
        if (notificationPermissionChecker.isNotificationsEnabled()) {
            notificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            notificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        if (remember) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            notificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
            ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            temperatureToggle.setChecked(settings.isTemperatureF);
            notificationToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        // Fahreheit or Celsius temperature option
        final boolean finalRemember = remember;
        temperatureToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (finalRemember) {
                if (isChecked) {
                    PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                } else {
                    PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                }
                // The preference is written first, so the restarted ongoing notification and
                // the widget refresh run after the new unit is stored.
                if (ongoingNotificationToggle.isChecked()) {
                    NotificationAlarmHelper.startNotificationService(getContext());
                }
                WeatherUtils.updateAllWidgets(getContext());
                // Tells the listener held in AdPlacement.temperatureUnitListeners about the change
                // after the preference and widgets are updated.
                AdPlacement.temperatureUnitListeners.onSettingChanged();
            }
        });

        // 12h or 24h format time option
        timeFormatToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (finalRemember) {
                if (isChecked) {
                    PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                } else {
                    PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                }
                WeatherUtils.updateAllWidgets(getContext());
                AdPlacement.timeFormatListeners.onSettingChanged();
                if (ongoingNotificationToggle.isChecked()) {
                    NotificationAlarmHelper.startNotificationService(getContext());
                }
            }
        });

        // Lock screen
        lockScreenToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // A change made in code is swallowed once here, and the flag is cleared so the next
            // user tap acts normally.
            if (ignoreToggleEvents) {
                ignoreToggleEvents = false;
            } else {
                // Turning the toggle off only opens a confirmation dialog. The service stops and
                // the preference changes only if the user picks Turn off there.
                if (!isChecked) {
                    confirmLockScreenOff();
                } else {
                    // The lock screen needs overlay permission. With it, the preference is saved,
                    // the listener is told, and the service starts in that order. Without it, only
                    // the permission request runs, so KEY_LOCK_SCREEN keeps its old value until
                    // onResume reloads the toggle.
                    if (WeatherUtils.hasOverlayPermission(getActivity())) {
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                        lockSettingsListener.onLockSettingsChanged(true, "LOCK_SETTINGS");
                        startLockScreenService();
                    } else {
                        ignoreToggleEvents = true;
                        WeatherUtils.requestOverlayPermission(getActivity());
                    }
                }
            }
        });

        // Daily notification
        notificationToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Alarms are scheduled or cancelled before the preference is written. When
            // notifications are blocked, only a toast appears: the toggle keeps its new look, and
            // nothing is saved until onResume reloads it.
            if (notificationPermissionChecker.isNotificationsEnabled()) {
                if (isChecked) {
                    NotificationAlarmHelper.scheduleDailyAlarms(getContext());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", getActivity());
                } else {
                    NotificationAlarmHelper.cancelDailyAlarms(getContext());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });

        // Ongoing notification
        ongoingNotificationToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Starts or stops the ongoing notification service, then saves
            // KEY_NOTIFICATION_ONGOING as a boolean, unlike KEY_NOTIFICATION, which is text. With
            // notifications blocked it only shows the toast.
            if (notificationPermissionChecker.isNotificationsEnabled()) {
                if (isChecked) {
                    NotificationAlarmHelper.startNotificationService(getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                } else {
                    NotificationAlarmHelper.stopNotificationService(getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });

        // Saves the choice, then always tells AdPlacement.backgroundListener, even when the stored
        // value did not change.
        hideBgToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                PreferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", true, getActivity());
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", false, getActivity());
            }
            AdPlacement.backgroundListener.onSettingChanged();
        });

        dailyNewsToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Turning on enables news only if it is off. Turning off when news is on either
            // disables it at once, when the host has set openSettingsRequested, and clears that
            // flag, or asks first through showDailyNewsDialog.
            if (isChecked) {
                if (!WeatherNewsHelper.isEnabled(getContext())) {
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), true);
                }
            } else {
                if (WeatherNewsHelper.isEnabled(getContext())) {
                    MainActivity activity = (MainActivity) getContext();
                    if (activity.openSettingsRequested) {
                        WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                        // The toggle is already unchecked here, so this call changes nothing and
                        // fires no listener.
                        dailyNewsToggle.setChecked(false);
                        activity.openSettingsRequested = false;
                    } else {
                        showDailyNewsDialog();
                    }
                }
            }
        });

        updateFullVersionVisibility();
    }

    /**
     * Checks the toggle again first, so it shows on until the user confirms. That setChecked(true)
     * runs the listener's on branch, which does nothing because news is still enabled. Turn off
     * disables news and unchecks the toggle, and the listener then skips because isEnabled is
     * false. Keep leaves it on.
     */
    public void showDailyNewsDialog() {
        dailyNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .positiveText(R.string.txt_turn_off)
                .onPositive((dialog, action) -> {
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                    dailyNewsToggle.setChecked(false);
                })
                .negativeText(R.string.txt_keep)
                .build()
                .show();
    }

    /**
     * Hides the full-version row once the purchase keyed by BuildFlags.FULL_VERSION_KEY is
     * recorded, and shows it otherwise. setupViews calls it last.
     */
    public void updateFullVersionVisibility() {
        if (PurchaseUtils.isPurchased(getContext(), BuildFlags.FULL_VERSION_KEY)) {
            fullVersionView.setVisibility(View.GONE);
        } else {
            fullVersionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a toast, starts ServiceLockScreen, and then requests phone-state permission only if it
     * is not already granted.
     */
    private void startLockScreenService() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(intent);
        // Check Phone State Permission
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    /**
     * The dialog cannot be cancelled, so one of the two buttons always runs. Turn off stops the
     * service, saves false and tells the listener. Keep checks the toggle again with the flag set,
     * so the listener swallows that change instead of saving or starting the service again.
     */
    private void confirmLockScreenOff() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getContext().getString(R.string.txt_turn_off), new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                lockSettingsListener.onLockSettingsChanged(false, "LOCK_SETTINGS");
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.txt_keep), new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ignoreToggleEvents = true;
                lockScreenToggle.setChecked(true);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Removes any fragment tagged "dialog" and adds the transaction to the back stack right away.
     * UnitSettingsDialog.show then adds and commits it 500 ms later on a Handler for the current
     * thread's looper.
     */
    private void showUnitSettingsDialog() {
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UnitSettingsDialog.newInstance().show(transaction, "dialog");
            }
        }, 500);
    }

    /**
     * Does nothing until setUp has stored drawerLayout.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llNavigation:
                break;
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llShare:
                closeDrawer();
                AppShareHelper.shareApp(getActivity());
                break;
            case R.id.llRate:
                closeDrawer();
                AppShareHelper.openAppInMarket(getContext());
                break;
            case R.id.llfeedback: {
                closeDrawer();
                // Builds the feedback subject from a string resource, AdPlacement.AV_UID and a
                // fixed suffix, and addresses the email to AdPlacement.MY_EMAIL.
                String subject = getString(R.string.feedback_mail_sub_str) + " " + AdPlacement.AV_UID + "71";
                String body = getString(R.string.feedback_hint_str);
                EmailUtils.sendEmail(getContext(), AdPlacement.MY_EMAIL, subject, body);
            }
            break;
            case R.id.ll_report_problem: {
                closeDrawer();
                String subject = getString(R.string.report_incorrect_st) + " " + AdPlacement.AV_UID + "71";
                String body = getString(R.string.report_hint_str);
                EmailUtils.sendEmail(getContext(), AdPlacement.MY_EMAIL, subject, body);
            }
            break;
            case R.id.llMoreApp: {
                closeDrawer();
                AppShareHelper.openDeveloperPage(getContext());
                break;
            }
            case R.id.llLocation: {
                closeDrawer();
                // Locks the drawer closed before it switches to position 0, so it cannot be swiped
                // open from there.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            }
            case R.id.ll_get_full_version: {
                closeDrawer();
                ActivityUtils.startActivity(getContext(), RemoveAdsActivity.class);
                break;
            }
            case R.id.llWeatherRadar:
                closeDrawer();
                // The radar opens only when the context is a MainActivity. Otherwise the click
                // just closes the drawer.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarForAddress();
                }

                break;
            case R.id.ll_weather_widgets:
                closeDrawer();
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;
            case R.id.ll_unit_settings:
                closeDrawer();
                showUnitSettingsDialog();

                break;
        }
    }

    /**
     * Looks up the drawer view by id in the activity and stores it, with the layout, in the shared
     * statics. It then builds the toggle whose close and open callbacks rebuild the activity's
     * options menu.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment is detached, when getActivity()
                // would be null. They return early in that case.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Only the first open writes the flag. apply() saves it in the background, and the
                // field stops later writes.
                if (!navigationDrawerLearned) {
                    navigationDrawerLearned = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Configure the toggle on the drawer layout's message queue.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the toggle is set up from the layout's message queue. With the
                // indicator disabled, the toggle draws no drawer icon in the toolbar, and
                // syncState matches it to the drawer's current open or closed state.
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerFragment.NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        // Clearing callbacks makes selectItem skip the callback after detach, because it checks
        // for null.
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Let the drawer toggle handle the item first.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.evlelor.weather.live.local.close.notification".equals(intent.getAction())) {
                // Close ongoing notification
                ongoingNotificationToggle.setChecked(false);
            } else {
                updateLockState();
            }
        }
    };

    public void updateLockState() {
        // Set before the lock toggle changes, so its listener neither shows the turn-off
        // dialog nor starts the service; cleared after, as an unchanged value runs no listener.
        ignoreToggleEvents = true;
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        ignoreToggleEvents = false;
        // This toggle's listener ignores the flag. If the stored value differs, the listener runs
        // and schedules or cancels the daily alarms again.
        notificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
    }

    /**
     * Records the position and closes the drawer only if asked and setUp has run. It then passes
     * the position to the host when attached, so a call after onDetach only updates
     * selectedPosition.
     */
    public void selectItem(int position, boolean closeDrawer) {
        selectedPosition = position;
        if (drawerLayout != null && closeDrawer) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onLockSettingsChanged(boolean isLock, String tag) {
        ignoreToggleEvents = true;
        lockScreenToggle.setChecked(isLock);
        ignoreToggleEvents = false;
        lockSettingsTag = tag;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }
}
