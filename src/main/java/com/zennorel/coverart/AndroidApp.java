/*
 * Creates one analytics instance and one interstitial ad when the process starts, so every
 * activity reaches the same objects through the getters. The consent dialog stores its answer
 * through a single listener that both buttons share, and the button pressed decides the stored
 * value.
 */
package com.zennorel.coverart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zennorel.coverart.trial.R;

/**
 * Holds the analytics and the interstitial ad for all activities, and asks for the ad consent.
 */
public class AndroidApp extends Application {
	private FirebaseAnalytics firebaseAnalytics;
	private InterstitialAd interstitialAd;

	@Override
	public void onCreate() {
		super.onCreate();
		// Built in onCreate, which runs before any activity starts, so the getters never return
		// null once an activity is running.
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		interstitialAd = new InterstitialAd(this);
	}

	public FirebaseAnalytics getFirebaseAnalytics() {
		return firebaseAnalytics;
	}

	public InterstitialAd getInterstitialAd() {
		return interstitialAd;
	}

	/**
	 * Asks whether ads may be personalised and keeps the answer as "personalisedAds" in the
	 * default preferences. Without force, an answer already kept is not asked again.
	 */
	public void showConsentForm(Activity activity, boolean force) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Dismissing the dialog with neither button stores no key, so the next call without force
		// asks again.
		if (!force && prefs.contains("personalisedAds")) {
			return;
		}
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// commit() writes synchronously, and the stored value is true only for the
				// positive button.
				prefs.edit().putBoolean("personalisedAds", which == DialogInterface.BUTTON_POSITIVE).commit();
			}
		};
		new AlertDialog.Builder(activity)
			.setTitle(R.string.consent_title)
			.setMessage(R.string.consent_message)
			.setPositiveButton(R.string.consent_yes, answer)
			.setNegativeButton(R.string.consent_no, answer)
			.show();
	}
}
