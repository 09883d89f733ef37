// Stand-in for Google Play services location (com.google.android.gms:play-services-location):
// the served client only forwards to the Play services app, which these machines lack.
package com.google.android.gms.location;

import java.io.Serializable;

public class ActivityTransitionEvent implements Serializable {

    private final int transitionType;

    public ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealTimeNanos) {
        this.transitionType = transitionType;
    }

    public int getTransitionType() {
        return transitionType;
    }
}
