/*
 * Pairs the none cover switch with the cover switch: turning none cover on unchecks cover, turning
 * it off checks cover.
 */
package com.solteno.sensorsforconver;

import android.preference.Preference;

final class OptimizationNoneCoverChangeListener implements Preference.OnPreferenceChangeListener {
    final SettingsFragment settingsFragment;

    OptimizationNoneCoverChangeListener(SettingsFragment fragment) {
        this.settingsFragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (null != newValue && newValue instanceof Boolean && (Boolean)newValue) {
            // Only cover is changed here; the pocket checkbox is left as it is, unlike in the
            // cover listener.
            this.settingsFragment.optimizationCoverPreference.setChecked(false);
        } else
            this.settingsFragment.optimizationCoverPreference.setChecked(true);
        return true;
    }
}
