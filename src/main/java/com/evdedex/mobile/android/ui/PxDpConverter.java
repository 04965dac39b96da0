package com.evdedex.mobile.android.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Converts between density-independent pixels and screen pixels for the display it was built
 * for, and sets paddings and margins given in dp.
 */
public class PxDpConverter {

	private final DisplayMetrics displayMetrics;

	public PxDpConverter(Activity activity) {
		this(activity.getResources().getDisplayMetrics());
	}

	public PxDpConverter(DisplayMetrics displayMetrics) {
		this.displayMetrics = displayMetrics;
	}

	/**
	 * Rounded to the nearest pixel.
	 */
	public int dpToPx(float dp) {
		return Math.round(dp * displayMetrics.density);
	}

	public float pxToDp(int px) {
		return px / displayMetrics.density;
	}

	public void setPaddingDp(View view, float left, float top, float right, float bottom) {
		view.setPadding(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom));
	}

	public void setMarginsDp(ViewGroup.MarginLayoutParams params, float left, float top, float right, float bottom) {
		params.setMargins(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom));
	}

	public DisplayMetrics getDisplayMetrics() {
		return displayMetrics;
	}
}
