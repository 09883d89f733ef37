// Stand-in for MPAndroidChart's BarDataSet: bars with their segment colours
// (MPAndroidChart is served by JitPack only, not Maven Central); only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet implements IBarDataSet {
    private final List<BarEntry> mValues;
    private final String mLabel;
    private final List<Integer> mColors = new ArrayList<>();

    public BarDataSet(List<BarEntry> yVals, String label) {
        mValues = yVals;
        mLabel = label;
        mColors.add(0xFF607D8B);
    }

    // No icons are drawn by this chart.
    public void setDrawIcons(boolean enabled) { }

    public void setColors(int... colors) {
        mColors.clear();
        for (int c : colors)
            mColors.add(c);
    }

    // The stack labels name the segments in a legend, which this chart does not draw.
    public void setStackLabels(String[] labels) { }
    @Override
    public List<Integer> getColors() { return mColors; }
    @Override
    public int getEntryCount() { return mValues.size(); }
    @Override
    public BarEntry getEntryForIndex(int index) { return mValues.get(index); }
}
