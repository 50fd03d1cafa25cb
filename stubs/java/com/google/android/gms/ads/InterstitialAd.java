package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Mobile Ads interstitial: there is no ad server here, so no ad is ever loaded
 * and show() does nothing.
 */
public final class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public boolean isLoaded() {
		// Fixed false; the real ad reports true after a successful load.
		return false;
	}

	public void show() {
	}
}
