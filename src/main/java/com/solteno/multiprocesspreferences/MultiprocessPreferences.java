package com.solteno.multiprocesspreferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's default preferences, the file the settings screen writes, opened with
 * MODE_MULTI_PROCESS so that a read picks up what another process wrote.
 */
public class MultiprocessPreferences {
    final SharedPreferences sharedPreferences;

    MultiprocessPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    @SuppressWarnings("deprecation")
    public static MultiprocessSharedPreferences getDefaultSharedPreferences(Context context) {
        return new MultiprocessSharedPreferences(context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS));
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    /**
     * PreferenceChangeListener declares no callback, so there is nothing to deliver to it.
     */
    public void registerListener(PreferenceChangeListener listener) {
    }

    public void unregisterListener(PreferenceChangeListener listener) {
    }
}
