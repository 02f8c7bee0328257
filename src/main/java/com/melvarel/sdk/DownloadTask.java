package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadTask {

	HttpURLConnection getHttpURLConnection(String url) throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/**
	 * executeDownload
	 * 
	 * Used for downloading an image from the specified url
	 *
	 * @param url Specifies url which is used to download the image
	 * @return Returns the image downloaded from url, or null on failure
	 */
	Bitmap executeDownload(String url) {

		HttpURLConnection connection = null;

		Bitmap data = null;
		try {
			connection = getHttpURLConnection(url);

			// Only a 200 response is decoded; other codes, errors and undecodable data all return
			// null.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = connection.getInputStream();
				data = BitmapFactory.decodeStream(inputStream);
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "Error downloading the image", e);
		} finally {
			// Runs on both success and failure, so the connection is always released.
			if (connection != null) {
				connection.disconnect();
			}
		}

		return data;
	}
}
