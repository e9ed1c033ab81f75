// Stand-in for MPAndroidChart 3.0.x LineChart (MPAndroidChart is not served here): a View that
// draws its line data, each data set as a straight-segment line through its entries, with the
// optional fill below it (drawable or colour) and the formatted values above the points. Axes,
// grid lines, grid background, legend, description and circles are not drawn; the left axis's
// custom minimum/maximum fix the value range mapped onto the height. It takes no touch gestures.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends View {

    /** Space kept free around the content, in dp, as the library's minimum offset. */
    private static final float MIN_OFFSET_DP = 15f;

    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private LineData mData;

    private float mXMin, mXMax, mYMin, mYMax;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mFillPaint.setStyle(Paint.Style.FILL);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(dp(12f));
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** The stand-in takes no touch gestures; there is nothing to switch. */
    public void setTouchEnabled(boolean enabled) {
    }

    /** The stand-in takes no touch gestures; there is nothing to switch. */
    public void setDragEnabled(boolean enabled) {
    }

    /** The stand-in takes no touch gestures; there is nothing to switch. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** The stand-in takes no touch gestures; there is nothing to switch. */
    public void setPinchZoom(boolean enabled) {
    }

    /** The stand-in takes no touch gestures; there is nothing to switch. */
    public void setDragDecelerationEnabled(boolean enabled) {
    }

    /** The stand-in draws no grid background; there is nothing to switch. */
    public void setDrawGridBackground(boolean enabled) {
    }

    public LineData getData() {
        return mData;
    }

    public void setData(LineData data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Takes the value ranges from the data and the axes again; call after the data changed.
     */
    public void notifyDataSetChanged() {
        mXMin = axisMin(mXAxis, mData.getXMin(), mData.getXMax(), 0f);
        mXMax = axisMax(mXAxis, mData.getXMin(), mData.getXMax(), 0f);
        // As in the library, a y range taken from the data gets 10 % space above and below.
        mYMin = axisMin(mAxisLeft, mData.getYMin(), mData.getYMax(), 0.1f);
        mYMax = axisMax(mAxisLeft, mData.getYMin(), mData.getYMax(), 0.1f);
        if (mXMax == mXMin) {
            mXMax += 1f;
            mXMin -= 1f;
        }
        if (mYMax == mYMin) {
            mYMax += 1f;
            mYMin -= 1f;
        }
    }

    private static float axisMin(AxisBase axis, float dataMin, float dataMax, float space) {
        if (axis.isAxisMinCustom()) {
            return axis.getAxisMinimum();
        }
        return dataMin - Math.abs(dataMax - dataMin) * space;
    }

    private static float axisMax(AxisBase axis, float dataMin, float dataMax, float space) {
        if (axis.isAxisMaxCustom()) {
            return axis.getAxisMaximum();
        }
        return dataMax + Math.abs(dataMax - dataMin) * space;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The library adds room for axis labels and the legend to this minimum offset. This stub
        // keeps only the fixed 15 dp on every side, so the content rect takes up nearly the whole
        // view.
        float offset = dp(MIN_OFFSET_DP);
        mViewPortHandler.setChartDimens(w, h);
        mViewPortHandler.restrainViewPort(offset, offset, offset, offset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF content = mViewPortHandler.getContentRect();
        if (mData == null) {
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            return;
        }
        // The library's renderer skips data sets whose isVisible() is false. This stub draws every
        // set, and later draws its values too.
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            drawDataSet(canvas, mData.getDataSetByIndex(i), content);
        }
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            drawValues(canvas, mData.getDataSetByIndex(i), i);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, RectF content) {
        Path line = new Path();
        int count = set.getEntryCount();
        // The data set's mode is never read. Cubic and stepped sets, which the library draws as
        // curves or steps, come out here as straight segments.
        for (int j = 0; j < count; j++) {
            Entry e = set.getEntryForIndex(j);
            if (j == 0) {
                line.moveTo(pixelX(e.getX()), pixelY(e.getY()));
            } else {
                line.lineTo(pixelX(e.getX()), pixelY(e.getY()));
            }
        }

        // The set's own fill formatter is never asked for the fill line, as the library would do.
        // Only this built-in rule is used.
        if (set.isDrawFilledEnabled()) {
            // The library's default fill line: 0 when the data crosses it, else the axis bound
            // nearest the data.
            float fillValue;
            if (mData.getYMax() > 0 && mData.getYMin() < 0) {
                fillValue = 0f;
            } else {
                fillValue = mYMin >= 0 ? mYMin : mYMax;
            }
            Path fill = new Path(line);
            fill.lineTo(pixelX(set.getEntryForIndex(count - 1).getX()), pixelY(fillValue));
            fill.lineTo(pixelX(set.getEntryForIndex(0).getX()), pixelY(fillValue));
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                int color = set.getFillColor();
                mFillPaint.setColor((set.getFillAlpha() << 24) | (color & 0xFFFFFF));
                canvas.drawPath(fill, mFillPaint);
            }
        }

        mLinePaint.setColor(set.getColor());
        mLinePaint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(line, mLinePaint);
    }

    private void drawValues(Canvas canvas, ILineDataSet set, int dataSetIndex) {
        // As in the library for a line without circles: values sit half of 1.75 times the 8 dp
        // circle radius, 7 dp, above the point.
        float valueOffset = dp(7f);
        mValuePaint.setColor(set.getValueTextColor());
        mValuePaint.setTextSize(dp(set.getValueTextSize()));
        // The library draws values only when the set's isDrawValuesEnabled() is true and the
        // visible entry count stays under the chart's maximum. This stub draws a label for every
        // entry regardless.
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry e = set.getEntryForIndex(j);
            String text = set.getValueFormatter().getFormattedValue(e.getY(), e, dataSetIndex, mViewPortHandler);
            canvas.drawText(text, pixelX(e.getX()), pixelY(e.getY()) - valueOffset, mValuePaint);
        }
    }

    private float pixelX(float x) {
        RectF content = mViewPortHandler.getContentRect();
        return content.left + (x - mXMin) / (mXMax - mXMin) * content.width();
    }

    private float pixelY(float y) {
        RectF content = mViewPortHandler.getContentRect();
        return content.bottom - (y - mYMin) / (mYMax - mYMin) * content.height();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
