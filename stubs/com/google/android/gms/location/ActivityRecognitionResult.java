// Stand-in for Google Play services location (com.google.android.gms:play-services-location):
// the served client only forwards to the Play services app, which these machines lack.
package com.google.android.gms.location;

public class ActivityRecognitionResult {

    private final DetectedActivity mostProbableActivity;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time, long elapsedRealtimeMillis) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
