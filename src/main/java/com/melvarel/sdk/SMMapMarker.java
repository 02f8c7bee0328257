/*
 * A map marker that Gson parses from the push's markers JSON.
 */
package com.melvarel.sdk;

/**
 * A marker of a push message, shown by {@link SMMapActivity}.
 */
class SMMapMarker {

	double latitude;
	double longitude;
	String title;
	String description;
}
