/*
 * Shows one saved location's page, either as an ad page or as a full weather page with current
 * conditions, an hourly temperature line chart and hour list, and a daily range chart and day
 * list. setAddress starts the flow: CachedWeatherTask reads the stored forecast keyed by "lat,lng"
 * and binds it when it is under 30 minutes old, otherwise loadWeatherFromNetwork runs
 * WeatherLoadTask, which reuses a cache entry under 15 minutes old or asks WeatherLoader for a
 * fresh response. A fresh response returns through onSuccess, where WeatherSaveTask parses and
 * stores it off the main thread and then passes it to bindWeather. bindWeather fills the shared
 * fields (weatherEntity, currently, today, hourlyData, dailyData, timezone, timeOffset) that the
 * unit, format and background callbacks later redraw from without fetching again. onCreateView,
 * which runs initViews, must come before setAddress or a refresh, because those paths write to the
 * views it looks up.
 */
package com.evlelor.weather.live.local.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.TextUtilsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.adapter.DailyChartAdapter;
import com.evlelor.weather.live.local.adapter.DailyPrecipAdapter;
import com.evlelor.weather.live.local.adapter.HourlyPrecipAdapter;
import com.evlelor.weather.live.local.custom.DegreeValueFormatter;
import com.evlelor.weather.live.local.request.RequestType;
import com.evlelor.weather.live.local.request.WeatherLoader;
import com.evlelor.weather.live.local.util.AdHelper;
import com.evlelor.weather.live.local.util.AppShareHelper;
import com.evlelor.weather.live.local.util.DateFormatHelper;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.Preference;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.BarChartItem;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.Precipitation;
import com.evlelor.weather.live.local.models.Pressure;
import com.evlelor.weather.live.local.models.WindSpeed;
import com.evlelor.weather.live.local.models.weather.Currently;
import com.evlelor.weather.live.local.models.weather.DataDay;
import com.evlelor.weather.live.local.models.weather.DataHour;
import com.evlelor.weather.live.local.models.weather.WeatherEntity;
import com.evlelor.weather.live.local.weather.AdPlacement;
import com.evlelor.weather.live.local.weather.listener.ClickHandler;
import com.evlelor.weather.live.local.weather.listener.LocationChangeListener;
import com.evlelor.weather.live.local.weather.listener.OnHourTouchListener;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves as its own listener for view clicks, pull-to-refresh, location changes, day clicks from
 * DailyPrecipAdapter and hour touches. The WeatherLoader is built with this fragment, and its
 * results are handled in the onSuccess and onError overrides below.
 */
public class WeatherHomeFragment extends BaseWeatherFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        LocationChangeListener,ClickHandler,OnHourTouchListener {
    /**
     * Set from the response in bindWeather and null until then. onTimeFormatChanged treats a
     * non-null value as proof that a forecast has been bound.
     */
    private String timezone;
    /**
     * Replaced by the "Address" argument in onCreateView and again by each setAddress call. Its
     * coordinates build the "lat,lng" cache key used by every task.
     */
    private Address address = new Address();
    /**
     * Created in onCreateView with this fragment as its callback, so network results come back to
     * the onSuccess and onError overrides.
     */
    private WeatherLoader weatherLoader;
    private LinearLayout llHomeWeather;
    ////block card weather
    private TextView tvSunrise,tvSunset;
    private TextView tvHour;
    private TextView tvHourType;
    private TextView tvDate;
    private TextView tvTemperature, tvMaxTemperature, tvMinTemperature,
            tvRainProbability, tvWind, tvSummary,tvHumidity,tvPrecipitation,
            tvApparentTemperature,tvPressure,tvMoonPhases,tvDewPoint,tvCloudCover,
            tvUvIndex,tvTypeTemperature;

    private ImageView ivWeatherHome;
    private RecyclerView rvHour, rvDay;
    private HourlyPrecipAdapter hourlyAdapter;
    private DailyPrecipAdapter dailyAdapter;
    /**
     * The empty defaults stand in until bindWeather replaces them. The click handlers and the
     * setting callbacks read these fields instead of parsing the response again.
     */
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    /**
     * After bindWeather this holds at most 24 hours, the first 24 of the response, in a new list,
     * so the entity's own list keeps its full length.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    /**
     * Offset of the location from UTC in milliseconds, added to each timestamp before formatting.
     * It stays 0 until bindWeather parses the response offset, or takes the device offset for the
     * current location.
     */
    private int timeOffset = 0;
    private ImageView ivRateHome, ivShareHome;
    private ImageView ivPrecipType;
    private RelativeLayout llAdsView;
    private View rootView;
    private ScrollView scrollWeather,scrollPageAds;
    private LinearLayout llNativeHomePage;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout llMedAdsHome;
    private LinearLayout llNativeAdviewBottom;
    private LinearLayout llAdViewBottom;
    private LineChart lineChartHourly;
    private TextView tvDetailCurrently,tvDetailWeatherDetail,tvChanceOfRain;
    /**
     * Created on the first detail tap and reused for later ones, for both the current-conditions
     * dialog and the weather-detail dialog.
     */
    private WeatherDetailDialogs detailDialog;
    private RecyclerView rvChartDaily;
    private LinearLayout llDetailCurrently,llDetailWeatherDetail;
    private LinearLayout llClickLocation,llAdsTwo;
    private ImageView ivMoonPhases;
    /**
     * The last forecast bound to the screen. Null means nothing is shown yet, and WeatherLoadTask
     * binds a cached entry only in that case.
     */
    private WeatherEntity weatherEntity;
    /**
     * When true, bindWeather stores the forecast and the offset it uses under the home-address
     * keys, and prefers the device offset for the current location.
     */
    private boolean saveToDatabase;
    /**
     * Packs the address and a load flag into the arguments. onCreateView, as shown, reads back
     * only the address.
     */
    public static WeatherHomeFragment newInstance(Address address, boolean load) {
        WeatherHomeFragment weatherFragment = new WeatherHomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", load);
        args.putSerializable("Address", address);
        weatherFragment.setArguments(args);
        return weatherFragment;
    }

    /**
     * Inflates the page and wires its views before any data arrives. The add-location control is
     * hidden once more than three addresses are saved: with 4 it is hidden, with 3 or a null list
     * it is visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initViews();
        List<Address> adds = Preference.getAddressList(getContext());
        if (adds != null && adds.size() > 3) {
            mainActivity.getAddLocationView().setVisibility(View.GONE);
        } else {
            mainActivity.getAddLocationView().setVisibility(View.VISIBLE);
        }
        // getArguments() is set by newInstance, so a fragment made any other way fails here.
        address = (Address) getArguments().getSerializable("Address");
        weatherLoader = new WeatherLoader(this);
        return rootView;
    }

    /**
     * Entry point for showing an address, and it needs initViews to have run first. A null address
     * is ignored and leaves the previous page as it was. The address decides between the ad page
     * and the weather page, and only the weather page starts loading a forecast.
     */
    public void setAddress(Address address, boolean saveToDatabase) {
        if(address == null){
            return;
        }
        this.address = address;
        this.saveToDatabase = saveToDatabase;
        boolean isAds =this.address.isAdView();
        assert mainActivity!= null;
        List<Address> adds = Preference.getAddressList(getContext());
        if (adds != null && adds.size() > 3) {
            mainActivity.getAddLocationView().setVisibility(View.GONE);
        } else {
            mainActivity.getAddLocationView().setVisibility(View.VISIBLE);
        }
        // A current-location entry with no name gets the localized "current location" text, and
        // that text then becomes the title.
        if ((this.address.getFormatted_address() == null ||
                this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
            this.address.setFormatted_address(getString(R.string.txt_current_location));
        }
        mainActivity.setTitleText(this.address.getFormatted_address());
         // Ad page: both ad slots are filled and the ad scroll view returns to the top. No weather
         // task starts.
         if (isAds){
            llHomeWeather.setVisibility(View.GONE);
            llAdsView.setVisibility(View.VISIBLE);
            AdHelper.attachAdView(getContext(), llAdsTwo, AdPlacement.mainBanner);
             AdHelper.attachAdView(getContext(),llNativeHomePage,AdPlacement.pageBanner);
             scrollPageAds.fullScroll(ScrollView.FOCUS_UP);
        } else {
            llHomeWeather.setVisibility(View.VISIBLE);
            llAdsView.setVisibility(View.GONE);
            scrollWeather.fullScroll(ScrollView.FOCUS_UP);
             if (address != null && address.getGeometry() != null) {
                 // The key is "latitude,longitude" joined by a comma, for example "21.0,105.8", in
                 // the same order that WeatherSaveTask uses to store, so the lookup finds what a
                 // save wrote.
                 String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                 // Cancelling the earlier lookup keeps a slow result for a previous address from
                 // binding over this one, because a cancelled AsyncTask skips onPostExecute.
                 if (cachedWeatherTask != null) {
                     cachedWeatherTask.cancel(true);
                 }
                 cachedWeatherTask = new CachedWeatherTask(getContext(), key);
                 // The argument array goes to doInBackground, but loadCachedWeather does not read
                 // it.
                 cachedWeatherTask.execute(new String[]{""});
             }
        }
    }

    /**
     * Refills ad slots for the current page type. The ad page gets both its slots, and the weather
     * page gets the medium slot and the bottom slot.
     */
    public void updateAdLayout(){
        if (address.isAdView()){
            llHomeWeather.setVisibility(View.GONE);
            llAdsView.setVisibility(View.VISIBLE);
            AdHelper.attachAdView(getContext(), llNativeHomePage,AdPlacement.pageBanner);
            AdHelper.attachAdView(getContext(), llAdsTwo, AdPlacement.mainBanner);
            scrollPageAds.fullScroll(ScrollView.FOCUS_UP);
        } else {
            AdHelper.attachAdView(getContext(), llMedAdsHome, AdPlacement.pageBanner);
            AdHelper.attachAdView(getContext(), llAdViewBottom, AdPlacement.mainBanner);
        }
    }
    /**
     * At most one of each task is tracked. Starting a new one cancels the old one, so only the
     * latest result reaches the screen.
     */
    WeatherLoadTask weatherLoadTask;
    CachedWeatherTask cachedWeatherTask;
    /**
     * A null context means the fragment is detached, and then nothing starts.
     */
    private void loadWeatherFromNetwork(){
        if (getContext() == null) {
            return;
        }
        // Needs both a geometry and a location. Without them no task starts and a pull-to-refresh
        // spinner is stopped.
        if (address != null && address.getGeometry() != null
                && address.getGeometry().getLocation() != null) {
            double longitude = address.getGeometry().getLocation().getLng();
            double latitude = address.getGeometry().getLocation().getLat();
            DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);
                try {
                    if (weatherLoadTask != null) {
                        weatherLoadTask.cancel(true);
                    }
                    // Same "lat,lng" order as the keys in setAddress and WeatherSaveTask, so
                    // WeatherLoadTask checks the same cache entry.
                    String key = latitude + "," + longitude;
                    // The constructor takes longitude before latitude. WeatherLoadTask swaps them
                    // back when it calls the loader.
                    weatherLoadTask = new WeatherLoadTask(getContext(), key, longitude, latitude);
                    weatherLoadTask.execute(new String[]{""});
                } catch (Exception e) {
                }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        loadWeatherFromNetwork();
        mainActivity.setLocationClickable(true);
    }

    /**
     * Looks up every view once and wires the listeners. It must run before setAddress, bindWeather
     * or any setting callback, because those write to these fields.
     */
    public void initViews() {
        llClickLocation = rootView.findViewById(R.id.ll_click_location);
        llClickLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.openMyLocation();
            }
        });


        llNativeHomePage = rootView.findViewById(R.id.ll_native_home_page);
        llAdsTwo = rootView.findViewById(R.id.ll_ads_two);
        llAdViewBottom = rootView.findViewById(R.id.ll_AdView_Botton);
        llMedAdsHome = rootView.findViewById(R.id.ll_med_ads_home);
        llNativeAdviewBottom = rootView.findViewById(R.id.ll_native_adview_bottom);
        llHomeWeather = rootView.findViewById(R.id.ll_home_weather);
        llAdsView = rootView.findViewById(R.id.ll_adsview);

        llDetailCurrently = rootView.findViewById(R.id.ll_detail_currently);
        llDetailWeatherDetail = rootView.findViewById(R.id.ll_detail_weather_detail);

        // Starting state: the weather page is visible, and the "details" row under the summary
        // stays hidden until updateDetailVisibility finds the summary cut off.
        llHomeWeather.setVisibility(View.VISIBLE);
        llDetailCurrently.setVisibility(View.GONE);
        llDetailWeatherDetail.setVisibility(View.VISIBLE);
        lineChartHourly = rootView.findViewById(R.id.line_chart_hourly);
        rvChartDaily = rootView.findViewById(R.id.rvChartDaily);
        tvDetailCurrently = rootView.findViewById(R.id.tv_detail_currently);
        tvDetailWeatherDetail = rootView.findViewById(R.id.tv_detail_weather_detail);
        tvChanceOfRain = rootView.findViewById(R.id.tv_chance_of_rain);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        scrollWeather = rootView.findViewById(R.id.scrollWeather);
        scrollPageAds = rootView.findViewById(R.id.scroll_page_ads);


        assert mainActivity != null;
        tvHourType = rootView.findViewById(R.id.tvHourType);
        tvDate = rootView.findViewById(R.id.tvDate);
        tvHour = rootView.findViewById(R.id.tvHour);
        tvTemperature = rootView.findViewById(R.id.tvTemperature);
         tvTypeTemperature = rootView.findViewById(R.id.tvTypeTemperature);

        tvMaxTemperature = rootView.findViewById(R.id.tvMaxTemperature);
        tvMinTemperature = rootView.findViewById(R.id.tvMinTemperature);
        tvRainProbability = rootView.findViewById(R.id.tv_rain_probability);
        tvWind = rootView.findViewById(R.id.tvWind);
        tvSummary = rootView.findViewById(R.id.tvSummary);
        ivPrecipType = rootView.findViewById(R.id.ivPrecipType);
        ivRateHome = rootView.findViewById(R.id.iv_rate_home);
        ivShareHome = rootView.findViewById(R.id.iv_share_home);
        tvHumidity = rootView.findViewById(R.id.tvHumidity);
        tvPrecipitation = rootView.findViewById(R.id.tvPrecipitation);
        // Apparent ("feels like") temperature is shown in the tvWillHome view.
        tvApparentTemperature = rootView.findViewById(R.id.tvWillHome);
        tvSunrise = rootView.findViewById(R.id.tvSunrise);
        tvDewPoint = rootView.findViewById(R.id.tvDewPoint);

        tvCloudCover = rootView.findViewById(R.id.tvCloudCover);
        tvUvIndex = rootView.findViewById(R.id.tv_uv_index);
        tvPressure = rootView.findViewById(R.id.tvPressure);
        tvSunset = rootView.findViewById(R.id.tvSunset);
        ivWeatherHome = rootView.findViewById(R.id.ivWeatherHome);
        tvMoonPhases = rootView.findViewById(R.id.tv_moon_phases);
        ivMoonPhases = rootView.findViewById(R.id.iv_moon_phases);

        rvDay = rootView.findViewById(R.id.rvDay);
        rvHour = rootView.findViewById(R.id.rvHour);
        TextView llMoreHour = rootView.findViewById(R.id.llMoreHour);
        TextView llMoreDay = rootView.findViewById(R.id.llMoreDay);

        // Both bottom ad containers start hidden.
        llNativeAdviewBottom.setVisibility(View.GONE);
        llAdViewBottom.setVisibility(View.GONE);

        llMoreHour.setOnClickListener(this);
        llMoreDay.setOnClickListener(this);
        // The onClick switch has cases only for llMoreDay, llMoreHour and the two detail links.
        // Day taps inside the list reach onItemClick through the adapter.
        rvHour.setOnClickListener(this);
        rvDay.setOnClickListener(this);
        tvDetailCurrently.setOnClickListener(this);
        tvDetailWeatherDetail.setOnClickListener(this);

        scrollWeather.fullScroll(View.FOCUS_UP);
        scrollPageAds.fullScroll(View.FOCUS_UP);


        // Pull-to-refresh is allowed only while the page is scrolled to the very top, so a
        // downward drag lower on the page scrolls the content instead of reloading.
        scrollWeather.getViewTreeObserver().addOnScrollChangedListener(() -> {
            refreshSwipeEnabled();
        });
        ivShareHome.setOnClickListener(v -> shareApp(v));
        ivRateHome.setOnClickListener(v -> rateApp(v));
    }

    /**
     * A scrollY of 0 means the top of the page, the only position where the refresh gesture is
     * enabled.
     */
    private void refreshSwipeEnabled() {
        if (scrollWeather.getScrollY() == 0) {
            swipeRefresh.setEnabled(true);
        } else {
            swipeRefresh.setEnabled(false);
        }
    }
    private void shareApp(View view) {
        AppShareHelper.shareApp(getActivity());
    }

    private void rateApp(View view) {
        AppShareHelper.openAppInMarket(getContext());
    }
    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.hideLoadingDialog();
        swipeRefresh.setRefreshing(false);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherSaveTask != null) {
                weatherSaveTask.cancel(true);
                weatherSaveTask = null;
            }
            weatherSaveTask = new WeatherSaveTask(response);
            weatherSaveTask.execute(new String[]{""});
        }
        super.onSuccess(requestType, response, extra);
    }
    private WeatherSaveTask weatherSaveTask;
    /**
     * Receives the hourly temperatures on the main thread, because of observeOn in
     * loadHourlyTemperatures, and draws the chart. Errors and completion do nothing.
     */
    public Observer<ArrayList<Integer>> createTemperatureObserver(){
        return new Observer<ArrayList<Integer>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(ArrayList<Integer> integers) {
                // the hourly chart shows at most 24 values
                ArrayList<Integer> temps = new ArrayList<>();
                // The loop stops when i reaches 24 or the list ends. With 48 values it copies
                // indices 0 to 23, and with 10 it copies all 10.
                for (int i = 0; i < integers.size() && i != 24; i++) {
                    temps.add(integers.get(i));
                }
                showHourlyChart(temps);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }
    /**
     * Builds whole-degree hourly temperatures in the chosen unit. Response values are used as
     * Fahrenheit and converted only for Celsius, then rounded half up, so 71.5 becomes 72. With no
     * bound forecast or no hours it emits an empty list, which showHourlyChart ignores.
     */
    public Observable<ArrayList<Integer>> createTemperatureObservable(){
        return Observable.create(new ObservableOnSubscribe<ArrayList<Integer>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<Integer>> emitter) {
                ArrayList<Integer> temps = new ArrayList<>();
                if (weatherEntity ==null || weatherEntity.getHourly().getData().isEmpty()){
                }else {
                    for (DataHour h : weatherEntity.getHourly().getData()) {
                        int temp = (int) Math.round(h.getTemperature());
                        if (!isFahrenheit()){
                            temp = (int) Math.round(WeatherUtils.convertFahrenheitToCelsius(h.getTemperature()));
                        }
                        temps.add(temp);
                    }
                }
                // Emits one list and completes, unless the subscriber has already disposed.
                if (!emitter.isDisposed()) {
                    emitter.onNext(temps);
                    emitter.onComplete();
                }
            }
        });
    }
    /**
     * The list is built on the io scheduler and delivered on the main thread, where the chart
     * views may be touched. The subscription is not stored.
     */
    public void loadHourlyTemperatures() {
        Observable<ArrayList<Integer>> observable = createTemperatureObservable();

        Observer<ArrayList<Integer>> observer = createTemperatureObserver();

        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(observer);
    }

    /**
     * Builds one bar per day from its low and high, in the chosen unit. Each bar's progressMax is
     * set to the widest span of all days, so bars scale against each other. For example, days with
     * 80/60 and 75/70 give spans 20 and 5 and a maximum of 20, so the second bar fills a quarter.
     * For Celsius, each end is cut to an int before the span is taken.
     */
    public void setupDailyChart(){
        if (weatherEntity == null || weatherEntity.getDaily() == null || weatherEntity.getDaily().getData().isEmpty()){
            return;
        }

        ArrayList<BarChartItem> list = new ArrayList<>();
        int maxDistance = 0;
        for (DataDay d: weatherEntity.getDaily().getData()){
            double tempHigh = d.getTemperatureMax();
            double tempLow = d.getTemperatureMin();
            if (!isFahrenheit()){
                tempHigh = (int)WeatherUtils.convertFahrenheitToCelsius(d.getTemperatureMax());
                tempLow = (int)WeatherUtils.convertFahrenheitToCelsius(d.getTemperatureMin());
            }
            // abs keeps the span non-negative even if low exceeds high.
            int total = (int)Math.abs(tempHigh - tempLow);
            if (maxDistance < total){
                maxDistance = total;
            }
            BarChartItem item = new BarChartItem(total,(int)tempLow,(int)tempHigh);
            list.add(item);
        }
        for (int i=0; i < list.size(); i++){
            list.get(i).progressMax = maxDistance;
        }
        showDailyChart(list);
    }
    /**
     * Rebuilds the daily chart with a new adapter on every call. On API 24 and above it reserves
     * 56dp per day, so 8 days need 448dp. The width uses dailyData's size, which is the same daily
     * list that setupDailyChart read.
     */
    public void showDailyChart(ArrayList<BarChartItem> list){
        DailyChartAdapter adapter = new DailyChartAdapter(getContext(), list);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rvChartDaily.setLayoutManager(llm);
        rvChartDaily.setItemAnimator(new DefaultItemAnimator());
        rvChartDaily.setAdapter(adapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            rvChartDaily.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * Rebuilds the day list and its range chart from dailyData, with this fragment as the handler
     * that receives day taps in onItemClick. Setup errors are logged and do not stop the RTL
     * scroll step.
     */
    public void setupDailyAdapter(){
        try {
            dailyAdapter = new DailyPrecipAdapter(getContext(), dailyData, timezone, this);
            LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            rvDay.setLayoutManager(llm);
            rvDay.setItemAnimator(new DefaultItemAnimator());
            rvDay.setAdapter(dailyAdapter); // add adapter vaof recyclerview

            setupDailyChart();


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rvDay.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception e){
            DebugLog.loge(e);
        }
        try{
            HorizontalScrollView scrollView = rootView.findViewById(R.id.scroll_view7_day);
            // In right-to-left layouts the scroll view is moved to its right end after 100 ms, the
            // edge where an RTL row begins. The delay lets the new content lay out before the
            // scroll.
            if (isRtl()){
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e){
                        }
                    }
                },100);
            }
        } catch (Exception e){
        }
    }
    /**
     * Rebuilds the hour list with the current unit, time format and offset, passes this fragment
     * for both listener parameters, and redraws the hourly chart. On API 24 and above the minimum
     * width is 70dp per hour in 12-hour format and 50dp in 24-hour format, so 24 hours need 1680dp
     * or 1200dp.
     */
    public void setupHourlyAdapter(){
        try {
            hourlyAdapter = new HourlyPrecipAdapter(getContext(), hourlyData, timeOffset,
                    isFahrenheit(), is12HourFormat(), this,this);
            LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            rvHour.setLayoutManager(llm);
            rvHour.setItemAnimator(new DefaultItemAnimator());
            rvHour.setAdapter(hourlyAdapter);
            loadHourlyTemperatures();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (is12HourFormat()){
                    rvHour.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 70));
                } else {
                    rvHour.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }
        } catch (Exception e){
            DebugLog.loge(e);
        }
        try{ // scroll here
            HorizontalScrollView scrollView = rootView.findViewById(R.id.scroll_view24_hour);
            if (isRtl()){
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e){
                        }
                    }
                },100);
            }
        } catch (Exception e){
        }
    }
    /**
     * On API 17 and above the layout direction comes from the resource configuration, and below
     * that from the default locale. It needs an attached context.
     */
    public boolean isRtl(){
        Configuration config = getContext().getResources().getConfiguration();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        } else {
            return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        }
    }

    /**
     * Sorts a copy to find the extremes and leaves the caller's order alone. The axis runs from 5
     * below the minimum to 2 above the maximum, so temperatures of 18 to 27 give an axis from 13
     * to 29. An empty list leaves the axis unchanged.
     */
    private void setAxisRange(ArrayList<Integer> list, YAxis leftAxis){
        ArrayList<Integer> sortedList = new ArrayList<>(list);
        Collections.sort(sortedList);
        if (!sortedList.isEmpty()){
            leftAxis.setAxisMaximum(sortedList.get(sortedList.size() - 1) + 2);
            leftAxis.setAxisMinimum(sortedList.get(0) - 5);
        }
    }
    /**
     * Draws the hourly line with every form of touch, zoom, legend, grid and axis turned off, so
     * the chart only displays. An empty list or a missing chart leaves the previous drawing in
     * place.
     */
    public void showHourlyChart(ArrayList<Integer> list){
        if (lineChartHourly == null || list.isEmpty()){
            return;
        }
        updateChartMargins();
        lineChartHourly.getDescription().setEnabled(false);
        lineChartHourly.setDragEnabled(false);
        lineChartHourly.setScaleEnabled(false);
        lineChartHourly.setPinchZoom(false);
        lineChartHourly.setTouchEnabled(false);
        lineChartHourly.setDrawGridBackground(false);
        lineChartHourly.setDragDecelerationEnabled(false);
        // phan nay dao goc
        if (isRtl()){
            ArrayList<Integer> rtlList = new ArrayList<>();
            for (int i = list.size() - 1; i>=0; i--){
                rtlList.add(list.get(i));
            }
            plotTemperatureLine(rtlList);
        } else {
            plotTemperatureLine(list);
        }
        lineChartHourly.getLegend().setEnabled(false);
        XAxis xAxis = lineChartHourly.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setLabelCount(0);
        lineChartHourly.getXAxis().setEnabled(false);
    }

    /**
     * Plots each temperature at x equal to its index and fits the hidden left axis to the values.
     * When the chart already has a data set, only its values are swapped, which keeps the earlier
     * styling. Otherwise a styled set is made with a degree formatter for the point labels and a
     * gradient fill on API 18 and above.
     */
    public void plotTemperatureLine(ArrayList<Integer> temps){
        YAxis leftAxis = lineChartHourly.getAxisLeft();
        setAxisRange(temps, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);
        YAxis rightaxis = lineChartHourly.getAxisRight();
        rightaxis.setEnabled(false);
        ArrayList<Entry> values = new ArrayList<>();
        for (int i = 0; i< temps.size(); i++){
            values.add(new Entry(i, temps.get(i), null));
        }
        // The cast assumes the first data set is a LineDataSet, which holds because this method is
        // the only code shown that sets chart data.
        if (lineChartHourly.getData() != null && lineChartHourly.getData().getDataSetCount()>0){
            LineDataSet set1 = (LineDataSet) lineChartHourly.getData().getDataSetByIndex(0);
            set1.setValues(values);
            // Both the data object and the chart are told about the change, so bounds are
            // recomputed before drawing.
            lineChartHourly.getData().notifyDataChanged();
            lineChartHourly.notifyDataSetChanged();
        } else {
            LineDataSet set1 = new LineDataSet(values, "");
            set1.setDrawCircles(false);
            set1.setDrawFilled(true);
            set1.setColor(Color.parseColor("#ead709"));
            set1.setLineWidth(2f);
            set1.setValueTextSize(14f);
            set1.setValueTextColor(Color.WHITE);
            set1.setValueFormatter(new DegreeValueFormatter(getContext()));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // create a drawable from resource
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.fade_white);
                // set the drawable as fill drawable
                set1.setFillDrawable(drawable);
            }
            else {
                set1.setFillColor(Color.WHITE);
            }
            // create a data object with the data set[]
            ArrayList<ILineDataSet> data = new ArrayList<>();
            data.add(set1);
            LineData lineData = new LineData(data);
            lineData.setHighlightEnabled(false);
            // set data to the chart
            lineChartHourly.setData(lineData);
        }

        // Forces a redraw for both the update path and the new-data path.
        lineChartHourly.invalidate();
    }
    /**
     * Side margins follow the time format, 16dp in 12-hour and 7dp in 24-hour, the same switch
     * that picks the 70dp or 50dp hour cells. The cast needs the chart's parent to be a
     * LinearLayout.
     */
    public void updateChartMargins(){
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lineChartHourly.getLayoutParams();
        if (is12HourFormat()){
            layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        lineChartHourly.setLayoutParams(layoutParams);
    }

    /**
     * Renders a forecast and stores the state that the setting callbacks redraw from. It returns
     * early when detached or when the entity is null. The order matters: timeOffset is settled
     * before any time is formatted, and hourlyData and dailyData are set before the adapters are
     * rebuilt at the end.
     */
    private void bindWeather(WeatherEntity entity) {
        if (getContext() == null) {
            return;
        }
        if (saveToDatabase){
            // With saveToDatabase set, the entity is stored under the home key before the null
            // check below.
            PreferenceHelper.saveObjectSPR(entity,"KEY_ADD_DATABASE_WEATHER",getContext());
        }
        if (entity == null) return;
        DebugLog.loge("updateUI");
        weatherEntity = entity;
        try {
            // The response offset is in hours as text and is turned into milliseconds: "-5" gives
            // -18,000,000 and "5.5" gives 19,800,000. Text that is not a number keeps the previous
            // offset.
            this.timeOffset = (int) (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException e){
        }
        this.scrollWeather.fullScroll(ScrollView.FOCUS_UP);
        this.scrollPageAds.fullScroll(ScrollView.FOCUS_UP);
        this .currently = entity.getCurrently();
        // When saving for the home slot and it is the current location, the device's own offset
        // replaces the offset parsed from the response. The daylight saving amount is added while
        // it is in effect. For example, a raw offset of 25,200,000 ms (7 h) becomes 28,800,000 ms
        // with one hour of DST. Times on this screen are then shown in device time. A saved place
        // in the home slot (current location off) keeps its own offset. The value used is stored.
        if (saveToDatabase){
            int localOffset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                localOffset += TimeZone.getDefault().getDSTSavings();
            }
            if (timeOffset != localOffset && address.isCurrentAddress){
                timeOffset = localOffset;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET",timeOffset,getContext());
        }
        // The icon follows the current icon code, except that a summary containing "Humid"
        // (case-sensitive) switches to the humidity drawable. The same image is used for the
        // precipitation-type view below.
        int iconRes = WeatherUtils.getWeatherIconResource(this.currently.getIcon());

        if(currently.getSummary().contains("Humid")){
            iconRes = R.drawable.humidity ;
        }
        this.timezone = entity.getTimezone();
        // API times are in seconds and are multiplied by 1000L into milliseconds. The date reads
        // as an abbreviated weekday followed by the styled date.
        this.tvDate.setText(DateFormatHelper.formatWithOffset(currently.getTime() * 1000L, timeOffset, "EEE") + " " + DateFormatHelper.formatDateStyledWithOffset(currently.getTime() * 1000L, timeOffset, getContext()));
        // onDataReady below overwrites this with the current time at the location, shifted by
        // timeOffset.
        this.tvHour.setText(DateFormatHelper.formatWithOffset(currently.getTime() * 1000L, timeOffset, "HH:mm"));
        this.tvSummary.setText(WeatherUtils.getLocalizedSummary(this.currently.getSummary(), this.getContext()));
        // keep at most 24 hours
        this.hourlyData = entity.getHourly().getData();
        if  (hourlyData != null && hourlyData.size() > 24){
            ArrayList<DataHour> list = new ArrayList<>();
            // Indices 0 to 23 inclusive make exactly 24 entries, copied into a new list.
            for (int i=0; i <= 23; i++){
                list.add(hourlyData.get(i));
            }
            hourlyData=list;
        }

        this.dailyData = entity.getDaily().getData();
        // The first daily entry counts as today and feeds the min/max texts, sunrise and sunset,
        // the moon phase and the current-conditions dialog.
        this.today = this.dailyData.get(0);

        // get sun rise time
        if (!this.is12HourFormat()){
            this.tvSunrise.setText(DateFormatHelper.formatWithOffset(entity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
            this.tvSunset.setText(DateFormatHelper.formatWithOffset(entity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
        } else {

            this.tvSunrise.setText(DateFormatHelper.formatWithOffset(entity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
            this.tvSunset.setText(DateFormatHelper.formatWithOffset(entity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
        }


        onDataReady();

        // Fahrenheit values are shown as they come in the response. Celsius values are converted
        // and then rounded, and the unit letter beside the temperature follows the setting.
        if (isFahrenheit()){
            this.tvTemperature.setText(Math.round(currently.getTemperature())+"");
            this.tvMinTemperature.setText(Math.round(this.today.getTemperatureMin())+"");
            this.tvMaxTemperature.setText(Math.round(this.today.getTemperatureMax())+"");
            this.tvTypeTemperature.setText("F");
        } else {
            boolean isLesTen = (Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) > 0)&(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) < 10);
             if (isLesTen ){
                 this.tvTemperature.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature()))+"");
             } else {
                 this.tvTemperature.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature()))+"");
             }
            this.tvMinTemperature.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(this.today.getTemperatureMin()))+"");
            this.tvMaxTemperature.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(this.today.getTemperatureMax()))+"");
            this.tvTypeTemperature.setText("C");
        }

        this.ivWeatherHome.setImageResource(iconRes);
        // Cloud cover and humidity come as fractions from 0 to 1, so 0.63 is shown as "63%".
        this.tvCloudCover.setText(Math.round(currently.getCloudCover() * 100)+ "%");
        this.tvHumidity.setText(Math.round(currently.getHumidity() * 100)+ "%");
        // The moon phase is parsed from text to a number before choosing both the label and the
        // icon.
        this.tvMoonPhases.setText(WeatherUtils.getMoonPhaseText(Double.parseDouble(entity.getDaily().getData().get(0).getMoonPhase()), getContext()));
        this.ivMoonPhases.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(entity.getDaily().getData().get(0).getMoonPhase())));

        // shown as "index (level)"
        int uvIndexNum = (int) currently.getUvIndex();
        String uvIndexLabel = WeatherUtils.getUvIndexLevel(getContext(), currently.getUvIndex());
        tvUvIndex.setText(uvIndexNum +" ("+uvIndexLabel+")");

        // The chance-of-rain text is "(Type) NN%" when a precipitation type is known and "NN%"
        // otherwise, trimmed at the ends. The probability is a fractional string, so "0.4" gives
        // 40. A null value counts as 0, and an unparseable one appends " 0".
        StringBuilder sb = new StringBuilder();
        if (!WeatherUtils.isPrecipTypeEmpty(getContext(), currently.getPrecipType())){
            sb.append("(");
            sb.append(WeatherUtils.getPrecipTypeLabel(getContext(), currently.getPrecipType()));
            sb.append(")");
        }
        try {
            sb.append(" ");
            sb.append((int)(Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability())*100f));
        } catch (NumberFormatException e){
            sb.append(" 0");
        }
        sb.append("%");
        tvChanceOfRain.setText(sb.toString().trim());
        tvRainProbability.setText(sb.toString().trim());


        // Prints up to six decimals with no trailing zeros, so 0.25 becomes "0.25" and 2.0 becomes
        // "2".
        DecimalFormat df = new DecimalFormat("#0.######");
        if (isFahrenheit()){
            this.tvDewPoint.setText(""+Math.round(currently.getDewPoint()));
            this.tvApparentTemperature.setText(""+Math.round(currently.getApparentTemperature()));
        } else {
            this.tvDewPoint.setText(""+Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getDewPoint())));
            this.tvApparentTemperature.setText(""+Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getApparentTemperature())));
        }
        updateWindSpeed();
        this.tvWind.setText(WeatherUtils.getWindDirectionText(this.currently.getWindBearing(), this.getContext()));


        // The unit setting defaults to millimetres. Intensity is converted from inches only for
        // mm, and any other stored value shows inches as given.
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            this.tvPrecipitation.setText(String.valueOf( df.format(WeatherUtils.convertInchToMm(currently.getPrecipIntensity())) + " " + this.getContext().getString(R.string.unit_mm)));
        } else {
            this.tvPrecipitation.setText(df.format(this.currently.getPrecipIntensity()) + " " + this.getContext().getString(R.string.unit_in));
        }

        // mmHg and inHg are converted from the mbar value and rounded. hPa and mbar show the same
        // number with a different label, and an unknown setting falls back to mbar.
        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString()))
            tvPressure.setText(String.valueOf(Math.round(WeatherUtils.convertMbarToMmHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_mmHg));
        else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString()))
            tvPressure.setText(String.valueOf(Math.round(WeatherUtils.convertMbarToInHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_inHg));
        else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString()))
            tvPressure.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_hPa));
        else
            tvPressure.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_mbar));


        // These rebuild both lists and both charts from the fields set above.
        this.setupHourlyAdapter();
        this.setupDailyAdapter();
        this.ivPrecipType.setImageResource(iconRes);
        // The header image in the activity follows the current icon code.
        this.mainActivity.setHeaderImage(WeatherUtils.getBackgroundImage(this.currently.getIcon()), this.isBgImageHidden());
        // Keeps pull-to-refresh limited to the top of the page while the user scrolls the bound
        // content.
        this.scrollWeather.getViewTreeObserver().addOnScrollChangedListener(() -> {
            refreshSwipeEnabledOnUpdate();
        });
        // Posting waits until tvSummary has laid out the new text, because whether it is
        // ellipsized is known only after layout.
        tvSummary.post(() -> this.updateDetailVisibility());
        // In RTL this jumps the hour list to its last item once the adapter has been set.
        scheduleHourlyScroll();
    }
    private void refreshSwipeEnabledOnUpdate() {
        if (scrollWeather.getScrollY() == 0) {
            swipeRefresh.setEnabled(true);
        } else {
            swipeRefresh.setEnabled(false);
        }
    }

    /**
     * The "details" row is shown only when the summary is cut off, so the full text stays
     * reachable through the dialog.
     */
    private void updateDetailVisibility() {
        if (WeatherUtils.isTextEllipsized(tvSummary)) {
            llDetailCurrently.setVisibility(View.VISIBLE);
        } else {
            llDetailCurrently.setVisibility(View.GONE);
        }
    }
    /**
     * new Handler() here binds to the main looper, so the scroll runs after the current layout
     * work that follows the adapter swap.
     */
    private void scheduleHourlyScroll(){
        new Handler().post(() -> {
            scrollHourlyToLast();
        });
    }
    /**
     * Only RTL scrolls. A missing adapter or another error is logged rather than thrown.
     */
    private void scrollHourlyToLast(){
        if(isRtl()){
            try{
                rvHour.scrollToPosition(rvHour.getAdapter().getItemCount()-1);
            } catch (Exception e){
                DebugLog.loge(e);
            }
        }
    }
    /**
     * Formats the wind speed in the stored unit, with km/h as the default, by converting from the
     * response value. An unrecognised unit shows the raw rounded value with the distance_mi label.
     * It does nothing when no current conditions are held.
     */
    private void updateWindSpeed(){
        if(currently == null){
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (SharedPreference.getString(getContext(),"WIND_SPEED_UNIT",WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())){
            sb.append(String.valueOf(Math.round(WeatherUtils.toKilometersPerHour(currently.getWindSpeed()))));
            sb.append(" ");
            sb.append(getContext().getString(R.string.distance_km));
        } else if (SharedPreference.getString(getContext(),"WIND_SPEED_UNIT",WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())){
            sb.append(String.valueOf(Math.round(WeatherUtils.toMetersPerSecond(currently.getWindSpeed()))));
            sb.append(" ");
            sb.append(getContext().getString(R.string.distance_ms));
        } else if (SharedPreference.getString(getContext(),"WIND_SPEED_UNIT",WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())){
            sb.append(String.valueOf(Math.round(WeatherUtils.toKnots(currently.getWindSpeed()))));
            sb.append(" ");
            sb.append(getContext().getString(R.string.distance_knot));
        } else if (SharedPreference.getString(getContext(),"WIND_SPEED_UNIT",WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())){
            sb.append(String.valueOf(Math.round(WeatherUtils.toFeetPerSecond(currently.getWindSpeed()))));
            sb.append(" ");
            sb.append(getContext().getString(R.string.distance_fts));
        } else {
            sb.append(String.valueOf(Math.round(currently.getWindSpeed())));
            sb.append(" ");
            sb.append(getContext().getString(R.string.distance_mi));
        }
        this.tvRainProbability.setText(sb.toString());
    }
    //refres temperature when changed
    @Override
    public void onTemperatureUnitChanged(){
        super.onTemperatureUnitChanged();
        if (isFahrenheit()){
            this.tvApparentTemperature.setText(""+Math.round(currently.getApparentTemperature()));
            this.tvTemperature.setText(Math.round(currently.getTemperature())+"");
            this.tvMinTemperature.setText(Math.round(this.today.getTemperatureMin())+"");
            this.tvMaxTemperature.setText(Math.round(this.today.getTemperatureMax())+"");
            this.tvTypeTemperature.setText("F");
            this.tvDewPoint.setText(""+Math.round(currently.getDewPoint()));
        } else {
            this.tvDewPoint.setText(""+Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getDewPoint())));
            this.tvApparentTemperature.setText(""+Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getApparentTemperature())));
            this.tvMinTemperature.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(this.today.getTemperatureMin())) + "");
            this.tvMaxTemperature.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(this.today.getTemperatureMax())) + "");
            this.tvTypeTemperature.setText("C");
            boolean isLesTen = (Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) > 0)&(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) < 10);
            if (isLesTen ){
                this.tvTemperature.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature()))+"");
            } else {
                this.tvTemperature.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature()))+"");
            }
        }
        setupHourlyAdapter();
        setupDailyAdapter();
    }
    @Override
    public void refreshPrecipitationText(){
        super.refreshPrecipitationText();
        DecimalFormat df = new DecimalFormat("#0.######");
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            this.tvPrecipitation.setText(String.valueOf(df.format(WeatherUtils.convertInchToMm(currently.getPrecipIntensity())) + " " + this.getContext().getString(R.string.unit_mm)));
        } else {
            this.tvPrecipitation.setText(df.format(this.currently.getPrecipIntensity()) + " " + this.getContext().getString(R.string.unit_in));
        }
    }
    @Override
    public void refreshPressureText(){
        super.refreshPressureText();
        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            this.tvPressure.setText(String.valueOf(Math.round(WeatherUtils.convertMbarToMmHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_mmHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
            this.tvPressure.setText(String.valueOf(Math.round(WeatherUtils.convertMbarToInHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_inHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            this.tvPressure.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_hPa));
        } else {
            this.tvPressure.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_mbar));
        }
    }
    @Override
    public void refreshBackground(){
        super.refreshBackground();
        // Every page hears this; only the one in view sets the shared header. With no current
        // conditions, the default bg1 image is used.
        if (!getUserVisibleHint()) {
            return;
        }
        if (currently != null) {
            mainActivity.setHeaderImage(WeatherUtils.getBackgroundImage(currently.getIcon()), isBgImageHidden());
        } else {
            mainActivity.setHeaderImage(R.drawable.bg1, isBgImageHidden());
        }
    }
    @Override
    public void refreshWindSpeed(){
        super.refreshWindSpeed();
        updateWindSpeed();
    }
    // refresh time when change to rise 12 or 24 , sunset = 12 or 24 h
    @Override
    public void onTimeFormatChanged(){
        super.onTimeFormatChanged();
        if (this.timezone != null) {
            if (!this.is12HourFormat()){
                this.tvSunrise.setText(DateFormatHelper.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                this.tvSunset.setText(DateFormatHelper.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {

                this.tvSunrise.setText(DateFormatHelper.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                this.tvSunset.setText(DateFormatHelper.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }
            this.onDataReady();
            this.setupHourlyAdapter();
        }
    }
    @Override
    public void onDateFormatChanged(){
        super.onDateFormatChanged();
        this.tvDate.setText(DateFormatHelper.formatDateWithWeekday(getContext(),timeOffset));
    }
    @Override
    public void onError(RequestType request, int code, String message) {
        WeatherUtils.hideLoadingDialog();
        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (request.equals(RequestType.WEATHER_REQUEST)) {
            weatherLoader.setWeatherInProgress(false);
            mainActivity.setLocationClickable(true);
            if (code != -101) {
                mainActivity.setHeaderImage(R.drawable.bg1, isBgImageHidden());
            }
            swipeRefresh.setRefreshing(false);
            if (!message.isEmpty()) {
                showToast(message);
            }
        }
        super.onError(request, code, message);
    }
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.setHeaderImage(R.drawable.bg1, isBgImageHidden());
        swipeRefresh.setRefreshing(false);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llMoreDay:
                if (hourlyData.size() != 0) {
                    mainActivity.dailyFragment = new DailyFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.dailyFragment, true);
                }
                break;
            case R.id.llMoreHour:
                if (hourlyData.size() != 0) {
                    mainActivity.hourlyListFragment = new HourlyListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyListFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyListFragment, true);
                }
                break;
            case R.id.tv_detail_currently:
                if (detailDialog == null) {
                    detailDialog = new WeatherDetailDialogs();
                }
                // Passes the stored current conditions, offset and today's entry, so the dialog
                // shows the same forecast as the card.
                detailDialog.showCurrentlyDialog(getContext(), currently, timeOffset, today);
                break;
            case R.id.tv_detail_weather_detail:
                if (detailDialog == null) {
                    detailDialog = new WeatherDetailDialogs();
                }
                detailDialog.showWeatherDetailDialog(getContext(),weatherEntity, currently, timeOffset);
                break;
        }
    }

    @Override
    public void onScreenResumed() {
        super.onScreenResumed();
    }

    @Override
    public void onItemClick(View view, int dayIndex, boolean state) {
        if (view.getId() == R.id.rl_day_of_week) {
            try {
                if (weatherEntity != null) {
                    String title = address.getFormatted_address();
                    double latitude = address.getGeometry().getLocation().getLat();
                    double longitude = address.getGeometry().getLocation().getLng();
                    long date = weatherEntity.getDaily().getData().get(dayIndex).getTime();
                    mainActivity.hourlyFragment = HourlyFragment.newInstance(title, timezone, latitude, longitude, date);
                    if (address.isCurrentAddress) {
                        mainActivity.hourlyFragment.setRefresh(true);
                    }
                    mainActivity.hourlyFragment.setDayData(weatherEntity.getDaily().getData().get(dayIndex));
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyFragment, true);
                }
            }catch (Exception e){
                DebugLog.loge(e);
            }
        }
    }

    @Override
    public void onViewClick(View view, boolean state) {

    }

    @Override
    public void onHourTouched(View view, int pos) {

    }

    @Override
    public void onScreenPaused() {
        super.onScreenPaused();
    }

    @Override
    public void onDataReady() {
        try {
            if (!this.is12HourFormat()){
                this.tvHour.setText(DateFormatHelper.formatCurrentTimeWithOffset(this.timeOffset,"HH:mm"));
                this.tvHourType.setText("");
            } else {
                this.tvHour.setText(DateFormatHelper.formatCurrentTimeWithOffset(this.timeOffset,"hh:mm"));

                this.tvHourType.setText(DateFormatHelper.formatCurrentTimeWithOffset(this.timeOffset,"a"));
            }
        } catch (Exception e){
            DebugLog.loge(e);
        }
    }
    /**
     * Runs for pull-to-refresh and for stale cache. It reads the stored forecast in the
     * background, then on the main thread either reuses a recent entry or asks the loader for
     * fresh data.
     */
    private class WeatherLoadTask extends AsyncTask{
        private Context context;
        private String key;
        double longitude, latitude;
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadFromCache((String[]) objects);
        }
        @Override
        protected void onPostExecute(Object o) {
            onCacheChecked(((WeatherEntity) o));
        }
        public WeatherLoadTask(Context context, String key, double longitude, double latitude) {
            this.context = context;
            this.key = key;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        /**
         * The argument array is ignored, and the lookup uses the "lat,lng" key given to the
         * constructor.
         */
        protected WeatherEntity loadFromCache(String... params) {
            return ApplicationModules.getInstance().getWeatherData(context, key);
        }

        protected void onCacheChecked(WeatherEntity data) {
            // Cache entries under 15 minutes old (900,000 ms) are reused: one updated 10 minutes
            // ago (600,000 ms) counts as fresh. It is bound only if nothing is on screen yet, so a
            // refresh inside that window leaves the page as it is.
            if (data != null && System.currentTimeMillis() - data.getUpdatedTime() < 15 * 60 * 1000) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(data.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                // Use cached data
                if (weatherEntity == null) {
                    bindWeather(data);
                }
                swipeRefresh.setRefreshing(false);
                mainActivity.setLocationClickable(true);
            } else {
                // Use internet
                if (UtilsLib.isNetworkConnect(context)) {
                    // The dialog stays up until onSuccess or onError hides it. The loader takes
                    // latitude first, the reverse of this task's constructor.
                    WeatherUtils.showLoadingDialog(context, context.getString(R.string.alert_loading_data));
                    weatherLoader.getWeatherData(latitude,longitude,0);
                } else {
                    // Offline and without a recent cache, the page falls back to the default
                    // header image and a "network not found" toast.
                    mainActivity.setHeaderImage(R.drawable.bg1, isBgImageHidden());
                    swipeRefresh.setRefreshing(false);
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
            }
        }
    }
    /**
     * Turns a raw response into an entity, stamps it with the place name and the save time, stores
     * it under the "lat,lng" key and refreshes the home-screen widgets, all off the main thread.
     * The inner weatherEntity field is separate from the fragment's and reaches the fragment only
     * through bindWeather in onSaveComplete.
     */
    private class WeatherSaveTask extends AsyncTask {
        private String response;
        private WeatherEntity weatherEntity = null;

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadAndSaveWeather((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSaveComplete(((Boolean) o));
        }

        WeatherSaveTask(String response) {
            this.response = response;
        }

        protected Boolean loadAndSaveWeather(String... params) {
            weatherEntity = WeatherUtils.parseWeatherEntity(response);
            if (weatherEntity != null) {
                weatherEntity.setAddressFormatted(address.getFormatted_address());
                // This timestamp is what the 15- and 30-minute freshness checks in the other two
                // tasks compare against.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    try {
                        String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstance().saveWeatherData(getContext(), key, weatherEntity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                WeatherUtils.updateAllWidgets(getContext());
            }
            // The result is true whether or not parsing succeeded. onSaveComplete checks the
            // parsed entity instead.
            return true;
        }

        /**
         * A failed parse leaves the page unchanged but still stops the spinner and unlocks the
         * location control.
         */
        protected void onSaveComplete(Boolean result) {
            if (weatherEntity != null) {
                bindWeather(weatherEntity);
            }
            swipeRefresh.setRefreshing(false);
            mainActivity.setLocationClickable(true);
        }
    }
    /**
     * Runs on each setAddress call. It shows the cached forecast's background at once and binds
     * the cache if it is under 30 minutes (1,800,000 ms) old. Otherwise it goes to the network
     * path. An entry 20 minutes old is bound directly, and one 40 minutes old is handed to
     * WeatherLoadTask, whose stricter 15-minute check then fetches fresh data.
     */
    private class CachedWeatherTask extends AsyncTask {
        private Context context;
        private String key;
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadCachedWeather((String[]) objects);
        }
        @Override
        protected void onPostExecute(Object o) {
            onCachedWeather(((WeatherEntity) o));
        }
        public CachedWeatherTask(Context context, String key) {
            this.context = context;
            this.key = key;
        }
        /**
         * Reads with the fragment's current context and the key from setAddress. The argument
         * array is not used.
         */
        protected WeatherEntity loadCachedWeather(String... params) {
            return ApplicationModules.getInstance().getWeatherData(getContext(),key);
        }
        protected void onCachedWeather(WeatherEntity data) {
            if (data != null) {
                mainActivity.setHeaderImage(WeatherUtils.getBackgroundImage(data.getCurrently().getIcon()), isBgImageHidden());
                if (System.currentTimeMillis() - data.getUpdatedTime() > 30 * 60 * 1000){
                    loadWeatherFromNetwork();
                } else {
                    bindWeather(data);
                }
            } else {
                loadWeatherFromNetwork();
            }
        }
    }
}
