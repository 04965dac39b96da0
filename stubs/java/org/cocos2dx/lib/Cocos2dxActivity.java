/*
 * Stand-in for the cocos2d-x engine's activity, which can't be had here. Where the engine would
 * put its GL surface it shows a plain solid-colour view, and it shows the engine's message boxes
 * as an alert with an "Ok" button.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class Cocos2dxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View surface = new View(this);
		surface.setBackgroundColor(Color.rgb(0x1B, 0x3A, 0x5C));
		setContentView(surface);
	}

	/**
	 * Shows at once, not through the engine's UI-thread handler.
	 */
	public void showDialog(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("Ok", null).show();
	}
}
