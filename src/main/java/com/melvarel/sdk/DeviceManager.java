/*
 * Starts the device activity for each button action. Each method builds an Intent from the
 * button's value (a number, an address, a URL or a package name) and passes it to startActivity.
 * That method adds FLAG_ACTIVITY_NEW_TASK, and when no activity handles the intent it logs the
 * error instead of throwing.
 */
package com.melvarel.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Runs the buttons' actions by starting the matching activity of the device.
 */
class DeviceManager {

	int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}

	void executePhoneCall(Context context, String phoneNumber) {
		startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
	}

	void openSMS(Context context, String phoneNumber) {
		startActivity(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber)));
	}

	void openEmail(Context context, String address) {
		startActivity(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
	}

	void openBrowser(Context context, String url) {
		startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	void openApp(Context context, String packageName) {
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher activity, so in that case nothing is started.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			SMLog.d("SM_SDK", "No app to open for " + packageName);
			return;
		}
		startActivity(context, intent);
	}

	void openStore(Context context, String packageName) {
		// The market scheme is handled like any other URL, so on a device without a store app the
		// ActivityNotFoundException is only logged.
		openBrowser(context, "market://details?id=" + packageName);
	}

	void openPassbook(Context context, String url) {
		openBrowser(context, url);
	}

	private void startActivity(Context context, Intent intent) {
		// The context may be the application's, which needs a new task to start an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			SMLog.e("SM_SDK", "No activity for " + intent, e);
		}
	}
}
