/*
 * Holds only onAdClosed, unlike Google's, which has more callbacks.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services ads, which no registry here serves: only what the app calls.
 */
public abstract class AdListener {

	public void onAdClosed() {
	}
}
