/*
 * Gathers stateless helpers used by screens, widgets and services. They convert forecast numbers
 * out of US units, read unit and format settings, turn forecast codes and numbers into localized
 * text and drawables, format times in a location's zone, parse and encode server data, and drive
 * widgets, system services and dialogs. Icon codes map to drawables through the parallel
 * ICON_CODES, WEATHER_ICONS and BACKGROUNDS arrays, and moon phases through MOON_ICONS and a
 * string array in the same order. The only shared state is loadingDialog, which showLoadingDialog
 * and hideLoadingDialog manage.
 */
package com.evlelor.weather.live.local.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.activities.SettingActivity;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.Precipitation;
import com.evlelor.weather.live.local.models.Pressure;
import com.evlelor.weather.live.local.models.WindSpeed;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.service.LockScreen;
import com.evlelor.weather.live.local.widgets.WidgetDataLoader;
import com.evlelor.weather.live.local.widgets.WidgetProvider_4x2;
import com.evlelor.weather.live.local.widgets.WidgetProvider_4x3;
import com.evlelor.weather.live.local.widgets.WidgetProvider_5x3;
import com.evlelor.weather.live.local.widgets.hourly.WidgetProvider_4x4;
import com.evlelor.weather.live.local.widgets.transparent.WidgetTransparentProvider_4x1;
import com.evlelor.weather.live.local.widgets.transparent.WidgetTransparentProvider_5x4;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.utility.SharedPreference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers. Forecast values arrive in US units (°F, mph, inches, mbar) and are converted
 * here for display; settings are read the way SettingActivity and UnitSettingsDialog write them.
 */
public class WeatherUtils {

    /**
     * Forecast icon codes. The same index picks the icon and the background below; any other code,
     * "" or null, gets the cloudy pair.
     */
    private static final String[] ICON_CODES = {"clear-day", "clear-night", "rain", "snow", "sleet",
            "wind", "fog", "cloudy", "partly-cloudy-day", "partly-cloudy-night"};
    /**
     * Must keep the length and order of ICON_CODES, since getIconIndex returns an index into
     * ICON_CODES that is used here unchecked.
     */
    private static final int[] WEATHER_ICONS = {R.drawable.ic_clear_day_max, R.drawable.ic_clear_night_max,
            R.drawable.ic_rain_max, R.drawable.ic_snow_max, R.drawable.ic_sleet_max, R.drawable.ic_wind_max,
            R.drawable.ic_fog_max, R.drawable.ic_cloudy_max, R.drawable.ic_partly_cloudy_day_max,
            R.drawable.ic_partly_cloudy_night_max};
    /**
     * Uses the same indexing as WEATHER_ICONS: a code at position i shows WEATHER_ICONS[i] over
     * BACKGROUNDS[i].
     */
    private static final int[] BACKGROUNDS = {R.drawable.bg_clear_day, R.drawable.bg_clear_night,
            R.drawable.bg_rain, R.drawable.bg_snow, R.drawable.bg_sleet, R.drawable.bg_wind,
            R.drawable.bg_fog, R.drawable.bg_cloudy, R.drawable.bg_partly_cloudy_day,
            R.drawable.bg_partly_cloudy_night};
    /**
     * This is the position of "cloudy" in ICON_CODES, so moving that entry means changing this
     * number too.
     */
    private static final int DEFAULT_ICON_INDEX = 7;

    /**
     * Eight phases from new moon (0) through full (0.5) and back; same order as
     * R.array.moon_phase_names.
     */
    private static final int[] MOON_ICONS = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent,
            R.drawable.ic_moon_first_quarter, R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full,
            R.drawable.ic_moon_waning_gibbous, R.drawable.ic_moon_last_quarter,
            R.drawable.ic_moon_waning_crescent};

    /**
     * Every provider that updateAllWidgets refreshes.
     */
    private static final Class[] WIDGET_PROVIDERS = {WidgetProvider_4x2.class, WidgetProvider_4x3.class,
            WidgetProvider_5x3.class, WidgetProvider_4x4.class, WidgetTransparentProvider_4x1.class,
            WidgetTransparentProvider_5x4.class};

    /**
     * Held between showLoadingDialog and hideLoadingDialog; it is null when no loading dialog is
     * tracked.
     */
    private static MaterialDialog loadingDialog;

    // ---------------------------------------------------------------- units

    public static double convertFahrenheitToCelsius(double fahrenheit) {
        // Example: 68 °F gives (68 - 32) * 5 / 9 = 20 °C. The arithmetic is done in double because
        // fahrenheit is a double, so 5 / 9 never truncates to 0.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double toKilometersPerHour(double mph) {
        // Example: 10 mph gives 16.09 km/h.
        return mph * 1.609344;
    }

    public static double toMetersPerSecond(double mph) {
        // Example: 10 mph gives 4.47 m/s.
        return mph * 0.44704;
    }

    public static double toKnots(double mph) {
        // Example: 10 mph gives about 8.69 knots.
        return mph * 0.868976;
    }

    public static double toFeetPerSecond(double mph) {
        // Divides 5280 feet per mile by 3600 seconds per hour; for example, 60 mph gives 88 ft/s.
        return mph * 5280 / 3600;
    }

    public static double convertInchToMm(double inches) {
        // Example: 0.5 in gives 12.7 mm.
        return inches * 25.4;
    }

    public static double convertMbarToMmHg(double mbar) {
        // Example: standard sea-level pressure, 1013.25 mbar, gives about 760 mmHg.
        return mbar * 0.750062;
    }

    public static double convertMbarToInHg(double mbar) {
        // Example: 1013.25 mbar gives about 29.92 inHg.
        return mbar * 0.0295300;
    }

    /**
     * Whole degrees as shown on the news cards, e.g. 20 gives "20".
     */
    public static String formatTemperature(long temperature) {
        // Adds no degree sign or unit, and a negative value keeps its minus, so -3 gives "-3".
        return String.valueOf(temperature);
    }

    public static String getUnitLabel(Context context, WindSpeed windSpeed) {
        // Any WindSpeed not listed, miles per hour included, takes the default miles label. A null
        // windSpeed throws when the switch reads it.
        switch (windSpeed) {
            case Kmh:
                return context.getString(R.string.distance_km);
            case Ms:
                return context.getString(R.string.distance_ms);
            case Knot:
                return context.getString(R.string.distance_knot);
            case Fts:
                return context.getString(R.string.distance_fts);
            default:
                return context.getString(R.string.distance_mi);
        }
    }

    public static String getUnitLabel(Context context, Pressure pressure) {
        // hPa has its own label, but 1 hPa equals 1 mbar, so it needs no conversion. Any pressure
        // not listed gets the mbar label.
        switch (pressure) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case inHg:
                return context.getString(R.string.unit_inHg);
            case hPa:
                return context.getString(R.string.unit_hPa);
            default:
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String getUnitLabel(Context context, Precipitation precipitation) {
        // Any value other than in, null included, gets millimetres.
        if (precipitation == Precipitation.in) {
            return context.getString(R.string.unit_in);
        }
        return context.getString(R.string.unit_mm);
    }

    // ---------------------------------------------------------------- settings

    /**
     * Stored as the string "true"/"false"; anything else, or nothing, means Celsius.
     */
    public static boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * Stored as the string "true"/"false"; anything else, or nothing, means 24-hour time.
     */
    public static boolean is12HourFormat(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static String getTimeFormat(Context context) {
        // Example: 19:05 prints "07:05 PM" in the 12-hour form and "19:05" in the 24-hour form.
        // The AM/PM text follows the formatter's locale.
        return is12HourFormat(context) ? "hh:mm a" : "HH:mm";
    }

    /**
     * The DATE_FORMAT pattern chosen in the settings. Empty or "SYSTEM_DATE_FORMAT" means the
     * system date format, or the locale's medium format when the system has none.
     */
    public static String getDatePattern(Context context) {
        // The default "" sends a value that was never set to the system branch.
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        if (pattern.isEmpty() || pattern.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
            // The system setting may be null or empty, hence the fallback below.
            String systemPattern = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
            if (!TextUtils.isEmpty(systemPattern)) {
                return systemPattern;
            }
            // getMediumDateFormat is typed as java.text.DateFormat; the cast to SimpleDateFormat
            // is what gives access to toPattern.
            return ((SimpleDateFormat) android.text.format.DateFormat.getMediumDateFormat(context)).toPattern();
        }
        // A chosen pattern is returned as stored, for example "dd.MM.yyyy".
        return pattern;
    }

    /**
     * No screen writes KEY_FULL_ADDRESS, so the short address ("city, country") is used.
     */
    public static boolean isFullAddressEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_FULL_ADDRESS", context);
    }

    // ---------------------------------------------------------------- texts

    /**
     * The forecast summary in the app language. Summaries missing from
     * R.array.weather_summary_keys are returned as they came.
     */
    public static String getLocalizedSummary(String summary, Context context) {
        // keys and texts are parallel arrays, where texts[i] translates keys[i], so both must keep
        // the same length and order. Matching ignores case, so a summary "Partly Cloudy" would
        // match a key "partly cloudy".
        String[] keys = context.getResources().getStringArray(R.array.weather_summary_keys);
        String[] texts = context.getResources().getStringArray(R.array.weather_summary_texts);
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equalsIgnoreCase(summary)) {
                return texts[i];
            }
        }
        // A null summary matches nothing and comes back as null.
        return summary;
    }

    /**
     * "rain", "snow" and "sleet" (any case) get a label; any other type, or none, gives "".
     */
    public static String getPrecipTypeLabel(Context context, String precipType) {
        if ("rain".equalsIgnoreCase(precipType)) {
            return context.getString(R.string.precip_type_rain);
        } else if ("snow".equalsIgnoreCase(precipType)) {
            return context.getString(R.string.precip_type_snow);
        } else if ("sleet".equalsIgnoreCase(precipType)) {
            return context.getString(R.string.precip_type_sleet);
        }
        return "";
    }

    public static boolean isPrecipTypeEmpty(Context context, String precipType) {
        // Returns true for any type without a label, null included.
        return getPrecipTypeLabel(context, precipType).isEmpty();
    }

    /**
     * Only snow counts as not rain, as in the adapters' own checks; no type counts as rain.
     */
    public static boolean isRain(Context context, String precipType) {
        return !isSnow(precipType);
    }

    public static int getPrecipIconResource(String precipType) {
        // Sleet, unknown types and null all share the rain icon.
        return isSnow(precipType) ? R.drawable.ic_snow_probability : R.drawable.ic_rain_probability;
    }

    private static boolean isSnow(String precipType) {
        return "snow".equalsIgnoreCase(precipType);
    }

    /**
     * 0–2 low, 3–5 moderate, 6–7 high, 8–10 very high, 11 and above extreme.
     */
    public static String getUvIndexLevel(Context context, double uvIndex) {
        String[] levels = context.getResources().getStringArray(R.array.uv_index_levels);
        // Each bound is exclusive at the top, so fractional readings fall cleanly: 2.9 is low, 7.5
        // is high and 10.99 is very high. R.array.uv_index_levels needs at least five entries.
        if (uvIndex < 3) return levels[0];
        if (uvIndex < 6) return levels[1];
        if (uvIndex < 8) return levels[2];
        if (uvIndex < 11) return levels[3];
        return levels[4];
    }

    /**
     * Sixteen compass points, the bearing rounded to the nearest: 0 is north, 90 east.
     */
    public static String getWindDirectionText(double windBearing, Context context) {
        String[] directions = context.getResources().getStringArray(R.array.wind_directions);
        // Each point spans 22.5 degrees. Example: 350 / 22.5 = 15.56 rounds to 16, and % 16 wraps
        // it to index 0, north again. 100 rounds to index 4, the same point as 90.
        // R.array.wind_directions needs 16 entries in that order.
        return directions[(int) Math.round(windBearing / 22.5) % 16];
    }

    public static String getMoonPhaseText(double moonPhase, Context context) {
        // R.array.moon_phase_names needs eight entries in the order of MOON_ICONS.
        return context.getResources().getStringArray(R.array.moon_phase_names)[getMoonPhaseIndex(moonPhase)];
    }

    public static int getMoonPhaseIcon(double moonPhase) {
        return MOON_ICONS[getMoonPhaseIndex(moonPhase)];
    }

    /**
     * The nearest of the eight phases: 0 and 1 new, 0.25 first quarter, 0.5 full, 0.75 last
     * quarter.
     */
    private static int getMoonPhaseIndex(double moonPhase) {
        // Example: 0.97 * 8 = 7.76 rounds to 8, and % 8 gives 0, the new moon. 0.3 * 8 = 2.4
        // rounds to 2, the first quarter. The % 8 is what folds 1.0 back onto the new moon.
        return (int) Math.round(moonPhase * 8) % 8;
    }

    // ---------------------------------------------------------------- images

    public static int getWeatherIconResource(String icon) {
        return WEATHER_ICONS[getIconIndex(icon)];
    }

    /**
     * A summary containing "Humid" takes the humidity icon whatever the code says.
     */
    public static int getWeatherIconResource(String summary, String icon) {
        // The check is case-sensitive, so "humid" in lower case does not count.
        if (summary != null && summary.contains("Humid")) {
            return R.drawable.humidity;
        }
        return getWeatherIconResource(icon);
    }

    public static int getBackgroundImage(String icon) {
        return BACKGROUNDS[getIconIndex(icon)];
    }

    private static int getIconIndex(String icon) {
        for (int i = 0; i < ICON_CODES.length; i++) {
            // Matching is exact and case-sensitive. ICON_CODES[i].equals(null) is false, so a null
            // code also ends at the default.
            if (ICON_CODES[i].equals(icon)) {
                return i;
            }
        }
        return DEFAULT_ICON_INDEX;
    }

    public static void loadImage(Context context, int resId, ImageView imageView) {
        // Goes through Glide instead of setImageResource, so the decode runs off the main thread
        // and a later load into the same view replaces this one.
        Glide.with(context).load(resId).into(imageView);
    }

    // ---------------------------------------------------------------- dates

    public static String formatTime(long timeMillis, String timeZoneId, String pattern) {
        // Builds a new formatter on each call, since SimpleDateFormat is not thread-safe and its
        // zone is set per call. An unknown timeZoneId makes TimeZone.getTimeZone fall back to GMT.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(timeMillis));
    }

    /**
     * The short weekday of a forecast day (time in seconds) in the location's zone, or "Today".
     */
    public static String formatDayLabel(long timeSeconds, String timeZoneId, Context context) {
        // Forecast times come as Unix seconds, and the multiply is done in long.
        long timeMillis = timeSeconds * 1000L;
        // Both dates are formatted in the location's zone, so "today" is the location's calendar
        // day, not the device's. At 23:30 on the device, the place may already be on the next day.
        if (formatTime(timeMillis, timeZoneId, "yyyyMMdd").equals(formatTime(System.currentTimeMillis(), timeZoneId, "yyyyMMdd"))) {
            return context.getString(R.string.lbl_today);
        }
        // EEE gives the locale's short weekday, for example "Mon" in English.
        return formatTime(timeMillis, timeZoneId, "EEE");
    }

    // ---------------------------------------------------------------- data

    /**
     * The weather-cache key of a place: latitude and longitude joined by a comma, e.g.
     * "21.0285,105.8542".
     */
    public static String buildLocationKey(double latitude, double longitude) {
        // Uses Double's own text, so 21.0285 and 21.02850000001 give different keys.
        // getAddressById therefore matches only on exactly the same values.
        return latitude + "," + longitude;
    }

    /**
     * The saved address whose location key equals addressId, or null.
     */
    public static Address getAddressById(Context context, String addressId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        for (Address address : addresses) {
            // Addresses without geometry are skipped instead of failing. If two addresses share a
            // point, the first one wins.
            if (address.getGeometry() != null && buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()).equals(addressId)) {
                return address;
            }
        }
        return null;
    }

    /**
     * A forecast reply body, or null when it is not JSON of that shape (for example an error page
     * from the server), so callers only need their null check.
     */
    public static WeatherEntity parseWeatherEntity(String json) {
        try {
            // Gson also returns null on its own for a null or empty string, so callers see null
            // for those inputs too.
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (JsonParseException e) {
            // JsonSyntaxException, thrown for malformed text, is a JsonParseException, so it lands
            // here as well.
            return null;
        }
    }

    public static String readFromAssets(Context context, String fileName) throws IOException {
        InputStream inputStream = context.getAssets().open(fileName);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Chunks collect in one buffer and are decoded once at the end, so a UTF-8 character split
        // across two 4096-byte reads still comes out whole.
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        inputStream.close();
        return outputStream.toString("UTF-8");
    }

    /**
     * The key a search is cached under: the typed text trimmed and in lower case.
     */
    public static String toSearchKey(String searchText) {
        // Locale.ROOT keeps the lowering the same on every device. With a Turkish default locale,
        // "I" would lower to a dotless i and miss the cache.
        return searchText.trim().toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- proxy codec

    public static String encodeRequest(String plain) {
        // URL_SAFE swaps '+' and '/' for '-' and '_', and NO_WRAP and NO_PADDING drop line breaks
        // and '=', so the result can go into a URL unchanged.
        return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Null for a null body or one that is not Base64 (Android's decoder itself skips characters
     * outside the alphabet, so a plain JSON body would decode to noise).
     */
    public static String decodeResponse(String body) {
        // The pattern admits the standard alphabet, '=' padding and whitespace, and an empty body
        // passes it. A JSON body fails at its braces and quotes.
        if (body == null || !body.matches("[A-Za-z0-9+/=\\s]*")) {
            return null;
        }
        try {
            // Base64.DEFAULT accepts the line breaks that the pattern lets through.
            return new String(Base64.decode(body, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String encodeUrl(String text) {
        try {
            // Spaces become "+" and other reserved characters become %XX. UTF-8 is always
            // supported, so the catch is not reached in practice.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- widgets

    /**
     * Sends APPWIDGET_UPDATE, with their ids, to every widget of the six providers. Called whenever
     * what the widgets show changes: weather, addresses, units, the clock.
     */
    public static void updateAllWidgets(Context context) {
        WidgetDataLoader loader = new WidgetDataLoader();
        for (Class provider : WIDGET_PROVIDERS) {
            loader.sendWidgetUpdate(context, provider);
        }
    }

    /**
     * Makes both lists of one widget reload their rows.
     */
    public static void notifyWidgetDataChanged(Context context, int appWidgetId) {
        // Each call only marks one list stale; the widget's RemoteViewsFactory then reloads that
        // list's rows.
        refreshHourlyList(context, appWidgetId);
        refreshDailyList(context, appWidgetId);
    }

    public static void refreshHourlyList(Context context, int appWidgetId) {
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
    }

    public static void refreshDailyList(Context context, int appWidgetId) {
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }

    // ---------------------------------------------------------------- system

    public static boolean isLocationAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on is enough, so with GPS off and network location on this still
        // returns true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list, and the match is on the fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while the package has a task, i.e. its screens are open or kept in the back stack.
     */
    public static boolean isPackageRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(Integer.MAX_VALUE)) {
            // baseActivity can be null, hence the check before reading its package.
            if (task.baseActivity != null && packageName.equals(task.baseActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lock-screen weather draws over other apps; below API 23 that needs no permission.
     */
    public static boolean hasOverlayPermission(Context context) {
        // Settings.canDrawOverlays exists only from API 23, so it must not be reached on older
        // devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen for this app; the answer comes back to onActivityResult as 1102.
     */
    public static void requestOverlayPermission(Activity activity) {
        // The package URI opens this app's own entry instead of the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 1102);
    }

    public static void cancelLockScreen(Context context) {
        // Stopping a service that is not running does nothing.
        context.stopService(new Intent(context, LockScreen.class));
    }

    /**
     * SettingActivity is the first-launch screen; opened from anywhere else it comes to the front.
     */
    public static void openFirstLaunchScreen(Context context) {
        if (!(context instanceof SettingActivity)) {
            Intent intent = new Intent(context, SettingActivity.class);
            // Needed because the context may be a service, receiver or application, which cannot
            // start an activity without a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    // ---------------------------------------------------------------- views

    /**
     * True when the last visible line of the laid-out text ends in an ellipsis.
     */
    public static boolean isTextEllipsized(TextView textView) {
        Layout layout = textView.getLayout();
        // getLayout stays null until the view has been laid out, so before the first layout pass
        // the answer is false.
        if (layout == null) {
            return false;
        }
        int lines = layout.getLineCount();
        // Only the last line is checked, so an ellipsis on an earlier line is not seen.
        return lines > 0 && layout.getEllipsisCount(lines - 1) > 0;
    }

    /**
     * Sizes a dialog's content view to a share of the screen: widthPercent of its width, and
     * heightPercent of its height when that is above 0 (otherwise the height stays).
     */
    public static void resizeDialog(Context context, View contentView, int widthPercent, int heightPercent) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // These params exist only once the view has a parent or has been given params, so call
        // this after the dialog's content is set.
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        // Multiplying before dividing keeps integer precision: 1080 px at 90 gives 972, where 90 /
        // 100 first would give 0.
        params.width = metrics.widthPixels * widthPercent / 100;
        if (heightPercent > 0) {
            params.height = metrics.heightPixels * heightPercent / 100;
        }
        contentView.setLayoutParams(params);
    }

    /**
     * A progress dialog, built but not shown.
     */
    public static MaterialDialog createMaterialDialog(Activity activity) {
        // The result is not stored in loadingDialog, so hideLoadingDialog never dismisses it; the
        // caller shows and dismisses it.
        return buildProgressDialog(activity, activity.getString(R.string.alert_loading_data));
    }

    /**
     * One loading dialog at a time; a new one replaces the one showing.
     */
    public static void showLoadingDialog(Context context, String message) {
        // Dismissing first keeps an older dialog from staying on screen untracked once the field
        // is overwritten.
        hideLoadingDialog();
        loadingDialog = buildProgressDialog(context, message);
        loadingDialog.show();
    }

    public static void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even when the dialog was already gone, so a later hide does nothing.
        loadingDialog = null;
    }

    private static MaterialDialog buildProgressDialog(Context context, CharSequence message) {
        // progress(true, 0) makes an indeterminate spinner; the max of 0 matters only for a
        // determinate bar.
        return new MaterialDialog.Builder(context)
                .content(message)
                .progress(true, 0)
                .build();
    }
}
