/*
 * Holds one address component's long name, short name and its list of type tags.
 */
package com.evlelor.weather.live.local.models.CurrentLocation;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<String>();
}
