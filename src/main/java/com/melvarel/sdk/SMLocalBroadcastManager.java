/*
 * Sends in-process broadcasts through LocalBroadcastManager, so they never leave the app.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class SMLocalBroadcastManager {

	/**
	 * Sends the intent to the receivers registered in this app; they get it on the main thread.
	 */
	void sendBroadcast(Context context, Intent intent) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
