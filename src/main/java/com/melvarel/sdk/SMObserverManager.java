/*
 * Exposes two live data for the app to observe: one set when a button is clicked, one when a
 * broadcastEvent button is clicked. Each keeps only the last value.
 */
package com.melvarel.sdk;

import androidx.lifecycle.MutableLiveData;

/**
 * The live data that an app observes.
 */
public class SMObserverManager {

    private final MutableLiveData<SMNotificationButton> clickedButton = new MutableLiveData<>();
    private final MutableLiveData<String> event = new MutableLiveData<>();

    /**
     * @return The last button clicked in a message
     */
    public MutableLiveData<SMNotificationButton> getClickedButtonLiveData() {
        return clickedButton;
    }

    /**
     * @return The value of the last broadcastEvent button clicked
     */
    public MutableLiveData<String> getEventLiveData() {
        return event;
    }
}
