// Stand-in for MPAndroidChart's Description (the chart's description text; this chart draws none)
// (MPAndroidChart is served by JitPack only, not Maven Central); only the members the app calls.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase { }
