// Stand-in for MPAndroidChart's XAxis (labels are drawn under the bars)
// (MPAndroidChart is served by JitPack only, not Maven Central); only the members the app calls.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    // The labels are always drawn under the bars.
    public void setPosition(XAxisPosition pos) { }
}
