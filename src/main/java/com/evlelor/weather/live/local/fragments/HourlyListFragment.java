/*
 * Shows an hourly forecast handed over in the fragment arguments, with no network request.
 * initViews makes the toolbar the action bar and attaches the bottom banner. It then reads the
 * hours under "KEY_HOURLY" and the days under "KEY_DAY" and copies the hours into the adapter's
 * list. Finally it builds a WeatherDetailsAdapter in HOURLY mode with both lists and uses the
 * first day's moon phase as the fallback. Temperature, time-format and date-format changes rebuild
 * the adapter the same way, with freshly read preferences.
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
import com.evlelor.weather.live.local.models.weather.DataDay;
import com.evlelor.weather.live.local.models.weather.DataHour;
import com.evlelor.weather.live.local.util.AdHelper;
import com.evlelor.weather.live.local.weather.AdPlacement;

import java.util.ArrayList;

public class HourlyListFragment extends BaseWeatherFragment {
    private String addressName;
    private WeatherDetailsAdapter hourlyAdapter;
    /**
     * The list handed to the adapter; updateHourlyList replaces its contents in place.
     */
    private ArrayList<Object> hourlyItems = new ArrayList();
    /**
     * Its first element is cast to DataDay for the moon-phase fallback, so it must hold at least
     * one DataDay.
     */
    private ArrayList<Object> days = new ArrayList();
    private TextView addressView;
    private TextView timeView;
    private ListView hourlyListView;
    private LinearLayout bannerBottom;
    private int timeOffset = 0;
    private String timeZone;
    private View rootView;
    private Toolbar toolbar;
    /**
     * Replaced from the arguments in initViews; if the key is absent it becomes null, and
     * updateHourlyList then leaves hourlyItems unchanged.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        // The same shared counter that DailyFragment increments.
        AdPlacement.listScreenCount++;
        initViews();
        return this.rootView;
    }

    private void updateHourlyList() {
        if (this.hourlyData != null) {
            this.hourlyItems.clear();
            this.hourlyItems.addAll(this.hourlyData);
        }
    }

    private void initViews() {
        this.toolbar = this.rootView.findViewById(R.id.toolbar_hourly);
        this.addressView = this.rootView.findViewById(R.id.tv_address_name);
        this.timeView = this.rootView.findViewById(R.id.tv_hourly_time);
        this.hourlyListView = this.rootView.findViewById(R.id.lvHour);
        this.bannerBottom = this.rootView.findViewById(R.id.ll_banner_bottom);
        ((AppCompatActivity) getContext()).setSupportActionBar(this.toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        showBanner();
        Bundle arguments = getArguments();
        this.hourlyData = (ArrayList) arguments.getSerializable("KEY_HOURLY");
        this.days = (ArrayList) arguments.getSerializable("KEY_DAY");
        // Must run before the adapter is built so the adapter starts with the hours.
        updateHourlyList();
        this.timeZone = arguments.getString("KEY_TIMEZONE");
        this.timeOffset = arguments.getInt("KEY_OFFSET");
        this.addressName = arguments.getString("KEY_ADDRESS_NAME");
        this.addressView.setText(this.addressName);
        // The title carries no date, unlike HourlyFragment's.
        this.timeView.setText(getContext().getString(R.string.title_hourly_weather));
        // Unlike HourlyFragment, this passes both the hours and the days to the adapter.
        this.hourlyAdapter = new WeatherDetailsAdapter(getActivity(), this.hourlyItems, this.days, this.timeZone, this.timeOffset, AdPlacement.HOURLY, isFahrenheit(), is12HourFormat());
        this.hourlyAdapter.setFallbackMoonPhase(((DataDay) this.days.get(0)).getMoonPhase());
        this.hourlyListView.setAdapter(this.hourlyAdapter);
        this.hourlyAdapter.notifyDataSetChanged();
        // With no hours, the list is hidden, the main header switches to the search-location
        // background, and the method returns early.
        if (this.hourlyItems.size() == 0) {
            this.hourlyListView.setVisibility(View.GONE);
            this.mainActivity.setHeaderBackground(R.drawable.bg_search_location);
            return;
        }
        this.hourlyListView.setVisibility(View.VISIBLE);
    }

    public void showBanner() {
        AdHelper.attachAdView(getContext(), this.bannerBottom, AdPlacement.mainBanner);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // Rebuilt because the unit flag is fixed when the adapter is constructed.
        this.hourlyAdapter = new WeatherDetailsAdapter(getActivity(), this.hourlyItems, this.days, this.timeZone, this.timeOffset, AdPlacement.HOURLY, isFahrenheit(), is12HourFormat());
        this.hourlyAdapter.setFallbackMoonPhase(((DataDay) this.days.get(0)).getMoonPhase());
        this.hourlyListView.setAdapter(this.hourlyAdapter);
        this.hourlyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        this.hourlyAdapter = new WeatherDetailsAdapter(getActivity(), this.hourlyItems, this.days, this.timeZone, this.timeOffset, AdPlacement.HOURLY, isFahrenheit(), is12HourFormat());
        this.hourlyAdapter.setFallbackMoonPhase(((DataDay) this.days.get(0)).getMoonPhase());
        this.hourlyListView.setAdapter(this.hourlyAdapter);
        this.hourlyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDateFormatChanged() {
        super.onDateFormatChanged();
        // Of the three list fragments, only this one reacts to date-format changes, and it does so
        // with the same full rebuild.
        this.hourlyAdapter = new WeatherDetailsAdapter(getActivity(), this.hourlyItems, this.days, this.timeZone, this.timeOffset, AdPlacement.HOURLY, isFahrenheit(), is12HourFormat());
        this.hourlyAdapter.setFallbackMoonPhase(((DataDay) this.days.get(0)).getMoonPhase());
        this.hourlyListView.setAdapter(this.hourlyAdapter);
        this.hourlyAdapter.notifyDataSetChanged();
    }
}
