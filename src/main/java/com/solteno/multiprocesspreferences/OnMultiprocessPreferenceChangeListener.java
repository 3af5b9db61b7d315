package com.solteno.multiprocesspreferences;

/**
 * Marks a component that registers with MultiprocessSharedPreferences; it declares no callback.
 */
public interface OnMultiprocessPreferenceChangeListener {
}
