// Stand-in for MPAndroidChart 3.0.x XAxis (MPAndroidChart is not served here): the horizontal axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
