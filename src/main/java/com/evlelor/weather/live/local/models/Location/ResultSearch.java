/*
 * Holds the geocode results as Gson fills them; null when the reply has no "results" key.
 */
package com.evlelor.weather.live.local.models.Location;

import java.io.Serializable;
import java.util.List;

/**
 * A geocode reply: its "results" list of addresses.
 */
public class ResultSearch implements Serializable {
    private List<Address> results;

    public List<Address> getResults() {
        return results;
    }
}
