package com.aldatia.niceplaygb;

import android.util.Log;

/** The billing module's log: d and i print only in debug mode, e always. */
public class NPGBLog {
	private static final String TAG = "NicePlayGBilling";
	/**
	 * Off until SetDebugMode(true).
	 */
	private static boolean debugMode = false;

	public static void SetDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void i(String msg) {
		if (debugMode) {
			Log.i(TAG, msg);
		}
	}

	public static void d(String msg) {
		if (debugMode) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * Printed whatever the debug mode.
	 */
	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
