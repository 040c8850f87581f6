// Stand-in for the app-wall ad network (an ad service, not rebuilt): its interstitial shows
// nothing.
package com.appbrain;

import android.content.Context;

public class AppBrain {
	private static final AppBrain ADS = new AppBrain();

	public static AppBrain getAds() {
		return ADS;
	}

	public boolean showInterstitial(Context context) {
		return false;
	}
}
