/*
 * Context and unit id are ignored; Google's loadAd fails without an id.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Play services' interstitial, which no registry here serves: loadAd makes it
 * loaded, and show() closes it at once through the listener.
 */
public class InterstitialAd {

	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
		if (adListener != null)
			adListener.onAdClosed();
	}
}
