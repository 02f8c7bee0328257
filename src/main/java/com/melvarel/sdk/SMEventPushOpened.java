/*
 * An event with type opened, which is also sent for in-app contents with their own logical type.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * Sent when a message is opened: a push, or an in-app content shown.
 */
class SMEventPushOpened extends SMEvent {

    SMEventPushOpened(String messageId, BaseMessage.LogicalType logicalType, Hashtable<String, String> messageData) {
        super("opened", messageId, logicalType, messageData);
    }
}
