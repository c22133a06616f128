/*
 * Holds a process-wide map of strings and copies it into and out of a Bundle. onSaveInstanceState
 * writes each value under its own key, plus an index of those keys. onRestoreInstanceState reads
 * that index back, so it only restores from a Bundle this class has saved into.
 */
package com.zenbeno.androidcore.cache;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Text values shared by the screens, kept across recreation through the activities' saved state.
 */
public class GlobalDataHelper {

    /**
     * The saved-state entry that lists the keys written beside it.
     */
    private static final String KEYS = GlobalDataHelper.class.getName();

    private static GlobalDataHelper mInstance = new GlobalDataHelper();
    private Map<String, String> mValues = new HashMap<String, String>();

    public static GlobalDataHelper getInstance() {
        return mInstance;
    }

    private GlobalDataHelper() {
    }

    public boolean containKey(String key) {
        return mValues.containsKey(key);
    }

    public String getString(String key) {
        // Returns null both for an absent key and for a key stored with null; containKey tells the
        // two apart.
        return mValues.get(key);
    }

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void onSaveInstanceState(Bundle outState) {
        for (Map.Entry<String, String> entry : mValues.entrySet()) {
            outState.putString(entry.getKey(), entry.getValue());
        }
        // Without this index, the restore could not tell these entries from the other entries in
        // the Bundle.
        outState.putStringArray(KEYS, mValues.keySet().toArray(new String[0]));
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null || !savedInstanceState.containsKey(KEYS)) {
            return;
        }
        for (String key : savedInstanceState.getStringArray(KEYS)) {
            // Saved values overwrite current ones, and keys missing from the Bundle are kept; the
            // test shows user going from changed back to saved.
            mValues.put(key, savedInstanceState.getString(key));
        }
    }
}
