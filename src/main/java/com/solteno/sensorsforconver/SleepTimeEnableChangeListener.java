/*
 * Enables the start and stop time pickers when the sleep switch turns on and disables them
 * otherwise, before the new value is stored; the schedule itself is handled by the fragment's
 * shared preference listener.
 */
package com.solteno.sensorsforconver;

import android.preference.Preference;

final class SleepTimeEnableChangeListener implements Preference.OnPreferenceChangeListener {
    final SettingsFragment settingsFragment;

    SleepTimeEnableChangeListener(SettingsFragment fragment) {
        this.settingsFragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (null != newValue && newValue instanceof Boolean && (Boolean)newValue)
            this.settingsFragment.setChooseTimeEnabled(true);
        else
            this.settingsFragment.setChooseTimeEnabled(false);
        // Returning true lets the switch keep its new value.
        return true;
    }
}
