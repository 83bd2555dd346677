/*
 * Keeps one boolean preference in the app's private SharedPreferences and mirrors it in a volatile
 * static cache, so only the first read after process start, or after resetForTests, touches
 * storage. The Callback overloads report the same value to a React Native callback.
 */
package com.tv.hdobox.video;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Callback;

/** Persistent preference for decoding compressed audio on the device. */
public final class AudioOutputPrefs {
	static final String FILE = "hdo_audio_output";
	static final String KEY = "decode_on_device";

	private AudioOutputPrefs() {}

	/**
	 * Null means not yet read; once set it is returned without touching storage again.
	 */
	private static volatile Boolean cached;

	private static SharedPreferences prefs(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		return app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public static boolean decodeOnDevice(Context context) {
		Boolean value = cached;
		if (value != null) {
			return value;
		}
		boolean stored = false;
		try {
			stored = prefs(context).getBoolean(KEY, false);
		} catch (Throwable ignored) {
		}
		// A failed read still caches false, so later calls return false without retrying until set
		// or resetForTests runs.
		cached = stored;
		return stored;
	}

	public static boolean set(Context context, boolean enabled) {
		// The cache is updated before the write, so even if the write throws, the new value takes
		// effect for the rest of this process.
		cached = enabled;
		try {
			prefs(context).edit().putBoolean(KEY, enabled).apply();
		} catch (Throwable ignored) {
		}
		return enabled;
	}

	public static void get(Context context, Callback callback) {
		boolean enabled = decodeOnDevice(context);
		if (callback != null) {
			callback.invoke(enabled);
		}
	}

	public static void set(Context context, boolean enabled, Callback callback) {
		boolean applied = set(context, enabled);
		if (callback != null) {
			callback.invoke(applied);
		}
	}

	static void resetForTests() {
		cached = null;
	}
}
