/*
 * Fits the dot row to a looping AddressPagerAdapter. The dot count is the adapter's address count,
 * not its page count. Selected pager positions are mapped to address indexes before the base class
 * fills a dot. Every page event is also passed on, unmapped, to the optional listener.
 */
package com.evlelor.weather.live.local.weather.indicator;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.evlelor.weather.live.local.adapter.AddressPagerAdapter;

/**
 * The home screen's dots under the looping address pager: one dot per address, the two wrap
 * copies showing the dot of the address they repeat. The pager's page changes are passed on to
 * the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends CirclePageIndicatorLockScreen {

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        // Set before super.setViewPager because that call requests layout, and the getPageCount
        // override needs this field when measuring.
        this.viewPager = viewPager;
        super.setViewPager(viewPager);
    }

    @Override
    protected int getPageCount() {
        // The base check keeps the zero case for a missing pager or adapter; otherwise the adapter
        // must be an AddressPagerAdapter or the cast throws.
        return super.getPageCount() == 0 ? 0 : ((AddressPagerAdapter) viewPager.getAdapter()).getAddressCount();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(((AddressPagerAdapter) viewPager.getAdapter()).getAddressIndex(position));
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
