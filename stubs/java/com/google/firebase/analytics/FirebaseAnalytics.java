package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics, which can't be had here: user properties are kept in memory
 * and logged, and nothing is sent.
 */
public final class FirebaseAnalytics {
	private static FirebaseAnalytics instance;
	private final Map<String, String> userProperties = new HashMap<String, String>();

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void setUserProperty(String name, String value) {
		userProperties.put(name, value);
		// The real class writes no such log line; the tests read this one to see which properties
		// were set.
		Log.i("FirebaseAnalytics", name + "=" + value);
	}
}
