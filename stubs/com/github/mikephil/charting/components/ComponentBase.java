// Stand-in for MPAndroidChart 3.0.x ComponentBase (MPAndroidChart is not served here): the part of
// a chart component (axis, legend, description) the app uses, its enabled switch.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    /** The stand-in chart draws no components; there is nothing to switch. */
    public void setEnabled(boolean enabled) {
    }
}
