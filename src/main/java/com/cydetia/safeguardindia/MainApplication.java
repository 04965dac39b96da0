package com.cydetia.safeguardindia;

import android.app.Application;

import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;

/**
 * The app's Application: registers the SDK's lifecycle handler, which tells the SDK whether the
 * app is in the foreground.
 */
public class MainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new ApplicationLifecycleHandler());
	}
}
