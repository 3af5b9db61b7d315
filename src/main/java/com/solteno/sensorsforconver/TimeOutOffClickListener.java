/*
 * Opens a TimeOutDialogFragment tagged timeOutOff when the stop time preference is tapped; the tag
 * is the only thing that differs from the start time listener.
 */
package com.solteno.sensorsforconver;

import android.preference.Preference;

final class TimeOutOffClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment settingsFragment;

    TimeOutOffClickListener(SettingsFragment fragment) {
        this.settingsFragment = fragment;
    }
    
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        TimeOutDialogFragment dialogFragment = new TimeOutDialogFragment();
        dialogFragment.show(this.settingsFragment.getFragmentManager(), "timeOutOff");
        // Returning false leaves the click unhandled, so the preference's default click handling
        // still runs.
        return false;
    }

}
