// Stand-in for MPAndroidChart 3.0.x ComponentBase (MPAndroidChart is not served here): the part of
// a chart component (axis, legend, description) the app uses, its enabled flag.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
