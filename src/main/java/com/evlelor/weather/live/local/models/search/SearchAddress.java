/*
 * Serializable pairing of a key string with a list of SearchAddressEntity results; results starts
 * null.
 */
package com.evlelor.weather.live.local.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {
    public String key = "";
    public List<SearchAddressEntity> results;
}
