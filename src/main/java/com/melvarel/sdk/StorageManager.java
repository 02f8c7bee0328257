/*
 * Reads and writes strings in one private preferences file named by PREFERENCES. write uses apply,
 * so it returns before the value reaches disk, while later reads see the new value at once.
 */
package com.melvarel.sdk;

import android.content.Context;

/**
 * Keeps the SDK's values in its own shared preferences.
 */
class StorageManager {

	private static final String PREFERENCES = "SM_SDK";

	/**
	 * @return The stored value, or "" when none is stored
	 */
	String read(Context context, String key) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
	}

	void write(Context context, String key, String value) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}
