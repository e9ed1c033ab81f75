/*
 * TextView subclass with no added behaviour; it has only the XML constructor, so it is created by
 * layout inflation.
 */
package com.evlelor.weather.live.local.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The large temperature text of the weather news card; a plain TextView.
 */
public class TextViewIos extends TextView {

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
