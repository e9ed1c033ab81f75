/*
 * Serializable address record holding a formatted address, a Geometry that carries the location's
 * lat and lng, an int id, an ad-slot flag, and public country, city and isCurrentAddress fields.
 */
package com.evlelor.weather.live.local.models.Location;

import java.io.Serializable;

public class Address implements Serializable {
    private int id;
    private boolean isAdView = false;
    private String formatted_address;
    private Geometry geometry;
    /**
     * The daily news popup reads this to take the device time zone instead of the weather data's
     * zone.
     */
    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";

    public Address() {
    }

    /**
     * Builds an entry from only a formatted address and the ad flag, so id stays 0 and geometry
     * null.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
