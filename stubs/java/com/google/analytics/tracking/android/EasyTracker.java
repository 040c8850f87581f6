// Stand-in for the analytics service (not rebuilt): it tracks nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static final EasyTracker TRACKER = new EasyTracker();

	public static EasyTracker getInstance(Context context) {
		return TRACKER;
	}

	/**
	 * Sends nothing, unlike the library, which records a screen view.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
