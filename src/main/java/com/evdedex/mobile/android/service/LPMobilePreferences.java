/*
 * Persists button appearance, welcome text and usage timestamps in one private SharedPreferences
 * file named by LOOK_IO_PREFERENCES. load fills a settings object from that file and falls back to
 * the model's defaults for missing keys. savePreferences writes the same five keys plus a save
 * timestamp. setLastUsedTime and isLaunch work as a pair: the first records the current time, and
 * the second reports whether more than 30 minutes have passed since that record.
 */
package com.evdedex.mobile.android.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdedex.mobile.android.model.LPMobileAppSettings;

import java.util.GregorianCalendar;

/**
 * This class is responsible for saving and loading of the app settings - mainly the button text, color, tint and such.
 */
public class LPMobilePreferences {

    public static final String LOOK_IO_PREFERENCES = "LPMobilePreferences";
    private static final String BUTTON_TEXT = "buttonText";
    private static final String BUTTON_TEXT_COLOR = "buttonTextColor";
    private static final String BUTTON_TINT = "buttonTint";
    private static final String BUTTON_VISIBLITY = "buttonVisiblity";
    private static final String WELCOME_TEXT = "welcomeText";
    private static final String LAST_SAVED = "lastSaved";
    private static final String LAST_USED = "lastUsed";

    /**
     * Loads the app settings from the shared preferences
     */
    public static void load(Context context, LPMobileAppSettings settings) {
        SharedPreferences sharedState = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        settings.setButtonText(sharedState.getString(BUTTON_TEXT, LPMobileAppSettings.DEFAULT_BUTTON_TEXT));
        settings.setButtonTextColor(sharedState.getString(BUTTON_TEXT_COLOR, LPMobileAppSettings.DEFAULT_TEXT_COLCR));
        settings.setButtonTint(sharedState.getString(BUTTON_TINT, LPMobileAppSettings.DEFAULT_BUTTON_TINT));
        // A missing visibility key falls back to 0, and a missing welcome text falls back to null.
        settings.setButtonVisibility(sharedState.getInt(BUTTON_VISIBLITY, 0));
        settings.setWelcomeText(sharedState.getString(WELCOME_TEXT, null));
    }

    /**
     * This function saves the given LPMobileAppSettings to the shared preferences
     *
     * @param context
     * @param settings
     */
    public static void savePreferences(Context context, LPMobileAppSettings settings) {
        SharedPreferences sharedState = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedState.edit();
        edit.putString(BUTTON_TEXT, settings.getButtonText());
        edit.putString(BUTTON_TEXT_COLOR, settings.getButtonTextColor());
        edit.putString(BUTTON_TINT, settings.getButtonTint());
        edit.putInt(BUTTON_VISIBLITY, settings.getButtonVisibility());
        edit.putString(WELCOME_TEXT, settings.getWelcomeText());
        // LAST_SAVED is written here, but no method in this class reads it back.
        edit.putLong(LAST_SAVED, new GregorianCalendar().getTimeInMillis());
        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked.
        edit.commit();
    }

    /**
     * Checking if more than 30 minutes passed since the app was last used.
     *
     * @param context
     */
    static boolean isLaunch(Context context) {
        SharedPreferences sharedState = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        // With no stored value, the default 0 makes the gap larger than 30 minutes, so the first
        // call reports a launch.
        float lastUsedTime = sharedState.getFloat(LAST_USED, 0);
        long now = new GregorianCalendar().getTimeInMillis();
        // 30 * 60 * 1000 = 1,800,000 ms; because lastUsedTime is a float, the subtraction is done
        // in float arithmetic.
        if (now - lastUsedTime > 30 * 60 * 1000) {
            return true;
        }
        return false;
    }

    /**
     * Update the launch time
     *
     * @param context
     */
    public static void setLastUsedTime(Context context) {
        SharedPreferences sharedState = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedState.edit();
        // This must stay a float write because isLaunch reads the key with getFloat; storing
        // another type under the same key makes that read throw ClassCastException.
        edit.putFloat(LAST_USED, new GregorianCalendar().getTimeInMillis());
        edit.commit();
    }
}
