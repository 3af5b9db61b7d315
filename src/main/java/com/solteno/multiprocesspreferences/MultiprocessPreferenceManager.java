/*
 * Static entry point that hands out the app's default preferences as MultiprocessPreferences; it
 * cannot be instantiated.
 */
package com.solteno.multiprocesspreferences;

import android.content.Context;

public final class MultiprocessPreferenceManager {

    private MultiprocessPreferenceManager() {
    }

    public static MultiprocessPreferences getPreferences(Context context) {
        return MultiprocessPreferences.getDefaultSharedPreferences(context);
    }
}
