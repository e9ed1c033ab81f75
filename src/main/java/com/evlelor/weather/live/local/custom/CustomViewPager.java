/*
 * Extends ViewPager so that swiping can be switched off and so that page changes and touch
 * handling never let an exception escape. Both touch methods read pagingEnabled. While it is
 * false, or while the pager has no child views, or while the adapter reports zero items, the pager
 * neither intercepts nor consumes touches. The setCurrentItem calls are not gated by the flag.
 */
package com.evlelor.weather.live.local.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {

    /**
     * Starts true, so a new pager swipes normally until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public void setCurrentItem(int item) {
        // Any exception from the superclass is logged and swallowed, so the caller's call returns
        // normally.
        try {
            super.setCurrentItem(item);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pagingEnabled) {
            try {
                // The child count and item count are checked before super runs, so an empty pager
                // returns false without reaching the superclass. A null adapter passes the count
                // check. Any exception also yields false.
                return getChildCount() != 0 && (getAdapter() == null || getAdapter().getCount() != 0) && super.onTouchEvent(ev);
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            try {
                return getChildCount() != 0 && (getAdapter() == null || getAdapter().getCount() != 0) && super.onInterceptTouchEvent(event);
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }
}
