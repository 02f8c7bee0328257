/*
 * Forwards to android.util.Log. e passes the message through String.valueOf, so a null message is
 * logged as the text null.
 */
package com.melvarel.sdk;

import android.util.Log;

/**
 * The SDK's log, written through {@link Log}.
 */
class SMLog {

	static void i(String tag, String message) {
		Log.i(tag, message);
	}

	static void d(String tag, String message) {
		Log.d(tag, message);
	}

	static void e(String tag, String message, Throwable throwable) {
		Log.e(tag, String.valueOf(message), throwable);
	}
}
