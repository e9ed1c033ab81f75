/*
 * Lists every pattern the date setting offers, in display order, as SimpleDateFormat patterns from
 * numeric forms with "/", "-" or "." separators to forms that name the month and weekday.
 */
package com.evlelor.weather.live.local.util;

/**
 * The date patterns offered for DATE_FORMAT. SettingActivity picks the one that writes today's
 * date as the system does; UnitSettingsDialog lists them all.
 */
public class DatePatterns {

    public static final String[] DATE_PATTERNS = {
            "MM/dd/yyyy",
            "dd/MM/yyyy",
            "yyyy/MM/dd",
            "MM-dd-yyyy",
            "dd-MM-yyyy",
            "yyyy-MM-dd",
            "dd.MM.yyyy",
            "MMM d, yyyy",
            "d MMM yyyy",
            "EEE, MMM d, yyyy",
            "EEE, d MMM yyyy"
    };
}
