/*
 * Stand-in for the chart library (com.github.mikephil.charting), which is not served here:
 * only what ChartLayout, MyMarkerView and MyAxisTimeValueFormatter use. Its data side is real;
 * its drawing is plain: each data set as a line scaled to the view, a few x labels through the
 * x axis' ValueFormatter, and the marker over a tapped entry. A double tap zooms x by two, a drag
 * then moves along x.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;

/**
 * Extends View directly, so the library's Chart and BarLineChartBase methods that are not written
 * here do not exist on it.
 */
public class LineChart extends View {

    private static final int X_LABELS = 4;

    private LineData mData;
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private IMarker mMarker;
    private Entry mHighlighted;
    private OnChartGestureListener mGestureListener;
    private ChartGesture mLastGesture = ChartGesture.NONE;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mDrawGridBackground = true;
    private final float[] mOffsets = new float[4];
    /** Zoom on x: 1 shows every entry, 2 half of them. */
    private float mScaleX = 1f;
    /** Right edge of the visible x range while zoomed; NaN follows the latest entry. */
    private float mVisibleMaxX = Float.NaN;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestures;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mLastGesture = ChartGesture.SINGLE_TAP;
                highlightNearest(e.getX());
                if (mGestureListener != null) mGestureListener.onChartSingleTapped(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zooms only x, and by a factor of 2; the library's double tap zooms 1.4 times on
                // each axis it is allowed to scale.
                mLastGesture = ChartGesture.DOUBLE_TAP;
                if (mScaleEnabled) {
                    mScaleX *= 2f;
                    if (mGestureListener != null) mGestureListener.onChartScale(e, 2f, 1f);
                    invalidate();
                }
                if (mGestureListener != null) mGestureListener.onChartDoubleTapped(e);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {
                if (!mDragEnabled || isFullyZoomedOut()) return false;
                mLastGesture = ChartGesture.DRAG;
                float[] range = visibleXRange(bounds());
                float plotWidth = Math.max(1f, getWidth() - mOffsets[0] - mOffsets[2]);
                mVisibleMaxX = range[1] + dX * (range[1] - range[0]) / plotWidth;
                if (mGestureListener != null) mGestureListener.onChartTranslate(e2, -dX, -dY);
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                if (mGestureListener != null) mGestureListener.onChartFling(e1, e2, vX, vY);
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mGestureListener != null) mGestureListener.onChartLongPressed(e);
            }
        });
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

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    /**
     * The flag is ignored here; in the library it makes a pinch scale both axes together.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mOffsets[0] = left;
        mOffsets[1] = top;
        mOffsets[2] = right;
        mOffsets[3] = bottom;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public LineData getLineData() {
        return mData;
    }

    /** Drops the data and the selection. */
    public void clear() {
        mData = null;
        mHighlighted = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /** While zoomed, shows the range that ends at x. */
    public void moveViewToX(float x) {
        // Here x becomes the right edge of the visible range, and nothing moves while the chart is
        // fully zoomed out; the library moves the left edge of the view to x.
        mVisibleMaxX = x;
        invalidate();
    }

    public void resetZoom() {
        mScaleX = 1f;
        invalidate();
    }

    public void fitScreen() {
        mScaleX = 1f;
        mVisibleMaxX = Float.NaN;
        invalidate();
    }

    public void resetTracking() {
        mLastGesture = ChartGesture.NONE;
    }

    public boolean isFullyZoomedOut() {
        return mScaleX <= 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastGesture = ChartGesture.NONE;
            if (mGestureListener != null) mGestureListener.onChartGestureStart(event, mLastGesture);
        }
        mGestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mGestureListener != null) {
            mGestureListener.onChartGestureEnd(event, mLastGesture);
        }
        return true;
    }

    /** {xMin, xMax, yMin, yMax} of every entry, or null without entries. */
    private float[] bounds() {
        if (mData == null) return null;
        float[] b = null;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (b == null) {
                    b = new float[]{e.getX(), e.getX(), e.getY(), e.getY()};
                }
                b[0] = Math.min(b[0], e.getX());
                b[1] = Math.max(b[1], e.getX());
                b[2] = Math.min(b[2], e.getY());
                b[3] = Math.max(b[3], e.getY());
            }
        }
        return b;
    }

    /** The x range on screen, for bounds b. */
    private float[] visibleXRange(float[] b) {
        if (b == null) return new float[]{0f, 1f};
        float width = Math.max(1f, (b[1] - b[0]) / mScaleX);
        float right = isFullyZoomedOut() || Float.isNaN(mVisibleMaxX) ? b[1] : Math.min(mVisibleMaxX, b[1]);
        right = Math.max(right, b[0] + width);
        return new float[]{right - width, right};
    }

    private float toPixelX(float x, float[] range) {
        float plotWidth = getWidth() - mOffsets[0] - mOffsets[2];
        return mOffsets[0] + (x - range[0]) / (range[1] - range[0]) * plotWidth;
    }

    private float toPixelY(float y, float[] b) {
        float plotHeight = getHeight() - mOffsets[1] - mOffsets[3];
        float span = b[3] - b[2] == 0f ? 1f : b[3] - b[2];
        float margin = span * 0.1f;
        return mOffsets[1] + (b[3] + margin - y) / (span + 2 * margin) * plotHeight;
    }

    private void highlightNearest(float px) {
        float[] b = bounds();
        mHighlighted = null;
        if (b == null) return;
        float[] range = visibleXRange(b);
        float best = Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                float d = Math.abs(toPixelX(set.getEntryForIndex(i).getX(), range) - px);
                if (d < best) {
                    best = d;
                    mHighlighted = set.getEntryForIndex(i);
                }
            }
        }
        if (mHighlighted != null && mMarker != null) mMarker.refreshContent(mHighlighted);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawGridBackground) canvas.drawColor(Color.rgb(240, 240, 240));
        float[] b = bounds();
        if (b == null) return;
        float[] range = visibleXRange(b);
        float density = getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth() * density);
            for (int i = 1; i < set.getEntryCount(); i++) {
                Entry p = set.getEntryForIndex(i - 1);
                Entry e = set.getEntryForIndex(i);
                canvas.drawLine(toPixelX(p.getX(), range), toPixelY(p.getY(), b),
                        toPixelX(e.getX(), range), toPixelY(e.getY(), b), mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.FILL);
        if (mXAxis.isEnabled()) {
            mPaint.setColor(mXAxis.getTextColor());
            mPaint.setTextSize(mXAxis.getTextSize() * density);
            for (int i = 0; i < X_LABELS; i++) {
                float x = Math.round(range[0] + (range[1] - range[0]) * (i + 0.5f) / X_LABELS);
                canvas.drawText(mXAxis.getValueFormatter().getFormattedValue(x),
                        toPixelX(x, range), getHeight() - mOffsets[3] - 4 * density, mPaint);
            }
        }
        if (mHighlighted != null && mMarker != null) {
            mMarker.draw(canvas, toPixelX(mHighlighted.getX(), range), toPixelY(mHighlighted.getY(), b));
        }
    }
}
