/*
 * Builds a push message from the push extras. The id is read as is; every other extra goes through
 * a CryptographyHelper initialised with the settings' key and the extra iv. The JSON extras are
 * then parsed with Gson into the data table, the buttons and the markers.
 */
package com.melvarel.sdk;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;

/**
 * A push message, built from the extras that the push delivers.
 */
public class NotificationMessage extends BaseMessage {

	/**
	 * Starts as an empty array rather than null, so code that loops over the buttons still works
	 * when the extras carry none.
	 */
	SMNotificationButton[] notificationButtons = new SMNotificationButton[0];
	SMMapMarker[] markers;

	/**
	 * Reads the push's extras. When they carry an "iv", every value but "id" and "iv" is decrypted
	 * with the settings' encryption key.
	 *
	 * @param extras The push's extras: id, title, body, data, buttons and markers, as strings
	 */
	public NotificationMessage(Bundle extras) {
		logicalType = LogicalType.push;
		id = extras.getString("id");
		Gson gson = new Gson();
		try {
			CryptographyHelper cryptographyHelper = new CryptographyHelper();
			SMSettings settings = SMManager.getInstance().getSettings();
			// When settings are null, the key passed here is null. An exception from any step
			// below skips every field that follows it.
			cryptographyHelper.aes256Init(settings == null ? null : settings.encryptionKey, extras.getString("iv"));

			title = read(extras, "title", cryptographyHelper);
			body = read(extras, "body", cryptographyHelper);
			String dataJson = read(extras, "data", cryptographyHelper);
			if (dataJson != null) {
				data = gson.fromJson(dataJson, new TypeToken<Hashtable<String, String>>() { }.getType());
			}
			String buttonsJson = read(extras, "buttons", cryptographyHelper);
			if (buttonsJson != null) {
				notificationButtons = gson.fromJson(buttonsJson, SMNotificationButton[].class);
			}
			String markersJson = read(extras, "markers", cryptographyHelper);
			if (markersJson != null) {
				markers = gson.fromJson(markersJson, SMMapMarker[].class);
			}
		} catch (Exception e) {
			// Fields read before the failure keep their values; the rest stay at their defaults.
			SMLog.e("SM_SDK", "Cannot read the push message " + id, e);
		}
	}

	private static String read(Bundle extras, String key, CryptographyHelper cryptographyHelper) throws Exception {
		String value = extras.getString(key);
		return value == null ? null : cryptographyHelper.aes256Decrypt(value);
	}
}
