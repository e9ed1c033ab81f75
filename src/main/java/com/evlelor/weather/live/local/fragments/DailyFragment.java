/*
 * Shows a list of daily forecasts handed over in the fragment arguments, with no network request.
 * onCreateView inflates the layout, bumps the shared AdPlacement.listScreenCount, and calls
 * initViews. initViews makes the toolbar the foreground activity's action bar, attaches the bottom
 * banner, and reads the days, offset, time zone and address from the bundle. It then copies the
 * days into the adapter's list and builds a WeatherDetailsAdapter in DAILY mode. When the
 * temperature unit or time format changes, the adapter is rebuilt from the same list with freshly
 * read preferences, because the two flags are constructor arguments.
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
import com.evlelor.weather.live.local.util.AdHelper;
import com.evlelor.weather.live.local.weather.AdPlacement;

import java.util.ArrayList;

public class DailyFragment extends BaseWeatherFragment {
    private String timeZone;
    private View rootView;
    private WeatherDetailsAdapter dayAdapter;
    private String addressName;
    private TextView addressView;
    private ListView dayListView;
    /**
     * The list handed to the adapter; it keeps the same identity while updateDayList replaces its
     * contents, so each rebuilt adapter shares it.
     */
    private ArrayList<Object> dayItems = new ArrayList();
    private ArrayList<DataDay> days = new ArrayList();
    private LinearLayout bannerBottom;

    private Toolbar toolbar;
    /**
     * Read from "KEY_OFFSET", which Bundle.getInt returns as 0 when the key is absent.
     */
    private int timeOffset = 0;

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Counts every view creation, including recreations after the view was destroyed.
        AdPlacement.listScreenCount++;
        initViews();
        return this.rootView;
    }

    /**
     * Copies the typed days into the Object list that the adapter takes.
     */
    private void updateDayList() {
        this.dayItems.clear();
        this.dayItems.addAll(this.days);
    }

    private void initViews() {
        this.toolbar = this.rootView.findViewById(R.id.toolbar_daily);
        this.addressView = this.rootView.findViewById(R.id.tv_address_name);
        this.dayListView = this.rootView.findViewById(R.id.lvDay);
        this.bannerBottom = this.rootView.findViewById(R.id.ll_banner_bottom);
        ((AppCompatActivity) getContext()).setSupportActionBar(this.toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        showBanner();
        Bundle arguments = getArguments();
        // Unchecked cast; the caller must store an ArrayList of DataDay under "KEY_DAY".
        this.days = (ArrayList) arguments.getSerializable("KEY_DAY");
        this.timeOffset = arguments.getInt("KEY_OFFSET");
        this.timeZone = arguments.getString("KEY_TIMEZONE");
        this.addressName = arguments.getString("KEY_ADDRESS_NAME");
        this.addressView.setText(this.addressName);
        // This has to run before the adapter is built so the adapter starts with the days.
        updateDayList();
        // Days go in the third list argument with null in the second; HourlyFragment does the
        // reverse with its hours.
        this.dayAdapter = new WeatherDetailsAdapter(getActivity(), null, this.dayItems, this.timeZone, this.timeOffset, AdPlacement.DAILY, isFahrenheit(), is12HourFormat());
        this.dayListView.setAdapter(this.dayAdapter);
        // With no days, the list is hidden and the main activity's header switches to the
        // search-location background.
        if (this.dayItems.size() == 0) {
            this.dayListView.setVisibility(View.GONE);
            this.mainActivity.setHeaderBackground(R.drawable.bg_search_location);
        } else {
            this.dayListView.setVisibility(View.VISIBLE);
        }
        this.dayAdapter.notifyDataSetChanged();
    }

    public void showBanner() {
        AdHelper.attachAdView(getContext(), this.bannerBottom, AdPlacement.mainBanner);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // A new adapter is needed because the unit flag is fixed at construction; isFahrenheit is
        // read again here.
        this.dayAdapter = new WeatherDetailsAdapter(getActivity(), null, this.dayItems, this.timeZone, this.timeOffset, AdPlacement.DAILY, isFahrenheit(), is12HourFormat());
        this.dayListView.setAdapter(this.dayAdapter);
        this.dayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // The same rebuild, which picks up the new is12HourFormat value.
        this.dayAdapter = new WeatherDetailsAdapter(getActivity(), null, this.dayItems, this.timeZone, this.timeOffset, AdPlacement.DAILY, isFahrenheit(), is12HourFormat());
        this.dayListView.setAdapter(this.dayAdapter);
        this.dayAdapter.notifyDataSetChanged();
    }
}
