// Stand-in for com.getkeepsafe.taptargetview.TapTarget (TapTargetView): the served releases
// (1.13+) need AndroidX, which is not served. Only the members the app calls: a target view with
// its title and description, and the colours (resource ids) TapTargetSequence shows it in.
package com.getkeepsafe.taptargetview;

import android.view.View;

public class TapTarget {
    final View view;
    final CharSequence title;
    final CharSequence description;
    int outerCircleColorRes = android.R.color.white;
    int textColorRes = android.R.color.black;

    private TapTarget(View view, CharSequence title, CharSequence description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, String title, String description) {
        return new TapTarget(view, title, description);
    }

    public TapTarget outerCircleColor(int color) {
        outerCircleColorRes = color;
        return this;
    }

    // The target is not drawn over; it stays visible whatever is asked.
    public TapTarget transparentTarget(boolean transparent) {
        return this;
    }

    public TapTarget textColor(int color) {
        textColorRes = color;
        return this;
    }
}
