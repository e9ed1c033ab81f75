/*
 * Holds one reverse-geocode result as Gson fills it, with field names matching the JSON keys.
 */
package com.evlelor.weather.live.local.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One result of a reverse geocode reply.
 */
public class AddressLocation implements Serializable {
    public ArrayList<Components> address_components;
    public String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
