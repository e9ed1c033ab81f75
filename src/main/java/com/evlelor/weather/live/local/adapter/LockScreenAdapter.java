/*
 * Fills a two-page lock-screen ViewPager from one WeatherEntity. The pager calls instantiateItem,
 * which inflates a page, keeps it with its view holder and binds it; refresh later rebinds
 * whichever pages exist with new weather. Temperatures arrive in Fahrenheit and are converted
 * unless the stored preference selects Fahrenheit. Times of day are shifted by an hour offset read
 * from the weather data. A minute-tick receiver keeps the clock on the first page current, and
 * that page's settings dialog writes notification and lock-screen preferences and can stop the
 * lock-screen service.
 */
package com.evlelor.weather.live.local.adapter;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evlelor.weather.live.local.BuildFlags;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.util.DateFormatHelper;
import com.evlelor.weather.live.local.util.NotificationAlarmHelper;
import com.evlelor.weather.live.local.util.NotificationPermissionChecker;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.widgets.base.WeatherWidgetProvider;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.Precipitation;
import com.evlelor.weather.live.local.models.weather.Currently;
import com.evlelor.weather.live.local.models.weather.DataDay;
import com.evlelor.weather.live.local.models.weather.DataHour;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.service.ServiceLockScreen;
import com.evlelor.weather.live.local.weather.AdPlacement;
import com.evlelor.weather.live.local.weather.listener.ClickHandler;
import com.evlelor.weather.live.local.weather.listener.OnHourTouchListener;
import com.evlelor.weather.live.local.weather.listener.screen.ScreenLifecycleListener;
import com.evlelor.weather.live.local.weather.listener.pager.PagerTouchListener;
import com.evlelor.weather.live.local.weather.listener.page.PageVisibilityListener;
import com.evlelor.weather.live.local.weather.customview.UnlockBar;
import com.evlelor.weather.live.local.weather.indicator.PageIndicator;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Two-page pager for the lock screen: page 0 holds the clock, unlock bar and short forecast, page
 * 1 the detailed forecast. The constructor registers this adapter with three AdPlacement lists and a
 * minute-tick receiver, so an owner must call unregisterTimeReceiver when done.
 */
public class LockScreenAdapter extends PagerAdapter implements OnHourTouchListener,
        ScreenLifecycleListener, PagerTouchListener,
        PageVisibilityListener {
    /**
     * Service context from the constructor, used for inflation, preferences, receivers and
     * dialogs; the tick receiver is registered and unregistered on this same context.
     */
    private Context context;
    /**
     * Current weather; when null, both bind methods skip their weather-dependent part, though the
     * home page still wires its buttons.
     */
    private WeatherEntity weather;
    /**
     * Receives button clicks from both pages and the dialog; the boolean passed is true for the
     * page buttons and false for the dialog's Done button.
     */
    private ClickHandler actionHandler;
    private LockScreenListener listener;
    /**
     * Used for unlocking and for turning off pager or swipe interception during touches; the
     * unlock callback and onDetailsTouch check it for null first.
     */
    private PageIndicator pageIndicator;
    /**
     * Point at the home page's clock views once that page is bound, so updateTime can run from the
     * tick receiver without a page reference; both stay null until then.
     */
    private TextView hourText, amPmText;
    /**
     * Time offset of the weather location in milliseconds, passed to sunrise and sunset formatting
     * and to both hourly adapters; stays 0 until an offset parses.
     */
    private int timeOffsetMillis = 0;
    /**
     * Reads and writes stored settings; several are kept as the strings "true" or "false" and read
     * with Boolean.parseBoolean, so a missing value counts as false.
     */
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Place name shown on both pages; starts as the constructor address and is replaced by the
     * formatted address on each non-null refresh.
     */
    private String title;
    /**
     * Queried when the menu opens and again on Done, so a permission change made while the dialog
     * is open is seen at Done.
     */
    private NotificationPermissionChecker notificationChecker;
    /**
     * Needed by onHourTouched to stop the pager from taking horizontal swipes meant for the hour
     * list.
     */
    private ViewPager viewPager;
    /**
     * The pages built so far and their views, so refresh can put new weather on them.
     */
    private View homePage, detailPage;
    /**
     * One holder per page, created in instantiateItem together with the page view above; refresh
     * passes each pair back to its bind method.
     */
    private LockScreenViews homeViews, detailViews;

    /**
     * Only stores references and registers listeners and the receiver; no views are built until
     * the pager asks for pages.
     */
    public LockScreenAdapter(Service lockScreenService, WeatherEntity data, String address,
                             ClickHandler actionHandler, LockScreenListener listener,
                             PageIndicator pageIndicator, NotificationPermissionChecker notificationChecker,
                             ViewPager viewPager) {
        this.context = lockScreenService;
        this.weather = data;
        this.actionHandler = actionHandler;
        this.listener = listener;
        this.pageIndicator = pageIndicator;
        this.title = address;
        // These are the only registrations in the adapter; destroyItem removes all three.
        AdPlacement.screenLifecycleListeners.register(this);
        AdPlacement.pagerTouchListeners.register(this);
        AdPlacement.pageVisibilityListeners.register(this);
        this.notificationChecker = notificationChecker;
        this.viewPager = viewPager;
        // ACTION_TIME_TICK is delivered once a minute and only to receivers registered in code, so
        // without this the clock would not advance. Field initialisers run before this constructor
        // body, so the receiver already exists here.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        if (BuildFlags.FEATURE_THREE) {

        }
        // Sets timeOffsetMillis before any page is bound, since both pages use it.
        readTimeOffset(data);
    }

    /**
     * Shows new weather: the pages already built are bound again, pages built later read it.
     */
    public void refresh(WeatherEntity data) {
        // Stored even when null; later binds then skip the weather part.
        this.weather = data;
        if (data != null) {
            this.title = data.getAddressFormatted();
        }
        // A null or unparseable offset keeps the previous value rather than resetting it to zero.
        readTimeOffset(data);
        // Only pages the pager has already built are rebound; each bind looks its views up again
        // and replaces the list adapters with new ones.
        if (homePage != null) {
            bindHomeViews(homePage, homeViews);
        }
        if (detailPage != null) {
            bindDetailViews(detailPage, detailViews);
        }
    }

    /**
     * Example: an offset string of "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms, and "-4" gives
     * -14,400,000. The int cast holds offsets up to about 596 hours either way.
     */
    private void readTimeOffset(WeatherEntity data) {
        if (data != null) {
            try {
                // The offset is given in hours; keep it in milliseconds
                timeOffsetMillis = (int) (Float.parseFloat(data.getOffset())
                        * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
            }

        }
    }

    @Override
    public int getCount() {
        // Fixed at two pages: position 0 is the clock and unlock page, position 1 the detail page.
        return 2;
    }

    /**
     * Call once when the service is done with this adapter; unregistering a receiver that is not
     * registered throws, and that exception is only printed.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPageVisible() {

    }

    @Override
    public void onScreenResumed() {
    }

    @Override
    public void onPagerTouched() {

    }

    @Override
    public void onScreenPaused() {
    }

    @Override
    public void onHourTouched(View v, int position) {
        // Ignores the view and position: any call stops the pager from taking the gesture.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Placeholder returned only for a position other than 0 or 1, which getCount does not
        // produce; it is not added to the container.
        View view = new View(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        LockScreenViews screenViews = new LockScreenViews();

        // Position 0 inflates fragment_lock_screen_banner and binds it with bindHomeViews, and
        // position 1 inflates fragment_lock_screen_home and binds it with bindDetailViews, so the
        // bind method decides what each page shows.
        switch (position) {
            case 0:
                view = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert view != null;
                // Inflated with a null parent, so the page is added to the container by hand;
                // index 0 keeps the home page first.
                container.addView(view, 0);
                // Saved before binding so refresh can rebind this page later.
                homePage = view;
                homeViews = screenViews;
                bindHomeViews(view, screenViews);
                return view;
            case 1:
                view = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert view != null;
                // Index 1 places the detail page after the home page in the container.
                container.addView(view, 1);
                detailPage = view;
                detailViews = screenViews;
                bindDetailViews(view, screenViews);
                return view;
            default:
                return view;
        }
    }

    /**
     * Binds the detail page: it finds every view, then writes current conditions, today's figures
     * and the two forecast lists. It expects non-null current, daily and hourly data, with today's
     * entry at index 0.
     */
    private void bindDetailViews(View contentView, final LockScreenViews views) {
        if (weather != null) {
            int iconRes = WeatherUtils.getWeatherIconResource(weather.getCurrently().getIcon());
            // Case-sensitive substring test: any summary containing "Humid", such as "Humid and
            // Mostly Cloudy", swaps in the humidity drawable.
            if (weather.getCurrently().getSummary().contains("Humid")) {
                iconRes = R.drawable.humidity;
            }

            // Read on each bind, so a change of units shows at the next refresh; anything other
            // than "true", including no stored value, means Celsius here and 24-hour time below.
            boolean fahrenheit = Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean hour12 = Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", context));
            // Views are looked up again on every bind, and the holder's fields are overwritten.
            views.topAdContainer = contentView.findViewById(R.id.ll_native_adview_lock_top);
            views.bottomAdContainer = contentView.findViewById(R.id.ll_native_adview_lock_botton);
            views.detailTemperatureText = contentView.findViewById(R.id.tv_temperature_lock_details);
            views.detailTemperatureUnitText = contentView.findViewById(R.id.tv_type_temperature_details);
            views.detailMaxTemperatureText = contentView.findViewById(R.id.tv_temperature_max_lock_details);
            views.detailMinTemperatureText = contentView.findViewById(R.id.tv_temperature_min_lock_details);
            views.detailWindText = contentView.findViewById(R.id.tv_wind_details);
            views.detailWindSpeedText = contentView.findViewById(R.id.tv_wind_speed_details);
            views.detailSummaryText = contentView.findViewById(R.id.tv_summary_details);
            views.precipTypeIcon = contentView.findViewById(R.id.iv_precip_type_lock_details);
            views.dailyList = contentView.findViewById(R.id.rv_day_lock_details);
            views.hourlyList = contentView.findViewById(R.id.rv_hour_lock_details);
            views.titleText = contentView.findViewById(R.id.tv_name_lock);
            views.humidityText = contentView.findViewById(R.id.tvHumidity);
            views.precipitationText = contentView.findViewById(R.id.tvPrecipitation);
            views.feelsLikeText = contentView.findViewById(R.id.tvWillHome);
            views.sunriseText = contentView.findViewById(R.id.tvSunrise);
            views.dewPointText = contentView.findViewById(R.id.tvDewPoint);
            views.cloudCoverText = contentView.findViewById(R.id.tvCloudCover);
            views.pressureText = contentView.findViewById(R.id.tvPressure);
            views.sunsetText = contentView.findViewById(R.id.tvSunset);
            views.chanceOfRainText = contentView.findViewById(R.id.tv_chance_of_rain);
            views.uvIndexText = contentView.findViewById(R.id.tv_uv_index);
            views.moonPhaseText = contentView.findViewById(R.id.tv_moon_phases);
            views.moonPhaseIcon = contentView.findViewById(R.id.iv_moon_phases);
            views.weatherIcon = contentView.findViewById(R.id.ivWeatherHome);
            views.shareButton = contentView.findViewById(R.id.iv_share_details_lock);
            views.rateButton = contentView.findViewById(R.id.iv_rate_details_lock);
            Currently currently = weather.getCurrently();
            ArrayList<DataDay> datadays = weather.getDaily().getData();
            ArrayList<DataHour> datahours = weather.getHourly().getData();
            // Today is the first daily entry; it feeds sunrise, sunset, min, max and the moon
            // phase.
            DataDay datadaily = weather.getDaily().getData().get(0);
            String timeZoneID = weather.getTimezone();
            views.titleText.setText(title);
            views.titleText.setSelected(true);
            // Both buttons only forward the clicked view to the click handler with true.
            views.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionHandler.onViewClick(v, true);
                }
            });
            views.rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionHandler.onViewClick(v, true);
                }
            });
            // Fractions become whole percentages: a cloud cover of 0.42 gives Math.round(42.0) =
            // 42, shown as "42 %".
            views.cloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover() * 100)) + " %");
            views.precipTypeIcon.setImageResource(iconRes);
            views.weatherIcon.setImageResource(iconRes);
            views.humidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100)) + " %");
            // Pressure is rounded and labelled with the unit_mbar string.
            views.pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
            // Dew point, like every temperature on these pages, is taken as Fahrenheit and
            // converted only when Celsius is chosen.
            views.dewPointText.setText(String.valueOf(Math.round(fahrenheit ? currently.getDewPoint() : WeatherUtils.convertFahrenheitToCelsius(currently.getDewPoint()))));
            views.detailSummaryText.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));
            views.detailWindText.setText(WeatherUtils.getWindDirectionText(currently.getWindBearing(), context));
            views.uvIndexText.setText(WeatherUtils.getUvIndexLevel(context, currently.getUvIndex()));

            // The moon phase comes as a string and is parsed to a double for both the text and the
            // icon.
            views.moonPhaseText.setText(WeatherUtils.getMoonPhaseText(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()), context));
            views.moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));
            // Builds "(type) NN%", adding the type part only when a precipitation type is present.
            // For example, probability "0.5" appends " 50", so the trimmed text is "50%" with no
            // type or "(label) 50%" with one.
            StringBuilder stringBuilder = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                stringBuilder.append("(").append(WeatherUtils.getPrecipTypeLabel(context, currently.getPrecipType())).append(")");
            }
            try {
                // A null probability is treated as "0", giving "0%", and an unparseable one falls
                // to the catch, which also gives "0%". The int cast truncates, so 0.257 shows as
                // 25.
                stringBuilder.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                stringBuilder.append(" 0");
            }
            stringBuilder.append("%");
            views.chanceOfRainText.setText(stringBuilder.toString().trim());

            // Daily times are in seconds, so they are multiplied by a long 1000 to get
            // milliseconds without int overflow, then shifted by the location offset; the 12-hour
            // branch adds an AM/PM marker.
            if (!hour12) {
                views.sunriseText.setText(DateFormatHelper.formatWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000l, timeOffsetMillis, "HH:mm"));
                views.sunsetText.setText(DateFormatHelper.formatWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000l, timeOffsetMillis, "HH:mm"));
            } else {
                views.sunriseText.setText(DateFormatHelper.formatWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000l, timeOffsetMillis, "hh:mm a"));
                views.sunsetText.setText(DateFormatHelper.formatWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000l, timeOffsetMillis, "hh:mm a"));
            }

            // Prints up to six decimals and drops trailing zeros: 0.5 stays "0.5", 0.0 becomes
            // "0", and 0.1234567 becomes "0.123457".
            DecimalFormat df = new DecimalFormat("#0.######");
            views.detailWindSpeedText.setText(WeatherWidgetProvider.getWindSpeedLabel(context, currently.getWindSpeed()));
            // The unit setting defaults to millimetres; intensity is taken as inches and converted
            // only for the millimetre choice.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                views.precipitationText.setText(df.format(WeatherUtils.convertInchToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
            } else {
                views.precipitationText.setText(df.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }
            // Unit letters are lowercase "f" and "c"; current, feels-like, min and max
            // temperatures all follow the same conversion rule.
            if (fahrenheit) {
                views.feelsLikeText.setText(Math.round(currently.getApparentTemperature()) + "");
                views.detailTemperatureUnitText.setText("f");
                views.detailTemperatureText.setText(Math.round(currently.getTemperature()) + "");
                views.detailMinTemperatureText.setText(Math.round(datadaily.getTemperatureMin()) + "");
                views.detailMaxTemperatureText.setText(Math.round(datadaily.getTemperatureMax()) + "");

            } else {
                views.feelsLikeText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getApparentTemperature())) + "");
                views.detailTemperatureUnitText.setText("c");
                if (Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) < 10
                        & Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) > 0) {
                    views.detailTemperatureText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) + "");
                } else {
                    views.detailTemperatureText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) + "");
                }
                views.detailMinTemperatureText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(datadaily.getTemperatureMin())) + "");
                views.detailMaxTemperatureText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(datadaily.getTemperatureMax())) + "");
            }
            // The adapter gets this adapter as its hour-touch listener, so touching an hour row
            // calls onHourTouched. The same offset and unit flags as the text above keep the list
            // consistent with it.
            HourlyForecastAdapter hourlyAdapter = new HourlyForecastAdapter(context, datahours,
                    timeOffsetMillis, fahrenheit, hour12, null, this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context,
                    LinearLayoutManager.HORIZONTAL, false);
            views.hourlyList.setLayoutManager(linearLayoutManager);
            views.hourlyList.setItemAnimator(new DefaultItemAnimator());
            views.hourlyList.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();
            DailyForecastAdapter dailyForecastAdapter = new DailyForecastAdapter(context, datadays, timeZoneID, fahrenheit, null, null);
            LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(context,
                    LinearLayoutManager.VERTICAL, false);
            views.dailyList.setLayoutManager(recyclerViewLayoutManager);
            views.dailyList.setItemAnimator(new DefaultItemAnimator());
            // Nested scrolling is off so the daily list scrolls with the page instead of on its
            // own.
            views.dailyList.setNestedScrollingEnabled(false);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Minimum height in pixels, set only from API 23 upward.
                views.dailyList.setMinimumHeight(600);
            }
            views.dailyList.setAdapter(dailyForecastAdapter);
            dailyForecastAdapter.notifyDataSetChanged();
            // Every touch on the hour list goes through onDetailsTouch, which then hands it to the
            // list itself.
            views.hourlyList.setOnTouchListener((v, ev) -> LockScreenAdapter.this.onDetailsTouch(views, v, ev));

        }
    }

    /**
     * Turns off pager interception when an indicator exists, then lets the hour list handle the
     * event and returns whether the list consumed it; v is not used.
     */
    private boolean onDetailsTouch(LockScreenViews views, View v, MotionEvent event) {
        if (pageIndicator != null) {
            pageIndicator.disablePagerIntercept();
        }
        return views.hourlyList.onTouchEvent(event);
    }

    /**
     * Holder for one page's views. The home and detail pages each get their own instance and fill
     * different fields, so most fields stay null on one of them.
     */
    private class LockScreenViews {

        TextView detailMinTemperatureText;
        TextView detailMaxTemperatureText;
        TextView windSpeedText;
        LinearLayout topAdContainer;
        LinearLayout bottomAdContainer;
        RecyclerView dailyList;
        /**
         * Created on the first settings click and reused afterwards; the toggles are reloaded on
         * each opening.
         */
        private Dialog menuDialog;
        TextView titleText;
        TextView detailWindText;
        TextView detailWindSpeedText;
        TextView detailTemperatureText;
        TextView detailTemperatureUnitText;
        TextView summaryText;
        UnlockBar unlockBar;
        RecyclerView hourlyList;
        RecyclerView weatherHourList;
        TextView hourText;
        TextView amPmText;
        TextView dateText;
        TextView temperatureText;
        ImageView thumbnailIcon;
        ImageView shareButton;
        ImageView rateButton;
        ImageView settingButton;
        ImageView cameraButton;
        TextView addressText;
        TextView temperatureUnitText;
        TextView maxTemperatureText;
        TextView minTemperatureText;
        ImageView precipTypeIcon;
        TextView detailSummaryText;
        TextView humidityText;
        TextView precipitationText;
        TextView feelsLikeText, sunriseText, dewPointText,
        cloudCoverText, pressureText, sunsetText;
        TextView chanceOfRainText, uvIndexText, moonPhaseText;
        ImageView moonPhaseIcon, weatherIcon;
    }


    /**
     * Binds the home page: looks up its views, wires the unlock bar and buttons even without
     * weather, then fills the clock, conditions and hourly list when weather is present. Any
     * exception ends binding at that point and is dropped, leaving views set before it as they
     * are.
     */
    private void bindHomeViews(final View contentView, final LockScreenViews views) {
        try {
            boolean fahrenheit = Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean hour12 = Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", context));
            views.summaryText = contentView.findViewById(R.id.tv_summary_lock);
            views.temperatureUnitText = contentView.findViewById(R.id.tv_type_temperate_lock);
            views.hourText = contentView.findViewById(R.id.tv_time_hour_lock);
            views.amPmText = contentView.findViewById(R.id.tv_type_time_lock_home);
            views.dateText = contentView.findViewById(R.id.tv_time_day_lock);
            views.temperatureText = contentView.findViewById(R.id.tv_temperature_lock);
            views.maxTemperatureText = contentView.findViewById(R.id.tv_temperature_max_lock);
            views.minTemperatureText = contentView.findViewById(R.id.tv_temperature_min_lock);
            views.windSpeedText = contentView.findViewById(R.id.tv_wind_speed);
            views.thumbnailIcon = contentView.findViewById(R.id.iv_thumbnail_weather);
            views.weatherHourList = contentView.findViewById(R.id.rv_hour_weather);
            views.settingButton = contentView.findViewById(R.id.iv_setting_lock);
            views.cameraButton = contentView.findViewById(R.id.iv_camera_lock);
            views.addressText = contentView.findViewById(R.id.tv_address_lock);
            views.unlockBar = contentView.findViewById(R.id.iv_unlock);
            // Published to the adapter fields so the tick receiver can update this page's clock.
            hourText = views.hourText;
            amPmText = views.amPmText;
            // Reset on each bind, including every refresh, so the bar returns to its start state.
            views.unlockBar.reset();

            // A completed unlock gesture only asks the page indicator to unlock.
            views.unlockBar.setOnUnlockListener(new UnlockBar.UnlockListener() {
                @Override
                public void onUnlock() {
                    if (pageIndicator != null) {
                        pageIndicator.unlock();
                    }

                }
            });
            // Stops the indicator from taking the swipe, then returns false so the bar still
            // handles the event itself.
            views.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    pageIndicator.disableSwipeIntercept();
                    return false;
                }
            });
            // The click is reported first, then the settings dialog opens for this page's holder.
            views.settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionHandler.onViewClick(v, true);
                    showMenuDialog(views, v);
                }
            });
            views.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionHandler.onViewClick(v, true);
                }
            });

            if (weather != null) {
                Currently currently = weather.getCurrently();
                DataDay today = weather.getDaily().getData().get(0);
                int iconRes = WeatherUtils.getWeatherIconResource(currently.getIcon());
                if (currently.getSummary().contains("Humid")) {
                    iconRes = R.drawable.humidity;
                }

                views.unlockBar.setContentDescription("Gif");
                views.addressText.setText(title);
                // The date comes from the device clock through the helper, not from the weather
                // data's offset.
                views.dateText.setText(DateFormatHelper.formatMonthDayStyle(context));
                views.summaryText.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));
                views.thumbnailIcon.setImageResource(iconRes);
                // Fills the clock right away instead of waiting up to a minute for the next tick.
                updateTime();
                views.windSpeedText.setText(WeatherWidgetProvider.getWindSpeedLabel(context, currently.getWindSpeed()));

                // Same rule as the detail page: values are Fahrenheit and are converted only when
                // Celsius is chosen, with min and max taken from today's entry.
                if (fahrenheit) {
                    views.temperatureText.setText(Math.round(currently.getTemperature()) + "");
                    views.minTemperatureText.setText(String.valueOf(Math.round(today.getTemperatureMin())));
                    views.maxTemperatureText.setText(String.valueOf(Math.round(today.getTemperatureMax())));
                    views.temperatureUnitText.setText("f");
                } else {
                    views.temperatureUnitText.setText("c");
                    if (Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) < 10
                            & Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) > 0) {
                        views.temperatureText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) + "");
                    } else {
                        views.temperatureText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) + "");
                    }
                    views.minTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(today.getTemperatureMin()))));
                    views.maxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(today.getTemperatureMax()))));
                }
                ArrayList<DataHour> dataHours = weather.getHourly().getData();

                // Same hour-touch wiring as the detail page's hourly list.
                HourlyForecastAdapter hourlyAdapter = new HourlyForecastAdapter(context, dataHours,
                        timeOffsetMillis, fahrenheit, hour12, null, this);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context,
                        LinearLayoutManager.HORIZONTAL, false);
                views.weatherHourList.setLayoutManager(linearLayoutManager);
                views.weatherHourList.setItemAnimator(new DefaultItemAnimator());
                views.weatherHourList.setAdapter(hourlyAdapter);
                hourlyAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {

        }
    }


    /**
     * Builds the dialog on first use and reuses it. Each call reloads both toggles from
     * preferences and rebinds Done, so every opening starts from the stored values.
     */
    private void showMenuDialog(LockScreenViews views, View clickedView) {

        if (views.menuDialog == null) {
            views.menuDialog = new Dialog(context);
            // A transparent background leaves only the inflated layout visible.
            views.menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            View dialog = inflater.inflate(R.layout.dialog_rename, null);
            // requestFeature has to come before setContentView, or Android throws.
            views.menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The context is a Service with no activity window, so the dialog uses a system alert
            // window type.
            views.menuDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            views.menuDialog.setContentView(dialog);
            views.menuDialog.setCancelable(true);
            WeatherUtils.resizeDialog(this.context, dialog, 90, -1);
        }
        ToggleButton toggleLockScreen = views.menuDialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton toggleNoti = views.menuDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView btnDone = views.menuDialog.findViewById(R.id.tvDoneLock);
        // The notification setting is stored as a string and the lock-screen setting as a boolean.
        toggleNoti.setChecked(Boolean.parseBoolean(preferences.getStringKey("KEY_NOTIFICATION", context)));
        toggleLockScreen.setChecked(preferences.getBooleanSPR("KEY_LOCK_SCREEN", context));
        // When notifications are disabled, the toggle shows the stored value but cannot be
        // changed.
        if (notificationChecker.isNotificationsEnabled()) {
            toggleNoti.setClickable(true);

        } else {
            toggleNoti.setClickable(false);
        }
        // The lambda captures this opening's toggles; setOnClickListener replaces any listener set
        // on an earlier opening.
        btnDone.setOnClickListener(view -> onMenuDone(views, toggleNoti, toggleLockScreen, view));
        views.menuDialog.show();
    }

    /**
     * Order: report the click, close the dialog, send the unlock broadcast, then save. The
     * notification choice is saved, and daily alarms scheduled or cancelled, only when
     * notifications are enabled; otherwise a toast asks to enable them and the stored value stays.
     * Turning the lock screen off saves false, stops the service and unlocks, while leaving it on
     * changes nothing.
     */
    private void onMenuDone(LockScreenViews views, ToggleButton toggleNoti, ToggleButton toggleLockScreen, View view) {
        actionHandler.onViewClick(view, false);
        views.menuDialog.dismiss();
        sendUnlockBroadcast();
        if (notificationChecker.isNotificationsEnabled()) {
            if (toggleNoti.isChecked()) {
                NotificationAlarmHelper.scheduleDailyAlarms(context);
                preferences.saveStringSPR("KEY_NOTIFICATION", "true", context);
            } else {
                NotificationAlarmHelper.cancelDailyAlarms(context);
                preferences.saveStringSPR("KEY_NOTIFICATION", "false", context);
            }
        } else {
            Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG)
                    .show();
        }
        if (!toggleLockScreen.isChecked()) {
            preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
            stopLockService();
            pageIndicator.unlock();
        }
    }

    /**
     * Asks the system to stop ServiceLockScreen through the service context.
     */
    private void stopLockService() {
        Intent stopIntent = new Intent(context, ServiceLockScreen.class);
        context.stopService(stopIntent);
    }


    /**
     * Sends an app-specific action as a broadcast with no extras and no target package.
     */
    private void sendUnlockBroadcast() {
        Intent intentUnlock = new Intent("com.evlelor.weather.live.local.unlock");
        context.sendBroadcast(intentUnlock);
    }

    /**
     * Removing either page unregisters the adapter from all three lists. Listeners are added
     * only in the constructor, so a page built again afterwards is no longer registered.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view itself, as returned by instantiateItem.
        container.removeView((View) object);

        AdPlacement.screenLifecycleListeners.unregister(this);
        AdPlacement.pagerTouchListeners.unregister(this);
        AdPlacement.pageVisibilityListeners.unregister(this);
    }

    /**
     * Works because instantiateItem returns each page view as its own key.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Device time, not the weather location offset, drives the clock. Nothing happens until page 0
     * has been bound, since both views are null before that; the 12-hour setting is read on each
     * call, so a change shows at the next tick.
     */
    public void updateTime() {
        if (hourText != null && amPmText != null) {
            try {

                boolean hour12 = Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", context));
                if (!hour12) {
                    // 24-hour example: at 14:05 the clock shows "14:05" and the AM/PM text is
                    // cleared.
                    hourText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    amPmText.setText("");
                } else {
                    // 12-hour example: at 14:05 the clock shows "02:05" and the marker "PM" in an
                    // English locale.
                    String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String amPm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    hourText.setText(time);
                    amPmText.setText(amPm);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Declares no methods; the constructor only stores the instance.
     */
    public interface LockScreenListener {
    }

    /**
     * Calls updateTime on every minute tick while registered; as a field initialiser it is set
     * before the constructor registers it.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };


}
