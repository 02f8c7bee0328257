/*
 * Asks for a group of alternative permissions and returns at once when any one is already held.
 * Otherwise the answer arrives later in the activity's onRequestPermissionsResult, under the given
 * request code.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

class PermissionManager {

	/**
	 * Checks the permissions and asks for them when none is granted.
	 *
	 * @param activity The activity that gets the result in onRequestPermissionsResult
	 * @param view The view the explanation is about
	 * @param explanationRes The string shown when Android says to explain the request
	 * @param permissions The permissions, any one of which is enough
	 * @param requestCode The code of the request
	 * @return true when a permission is already granted, false when they are asked for
	 */
	boolean checkAndManagePermissions(Activity activity, View view, int explanationRes, String[] permissions, int requestCode) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		for (String permission : permissions) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				// At most one toast is shown, even when Android asks for an explanation of several
				// of the permissions.
				Toast.makeText(activity, explanationRes, Toast.LENGTH_LONG).show();
				break;
			}
		}
		// All the permissions are requested together, including when the explanation was shown;
		// the request does not wait for the toast.
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
		return false;
	}
}
