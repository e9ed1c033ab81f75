// Stand-in for MPAndroidChart 3.0.x LineDataSet (MPAndroidChart is not served here): the entries
// of one line and how it is drawn (colour, width, fill, value labels). The library's chain of
// data-set base classes is folded into this one class.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {

    private List<Entry> mValues;
    private float mXMin, mXMax, mYMin, mYMax;

    private int mColor;
    private float mLineWidth;
    private boolean mDrawFilled;
    private Drawable mFillDrawable;
    private int mFillColor;
    private float mValueTextSize;
    private int mValueTextColor;
    private IValueFormatter mValueFormatter;

    /**
     * The label names the set in a legend, which the stand-in chart does not draw; it is not kept.
     */
    public LineDataSet(List<Entry> values, String label) {
        // A null list throws here, where the library replaces it with an empty one.
        mValues = values;
        calcMinMax();
    }

    /**
     * Replaces the entries and recalculates the value range.
     */
    public void setValues(List<Entry> values) {
        mValues = values;
        calcMinMax();
    }

    private void calcMinMax() {
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mYMax = -Float.MAX_VALUE;
        for (Entry e : mValues) {
            mXMin = Math.min(mXMin, e.getX());
            mXMax = Math.max(mXMax, e.getX());
            mYMin = Math.min(mYMin, e.getY());
            mYMax = Math.max(mYMax, e.getY());
        }
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return mValues.get(index);
    }

    @Override
    public float getXMin() {
        return mXMin;
    }

    @Override
    public float getXMax() {
        return mXMax;
    }

    @Override
    public float getYMin() {
        return mYMin;
    }

    @Override
    public float getYMax() {
        return mYMax;
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    /**
     * Width in dp.
     */
    public void setLineWidth(float width) {
        // The library clamps the width to 0.2 to 10 and converts it to pixels; this stub keeps it
        // as given.
        mLineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    /**
     * The stand-in chart draws no circles on the points (the app turns them off); there is
     * nothing to switch.
     */
    public void setDrawCircles(boolean enabled) {
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    public void setFillDrawable(Drawable drawable) {
        mFillDrawable = drawable;
    }

    @Override
    public Drawable getFillDrawable() {
        return mFillDrawable;
    }

    /**
     * A fill colour replaces a fill drawable.
     */
    public void setFillColor(int color) {
        mFillColor = color;
        mFillDrawable = null;
    }

    @Override
    public int getFillColor() {
        return mFillColor;
    }

    /**
     * The library's default alpha of a fill colour; the app does not change it.
     */
    @Override
    public int getFillAlpha() {
        return 85;
    }

    /**
     * Size in dp.
     */
    public void setValueTextSize(float size) {
        // The library converts this to pixels; this stub keeps dp.
        mValueTextSize = size;
    }

    @Override
    public float getValueTextSize() {
        return mValueTextSize;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    @Override
    public int getValueTextColor() {
        return mValueTextColor;
    }

    /**
     * The library ignores null and its getter falls back to a default formatter; this stub stores
     * and returns null.
     */
    public void setValueFormatter(IValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    @Override
    public IValueFormatter getValueFormatter() {
        return mValueFormatter;
    }
}
