/*
 * A button that Gson parses from the message JSON. It is Serializable, so it can be put in intent
 * extras.
 */
package com.melvarel.sdk;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A button of a message: its label, and the action run with its value when it is clicked.
 *
 * @see ButtonFactory#onButtonClick
 */
public class SMNotificationButton implements Serializable {

	/**
	 * <p>The action of a button, named as in the platform's JSON</p>
	 */
	public enum ActionType {
		phone,
		sms,
		mail,
		deeplink,
		url,
		externalApp,
		broadcastEvent,
		rateApp,
		passbook
	}

	static final long serialVersionUID = 1;

	String id;
	String label;
	String value;
	Hashtable<String, String> data;
	/**
	 * Named as in the JSON, so Gson maps the action text directly to a constant.
	 */
	ActionType action;
}
