// Stand-in for MPAndroidChart 3.0.x ILineDataSet (MPAndroidChart is not served here): what the
// line chart reads from a data set to draw it. Sizes (line width, value text size) are in dp, as
// they are set.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    int getColor();

    float getLineWidth();

    boolean isDrawFilledEnabled();

    Drawable getFillDrawable();

    int getFillColor();

    int getFillAlpha();

    float getValueTextSize();

    int getValueTextColor();

    IValueFormatter getValueFormatter();
}
