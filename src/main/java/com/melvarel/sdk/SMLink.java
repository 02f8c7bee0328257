/*
 * Adds nothing to SMNotificationButton; only its serial version is its own.
 */
package com.melvarel.sdk;

/**
 * A link of an in-app content, run as a {@link SMNotificationButton}.
 */
public class SMLink extends SMNotificationButton {

	static final long serialVersionUID = 1;
}
