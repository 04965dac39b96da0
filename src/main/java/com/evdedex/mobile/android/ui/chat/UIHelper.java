package com.evdedex.mobile.android.ui.chat;

import android.graphics.drawable.GradientDrawable;

/**
 * Some common helpers used across chat window components construction to create consistent visuals
 *
 */
class UIHelper {

	static GradientDrawable getGradientBlackBackground() {
		// Dark grey that is stronger at the left and right edges (alpha 0x66) and fainter in the
		// middle (0x1A).
		return new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x661A1A1A, 0x1A1A1A1A, 0x1A1A1A1A,
                        0x661A1A1A});
	}
	
	/**
	 * Rounded solid fill. The 18 is in pixels, not dp.
	 */
	static GradientDrawable getGradientBackground(int color) {
		GradientDrawable gd = new GradientDrawable();
		gd.setCornerRadius(18);
		gd.setColor(color);
		return gd;
	}
	
	
}
