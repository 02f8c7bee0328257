/*
 * Gson maps the platform's lowercase names to these constants through SerializedName.
 */
package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * <p>The type of an in-app content, as the platform names it</p>
 */
public enum SMContentType {
	@SerializedName("html")
	Html,
	@SerializedName("image")
	Image,
	@SerializedName("url")
	Url
}
