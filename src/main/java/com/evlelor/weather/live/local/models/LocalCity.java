/*
 * Serializable city record with the same fields as FamousCity: names, country, coordinates
 * defaulting to 0,0 and a selected flag.
 */
package com.evlelor.weather.live.local.models;

import java.io.Serializable;

public class LocalCity implements Serializable {
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0d;
    public double longitude = 0d;
    public boolean selected = false;
}
