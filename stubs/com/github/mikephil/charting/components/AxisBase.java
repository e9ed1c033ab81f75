// Stand-in for MPAndroidChart 3.0.x AxisBase (MPAndroidChart is not served here): the axis
// settings the app makes. A custom minimum/maximum fixes the value range the chart maps onto its
// height; the stand-in chart draws no axis lines, grid or labels.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {

    private boolean mCustomAxisMin;
    private boolean mCustomAxisMax;
    private float mAxisMinimum;
    private float mAxisMaximum;

    /** The stand-in chart draws no grid lines; there is nothing to switch. */
    public void setDrawGridLines(boolean enabled) {
    }

    /** The stand-in chart draws no axis line; there is nothing to switch. */
    public void setDrawAxisLine(boolean enabled) {
    }

    /** The stand-in chart draws no labels; there is nothing to count. */
    public void setLabelCount(int count) {
    }

    /**
     * The library also updates its axis range here; this stub keeps only the value and the custom
     * flag.
     */
    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public boolean isAxisMinCustom() {
        return mCustomAxisMin;
    }

    public boolean isAxisMaxCustom() {
        return mCustomAxisMax;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }
}
