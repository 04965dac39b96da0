package com.evdedex.mobile.android.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.LocalizedStrings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class handle all the required shared preferences i.e visitId, packageName and Static strings file.
 * 
 */
public class ServicesSharedPreferences {

	/**
	 * All getters and setters here use this one private preferences file; renaming it makes
	 * earlier stored values unreachable.
	 */
	public static final String LOOK_IO_PREFERENCES = "LPMobilePreferences";

	/**
	 * hold the key of the visitId param
	 */
	private static final String VISIT_ID = "visit_id";

	/**
	 * hold the key of the package name param
	 */
	private static final String PACKAGE_NAME = "package_name";
	
	private static final String SKILL_NAME = "skill_name";
	
	private static final String IS_SETTINGS_CHANGED = "is_settings_changed";
	
	private static final String IS_PRODUCTION_ENV = "is_production_env";

	/**
	 * Format pattern filled with the SDK version, so each version keeps its own stored hash, e.g.
	 * "localizedHashStrings_2.1" for version "2.1".
	 */
	public static final String LOCALIZED_HASH_STRINGS = "localizedHashStrings_%s";
	
	public static final String EXIT_ON_BACK_PRESS = "exitOnBackPress";

	/**
	 * Retrieves the visitId from the shared preferences.
	 * 
	 * @param context
	 * @return visitId
	 */
	public static String retrieveVisitId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(LOOK_IO_PREFERENCES, Activity.MODE_PRIVATE);
		// Returns null until saveVisitId has stored a value.
		return settings.getString(VISIT_ID, null);
	}

	/**
	 * Saves the visitId in the shared preferences.
	 * 
	 * @param context
	 * @param visitId
	 */
	public static void saveVisitId(Context context, String visitId) {
		LPMobileLog.d("<ServicesSharedPreferences> new visitId: " + visitId);
		SharedPreferences settings = context.getSharedPreferences(LOOK_IO_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(VISIT_ID, visitId);

		// commit() writes synchronously and blocks the caller until the value is on disk.
		editor.commit();
	}

	/**
	 * Retrieves the package name from the shared preferences.
	 * 
	 * @param context
	 * @return packageName
	 */
	public static String retrievePackageName(Context context) {
		SharedPreferences settings = context.getSharedPreferences(LOOK_IO_PREFERENCES, Activity.MODE_PRIVATE);
		return settings.getString(PACKAGE_NAME, null);
	}

	/**
	 * Saves the package name in the shared preferences.
	 * 
	 * @param context
	 * @param packageName
	 */
	public static void savePackageName(Context context, String packageName) {
		LPMobileLog.d("<ServicesSharedPreferences> new package name: " + packageName);
		SharedPreferences settings = context.getSharedPreferences(LOOK_IO_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(PACKAGE_NAME, packageName);
		editor.commit();
	}
	
	/**
	 * Retrieves skill name from the shared preferences
	 * @param context
	 * @return skill name
	 */
	public static String retrieveSkillName(Context context) {
		SharedPreferences settings = context.getSharedPreferences(LOOK_IO_PREFERENCES, Activity.MODE_PRIVATE);
		return settings.getString(SKILL_NAME, null);
	}
	
	/**
	 * Saves the skill name in the shared preferences.
	 * @param context
	 * @param skillName
	 */
	public static void saveSkillName(Context context, String skillName) {
		LPMobileLog.d("<ServicesSharedPreferences> new skill name: " + skillName);
		SharedPreferences settings = context.getSharedPreferences(LOOK_IO_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(SKILL_NAME, skillName);
		editor.commit();
	}

	/**
	 * Retrieves the is settings changed boolean value from the shared preferences
	 * 
	 * @param context
	 * @return boolean value
	 */
	public static boolean retrieveIsSettingsChanged(Context context){
		SharedPreferences settings = context.getSharedPreferences(LOOK_IO_PREFERENCES, Activity.MODE_PRIVATE);
		// Defaults to false when the flag was never saved.
		return settings.getBoolean(IS_SETTINGS_CHANGED, false);
	}
	
	/**
	 * Saves the is settings changed boolean value in the shared preferences
	 * 
	 * @param context
	 * @param isSettingsChanged
	 */
	public static void saveIsSettingsChanged(Context context, boolean isSettingsChanged){
		LPMobileLog.d("<ServicesSharedPreferences> isSettingsChanged: " + isSettingsChanged);
		SharedPreferences settings = context.getSharedPreferences(LOOK_IO_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(IS_SETTINGS_CHANGED, isSettingsChanged);
		editor.commit();
	}
	
	/**
	 * Retrieves the is production environment boolean value from the shared preferences
	 * 
	 * @param context
	 * @return boolean value
	 */
	public static boolean retrieveIsProductionEnv(Context context){
		SharedPreferences settings = context.getSharedPreferences(LOOK_IO_PREFERENCES, Activity.MODE_PRIVATE);
		// Defaults to true when never saved, so a fresh install counts as production unless
		// saveIsProductionEnv(false) is called.
		return settings.getBoolean(IS_PRODUCTION_ENV, true);
	}
	
	/**
	 * Saves isProductionEnv boolean parameter to the shared preferences
	 * 
	 * @param context
	 * @param isProductionEnv
	 */
	public static void saveIsProductionEnv(Context context, boolean isProductionEnv){
		LPMobileLog.d("<ServicesSharedPreferences> new isProductionEnv: " + isProductionEnv);
		SharedPreferences settings = context.getSharedPreferences(LOOK_IO_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(IS_PRODUCTION_ENV, isProductionEnv);
		editor.commit();
	}
		 
	
	/**
	 * Retrieves the hash of the localized strings
	 * @param context
	 * @param sdkVersion
	 * @return string value
	 */
	
	public static String retrieveLocalizedHashStrings(Context context, String sdkVersion){
		SharedPreferences settings = context.getSharedPreferences(LOOK_IO_PREFERENCES, Activity.MODE_PRIVATE);
		// The same sdkVersion must be passed as on save, otherwise the lookup uses a different key
		// and returns null.
		String localizedKey = String.format(LOCALIZED_HASH_STRINGS, sdkVersion);
		return settings.getString(localizedKey, null);
	}

	/**
	 * Saves the saveLocalizedHashString string value in the shared preferences
	 *
	 * @param context
	 * @param localizedHashString
	 * @param sdkVersion
	 */
	public static void saveLocalizedHashStrings(Context context, String localizedHashString, String sdkVersion){
		LPMobileLog.d("<ServicesSharedPreferences> new localizedHashString: " + localizedHashString);
		SharedPreferences settings = context.getSharedPreferences(LOOK_IO_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		String localizedKey = String.format(LOCALIZED_HASH_STRINGS, sdkVersion);
		editor.putString(localizedKey, localizedHashString);
		editor.commit();
	}

	/**
	 * Retrieves LocalizedStrings object from the serialized file
	 * @param context
	 * @return LocalizedStrings object, or null if it could not be read
	 */

	public static LocalizedStrings retrieveLocalizedString(Context context){

		// This empty instance never reaches the caller: a successful read replaces it and any
		// failure sets null.
		LocalizedStrings humanStrings = new LocalizedStrings();
		// Same directory and file name as saveLocalizedStringToFile; both must change together.
		File objectFile = new File(context.getDir("data", Activity.MODE_PRIVATE), "localizedStrings");
		try {
			ObjectInputStream restoreObject = new ObjectInputStream(new FileInputStream(objectFile));
			humanStrings = (LocalizedStrings) restoreObject.readObject();
			// The stream stays open if readObject throws, because close is only reached on
			// success.
			restoreObject.close();
		} catch (IOException e) {
			// A missing file (first run) lands here as an IOException, so callers must handle
			// null.
			humanStrings = null;
			LPMobileLog.d(e.toString());
		} catch (ClassNotFoundException e) {
			humanStrings = null;
			LPMobileLog.d(e.toString());
		}
		return humanStrings;
	}

	/**
	 * Saves the object to the file
	 * @param context
	 * @param humanStrings
	 * @param sdkVersion
	 */

	public static void saveLocalizedStringToFile(Context context, LocalizedStrings humanStrings, String sdkVersion){
		// Only a non-null object with a non-empty strings map and a hash is saved, so an empty
		// download cannot overwrite a good cache.
		if(humanStrings != null && !humanStrings.getStringsMap().isEmpty() && humanStrings.getStringHash() != null) {
			File filesDir = context.getDir("data", Activity.MODE_PRIVATE);
			File objectFile = new File(filesDir, "localizedStrings");

			try {
				// Overwrites any earlier file completely; only one serialized LocalizedStrings is
				// kept.
				ObjectOutputStream writeObject = new ObjectOutputStream(new FileOutputStream(objectFile));
				writeObject.writeObject(humanStrings);
				writeObject.flush();
				writeObject.close();
				// The hash is committed only once the file is written, so it never names content
				// that is not in the file.
				saveLocalizedHashStrings(context, humanStrings.getStringHash(), sdkVersion);
			} catch (IOException e) {
				// Write failures are logged only; the caller gets no signal.
				LPMobileLog.e(e.toString());
			}
		}
		else
			LPMobileLog.d("<saveLocalizedStringToFile> Failed to serialized LocalizedString obj to file");


	}
	
	
	
	/**
	 * Retrieves the flag of 'exit while back' from the shared preferences
	 * 
	 * @param context
	 * @return boolean value or false if preference file is missing
	 */
	public static boolean retrieveExitOnBackPress(Context context){
		SharedPreferences settings = context.getSharedPreferences(LOOK_IO_PREFERENCES, Activity.MODE_PRIVATE);
		// Defaults to false when the flag was never saved.
		if ( settings != null ) {
			return settings.getBoolean(EXIT_ON_BACK_PRESS, false);
		}
		return false;
	}
	
	/**
	 * Saves the 'exit on back' flag in the shared preferences
	 * 
	 * @param context
	 * @param exitOnBack
	 */
	public static void saveExitOnBackPress(Context context, boolean exitOnBack){
		LPMobileLog.d("<ServicesSharedPreferences> new exitOnBack: " + exitOnBack);
		SharedPreferences settings = context.getSharedPreferences(LOOK_IO_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(EXIT_ON_BACK_PRESS, exitOnBack);
		editor.commit();
	}
	
	
	
}
