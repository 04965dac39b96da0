package com.evdedex.mobile.android.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * class that represents the chat's localized texts: their language, the key to text map and the
 * hash of that map. Serializable, so the set can be saved to a file and read back.
 */
public class LocalizedStrings implements Serializable {

    private static final long serialVersionUID = 1L;

    private String lang;
    private Map<String, String> stringsMap = new HashMap<String, String>();
    private String stringHash;

    public void setLang(String lang) {
        this.lang = lang;
    }

    public Map<String, String> getStringsMap() {
        return stringsMap;
    }

    public void setStringsMap(Map<String, String> stringsMap) {
        this.stringsMap = stringsMap;
    }

    public String getStringHash() {
        return stringHash;
    }

    public void setStringHash(String stringHash) {
        this.stringHash = stringHash;
    }

    /**
     * Empties the strings map; the language and hash are kept.
     */
    public void clear() {
        stringsMap.clear();
    }
}
