/*
 * Supplies the guide's pages to a ViewPager, creating one PagerWidgetGuideItem per GuideStep. As a
 * state pager adapter, it can destroy pages away from the current one and rebuild them from saved
 * state.
 */
package com.evlelor.weather.live.local.widget_guide;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class GuidePagerAdapter extends FragmentStatePagerAdapter {

    List<GuideStep> steps;

    public GuidePagerAdapter(FragmentManager fm, List<GuideStep> steps) {
        super(fm);
        this.steps = steps;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new page for position, which must be below steps.size().
        return PagerWidgetGuideItem.newInstance(steps.get(position));
    }

    @Override
    public int getCount() {
        return steps.size();
    }

}
