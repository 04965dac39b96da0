package com.evdedex.mobile.android.ui.chat;

import com.evdedex.mobile.android.LPMobileLog;

/**
 * Visitor-side animation of the screen-sharing feature (sharing mode and the agent's cursor);
 * it only logs what it is told.
 */
public class ScreenSharingAnimation {

	public void screenSharingMode() {
		LPMobileLog.d("<ScreenSharingAnimation> screen sharing mode");
	}

	public void cursorStart() {
		LPMobileLog.d("<ScreenSharingAnimation> cursor start");
	}

	public void cursorStop() {
		LPMobileLog.d("<ScreenSharingAnimation> cursor stop");
	}

	public void cursorMove(int x, int y) {
		LPMobileLog.d("<ScreenSharingAnimation> cursor move " + x + "," + y);
	}

	public void cursorClick(int x, int y) {
		LPMobileLog.d("<ScreenSharingAnimation> cursor click " + x + "," + y);
	}
}
