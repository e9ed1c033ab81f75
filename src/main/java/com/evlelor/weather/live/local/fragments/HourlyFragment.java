/*
 * Shows the hourly forecast for one place and day, taking it from a local cache or the network.
 * newInstance packs the address, time zone, coordinates and time into arguments. onCreate unpacks
 * them and creates the WeatherLoader only when an address is present; onCreateView builds the view
 * and starts loading only in that same case. loadHourly tries the ApplicationModules cache keyed
 * by a "lat,lon" string and the time, then a network request, and otherwise shows a toast.
 * onSuccess parses the response, displays it through showWeather and saves it to the cache under
 * the same address key. showWeather turns the entity's hour offset into milliseconds, fixes the
 * title once, refills the list and rebuilds the adapter.
 */
package com.evlelor.weather.live.local.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.adapter.WeatherDetailsAdapter;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.models.weather.DataDay;
import com.evlelor.weather.live.local.models.weather.DataHour;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.request.RequestType;
import com.evlelor.weather.live.local.request.WeatherLoader;
import com.evlelor.weather.live.local.util.AdHelper;
import com.evlelor.weather.live.local.util.DateFormatHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.weather.AdPlacement;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class HourlyFragment extends BaseWeatherFragment {
    private String addressName;
    private WeatherDetailsAdapter hourlyAdapter;
    private ArrayList<Object> hourlyList = new ArrayList();
    private TextView addressNameView;
    /**
     * Optional; when setDayData has been called, its moon phase becomes the adapter's fallback.
     */
    private DataDay dayData;
    private TextView hourlyTimeView;
    private ListView hourlyListView;
    /**
     * Multiplied by 1000 before formatting, so it is held in seconds.
     */
    private long time;
    private double latitude;
    private double longitude;
    private LinearLayout bannerBottom;
    private LinearLayout bannerEmpty;
    /**
     * Milliseconds; it stays 0 until showWeather computes it from the response, so the first title
     * is formatted with no offset.
     */
    private int timeOffset = 0;
    private String timeZone;
    private boolean refresh = false;
    /**
     * Stays true until a cache hit, a response or showWeather clears it; showBanners adds the
     * empty-state banner only after it is false.
     */
    private boolean loading = true;
    private View rootView;
    private View progressView;
    /**
     * Lets showWeather rewrite the title with the real offset at most once.
     */
    private boolean titleUpdated = false;
    private Toolbar toolbar;
    /**
     * Stays null when the arguments lack "address_name"; in that case onCreateView never calls
     * loadHourly.
     */
    private WeatherLoader weatherRequester;

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public void setDayData(DataDay dataDay) {
        this.dayData = dataDay;
    }

    /**
     * The keys written here must match the ones onCreate reads back.
     */
    public static HourlyFragment newInstance(String addressName, String timeZone, double latitude, double longitude, long time) {
        Bundle bundle = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        bundle.putString("address_name", addressName);
        bundle.putString("timeZone", timeZone);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putLong("time", time);
        HourlyFragment hourlyFragment = new HourlyFragment();
        hourlyFragment.setArguments(bundle);
        return hourlyFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without "address_name" the fields keep their defaults, and onCreateView falls back to
        // the base Fragment implementation.
        if (arguments != null && arguments.containsKey("address_name")) {
            this.addressName = arguments.getString("address_name");
            this.timeZone = arguments.getString("timeZone");
            this.latitude = arguments.getDouble("latitude");
            this.longitude = arguments.getDouble("longitude");
            this.time = arguments.getLong("time");
            this.weatherRequester = new WeatherLoader(this);
            DebugLog.loge("address_name: " + this.addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.addressName != null) {
            this.rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            initViews();
            // Runs after initViews because loading needs progressView and the list view.
            loadHourly();
            return this.rootView;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initViews() {
        this.progressView = this.rootView.findViewById(R.id.progressBar);
        this.toolbar = this.rootView.findViewById(R.id.toolbar_hourly);
        this.addressNameView = this.rootView.findViewById(R.id.tv_address_name);
        this.hourlyTimeView = this.rootView.findViewById(R.id.tv_hourly_time);
        this.hourlyListView = this.rootView.findViewById(R.id.lvHour);
        this.bannerBottom = this.rootView.findViewById(R.id.ll_banner_bottom);
        this.bannerEmpty = this.rootView.findViewById(R.id.ll_banner_empty);
        showBanners();
        this.progressView.setVisibility(View.VISIBLE);
        this.addressNameView.setText(this.addressName);
        // timeOffset is still 0 here, so this title ignores the place's offset until showWeather
        // replaces it.
        this.hourlyTimeView.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatHelper.formatDateStyledWithOffset(this.time * 1000, this.timeOffset, getContext()));
        ((AppCompatActivity) getContext()).setSupportActionBar(this.toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    public void loadHourly() {
        // For example, latitude 10.5 and longitude 20.25 give "10.5,20.25". onSuccess builds the
        // key the same way when saving.
        String address = latitude + "," + longitude;
        // The cache is keyed by the place and the day's time, and a hit skips the network entirely.
        WeatherEntity data = ApplicationModules.getInstance().getHourlyWeatherData(getContext(), address, this.time);
        if (data != null) {
            loading = false;
            progressView.setVisibility(View.GONE);
            showWeather(data);
        } else if (UtilsLib.isNetworkConnect(getContext())) {
            // The spinner stays visible; onSuccess or onError hides it.
            weatherRequester.requestHourlyWeather(latitude, longitude, time);
        } else {
            // Offline with no cache, the spinner is hidden and the list is left unchanged.
            UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            progressView.setVisibility(View.GONE);
        }
    }

    public void showBanners() {
        AdHelper.attachAdView(getContext(), bannerBottom, AdPlacement.mainBanner);
        // The second banner appears only once loading has finished with no hours.
        if (!loading && hourlyList.isEmpty()) {
            AdHelper.attachAdView(getContext(), bannerEmpty, AdPlacement.mainBanner);
        }
    }

    /**
     * A null list keeps the previous items instead of clearing them.
     */
    private void replaceHourlyList(List<DataHour> list) {
        if (list != null) {
            hourlyList.clear();
            hourlyList.addAll(list);
        }
    }

    public void showWeather(WeatherEntity weatherEntity) {
        loading = false;
        if (weatherEntity != null) {
            try {
                // The offset is given in hours; "5.5" becomes 5.5 × 3,600,000 = 19,800,000 ms. An
                // unparseable value keeps the previous offset.
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
            } catch (NumberFormatException ignored) {
            }
            if (!titleUpdated) {
                hourlyTimeView.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatHelper.formatDateStyledWithOffset(time * 1000, timeOffset, getContext()));
                titleUpdated = true;
            }
            replaceHourlyList(weatherEntity.getHourly().getData());
            timeZone = weatherEntity.getTimezone();
            hourlyAdapter = new WeatherDetailsAdapter(getActivity(), hourlyList,
                    null, weatherEntity.getTimezone(), timeOffset,
                    AdPlacement.HOURLY, isFahrenheit(),
                    is12HourFormat());
            // The moon-phase fallback applies only when setDayData supplied a day.
            if (dayData != null) {
                hourlyAdapter.setFallbackMoonPhase(dayData.getMoonPhase());
            }
            hourlyListView.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();
            // For an empty result, the list is hidden, the header background is set, and banners
            // run again now that loading is false, so the empty-state banner shows.
            if (hourlyList.size() == 0) {
                hourlyListView.setVisibility(View.GONE);
                mainActivity.setHeaderBackground(R.drawable.bg_search_location);
                showBanners();
            } else {
                hourlyListView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(RequestType type, String response, String requestedTime) {
        super.onSuccess(type, response, requestedTime);
        // The spinner and the loading flag are cleared for every request type, before the type is
        // checked.
        progressView.setVisibility(View.GONE);
        loading = false;
        if (type.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            weatherRequester.setWeatherInProgress(false);
            WeatherEntity data = WeatherUtils.parseWeatherEntity(response);
            if (data != null) {
                try {
                    // An entity without a currently block is neither shown nor cached.
                    if (data.getCurrently() != null) {
                        showWeather(data);
                        String address = latitude + "," + longitude;
                        // Saved after display; an exception from showing or saving is only logged,
                        // so a failed cache write does not reach the user.
                        ApplicationModules.getInstance().saveHourlyWeatherData(getContext(), address, requestedTime, data);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onError(RequestType type, int status, String message) {
        super.onError(type, status, message);
        // Only the spinner is hidden; loading stays true, so the empty-state banner does not
        // appear after a failure.
        progressView.setVisibility(View.GONE);
    }
}
