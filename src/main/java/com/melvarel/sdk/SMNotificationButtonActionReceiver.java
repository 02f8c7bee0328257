/*
 * Handles a tap on a notification's action button: it rebuilds the message from the intent extras,
 * dismisses the notification, sends a push-opened event and then a click event for the tapped
 * button. The web service and notification managers are created lazily and kept in fields for the
 * life of this receiver instance.
 */
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

public class SMNotificationButtonActionReceiver extends BroadcastReceiver {

    /**
     * Created on the first call to getWebServiceManager and reused for both events sent in
     * onReceive.
     */
    private WebServiceManager webServiceManager;
    private NotificationManagerCompat notificationManager;


    WebServiceManager getWebServiceManager() {
        if(webServiceManager == null) {
            webServiceManager = new WebServiceManager();
        }
        return webServiceManager;
    }

    NotificationManagerCompat getNotificationManager(Context context) {

        if(notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }
        return notificationManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        NotificationMessage message = new NotificationMessage(extras);

        String notificationID = intent.getStringExtra("NotificationId");
        String buttonId = intent.getStringExtra("buttonId");

        // Dismiss notification
        // Cancels by tag with id 0, so the notification must have been posted with NotificationId
        // as its tag and 0 as its id.
        getNotificationManager(context).cancel(notificationID, 0);

        //Send push:opened event
        getWebServiceManager().sendEvent(context, new SMEventPushOpened(message.id, message.logicalType, message.data));

        // Get the current notification button and send "click event"
        for(SMNotificationButton button : message.notificationButtons) {
           // Matches by button id; only the first matching button sends a click event, and a null
           // buttonId matches none.
           if(button.id.equals(buttonId)){
               SMEventButtonClick click = new SMEventButtonClick(buttonId, button.label, message.id, BaseMessage.LogicalType.push, message.data, button.data);
               getWebServiceManager().sendEvent(context, click);
               break;
           }
        }
    }
}
