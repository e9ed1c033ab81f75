/*
 * Holds the IP lookup reply as Gson fills it; the initializers make a missing key read as empty
 * text or zero rather than null.
 */
package com.evlelor.weather.live.local.models;

/**
 * The IP lookup reply: city, country and coordinates of the device's network.
 */
public class LocationNetwork {
    public String city = "";
    public String country = "";
    public String country_code = "";
    public double latitude = 0d;
    public double longitude = 0d;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
