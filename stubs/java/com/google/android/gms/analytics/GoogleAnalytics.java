// Stand-in for Google Analytics (no registry serves it here): hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String propertyId) {
		return new Tracker(propertyId);
	}

	/**
	 * Reads no XML configuration resource, unlike Google Analytics; the resource id only labels
	 * the logged hits.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker("xml:" + configResId);
	}
}
