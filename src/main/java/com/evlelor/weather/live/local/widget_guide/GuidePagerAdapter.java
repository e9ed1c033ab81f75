package com.evlelor.weather.live.local.widget_guide;

import androidx.e.a.d;
import androidx.e.a.i;
import androidx.e.a.n;

import java.util.List;

public class GuidePagerAdapter extends n {

    /**
     * This is the fragment's own list, not a copy, so changes made there change the page count.
     */
    List<GuideStep> steps;

    public GuidePagerAdapter(i fm, List<GuideStep> steps) {
        super(fm);
        this.steps = steps;
    }

    @Override
    public d a(int i) {
        // Builds a new page for index i, which must be below steps.size().
        return PagerWidgetGuideItem.newInstance(steps.get(i));
    }

    @Override
    public int b() {
        return steps.size();
    }

}
