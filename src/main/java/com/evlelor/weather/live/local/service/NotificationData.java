/*
 * Holds the values for one weather notification as a plain mutable bean: summary, temperature
 * text, icon name, address, display time, humidity and the unit flag. NotificationService fills
 * one from a weather entity, saves it through PreferenceHelper and redraws the notification from
 * it.
 */
package com.evlelor.weather.live.local.service;

import java.io.Serializable;

public class NotificationData implements Serializable {


    private String summary;
    /**
     * Not a drawable id: it holds the rounded temperature, remapped when negative, and is used as
     * the level of the small status-bar icon.
     */
    private int iconResId;
    private String temperatureText;
    private String icon;
    private String address;
    /**
     * Selects between the Fahrenheit and Celsius small-icon drawables.
     */
    private boolean fahrenheit;
    private String humidity;
    private String displayTime;

    public String getSummary() {
        return summary;
    }

    public void setSummary(String mSummary) {
        this.summary = mSummary;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public boolean isFahrenheit() {
        return fahrenheit;
    }

    public void setFahrenheit(boolean fahrenheit) {
        this.fahrenheit = fahrenheit;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getDisplayTime() {
        return displayTime;
    }

    public void setDisplayTime(String displayTime) {
        this.displayTime = displayTime;
    }

    public String getTemperatureText() {
        return temperatureText;
    }

    public void setTemperatureText(String temperatureText) {
        this.temperatureText = temperatureText;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String cityName) {
        this.address = cityName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
