package com.evlelor.weather.live.local.models.CurrentLocation;

import com.evlelor.weather.live.local.models.Location.Geometry;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One result of a reverse geocode reply.
 */
public class AddressLocation implements Serializable {
    public ArrayList<Components> address_components;
    public String formatted_address;
    public Geometry geometry;

    public String getFormatted_address() {
        return formatted_address;
    }
}
