/*
 * Drives the first-run settings screen. onCreate requests location permission and, on the very
 * first install, marks news as already shown; it may then start the news service. It forwards to
 * MainActivity and stops early when an earlier run already saved its choices. Otherwise the
 * toggles record choices only in an in-memory Settings object, and the Done button writes them all
 * to preferences. Done then schedules or cancels notification work, clears the AdPlacement
 * listener lists and finishes. Each onResume starts location detection, and an IP-location result
 * in onSuccess can preset Fahrenheit, mph and inches from the country code. Wind speed and date
 * format bypass Settings and are stored at once.
 */
package com.evlelor.weather.live.local.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evlelor.weather.live.local.MainActivity;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.request.LocationDetector;
import com.evlelor.weather.live.local.request.RequestType;
import com.evlelor.weather.live.local.util.CountryCodes;
import com.evlelor.weather.live.local.util.DatePatterns;
import com.evlelor.weather.live.local.util.NotificationAlarmHelper;
import com.evlelor.weather.live.local.util.NotificationPermissionChecker;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.LocationNetwork;
import com.evlelor.weather.live.local.models.Precipitation;
import com.evlelor.weather.live.local.models.Settings;
import com.evlelor.weather.live.local.models.WindSpeed;
import com.evlelor.weather.live.local.news.WeatherNewsHelper;
import com.evlelor.weather.live.local.weather.AdPlacement;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.List;

public class SettingActivity extends BaseActivity {
    /**
     * Created in onCreate only after the remembered-check passes; the Done handler asks it again
     * whether notifications are enabled before each notification action.
     */
    private NotificationPermissionChecker notificationChecker;

    /**
     * Collects toggle states until Done, where it is saved whole under KEY_SETTINGS and its fields
     * are also saved under separate keys.
     */
    private Settings settings = new Settings();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    private ToggleButton temperatureToggle;
    private ToggleButton lockScreenToggle;
    private ToggleButton timeFormatToggle;
    private View windSpeedLayout;
    private TextView windSpeedText;

    /**
     * The news service starts only when the helper reports support; any exception is printed and
     * dropped so onCreate carries on.
     */
    private void showNewsIfNeeded() {
        try {
            if (WeatherNewsHelper.isWeatherNewsSupported(this)) {
                WeatherNewsHelper.startScreenService(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        DebugLog.loge(UtilsLib.getInfoDevices(this));
        try {
            // A permission check or request failure is ignored and does not stop the screen from
            // loading.
            boolean accessLocationPermission = RuntimePermissions.checkAccessLocationPermission(getContext());
            if (!accessLocationPermission) {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        } catch (Exception e) {
        }
        // The flag defaults to true when absent, so only the first run takes this branch before it
        // is saved as false.
        boolean first = preferenceHelper.getBooleanSPR("KEY_FIRST_APP_INSTALLED", getContext(), true);
        if (first) {
            // khong show news khi cai app
            WeatherNewsHelper.markNewsShownToday(getContext());
            preferenceHelper.saveBooleanSPR("KEY_FIRST_APP_INSTALLED", false, getContext());
        }
        // show news
        showNewsIfNeeded();
        // This must come before the view lookups: when it returns true the activity has already
        // started MainActivity and called finish, so no views or listeners are set up.
        boolean remember = redirectIfRemembered();
        if (remember) {
            return;
        }
        TextView tvDone = findViewById(R.id.tvDone);
        notificationChecker = new NotificationPermissionChecker(getContext());
        temperatureToggle = findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = findViewById(R.id.tg_format_time_setting);
        lockScreenToggle = findViewById(R.id.tgLock_settings);
        windSpeedText = findViewById(R.id.tv_wind_speed_format);
        windSpeedLayout = findViewById(R.id.rl_wind_speed_format);
        ToggleButton dailyNotificationToggle = findViewById(R.id.tgNotifi_settings);
        ToggleButton ongoingNotificationToggle = findViewById(R.id.tg_notifi_second_settings);
        // Runs after the toggle lookup but before its listener is attached, so setChecked there
        // fires nothing and setDefaultTimeFormat assigns settings.isTimeFormat12 itself.
        setDefaultTimeFormat();
        setDefaultDateFormat();

        // The stored value is an enum name, defaulting to Kmh; WindSpeed.valueOf throws on any
        // string that is not an exact constant name.
        String windSpeedUnit = SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        windSpeedText.setText(WeatherUtils.getUnitLabel(getContext(), WindSpeed.valueOf(windSpeedUnit)));

        assert temperatureToggle != null;
        temperatureToggle.setOnCheckedChangeListener((compoundButton, isFahrenheit) -> settings.isTemperatureF = isFahrenheit);

        assert timeFormatToggle != null;
        timeFormatToggle.setOnCheckedChangeListener((compoundButton, isTimeFormat12) -> settings.isTimeFormat12 = isTimeFormat12);

        // Turning lock screen on without overlay permission opens the permission request, yet true
        // is still recorded; onActivityResult unchecks the toggle later if the permission is still
        // missing, which re-runs this listener with false.
        lockScreenToggle.setOnCheckedChangeListener((compoundButton, isLockScreenEnabled) -> {
            if (isLockScreenEnabled && !WeatherUtils.hasOverlayPermission(SettingActivity.this)) {
                WeatherUtils.requestOverlayPermission(SettingActivity.this);
            }
            settings.isLockScreen = isLockScreenEnabled;
        });
        dailyNotificationToggle.setOnCheckedChangeListener((compoundButton, isDailyNotification) -> settings.isDailyNotification = isDailyNotification);

        ongoingNotificationToggle.setOnCheckedChangeListener((compoundButton, isOngoingNotification) -> settings.isOngoingNotification = isOngoingNotification);

        // With system notifications off, both notification toggles stop responding to clicks, so
        // their Settings fields keep whatever values they already hold.
        if (notificationChecker.isNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setClickable(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setClickable(false);
        }
        windSpeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindSpeedDialog();
            }
        });

        assert tvDone != null;
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity is started before the preferences are written; everything below
                // still runs in the same click before finish.
                Intent intent = new Intent(getContext(), MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);
                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getContext());
                // Saving "true" here makes redirectIfRemembered forward straight to MainActivity
                // on later launches. Some saves use getCurrentActivity as their Context, which is
                // this activity once it has resumed.
                preferenceHelper.saveStringSPR("KEY_REMEMBER", "true", BaseActivity.getCurrentActivity());
                preferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getContext());
                // Booleans saved this way become the strings "true" or "false" by concatenation,
                // so readers of these keys must parse strings.
                preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", BaseActivity.getCurrentActivity());
                preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", BaseActivity.getCurrentActivity());
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getContext());
                preferenceHelper.saveStringSPR("KEY_NOTIFICATION", settings.isDailyNotification + "", getContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getContext());
                preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());

                // init Notification?
                if (notificationChecker.isNotificationsEnabled())
                    if (settings.isDailyNotification) {
                        NotificationAlarmHelper.scheduleDailyAlarms(getContext());
                    } else {
                        NotificationAlarmHelper.cancelDailyAlarms(getContext());
                    }
                else Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();

                if (notificationChecker.isNotificationsEnabled()) {
                    if (settings.isOngoingNotification) {
                        NotificationAlarmHelper.startNotificationService(getContext());
                    } else {
                        NotificationAlarmHelper.stopNotificationService(getContext());
                    }
                } else
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                // The three static listener lists in AdPlacement are emptied before this screen
                // finishes.
                AdPlacement.pagerTouchListeners.clear();
                AdPlacement.screenLifecycleListeners.clear();
                AdPlacement.pageVisibilityListeners.clear();
                finish();
            }
        });
    }

    /**
     * Formats the current time with the system's time format and treats a space in the trimmed
     * text as 12-hour: "3:45 PM" checks the toggle, while "15:45" leaves the default. Errors are
     * only logged.
     */
    public void setDefaultTimeFormat() {
        try {
            java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
            String currentTime = format.format(System.currentTimeMillis()).trim();
            if (currentTime.contains(" ")) {
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }
            DebugLog.loge("defaultTimeFormat: " + currentTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void showWindSpeedDialog() {
        // The preselected index comes from WindSpeed.values(), while onWindSpeedSelected maps
        // indexes by a fixed Mph, Kmh, Ms, Knot, Fts order, so getList, values() and that order
        // must line up.
        final List<String> list = WindSpeed.getList(getContext());
        String val = SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        int position = 0;
        // If the stored name matches no constant, position stays 0 and the first item is
        // preselected.
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (val.equals(WindSpeed.values()[i].toString())) {
                position = i;
            }
        }
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(list)
                .itemsCallbackSingleChoice(position, (dialog, view, which, text) -> onWindSpeedSelected(dialog, view, which, text))
                .negativeText(R.string.button_cancel).build()
                .show();
    }

    /**
     * Saves the picked unit straight to SharedPreference and updates the label, so the choice does
     * not wait for Done. An index outside 0 to 4 changes nothing, and returning true lets the
     * dialog accept the selection.
     */
    private boolean onWindSpeedSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        if (which == 0) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
            windSpeedText.setText(WeatherUtils.getUnitLabel(getContext(), WindSpeed.Mph));

        } else if (which == 1) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            windSpeedText.setText(WeatherUtils.getUnitLabel(getContext(), WindSpeed.Kmh));

        } else if (which == 2) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
            windSpeedText.setText(WeatherUtils.getUnitLabel(getContext(), WindSpeed.Ms));

        } else if (which == 3) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
            windSpeedText.setText(WeatherUtils.getUnitLabel(getContext(), WindSpeed.Knot));

        } else if (which == 4) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
            windSpeedText.setText(WeatherUtils.getUnitLabel(getContext(), WindSpeed.Fts));

        }
        return true;
    }

    /**
     * Renders today with the system date format, or the medium date format when the setting is
     * empty. Each entry of DatePatterns.DATE_PATTERNS is tried in order, and the first one whose
     * rendering of the same instant matches is saved under DATE_FORMAT. If none match, nothing is
     * saved and any earlier value stays.
     */
    public void setDefaultDateFormat() {
        try {
            String date_format = android.provider.Settings.System.getString(this.getContentResolver(),
                    android.provider.Settings.System.DATE_FORMAT);

            java.text.DateFormat dateformat;
            if (TextUtils.isEmpty(date_format)) {
                dateformat = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
            } else {
                dateformat = new SimpleDateFormat(date_format);
            }

            // The field order is only logged; it plays no part in choosing the pattern.
            char[] chars = android.text.format.DateFormat.getDateFormatOrder(getApplicationContext());
            DebugLog.loge("chars:\n" + chars.toString());
            for (int i = 0; i < chars.length; i++) {
                DebugLog.loge("chars:\n" + chars[i]);
            }
            String currentTime = dateformat.format(System.currentTimeMillis()).trim();
            DebugLog.loge("currentTime: " + currentTime);
            // The first match wins, so when two patterns render today identically, the earlier one
            // in the array is stored.
            for (int i = 0; i < DatePatterns.DATE_PATTERNS.length; i++) {
                String timeTest = UtilsLib.getDateTime(System.currentTimeMillis(), DatePatterns.DATE_PATTERNS[i]).trim();
                if (timeTest.equals(currentTime)) {
                    SharedPreference.setString(this, "DATE_FORMAT", DatePatterns.DATE_PATTERNS[i]);
                    DebugLog.loge("Date pattern: " + DatePatterns.DATE_PATTERNS[i]);
                    break;
                }
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public boolean redirectIfRemembered() {
        // Boolean.parseBoolean yields false for a missing key or any text other than "true" in any
        // letter case, so a fresh install falls to the else branch.
        boolean remember = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (remember) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A widget-supplied location is passed on, and KEY_HAS_WIDGET is set only when that
            // extra is present.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // Together with FLAG_ACTIVITY_NO_ANIMATION, a zero transition makes the hand-off to
            // MainActivity appear instant.
            overridePendingTransition(0, 0);
            finish();
        } else {
            WeatherUtils.openFirstLaunchScreen(getContext());
        }
        return remember;
    }

    @Override
    public void onSuccess(RequestType type, String result, String extra) {
        super.onSuccess(type, result, extra);
        // Only IP-location results whose text contains "country_code" are parsed; the JSON is read
        // into a JsonObject and then mapped onto LocationNetwork.
        if (type.equals(RequestType.CURRENT_LOCATION_IP) && result.contains("country_code")) {
            try {
                Gson gson = new Gson();
                JsonObject jsonObjectResult = gson.fromJson(result, JsonObject.class);

                LocationNetwork locationNetwork = gson.fromJson(jsonObjectResult, new TypeToken<LocationNetwork>() {
                }.getType());
                // A Fahrenheit-country match checks the toggle, whose listener sets the same
                // Settings field, and the scan stops at the first match.
                for (int j = 0; j < CountryCodes.COUNTRIES_FAHRENHEIT.length; j++) {
                    String code = CountryCodes.COUNTRIES_FAHRENHEIT[j];
                    if (code.equals(locationNetwork.country_code)) {
                        settings.isTemperatureF = true;
                        temperatureToggle.setChecked(true);
                        break;
                    }
                }
                for (int j = 0; j < CountryCodes.COUNTRIES_MPH.length; j++) {
                    String code = CountryCodes.COUNTRIES_MPH[j];
                    if (code.equals(locationNetwork.country_code)) {
                        // An mph-country match writes the wind and precipitation units to
                        // preferences right away rather than at Done. Any parse or lookup
                        // exception is only logged.
                        SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                        SharedPreference.setString(getContext(), "PRECIPITATION_UNIT", Precipitation.in.toString());
                        windSpeedText.setText(WeatherUtils.getUnitLabel(getContext(), WindSpeed.Mph));

                        break;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Detection restarts on every resume with this activity as the callback, and its result
        // arrives through onSuccess.
        LocationDetector locationDetector = new LocationDetector(this);
        locationDetector.detectLocation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the overlay permission screen
        if (requestCode == 1102) {
            if (!WeatherUtils.hasOverlayPermission(this)) {
                // Unchecking fires the lock-screen listener, which records false in settings;
                // super then forwards the result to the fragments.
                lockScreenToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected synchronized void finishOnce() {
        super.finishOnce();
        finish();
    }
}
