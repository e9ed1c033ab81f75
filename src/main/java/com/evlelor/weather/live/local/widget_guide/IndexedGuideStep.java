/*
 * Holds an integer order together with a text and a drawable resource id, all in public fields set
 * by the constructor.
 */
package com.evlelor.weather.live.local.widget_guide;

public class IndexedGuideStep {

    public IndexedGuideStep(int order, String text, int drawableRes) {
        this.order = order;
        this.drawableRes = drawableRes;
        this.text = text;
    }

    public int order;
    public int drawableRes;
    public String text;
}
