// Stand-in for the ad network's banner view (an ad service, not rebuilt): an empty view group
// that loads and shows no ad.
package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdView extends LinearLayout implements Ad {
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	/**
	 * Requests nothing, unlike the SDK's banner, which fetches an ad.
	 */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
