/*
 * A WebView that shows a single image scaled to its width by loading a small HTML page with a null
 * base URL.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the in-app content fragments.
 */
public class SMWebView extends WebView {

	public SMWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the image at the given URL, as wide as the view.
	 */
	void loadImage(String url) {
		loadDataWithBaseURL(null, "<html><body style=\"margin:0\"><img src=\"" + url + "\" width=\"100%\"/></body></html>", "text/html", "UTF-8", null);
	}
}
