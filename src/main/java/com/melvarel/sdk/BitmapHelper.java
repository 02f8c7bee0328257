package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Converts bitmaps to and from byte arrays, encoding as PNG, so images can be kept as bytes and
 * decoded again. Both directions return null for null input.
 */
class BitmapHelper {

	/**
	 * @return The decoded bitmap, or null for null or undecodable bytes
	 */
	Bitmap getBitmapFromByteArray(byte[] bytes) {
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * @return The bitmap as PNG bytes, or null for a null bitmap
	 */
	byte[] getByteArrayFromBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the result.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}
}
