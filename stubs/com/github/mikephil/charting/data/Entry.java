// Stand-in for MPAndroidChart 3.0.x Entry (MPAndroidChart is not served here): one point (x, y) of
// a data set. The attached data the constructor takes is not kept (the chart does not use it).
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
