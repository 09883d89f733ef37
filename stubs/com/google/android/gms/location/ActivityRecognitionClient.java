// Stand-in for Google Play services location (com.google.android.gms:play-services-location):
// the served client only forwards to the Play services app, which these machines lack.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.tasks.Task;

// One registration for the whole process, as the Play services app keeps it for the app.
public class ActivityRecognitionClient {

    private static PendingIntent transitionUpdates;

    ActivityRecognitionClient(Context context) {
    }

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        transitionUpdates = pendingIntent;
        return new Task<Void>(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        transitionUpdates = null;
        return new Task<Void>(null);
    }

    // The device reports transitions: the result goes to the registered PendingIntent, if any.
    // Returns whether one was registered.
    public static boolean onTransitionsDetected(Context context, ActivityTransitionResult result)
            throws PendingIntent.CanceledException {
        if (transitionUpdates == null) {
            return false;
        }
        transitionUpdates.send(context, 0, new Intent().putExtra(ActivityTransitionResult.EXTRA, result));
        return true;
    }
}
