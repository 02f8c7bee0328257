/*
 * The choices for SMSettings.inAppRefreshType, where None is the default.
 */
package com.melvarel.sdk;

/**
 * <p>How often the in-app contents are asked of the platform</p>
 *
 * @see SMSettings#inAppRefreshType
 */
public enum SMInAppRefreshType {
	None,
	Minutely,
	Hourly,
	Daily
}
