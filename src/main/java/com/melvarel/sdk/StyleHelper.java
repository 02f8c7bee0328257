/*
 * Reads a single dimension attribute from a style resource, in pixels.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.res.TypedArray;

class StyleHelper {

	/**
	 * Reads a dimension of a style in pixels.
	 *
	 * @param context Used to read the style
	 * @param attribute The attribute to read, such as android.R.attr.padding
	 * @param style The style resource
	 * @param defaultValue Returned when the style does not set the attribute
	 */
	int getDimensionInPixelFromStyle(Context context, int attribute, int style, int defaultValue) {
		// The one-element array puts the attribute at index 0. The TypedArray is recycled in
		// finally, even when reading throws.
		TypedArray values = context.obtainStyledAttributes(style, new int[] {attribute});
		try {
			return values.getDimensionPixelSize(0, defaultValue);
		} finally {
			values.recycle();
		}
	}
}
