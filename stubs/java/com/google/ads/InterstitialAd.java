// Stand-in for the ad network's full-screen ad (an ad service, not rebuilt): it is never ready
// and shows nothing.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public void setAdListener(AdListener listener) {
	}

	/**
	 * Always false, unlike the SDK's ad once it has loaded.
	 */
	public boolean isReady() {
		return false;
	}

	public void show() {
	}
}
