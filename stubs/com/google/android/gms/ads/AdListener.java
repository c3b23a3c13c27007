// Stand-in for the Google Mobile Ads SDK (not the real library): the ad events that the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
