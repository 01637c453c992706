/*
 * loadAd adds a label per call, fetching nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Google Play services' banner, which no registry here serves: a loaded ad is a
 * plain "Ad" label.
 */
public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		TextView banner = new TextView(getContext());
		banner.setText("Ad");
		addView(banner);
	}
}
