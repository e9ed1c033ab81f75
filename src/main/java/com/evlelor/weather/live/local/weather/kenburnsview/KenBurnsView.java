/*
 * Animates an ImageView's image matrix. Each frame it interpolates between a start and an end crop
 * rectangle of the drawable and maps the current rectangle onto the whole view. When a segment of
 * TRANSITION_MILLIS ends, the old end becomes the new start and a new end is picked. A new
 * drawable or a resize restarts from two fresh random crops. While an image with a positive size
 * is shown, a redraw is requested every frame.
 */
package com.evlelor.weather.live.local.weather.kenburnsview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Random;

/**
 * ImageView that slowly pans and zooms over its image (the "Ken Burns" effect): it moves from one
 * part of the image to another in TRANSITION_MILLIS, then picks the next part at random.
 */
public class KenBurnsView extends ImageView {

    private static final long TRANSITION_MILLIS = 10000;
    /**
     * The smallest part of the image shown, as a share of the largest one that fits.
     */
    private static final float MIN_SCALE = 0.75f;

    private final Matrix matrix = new Matrix();
    private final Random random = new Random();
    private final RectF viewRect = new RectF();
    private final RectF drawableRect = new RectF();
    private final RectF startRect = new RectF();
    private final RectF endRect = new RectF();
    private final RectF currentRect = new RectF();
    private Drawable shownDrawable;
    private long startTime;

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The image matrix takes effect only with ScaleType.MATRIX.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The parts shown take the view's shape: a new size starts over.
        shownDrawable = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // A drawable without an intrinsic size, or a view not yet laid out, is drawn plainly and
        // not animated.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            long now = SystemClock.uptimeMillis();
            viewRect.set(0, 0, getWidth(), getHeight());
            // A new image (or the first draw) starts from a random part of it.
            if (drawable != shownDrawable) {
                shownDrawable = drawable;
                drawableRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                pickRect(startRect);
                pickRect(endRect);
                startTime = now;
            } else if (now - startTime >= TRANSITION_MILLIS) {
                startRect.set(endRect);
                pickRect(endRect);
                startTime = now;
            }
            // t stays in the range 0 to 1 because a segment that has run out was just restarted.
            // Both rectangles share the view's aspect ratio, so the interpolated rectangle does
            // too, and FILL does not distort the image.
            float t = (now - startTime) / (float) TRANSITION_MILLIS;
            currentRect.set(startRect.left + (endRect.left - startRect.left) * t,
                    startRect.top + (endRect.top - startRect.top) * t,
                    startRect.right + (endRect.right - startRect.right) * t,
                    startRect.bottom + (endRect.bottom - startRect.bottom) * t);
            matrix.setRectToRect(currentRect, viewRect, Matrix.ScaleToFit.FILL);
            setImageMatrix(matrix);
            super.onDraw(canvas);
            // Schedules the next frame, so the animation runs for as long as this branch is drawn.
            postInvalidateOnAnimation();
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * A random part of the image with the view's shape, between MIN_SCALE and all of the largest
     * such part that fits in the image.
     */
    private void pickRect(RectF out) {
        float viewRatio = viewRect.width() / viewRect.height();
        float width = drawableRect.width();
        float height = drawableRect.height();
        // A 2000x1000 image in a 500x1000 view (ratio 0.5) is wider than the view, so the part is
        // 500x1000. At scale 0.8 it becomes 400x800, with left in 0 to 1600 and top in 0 to 200.
        if (width / height > viewRatio) {
            width = height * viewRatio;
        } else {
            height = width / viewRatio;
        }
        float scale = MIN_SCALE + random.nextFloat() * (1 - MIN_SCALE);
        width *= scale;
        height *= scale;
        float left = random.nextFloat() * (drawableRect.width() - width);
        float top = random.nextFloat() * (drawableRect.height() - height);
        out.set(left, top, left + width, top + height);
    }
}
