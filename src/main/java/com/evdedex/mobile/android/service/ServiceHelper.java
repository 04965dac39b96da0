/*
 * Static device checks: compatibilityCheck rejects platform levels below 14 with an error log, and
 * isTabletDevice reports a tablet only for an extra-large screen layout at one of the listed
 * densities.
 */
package com.evdedex.mobile.android.service;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.evdedex.mobile.android.LPMobileLog;

public class ServiceHelper {

	public static boolean compatibilityCheck(Resources res){
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // API level 14 -> 4.0
			LPMobileLog.e("This version is not supported by the LPMobile - version: " + Build.VERSION.SDK_INT);
			return false;
		}
		
		return true;
	}
	

	public static boolean isTabletDevice(Resources res) {
		//Detect tabletLayout
		boolean tabletLayout =
				(res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

		//Detect device screen density
		boolean tabletSize = false;
		if (tabletLayout) {
			DisplayMetrics dm = res.getDisplayMetrics();

			// An extra-large screen at a density outside this list still returns false.
			if ((dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) ||
					(dm.densityDpi == DisplayMetrics.DENSITY_HIGH) ||
					(dm.densityDpi == DisplayMetrics.DENSITY_DEFAULT) ||
					(dm.densityDpi == DisplayMetrics.DENSITY_TV) ||
					(dm.densityDpi == DisplayMetrics.DENSITY_XHIGH)) {
				tabletSize = true;
			}
		}
		return tabletSize;
	}

}
