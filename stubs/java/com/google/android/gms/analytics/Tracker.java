// Stand-in for Google Analytics' tracker: sends nothing, logs each hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String id;
	private String screenName;

	Tracker(String id) {
		this.id = id;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("Analytics", id + " screen=" + screenName + " hit=" + hit);
	}
}
