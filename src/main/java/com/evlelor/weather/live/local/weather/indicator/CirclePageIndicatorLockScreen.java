/*
 * Custom View that measures and draws one circle per pager page and listens to the pager to know
 * which circle to fill. Dot size, spacing and the view's own size all come from one radius.
 * setViewPager attaches the view to a pager, and a page selection only updates the index and
 * redraws.
 */
package com.evlelor.weather.live.local.weather.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots, one per page of a ViewPager: every dot is outlined in the stroke colour and the
 * current page's dot is filled.
 */
public class CirclePageIndicatorLockScreen extends View implements ViewPager.OnPageChangeListener {

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Defaults to a 3 dp radius with a 1 dp white outline and white fill.
        radius = 3 * density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        // The view's size depends on the radius, so a new radius needs a new measure as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    /**
     * Shows the pager's pages and follows its page changes; the pager must have its adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            // Detaches from the previous pager so its page changes no longer move the dot;
            // viewPager must not be null.
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    protected int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For 3 pages, radius 6 px, stroke 2 px and no padding: width is 36 + 12 + 2 + 1 = 51 and
        // height is 12 + 2 + 1 = 15. The stroke term leaves room for the outline, and the 1 covers
        // the truncation of the int cast.
        int count = getPageCount();
        // Dots are 2 radii wide with 1 radius between them.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius
                + Math.max(0, count - 1) * radius + strokePaint.getStrokeWidth() + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius
                + strokePaint.getStrokeWidth() + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float step = 3 * radius;
        float rowWidth = count * 2 * radius + (count - 1) * radius;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // left is the centre of the first dot in a row centred within the padding. In the 51 px
        // view above, left = 1.5 + 6 = 7.5, so the centres fall at 7.5, 25.5 and 43.5.
        float left = getPaddingLeft() + (contentWidth - rowWidth) / 2 + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + i * step;
            if (i == currentPage) {
                // The fill is drawn first so the outline lies on top; a currentPage outside 0 to
                // count - 1 fills no dot.
                canvas.drawCircle(cx, cy, radius, fillPaint);
            }
            canvas.drawCircle(cx, cy, radius, strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
