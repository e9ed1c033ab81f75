/*
 * Keeps a looping address pager in step. Each selected position is reloaded through the adapter.
 * Once scrolling stops on an end copy, the pager moves without animation to the real page.
 * Positions run from 0 to count + 1, and 1 to count are the addresses.
 */
package com.evlelor.weather.live.local.weather.customview;

import androidx.viewpager.widget.ViewPager;

import com.evlelor.weather.live.local.adapter.AddressPagerAdapter;
import com.evlelor.weather.live.local.models.Location.Address;

import java.util.ArrayList;

/**
 * Follows the looping address pager: the selected page shows its address, and when a swipe comes
 * to rest on one of the two wrap copies the pager jumps, without animation, to the real page it
 * repeats (position 0 to the last address, count + 1 to the first).
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {
    private final ViewPager viewPager;
    private final AddressPagerAdapter pagerAdapter;
    private final ArrayList<Address> addresses;

    public PageChangeListener(ViewPager viewPager, AddressPagerAdapter pagerAdapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.pagerAdapter = pagerAdapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Posted: a page selected before the pager's first layout has no fragment until then.
        viewPager.post(() -> pagerAdapter.reloadPage(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int count = addresses.size();
        // Only an idle pager is moved, so a swipe still in progress is not cut off; with fewer
        // than two addresses no jump is made.
        if (state != ViewPager.SCROLL_STATE_IDLE || count < 2) {
            return;
        }
        int position = viewPager.getCurrentItem();
        if (position == 0) {
            // With three addresses, resting on 0 jumps to 3 and resting on 4 jumps to 1. The item
            // changes, so onPageSelected fires again and the real page is reloaded.
            viewPager.setCurrentItem(count, false);
        } else if (position == count + 1) {
            viewPager.setCurrentItem(1, false);
        }
    }
}
