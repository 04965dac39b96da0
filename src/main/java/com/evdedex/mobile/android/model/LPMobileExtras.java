/*
 * Stores custom key-value extras in a Hashtable and flags when they are modified, so a caller can
 * decide whether to act on them and then clear the flag.
 */
package com.evdedex.mobile.android.model;

import java.util.Hashtable;
import java.util.Set;

/**
 * class that manages custom extras.
 */
public class LPMobileExtras {

    private boolean isChanged = false;
    private Hashtable<String,Object> values = new Hashtable<String,Object>();

    public Set<String> keySet() {
        return values.keySet();
    }

    public Object get(Object key) {
        return values.get(key);
    }

    /**
     * Flags a change unconditionally, even for the same value; Hashtable throws on a null key or
     * value.
     */
    public void put(String key,String value) {
        isChanged = true;
        values.put(key,value);
    }

    /**
     * Also flags a change when the key was absent.
     */
    public void delete(String key) {
        isChanged = true;
        values.remove(key);
    }

    public void resetChangeFlag() {
        isChanged = false;
    }

    public boolean isChanged() {
        return isChanged;
    }

    @Override
    public String toString() {
        return "LPMobileExtras{" +
                "isChanged=" + isChanged +
                ", values=" + values +
                '}';
    }
}
