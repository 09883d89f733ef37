// Stand-in for MPAndroidChart's BarEntry: a bar at x whose values are stacked; its y is their sum
// (MPAndroidChart is served by JitPack only, not Maven Central); only the members the app calls.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] mYVals;

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        mYVals = vals;
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        for (float v : vals)
            sum += v;
        return sum;
    }

    public float[] getYVals() { return mYVals; }
}
