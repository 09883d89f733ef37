// Stand-in for MPAndroidChart's Legend (this chart draws no legend)
// (MPAndroidChart is served by JitPack only, not Maven Central); only the members the app calls.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase { }
