package com.solteno.multiprocesspreferences;

/**
 * Marks a component that registers with MultiprocessPreferences; it declares no callback.
 */
public interface PreferenceChangeListener {
}
