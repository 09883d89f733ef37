// Stand-in for MPAndroidChart's YAxis (the value axis; its minimum is where the bars start)
// (MPAndroidChart is served by JitPack only, not Maven Central); only the members the app calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase { }
