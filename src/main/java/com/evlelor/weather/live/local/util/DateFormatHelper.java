/*
 * Formats times at a location by adding its UTC offset in milliseconds to the instant and
 * formatting the sum as UTC, so the device's zone never applies. getOffsetMillis turns the
 * forecast's hour offset into milliseconds. The other helpers supply the current time, the date
 * pattern from settings, or a named zone.
 */
package com.evlelor.weather.live.local.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.evlelor.weather.live.local.models.weather.WeatherEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times shown at a location's UTC offset in milliseconds, the offset the screens compute from
 * WeatherEntity.getOffset() (hours): the instant is shifted by the offset and formatted as UTC.
 */
public class DateFormatHelper {

    /**
     * E.g. 0 ms with an offset of 19,800,000 (5.5 h) and "HH:mm" gives "05:30".
     */
    public static String formatWithOffset(long timeMillis, int offsetMillis, String pattern) {
        // A new formatter on each call, because SimpleDateFormat keeps mutable state; the default
        // locale gives the month and weekday names.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // UTC, so the device's own zone does not move the already shifted instant a second time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // With a negative offset the date can fall back a day: 0 ms with -18,000,000 and "HH:mm"
        // gives "19:00" of the previous day.
        return format.format(new Date(timeMillis + offsetMillis));
    }

    public static String formatCurrentTimeWithOffset(int offsetMillis, String pattern) {
        return formatWithOffset(System.currentTimeMillis(), offsetMillis, pattern);
    }

    /**
     * The date in the pattern chosen in the settings (WeatherUtils.getDatePattern).
     */
    public static String formatDateStyledWithOffset(long timeMillis, int offsetMillis, Context context) {
        return formatWithOffset(timeMillis, offsetMillis, WeatherUtils.getDatePattern(context));
    }

    /**
     * Today at the offset: short weekday, a space, then the date in the chosen pattern.
     */
    public static String formatDateWithWeekday(Context context, int offsetMillis) {
        long now = System.currentTimeMillis();
        // now is read once, so the weekday and the date come from the same instant even at
        // midnight.
        return formatWithOffset(now, offsetMillis, "EEE") + " " + formatDateStyledWithOffset(now, offsetMillis, context);
    }

    /**
     * The date in the chosen pattern, in a time zone given by id.
     */
    public static String formatDateInTimeZone(Context context, long timeMillis, String timeZoneId) {
        // Uses a zone id instead of a fixed offset in milliseconds.
        return WeatherUtils.formatTime(timeMillis, timeZoneId, WeatherUtils.getDatePattern(context));
    }

    /**
     * Today in the device's zone and language as weekday, month and day, e.g. "Monday, June 3".
     */
    public static String formatMonthDayStyle(Context context) {
        return DateUtils.formatDateTime(context, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
    }

    /**
     * The entity's offset in hours as milliseconds: "5.5" gives 19,800,000.
     */
    public static int getOffsetMillis(WeatherEntity weatherEntity) {
        // Negative offsets work the same way: "-3.5" gives -12,600,000. A null offset throws
        // NullPointerException, and text that is not a number throws NumberFormatException.
        return (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
    }
}
