package com.evdedex.mobile.android.ui.chat;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells its listener its new height whenever its size changes, e.g. when the
 * soft keyboard opens or closes and the window is resized.
 */
public class KeyboardAwareLinearLayout extends LinearLayout {

	public OnKeyboardChangedHeightListener listener;

	public KeyboardAwareLinearLayout(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null) {
			listener.onKeyboardChangedHeight(h);
		}
	}

	public interface OnKeyboardChangedHeightListener {
		void onKeyboardChangedHeight(int newHeight);
	}
}
