// Stand-in for MPAndroidChart 3.0.x Description (MPAndroidChart is not served here): the chart's
// description label. The app only switches it off; the stand-in chart draws no description.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
