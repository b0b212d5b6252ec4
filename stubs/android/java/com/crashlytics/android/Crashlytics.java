package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporter: nothing is sent anywhere, log lines go to the
 * platform log.
 */
public class Crashlytics {

	private static final String TAG = "Crashlytics";

	/**
	 * Ignores the context; the library starts crash reporting here.
	 */
	public static void start(Context context) {
	}

	public static void log(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void log(int priority, String tag, String message) {
		Log.println(priority, tag, String.valueOf(message));
	}
}
