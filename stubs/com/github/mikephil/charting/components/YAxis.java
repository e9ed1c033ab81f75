// Stand-in for MPAndroidChart 3.0.x YAxis (MPAndroidChart is not served here): a vertical axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
