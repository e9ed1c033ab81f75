// Stand-in for MPAndroidChart 3.0.x LineData (MPAndroidChart is not served here): the data sets a
// line chart draws, and their combined value range.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {

    private final List<ILineDataSet> mDataSets;
    private float mXMin, mXMax, mYMin, mYMax;

    public LineData(List<ILineDataSet> dataSets) {
        mDataSets = dataSets;
        // A null list throws here, where the library skips the range calculation.
        calcMinMax();
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    /**
     * An index out of range throws here; the library returns null.
     */
    public ILineDataSet getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    /**
     * Call after changing a data set's entries: takes the value ranges from the data sets again.
     */
    public void notifyDataChanged() {
        calcMinMax();
    }

    private void calcMinMax() {
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mYMax = -Float.MAX_VALUE;
        for (ILineDataSet set : mDataSets) {
            mXMin = Math.min(mXMin, set.getXMin());
            mXMax = Math.max(mXMax, set.getXMax());
            mYMin = Math.min(mYMin, set.getYMin());
            mYMax = Math.max(mYMax, set.getYMax());
        }
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }

    /**
     * The stand-in chart takes no touches, so nothing is highlighted; there is nothing to switch.
     */
    public void setHighlightEnabled(boolean enabled) {
    }
}
