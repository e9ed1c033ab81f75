/*
 * Serializable bundle of five on/off preferences: 12-hour time, Fahrenheit, lock screen, daily and
 * ongoing notifications, all false by default.
 */
package com.evlelor.weather.live.local.models;

import java.io.Serializable;

public class Settings implements Serializable {
    public boolean isTimeFormat12=false;
    public boolean isTemperatureF=false;
    public boolean isLockScreen=false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
}
