/*
 * Describes one radar option: a title, a type string, and two int values for its normal and active
 * icons.
 */
package com.evlelor.weather.live.local.models.radar;

public class RadarType {
    public String title = "";
    public String type = "";
    public int icon = 0;
    public int iconActive = 0;
    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
