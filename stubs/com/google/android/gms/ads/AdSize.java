/*
 * Stand-in for the ad SDK's AdSize (the ad service is not served here): only the banner size.
 */
package com.google.android.gms.ads;

public final class AdSize {

	/**
	 * Holds no dimensions, unlike the SDK's 320x50 banner.
	 */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
