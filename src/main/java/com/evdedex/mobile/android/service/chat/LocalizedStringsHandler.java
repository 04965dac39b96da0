/*
 * Supplies chat UI text from a key-to-string map. getStringMsg reads the map held by the current
 * ChatService, and buildDefaultLocalizedStrings builds a fallback map from a bundled JSON file.
 * calculateLocalizedStringsHash fingerprints a map's values with md5. The default builder hashes a
 * non-empty result right after filling it, so that hash always matches the loaded values.
 */
package com.evdedex.mobile.android.service.chat;

import android.content.Context;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.LocalizedStrings;
import com.evdedex.mobile.android.resources.LPMobileResource;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedStringsHandler {

    /**
     * Looks up a localized string message of the current chat service.
     * @param msg the key of the string message
     * @return the suitable localized message, or an empty string if not found
     */
    public static String getStringMsg(String msg){
        String stringMsg = "";

        // Reads through the factory's ChatService, so every lookup returns empty text until that
        // service has stored its strings in beginSession or startNewChatSession.
        LocalizedStrings localizedStrings = (ChatServiceFactory.getInstance().getChatService(null)).getLocalizedStrings();

        if(localizedStrings == null){
            LPMobileLog.e("<LocalizedStrings> Failed to find the string message: " + msg + ", LocalizedString obj not initialized");
            return stringMsg;
        }

        stringMsg = localizedStrings.getStringsMap().get(msg);
        if(stringMsg == null){
            LPMobileLog.e("<LocalizedStrings> Failed to find the string message: " + msg);
            stringMsg = "";
        }
        return stringMsg;
    }


    /**
     * Tries the app's assets first, then the same file name beside LPMobileResource. On a read or
     * JSON error, or an empty file, this method sets neither the map nor the language, so callers
     * must check the map before use.
     */
    public static LocalizedStrings buildDefaultLocalizedStrings(Context mContext){
        LocalizedStrings localizedStrings = new LocalizedStrings();

        try {
            InputStream inputStream;
            try {
                // Load from the app assets
                inputStream = mContext.getAssets().open("Localizable.strings");

            } catch(FileNotFoundException e) {
                // Fall back to the resource bundled with the SDK classes
                inputStream = (LPMobileResource.class.getResourceAsStream("Localizable.strings"));
            }

            // Read to the end of the stream, since available() and a single read may cover only
            // part of it.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = inputStream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            inputStream.close();
            String JSONString = new String(bytes.toByteArray(), "UTF-8");

            // The file must hold one JSON object; each value is read with getString, so a number
            // or boolean comes back as its text.
            JSONObject jsonObject = new JSONObject(JSONString);
            LPMobileLog.e(jsonObject.toString());

            Map<String, String> stringsMap = new HashMap<String, String>();
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                stringsMap.put(key, jsonObject.getString(key));
            }

            if(!stringsMap.isEmpty()) {
                localizedStrings.setStringsMap(stringsMap);
                // The default set is tagged English whatever the device locale.
                localizedStrings.setLang("en");
                calculateLocalizedStringsHash(localizedStrings);
            }
            else{
                LPMobileLog.e("<LocalizedStringsHandler.buildDefaultLocalizedStrings> Failed to build the default localized strings from file - file is empty...");
            }
        } catch (IOException e) {
            LPMobileLog.e("<LocalizedStringsHandler.buildDefaultLocalizedStrings> Failed to build the default localized strings from file");
            LPMobileLog.d(e.toString());
        } catch (JSONException e) {
            LPMobileLog.e("<LocalizedStringsHandler.buildDefaultLocalizedStrings> Failed to build the default localized strings from file");
            LPMobileLog.d(e.toString());
        }

        return localizedStrings;
    }


    /**
     * Keys are sorted first because HashMap order is not fixed. Only the values are joined, in key
     * order and with no separator; for {b=Y, a=X} the md5 input is XY. A null or empty map leaves
     * the stored hash untouched.
     */
    public static void calculateLocalizedStringsHash(LocalizedStrings localizedStrings) {

        Map<String, String> localizedStringsMap = localizedStrings.getStringsMap();
        if(localizedStringsMap == null || localizedStringsMap.isEmpty())
            return;

        StringBuilder stringBuilder = new StringBuilder(1000);
        ArrayList<String> keys = new ArrayList<String>(localizedStrings.getStringsMap().keySet());
        Collections.sort(keys);

        for (String key : keys) {
            stringBuilder.append(localizedStrings.getStringsMap().get(key));
        }

        String hashedLangStrings = md5(stringBuilder.toString());
        localizedStrings.setStringHash(hashedLangStrings);

        LPMobileLog.d("<LocalizedStringsHandler.calculateLocalizedStringsHash>Calculated HashString: " + localizedStrings.getStringHash() +
                ", From String:\n" + stringBuilder);
    }

    public static final String md5(final String s) {
        MessageDigest digest = null;
        String hash = "";
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            // Masking with 0xFF maps a negative byte into 0–255, and short results get a leading
            // zero, so 0x0A gives 0a and -1 gives ff. A 16-byte digest yields 32 hex digits.
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hash = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }
}
