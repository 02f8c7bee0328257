/*
 * A click event whose type is always click. It adds buttonId, buttonLabel and buttonData to the
 * JSON alongside the message fields.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * Sent when a button of a message is clicked.
 */
class SMEventButtonClick extends SMEvent {

    final String buttonId;
    final String buttonLabel;
    final Hashtable<String, String> buttonData;

    SMEventButtonClick(String buttonId, String buttonLabel, String messageId, BaseMessage.LogicalType logicalType, Hashtable<String, String> messageData, Hashtable<String, String> buttonData) {
        super("click", messageId, logicalType, messageData);
        this.buttonId = buttonId;
        this.buttonLabel = buttonLabel;
        this.buttonData = buttonData;
    }
}
