/*
 * Holds the fields shared by push messages and in-app contents, which subclasses fill in, and
 * converts the platform's UTC date text into epoch milliseconds for them.
 */
package com.melvarel.sdk;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The part shared by the messages that the platform sends: push messages and in-app contents.
 */
public class BaseMessage {

	/**
	 * <p>The kind of a message, sent with its events</p>
	 */
	public enum LogicalType {
		push,
		inAppContent
	}

	String id;
	String title;
	String body;
	Hashtable<String, String> data;
	LogicalType logicalType;

	/**
	 * Converts an ISO-8601 UTC date such as 2026-12-31T23:59:59Z to a timestamp in milliseconds.
	 *
	 * @param date The date text
	 * @return The timestamp, or 0 when the date cannot be read
	 */
	long convertToTimestamp(String date) {
		// A new format is built on every call because SimpleDateFormat is not thread-safe. The Z
		// is matched as a literal, so only UTC text in exactly this shape is read.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(date).getTime();
		} catch (Exception e) {
			SMLog.d("SM_SDK", "Cannot read the date " + date);
			return 0;
		}
	}
}
