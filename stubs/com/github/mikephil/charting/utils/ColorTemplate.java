// Stand-in for MPAndroidChart's ColorTemplate: ready-made colour lists (Material palette)
// (MPAndroidChart is served by JitPack only, not Maven Central); only the members the app calls.
package com.github.mikephil.charting.utils;

public class ColorTemplate {
    public static final int[] MATERIAL_COLORS = {0xFF2196F3, 0xFF4CAF50, 0xFFFF9800, 0xFFF44336};
}
