/*
 * Thin wrappers that send info, debug and error messages, including exception stack traces, to
 * Android's Log under the one shared tag.
 */
package com.evdedex.mobile.android;

import android.util.Log;

public class LPMobileLog {

	private static final String TAG = "Evdedex";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(Throwable e) {
		Log.e(TAG, "ERROR", e);
	}

	public static void d(Throwable e) {
		Log.d(TAG, "ERROR", e);
	}

}
