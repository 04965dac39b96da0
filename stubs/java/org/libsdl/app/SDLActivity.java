/*
 * Stand-in for SDL's activity, whose native side can't be had here: it keeps the paused flag and
 * logs pause, resume and destroy under the tag "SDL".
 */
package org.libsdl.app;

import android.util.Log;

public class SDLActivity {
	public static boolean mIsPaused = false;

	/**
	 * Only logs; SDL's is a native call.
	 */
	public static void nativePause() {
		Log.d("SDL", "paused");
	}

	public static void startApp() {
		if (mIsPaused) {
			mIsPaused = false;
			Log.d("SDL", "resumed");
		}
	}

	public void onDestroy() {
		Log.d("SDL", "destroyed");
	}
}
