/*
 * Holds a latitude and longitude; the empty constructor serves Gson, the other builds from known
 * coordinates, and no range is checked.
 */
package com.evlelor.weather.live.local.models.Location;

import java.io.Serializable;

/**
 * The "location" object of a geocode result: coordinates in degrees.
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location() {
    }

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
