// Stand-in for Google Play services location (com.google.android.gms:play-services-location):
// the served client only forwards to the Play services app, which these machines lack.
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
