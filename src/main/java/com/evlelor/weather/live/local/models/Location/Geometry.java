/*
 * Wraps a Location; the empty constructor serves Gson and the other builds one from known
 * coordinates.
 */
package com.evlelor.weather.live.local.models.Location;

import java.io.Serializable;

/**
 * The "geometry" object of a geocode result, holding its location.
 */
public class Geometry implements Serializable {
    private Location location;

    public Geometry() {
    }

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
