package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase crash reporting, which can't be had here: a report is only logged.
 */
public final class FirebaseCrash {
	public static void report(Throwable t) {
		Log.e("FirebaseCrash", String.valueOf(t), t);
	}
}
