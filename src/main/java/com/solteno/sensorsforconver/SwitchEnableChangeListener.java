/*
 * Stores the inverse of the main switch under disableSleepTimeByUser, so switching it off by hand
 * stores true; the fragment starts or stops services once the value is saved.
 */
package com.solteno.sensorsforconver;

import android.preference.Preference;

final class SwitchEnableChangeListener implements Preference.OnPreferenceChangeListener {
    final SettingsFragment settingsFragment;

    SwitchEnableChangeListener(SettingsFragment fragment) {
        this.settingsFragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // A value that is not a Boolean writes nothing but is still accepted.
        if (null != newValue && newValue instanceof Boolean) {
            MainActivity.setBoolPreference("disableSleepTimeByUser", !((Boolean)newValue));
        }
        return true;
    }
}
