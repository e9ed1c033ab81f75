/*
 * Base for frame-layout views: when built with a BaseActivity context it keeps that activity and
 * calls its onAfterCreate. The constructor does not call setup.
 */
package com.evlelor.weather.live.local.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseFrameLayout extends FrameLayout implements ContextView {

    private BaseActivity baseActivity;

    public BaseFrameLayout(Context context) {
        super(context);
        bindActivity(context);
    }

    /**
     * Any other context leaves baseActivity null, so callers of getBaseActivity must handle null.
     */
    private void bindActivity(Context context) {
        if (context instanceof BaseActivity) {
            baseActivity = (BaseActivity) context;
            baseActivity.onAfterCreate();
        }
    }

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

    protected abstract void setup();
}
