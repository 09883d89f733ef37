/*
 * Receives activity-transition results from the Play services location API. For every transition
 * that is an enter event, it posts the string "Bluetooth" on the default EventBus. Intents that
 * carry no transition result are ignored.
 */
package com.quarador.automaticbluetoothenable;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

import org.greenrobot.eventbus.EventBus;

public class ActivityTransitionService extends IntentService
{
    public ActivityTransitionService()
    {
        super("ActivityRecognitionService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null && ActivityTransitionResult.hasResult(intent))
        {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            for (ActivityTransitionEvent event : result.getTransitionEvents())
            {
                int eventTransitionType = event.getTransitionType();
                // Exit transitions are skipped, and one post is made per enter event, so a batch
                // holding two enter events posts twice.
                if(eventTransitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER){
                    EventBus.getDefault().post("Bluetooth");
                }
            }
        }
    }
}
