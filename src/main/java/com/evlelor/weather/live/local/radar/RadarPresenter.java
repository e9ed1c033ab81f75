package com.evlelor.weather.live.local.radar;

import android.content.Context;

import com.evlelor.weather.live.local.base.BasePresenter;
import com.evlelor.weather.live.local.models.AppSettings;
import com.evlelor.weather.live.local.models.WindSpeed;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends BasePresenter<RadarView> {
    private String addressName = "";
    private Context context;
    private AppSettings settings;
    private double latitude = 0, longitude = 0;
    private int zoomLevel = 0;
    private String temperatureUnit = "", windSpeedUnit = "";

    /**
     * The Double arguments are unboxed into primitive fields, so a null latitude or longitude
     * throws NullPointerException here.
     */
    RadarPresenter(Context context, String addressName, Double latitude, Double longitude) {
        this.context = context;
        this.addressName = addressName;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    /**
     * Settings are pushed before the address, so the view has its units before the radar loads.
     */
    void refresh(){
        loadSettings();
        showAddress();
    }

    /**
     * A null address is skipped. Any exception raised while showing it is logged and not rethrown.
     */
    private void showAddress(){
        try{
            if (null != addressName) {
                getView().showAddressName(addressName);
            }
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }

    /**
     * The temperature unit is "F" or "C". The wind speed unit falls back to WindSpeed.Kmh's string
     * when nothing is stored.
     */
    public void loadSettings() {
        /*Get temperature unit*/
        if (WeatherUtils.isFahrenheit(context)) temperatureUnit = "F";
        else temperatureUnit = "C";
        /*Get wind speed type*/
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());

        settings = new AppSettings(temperatureUnit, windSpeedUnit);
        // Settings are rebuilt even with no view attached; only the push to the view is skipped.
        if (getView() != null)
            getView().showSettings(settings);
    }

}
