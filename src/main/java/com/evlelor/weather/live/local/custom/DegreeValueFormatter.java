/*
 * Formats chart values for MPAndroidChart labels. The value is rounded to the nearest whole number
 * and, on Lollipop or newer, a fixed suffix character is appended. The stored context is never
 * read while formatting.
 */
package com.evlelor.weather.live.local.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class DegreeValueFormatter implements IValueFormatter {

    private Context context;

    public DegreeValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        StringBuilder stringBuilder = new StringBuilder();
        // Math.round on a float gives an int, so 21.5 becomes 22 and -0.5 becomes 0.
        stringBuilder.append(Math.round(value));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            stringBuilder.append("\u1d52");
        return stringBuilder.toString().trim();
    }
}
