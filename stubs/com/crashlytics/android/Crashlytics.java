// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics): not served on Maven
// Central and its reports go to a service that can't be had here. It logs what it is given.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
