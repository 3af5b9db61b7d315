/*
 * Keeps the cover switch apart from the none cover switch and the pocket checkbox: turning cover
 * on unchecks both, turning it off checks none cover.
 */
package com.solteno.sensorsforconver;

import android.preference.Preference;

final class OptimizationCoverChangeListener implements Preference.OnPreferenceChangeListener {
    final SettingsFragment settingsFragment;

    OptimizationCoverChangeListener(SettingsFragment fragment) {
        this.settingsFragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (null != newValue && newValue instanceof Boolean && (Boolean)newValue) {
            this.settingsFragment.optimizationNoneCoverPreference.setChecked(false);
            this.settingsFragment.optimizationPocketPreference.setChecked(false);
        } else
            this.settingsFragment.optimizationNoneCoverPreference.setChecked(true);
        // Returning true lets the cover switch keep its new value.
        return true;
    }
}
