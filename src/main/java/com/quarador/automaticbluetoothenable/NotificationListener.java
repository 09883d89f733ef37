/*
 * Reads the "notification_reader" preference afresh for each posted notification, so toggling it
 * applies from the next notification on. It builds one string from the notification's extras and
 * broadcasts it under a fixed action with the "notification_text" extra.
 */
package com.quarador.automaticbluetoothenable;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * While "notification_reader" is on, sends each posted notification's title and text (or its
 * ticker text when it has no text) to the service's TalkBroadcastReceiver, which speaks it.
 */
public class NotificationListener extends NotificationListenerService
{
    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        boolean notification_reader = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notification_reader", false);
        if(!notification_reader){
            return;
        }

        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
        if(text == null){
            text = notification.tickerText;
        }
        // A notification with neither text nor ticker text is dropped, so a title alone is never
        // sent.
        if(text == null){
            return;
        }
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        // Example: title "Bus" and text "Leaving now" become "Bus. Leaving now". With no title,
        // only the text is sent.
        String notification_text = (title == null) ? text.toString() : title + ". " + text;

        Intent intent = new Intent("com.quarador.automaticbluetoothenable.notificationlistenerexample");
        intent.putExtra("notification_text", notification_text);
        sendBroadcast(intent);
    }
}
