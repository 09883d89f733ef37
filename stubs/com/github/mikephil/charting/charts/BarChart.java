// Stand-in for MPAndroidChart's BarChart: a plain bar chart view
// (com.github.PhilJay:MPAndroidChart is served by JitPack only, not by Maven Central). Only the
// members StackedBarActivity calls. Each entry is a bar at its x (one slot per x up to the x axis'
// last label), its values stacked from the left axis' minimum in the data set's colours and
// scaled to the tallest stack, each segment labelled through the data's value formatter; the x
// labels are drawn under the bars through the x axis' formatter. No zoom, grid, shadow, legend
// or description is drawn. A tap (ACTION_UP) reports the bar under it to the listener.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class BarChart extends View {
    private static final float BAR_WIDTH = 0.85f; // of a slot

    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnChartValueSelectedListener mListener;
    private BarData mData;
    private int mMaxVisibleCount = 100;
    private float mPhaseX = 1f, mPhaseY = 1f;

    public BarChart(Context context) { super(context); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mListener = l; }
    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }

    // Value labels are drawn only while the chart holds fewer entries than this.
    public void setMaxVisibleValueCount(int count) { mMaxVisibleCount = count; }

    // This chart neither zooms nor draws a grid background or bar shadows; values are always drawn
    // inside their segments, a tap selects the whole bar, and bars always fit their slots.
    public void setPinchZoom(boolean enabled) { }
    public void setDrawGridBackground(boolean enabled) { }
    public void setDrawBarShadow(boolean enabled) { }
    public void setDrawValueAboveBar(boolean enabled) { }
    public void setHighlightFullBarEnabled(boolean enabled) { }
    public void setFitBars(boolean enabled) { }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    // Bars grow from left to right over durationX and upwards over durationY.
    public void animateXY(int durationX, int durationY) {
        animatePhase(true, durationX);
        animatePhase(false, durationY);
    }

    private void animatePhase(final boolean x, int duration) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (x)
                    mPhaseX = (float) animation.getAnimatedValue();
                else
                    mPhaseY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null)
            return;
        float density = getResources().getDisplayMetrics().density;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(10 * density);
        RectF content = contentRect();
        float slot = slotWidth(content);
        float min = mAxisLeft.getAxisMinimum();
        float max = min;
        int entryCount = 0;
        for (IBarDataSet set : mData.getDataSets()) {
            entryCount += set.getEntryCount();
            for (int i = 0; i < set.getEntryCount(); i++)
                max = Math.max(max, set.getEntryForIndex(i).getY());
        }
        float scale = max > min ? content.height() / (max - min) * mPhaseY : 0f;
        IValueFormatter formatter = mData.getValueFormatter();
        boolean drawValues = formatter != null && entryCount < mMaxVisibleCount;
        List<IBarDataSet> sets = mData.getDataSets();
        for (int d = 0; d < sets.size(); d++) {
            IBarDataSet set = sets.get(d);
            List<Integer> colors = set.getColors();
            int shown = (int) Math.ceil(set.getEntryCount() * mPhaseX);
            for (int i = 0; i < shown; i++) {
                BarEntry e = set.getEntryForIndex(i);
                float center = content.left + (e.getX() + 0.5f) * slot;
                float base = content.bottom + min * scale;
                float[] vals = e.getYVals();
                for (int j = 0; j < vals.length; j++) {
                    float top = base - vals[j] * scale;
                    mPaint.setColor(colors.get(j % colors.size()));
                    canvas.drawRect(center - slot * BAR_WIDTH / 2, top, center + slot * BAR_WIDTH / 2, base, mPaint);
                    if (drawValues) {
                        mPaint.setColor(mData.getValueTextColor());
                        mPaint.setTextSize(mData.getValueTextSize() * density);
                        canvas.drawText(formatter.getFormattedValue(vals[j], e, d, mViewPortHandler),
                                center, (top + base + mPaint.getTextSize()) / 2, mPaint);
                        mPaint.setTextSize(10 * density);
                    }
                    base = top;
                }
            }
        }
        if (mXAxis.isEnabled() && mXAxis.getValueFormatter() != null) {
            mPaint.setColor(Color.BLACK);
            for (int i = 0; i < mXAxis.getLabelCount(); i++) {
                float x = i * mXAxis.getGranularity();
                canvas.drawText(mXAxis.getValueFormatter().getFormattedValue(x, mXAxis),
                        content.left + (x + 0.5f) * slot, content.bottom + mPaint.getTextSize() * 1.25f, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP)
            return true;
        if (mListener == null)
            return true;
        if (mData != null) {
            RectF content = contentRect();
            float slot = slotWidth(content);
            List<IBarDataSet> sets = mData.getDataSets();
            for (int d = 0; d < sets.size(); d++) {
                for (int i = 0; i < sets.get(d).getEntryCount(); i++) {
                    BarEntry e = sets.get(d).getEntryForIndex(i);
                    if (Math.abs(event.getX() - (content.left + (e.getX() + 0.5f) * slot)) <= slot * BAR_WIDTH / 2) {
                        mListener.onValueSelected(e, new Highlight(e.getX(), e.getY(), d));
                        return true;
                    }
                }
            }
        }
        mListener.onNothingSelected();
        return true;
    }

    // The bars' area: the view inside its padding, above the x labels' line.
    private RectF contentRect() {
        RectF rect = mViewPortHandler.getContentRect();
        rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom() - 15 * getResources().getDisplayMetrics().density);
        return rect;
    }

    // One slot per x from 0 to the larger of the last x label and the largest entry x.
    private float slotWidth(RectF content) {
        float last = (mXAxis.getLabelCount() - 1) * mXAxis.getGranularity();
        for (IBarDataSet set : mData.getDataSets())
            for (int i = 0; i < set.getEntryCount(); i++)
                last = Math.max(last, set.getEntryForIndex(i).getX());
        return content.width() / ((int) last + 1);
    }
}
