/*
 * addTestDevice drops its id here, while Google's records it.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services ads, which no registry here serves: only what the app calls.
 */
public class AdRequest {

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
