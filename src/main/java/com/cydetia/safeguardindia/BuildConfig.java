package com.cydetia.safeguardindia;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
