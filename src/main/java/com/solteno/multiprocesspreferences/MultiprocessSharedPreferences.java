package com.solteno.multiprocesspreferences;

import android.content.SharedPreferences;

/**
 * The multi process preferences with the reads and the editor that MyServiceProcess uses.
 */
public class MultiprocessSharedPreferences extends MultiprocessPreferences {

    MultiprocessSharedPreferences(SharedPreferences sharedPreferences) {
        super(sharedPreferences);
    }

    public int getInt(String key, int defValue) {
        return sharedPreferences.getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    public SharedPreferences.Editor edit() {
        return sharedPreferences.edit();
    }

    /**
     * OnMultiprocessPreferenceChangeListener declares no callback, so there is nothing to deliver
     * to it.
     */
    public void registerOnPreferenceChangeListener(OnMultiprocessPreferenceChangeListener listener) {
    }

    public void unregisterOnPreferenceChangeListener(OnMultiprocessPreferenceChangeListener listener) {
    }
}
