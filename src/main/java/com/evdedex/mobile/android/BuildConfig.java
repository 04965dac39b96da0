package com.evdedex.mobile.android;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
