// Stand-in for Google Play services location (com.google.android.gms:play-services-location):
// not served on Maven Central, and the real client only forwards to the Play services app, which
// these machines lack.
package com.google.android.gms.location;

public class ActivityRecognitionResult {

    private final DetectedActivity mostProbableActivity;
    private final long time;
    private final long elapsedRealtimeMillis;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time, long elapsedRealtimeMillis) {
        this.mostProbableActivity = mostProbableActivity;
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
