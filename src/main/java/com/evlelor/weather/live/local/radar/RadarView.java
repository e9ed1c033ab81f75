/*
 * Contract for the radar screen: it receives unit settings and the address name, and it also takes
 * radar type selections.
 */
package com.evlelor.weather.live.local.radar;

import com.evlelor.weather.live.local.base.MvpView;
import com.evlelor.weather.live.local.models.AppSettings;

public interface RadarView extends MvpView , RadarTypeListener{
    void showSettings(AppSettings settings);
    void showAddressName(String addressName);
}
