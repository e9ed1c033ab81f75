/*
 * A dialog fragment for editing the temperature toggle, the time-format toggle, the date format,
 * and the wind speed, pressure and precipitation units. onCreateView inflates the layout, binds
 * the views and calls loadSettings, which copies stored preferences into the fields and labels;
 * onResume sizes the window and reloads them. Toggles and MaterialDialog pickers change only those
 * fields and labels. Nothing is persisted until the done button runs saveSettings, which writes
 * every value, notifies the listeners held in AdPlacement and closes through the activity's back
 * handling.
 */
package com.evlelor.weather.live.local.custom;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.util.AdHelper;
import com.evlelor.weather.live.local.util.DatePatterns;
import com.evlelor.weather.live.local.util.NotificationAlarmHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Precipitation;
import com.evlelor.weather.live.local.models.Pressure;
import com.evlelor.weather.live.local.models.WindSpeed;
import com.evlelor.weather.live.local.weather.AdPlacement;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UnitSettingsDialog extends DialogFragment implements View.OnClickListener {
    private Context context;
    private View rootView;

    //  Temperature, Time Format
    private ToggleButton temperatureToggle, timeFormatToggle;
    /**
     * Pending values set by the toggles. loadSettings overwrites them from storage, so they match
     * the preferences until the user flips a toggle.
     */
    boolean fahrenheit = false, use12HourFormat = false;

    //  Text
    private TextView dateFormatText, distanceText, pressureText, precipitationText, precipitationLabel;
    /**
     * Picker labels are built on the first opening of each picker and reused afterwards.
     */
    private List<String> windSpeedOptions, pressureOptions, precipitationOptions;

    //  Format
    String dateFormat = "", windSpeedUnit = "", pressureUnit = "", precipitationUnit = "";

    //  Layout
    private View distanceRow, pressureRow, precipitationRow, dateFormatRow, doneButton;

    /**
     * Creates the fragment with an empty argument bundle; this class never reads any arguments.
     */
    public static UnitSettingsDialog newInstance() {
        Bundle args = new Bundle();
        UnitSettingsDialog fragment = new UnitSettingsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // context is taken from the hosting activity here, before any view work, because bindViews
        // and loadSettings both read it.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        // bindViews must run before loadSettings, since loadSettings writes into the views bound
        // here.
        bindViews();
        loadSettings();
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide title
        return rootView;
    }

    private void bindViews() {
        temperatureToggle = rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format);
        dateFormatText = rootView.findViewById(R.id.tv_date_format);
        pressureText = rootView.findViewById(R.id.tv_pressure_format);
        precipitationText = rootView.findViewById(R.id.tv_precipitation_format);
        precipitationLabel = rootView.findViewById(R.id.tv_precipitation);
        distanceText = rootView.findViewById(R.id.tv_distance_format);
        distanceRow = rootView.findViewById(R.id.rl_distance_format);
        pressureRow = rootView.findViewById(R.id.rl_pressure_format);
        precipitationRow = rootView.findViewById(R.id.rl_precipitation_format);
        dateFormatRow = rootView.findViewById(R.id.rl_date_format);
        doneButton = rootView.findViewById(R.id.btn_done);

        dateFormatRow.setOnClickListener(this);
        distanceRow.setOnClickListener(this);
        pressureRow.setOnClickListener(this);
        precipitationRow.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // The toggle handlers only update the pending fields; nothing is saved until done is
        // pressed.
        temperatureToggle.setOnCheckedChangeListener(this::onTemperatureToggled);
        timeFormatToggle.setOnCheckedChangeListener(this::onTimeFormatToggled);

        // Reuses a string resource with every colon stripped, so a label ending in a colon loses
        // it.
        precipitationLabel.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":", ""));

        // The banner is attached only when AdHelper reports consent and AdPlacement.dialogBanner
        // is set.
        if (AdHelper.hasAdConsent(context) && AdPlacement.dialogBanner != null) {
            LinearLayout bannerContainer = rootView.findViewById(R.id.ll_banner_dialog);
            AdHelper.attachAdView(context, bannerContainer, AdPlacement.dialogBanner);
        }
    }

    private void onTemperatureToggled(CompoundButton buttonView, boolean isChecked) {
        fahrenheit = isChecked;
    }

    private void onTimeFormatToggled(CompoundButton buttonView, boolean isChecked) {
        use12HourFormat = isChecked;
    }

    private void loadSettings() {
        // Booleans are stored as strings. Boolean.parseBoolean treats anything other than "true"
        // (in any case), including null, as false, so a missing key leaves the toggle unchecked.
        use12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
        // When nothing is stored, the defaults are Kmh, mbar and mm. The stored strings are enum
        // constant names, and valueOf turns them back into constants below.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());

        // setChecked fires the toggle listeners when the state changes, and they set the same
        // fields again, so the fields and toggles agree.
        timeFormatToggle.setChecked(use12HourFormat);
        temperatureToggle.setChecked(fahrenheit);
        // An empty format or the SYSTEM_DATE_FORMAT marker shows the system label. Any other
        // pattern is shown as the current date formatted with it.
        dateFormatText.setText(!dateFormat.isEmpty() && !dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")
                ? UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat)
                : context.getString(R.string.lbl_system));
        // valueOf needs the stored string to equal a constant name exactly, as the pickers'
        // toString calls write it.
        distanceText.setText(WeatherUtils.getUnitLabel(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureText.setText(WeatherUtils.getUnitLabel(context, Pressure.valueOf(pressureUnit)));
        precipitationText.setText(WeatherUtils.getUnitLabel(context, Precipitation.valueOf(precipitationUnit)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Copies the current window attributes and overrides only size and gravity, so the dialog
        // is full width, as tall as its content and centred.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = getDialog().getWindow();
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        // Reloading here replaces any unsaved toggle or picker choices with the stored values each
        // time the fragment resumes, for example after returning from another app.
        loadSettings();
    }

    private void saveSettings() {
        // Each setting is written before its AdPlacement listener is notified, so the listeners
        // read the new value. Widgets are refreshed after the temperature write and again after
        // the time-format write.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheit), getActivity());
        WeatherUtils.updateAllWidgets(getContext());
        AdPlacement.temperatureUnitListeners.onSettingChanged();
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(use12HourFormat), getActivity());
        WeatherUtils.updateAllWidgets(getContext());
        AdPlacement.timeFormatListeners.onSettingChanged();
        // The ongoing notification service is restarted only when the KEY_NOTIFICATION_ONGOING
        // preference is true.
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()))
            NotificationAlarmHelper.startNotificationService(getActivity());
        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        AdPlacement.dateFormatListeners.onSettingChanged();
        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        AdPlacement.windSpeedObserver.onSettingChanged();
        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        AdPlacement.pressureObserver.onSettingChanged();
        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        AdPlacement.precipitationObserver.onSettingChanged();
        // Closes by delegating to the activity's back handling rather than dismissing the fragment
        // directly.
        getActivity().onBackPressed();
    }

    private String getSystemDateFormat() {
        // Uses the device's DATE_FORMAT setting when it is non-empty, otherwise the locale's
        // medium date format. The result is the current date, shown as the first picker entry.
        String systemDateFormatPattern = Settings.System.getString(getContext().getContentResolver(), Settings.System.DATE_FORMAT);
        java.text.DateFormat systemDateFormat = TextUtils.isEmpty(systemDateFormatPattern) ? DateFormat.getMediumDateFormat(getContext().getApplicationContext()) : new SimpleDateFormat(systemDateFormatPattern);
        return systemDateFormat.format(System.currentTimeMillis()).trim();
    }

    private void showDateFormatDialog() {
        List<String> options = new ArrayList<>();
        // Entry 0 is always the system format, so pattern i appears at position i+1. Each entry
        // shows the current date followed by its pattern in parentheses.
        options.add(getSystemDateFormat() + " (" + getContext().getString(R.string.lbl_system) + ")");
        for (int i = 0; i < DatePatterns.DATE_PATTERNS.length; i++)
            options.add(UtilsLib.getDateTime(System.currentTimeMillis(), DatePatterns.DATE_PATTERNS[i]) + " (" + DatePatterns.DATE_PATTERNS[i] + ")");
        // If dateFormat matches no pattern (empty or "SYSTEM_DATE_FORMAT"), pos stays 0 and the
        // system entry is preselected. For example, DATE_PATTERNS[2] gives pos 3.
        int pos = 0;
        for (int i = 0; i < DatePatterns.DATE_PATTERNS.length; i++)
            if (dateFormat.equals(DatePatterns.DATE_PATTERNS[i])) pos = i + 1;
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_date_format)
                .items(options)
                .itemsCallbackSingleChoice(pos, this::onDateFormatSelected)
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private boolean onDateFormatSelected(MaterialDialog dialog, View view, int selected, CharSequence text) {
        // Position 0 stores the SYSTEM_DATE_FORMAT marker rather than a pattern; loadSettings
        // recognises that marker and shows the system label.
        if (selected == 0) {
            dateFormat = "SYSTEM_DATE_FORMAT";
            dateFormatText.setText(getContext().getString(R.string.lbl_system));
        } else {
            // Undoes the one-place shift from showDateFormatDialog, e.g. selected 3 gives
            // DATE_PATTERNS[2].
            dateFormat = DatePatterns.DATE_PATTERNS[selected - 1];
            dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        }
        return true;
    }

    private void showWindSpeedDialog() {
        if (windSpeedOptions == null) windSpeedOptions = WindSpeed.getList(context);
        int selectedWindSpeedIndex = 0;
        // Preselects the constant whose name equals the stored unit, by the enum's declaration
        // order. With no match, index 0 stays preselected.
        for (int i = 0; i < WindSpeed.values().length; i++)
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString())) selectedWindSpeedIndex = i;
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedOptions)
                .itemsCallbackSingleChoice(selectedWindSpeedIndex, this::onWindSpeedSelected)
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private boolean onWindSpeedSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        // Positions map to fixed constants: 0 Mph, 1 Kmh, 2 Ms, 3 Knot, 4 Fts. Any other position
        // leaves the unit unchanged. Returning true lets MaterialDialog accept the selection.
        if (which == 0) {
            windSpeedUnit = WindSpeed.Mph.toString();
            distanceText.setText(WeatherUtils.getUnitLabel(context, WindSpeed.Mph));
        } else if (which == 1) {
            windSpeedUnit = WindSpeed.Kmh.toString();
            distanceText.setText(WeatherUtils.getUnitLabel(context, WindSpeed.Kmh));
        } else if (which == 2) {
            windSpeedUnit = WindSpeed.Ms.toString();
            distanceText.setText(WeatherUtils.getUnitLabel(context, WindSpeed.Ms));
        } else if (which == 3) {
            windSpeedUnit = WindSpeed.Knot.toString();
            distanceText.setText(WeatherUtils.getUnitLabel(context, WindSpeed.Knot));
        } else if (which == 4) {
            windSpeedUnit = WindSpeed.Fts.toString();
            distanceText.setText(WeatherUtils.getUnitLabel(context, WindSpeed.Fts));
        }
        return true;
    }

    private void showPressureDialog() {
        if (pressureOptions == null) pressureOptions = Pressure.getList(context);
        int selectedPressureIndex = 0;
        // The preselection works as in the wind picker: the last constant whose name matches the
        // stored unit wins, otherwise index 0.
        for (int i = 0; i < Pressure.values().length; i++)
            if (pressureUnit.equals(Pressure.values()[i].toString())) selectedPressureIndex = i;
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_unit)
                .items(pressureOptions)
                .itemsCallbackSingleChoice(selectedPressureIndex, this::onPressureSelected)
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private boolean onPressureSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        // Positions map to fixed constants: 0 mmHg, 1 inHg, 2 hPa, 3 mbar. Other positions change
        // nothing.
        if (which == 0) {
            pressureUnit = Pressure.mmHg.toString();
            pressureText.setText(WeatherUtils.getUnitLabel(context, Pressure.mmHg));
        } else if (which == 1) {
            pressureUnit = Pressure.inHg.toString();
            pressureText.setText(WeatherUtils.getUnitLabel(context, Pressure.inHg));
        } else if (which == 2) {
            pressureUnit = Pressure.hPa.toString();
            pressureText.setText(WeatherUtils.getUnitLabel(context, Pressure.hPa));
        } else if (which == 3) {
            pressureUnit = Pressure.mbar.toString();
            pressureText.setText(WeatherUtils.getUnitLabel(context, Pressure.mbar));
        }
        return true;
    }

    private void showPrecipitationDialog() {
        if (precipitationOptions == null) precipitationOptions = Precipitation.getList(context);
        int selectedPrecipitationIndex = 0;
        // Preselects by name match against the enum order, defaulting to index 0.
        for (int i = 0; i < Precipitation.values().length; i++)
            if (precipitationUnit.equals(Precipitation.values()[i].toString()))
                selectedPrecipitationIndex = i;
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_unit)
                .items(precipitationOptions)
                .itemsCallbackSingleChoice(selectedPrecipitationIndex, this::onPrecipitationSelected)
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private boolean onPrecipitationSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        // Only positions 0 (mm) and 1 (in) change the unit.
        if (which == 0) {
            precipitationUnit = Precipitation.mm.toString();
            precipitationText.setText(WeatherUtils.getUnitLabel(context, Precipitation.mm));
        } else if (which == 1) {
            precipitationUnit = Precipitation.in.toString();
            precipitationText.setText(WeatherUtils.getUnitLabel(context, Precipitation.in));
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Row clicks open the matching picker and the done button saves and closes. Clicks from
        // any other view id are ignored.
        switch (v.getId()) {
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;
            case R.id.rl_pressure_format:
                showPressureDialog();
                break;
            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;
            case R.id.btn_done:
                saveSettings();
                break;
            default:
                break;
        }
    }
}
