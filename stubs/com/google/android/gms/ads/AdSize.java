// Stand-in for the Google Mobile Ads SDK's AdSize (pre-v20 API; the SDK is not used here): the
// standard banner sizes in dp. FULL_WIDTH (-1) means the width of the parent.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    public static final int FULL_WIDTH = -1;

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getWidthInPixels(Context context) {
        if (width == FULL_WIDTH) {
            return context.getResources().getDisplayMetrics().widthPixels;
        }
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
