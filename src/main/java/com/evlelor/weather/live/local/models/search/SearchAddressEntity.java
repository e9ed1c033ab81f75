/*
 * Serializable search hit with an address name, a country name and coordinates defaulting to 0,0.
 */
package com.evlelor.weather.live.local.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable {
    public String address_name = "";
    public String country_name = "";
    public double latitude = 0d;
    public double longitude = 0d;
}
