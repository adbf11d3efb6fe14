/*
 * Wraps the app's default SharedPreferences with typed getters and setters for a fixed set of
 * keys. Each getter returns a fallback when its key is absent. Each setter writes through apply(),
 * so the disk write is queued while the next read already sees the new value.
 */
package com.sytaDor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {
	private final SharedPreferences prefs;

	public AppPreferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private void putIntPref(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	private void putStringPref(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public int getAppStartAttempt() {
		return prefs.getInt("app_start_attempt", 0);
	}

	public String getConfig() {
		// Returns the text "{}" until setConfig stores a value; hasConfig tells the two cases
		// apart.
		return prefs.getString("config", "{}");
	}

	public String getGaid() {
		return prefs.getString("gaid", "");
	}

	public String getPinCode() {
		return prefs.getString("pin_code", null);
	}

	public String getReferrer() {
		return prefs.getString("referrer", "");
	}

	public String getUid() {
		return prefs.getString("uid", "");
	}

	public boolean hasConfig() {
		return prefs.contains("config");
	}

	public boolean hasPinCode() {
		return prefs.contains("pin_code");
	}

	/**
	 * Only presence is checked, so after setUid with any value, even an empty string, this returns
	 * false.
	 */
	public boolean isNewUser() {
		return !prefs.contains("uid");
	}

	public void setAppStartAttempt(int n) {
		putIntPref("app_start_attempt", n);
	}

	public void setConfig(String config) {
		putStringPref("config", config);
	}

	public void setGaid(String gaid) {
		putStringPref("gaid", gaid);
	}

	public void setReferrer(String referrer) {
		putStringPref("referrer", referrer);
	}

	public void setUid(String uid) {
		putStringPref("uid", uid);
	}
}
