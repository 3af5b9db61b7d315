/*
 * Opens a TimeOutDialogFragment tagged timeOutOn when the start time preference is tapped; the tag
 * is the only thing that differs from the stop time listener.
 */
package com.solteno.sensorsforconver;

import android.preference.Preference;

final class TimeOutOnClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment settingsFragment;

    TimeOutOnClickListener(SettingsFragment fragment) {
        this.settingsFragment = fragment;
    }
    
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        TimeOutDialogFragment dialogFragment = new TimeOutDialogFragment();
        dialogFragment.show(this.settingsFragment.getFragmentManager(), "timeOutOn");
        // Returning false leaves the click unhandled, so the preference's default click handling
        // still runs.
        return false;
    }
}
