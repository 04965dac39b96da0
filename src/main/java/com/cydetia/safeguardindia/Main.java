/*
 * Entry activity that publishes itself as MobileActivity.me before base setup runs.
 */
package com.cydetia.safeguardindia;

import android.os.Bundle;

import com.fenbedor.mobile.MobileActivity;

public class Main extends MobileActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		me = this;
		super.onCreate(icicle);
	}	
}
