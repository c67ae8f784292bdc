/*
 * Records a consent decision in a private SharedPreferences file. Consent counts as granted only
 * when the stored integer equals the current rules version, so raising that version makes earlier
 * grants read as not granted. Callers can watch the same file through change listeners.
 */
package com.belnofen.my_ai.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class CloudBackgroundConsent {
	private static final String FILE = "cloud_background_consent";
	private static final String DECISION = "decision";
	private static final int RULES_VERSION = 1;

	private CloudBackgroundConsent() {}

	public static boolean isGranted(Context context) {
		// A missing key reads as 0, which never equals the version, so no stored decision means
		// not granted.
		return preferences(context).getInt(DECISION, 0) == RULES_VERSION;
	}

	public static void grant(Context context) {
		preferences(context).edit().putInt(DECISION, RULES_VERSION).apply();
	}

	public static void revoke(Context context) {
		preferences(context).edit().remove(DECISION).apply();
	}

	public static void addListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
		preferences(context).registerOnSharedPreferenceChangeListener(listener);
	}

	public static void removeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
		preferences(context).unregisterOnSharedPreferenceChangeListener(listener);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}
}
