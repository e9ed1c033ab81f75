/*
 * Holds one chart bar's progress value together with its min and max bounds, given to the
 * constructor.
 */
package com.evlelor.weather.live.local.models;

public class BarChartItem {
    public int progress = 0;
    public int progressMax = 0;
    public int min = 0;
    public int max = 0;
    public BarChartItem(int progress,int min,int max){
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
