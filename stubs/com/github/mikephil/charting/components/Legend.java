// Stand-in for MPAndroidChart 3.0.x Legend (MPAndroidChart is not served here). The app only
// switches it off; the stand-in chart draws no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
