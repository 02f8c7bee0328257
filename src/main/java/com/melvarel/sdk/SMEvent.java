/*
 * Gson serializes the event's fields under their own names, so type, messageId, logicalType and
 * messageData are the JSON keys, and the enum is written as its name.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * An event sent to the platform, written by Gson as the request's body.
 */
class SMEvent {

    final String type;
    final String messageId;
    final BaseMessage.LogicalType logicalType;
    final Hashtable<String, String> messageData;

    SMEvent(String type, String messageId, BaseMessage.LogicalType logicalType, Hashtable<String, String> messageData) {
        this.type = type;
        this.messageId = messageId;
        this.logicalType = logicalType;
        this.messageData = messageData;
    }
}
