/*
 * Click handler for a settings entry that opens a market: link built from the package name of the
 * activity hosting SettingsFragment.
 */
package com.solteno.sensorsforconver;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

/**
 * opens this app's store page
 */
final class DonateClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment settingsFragment;

    DonateClickListener(SettingsFragment fragment) {
        this.settingsFragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // getActivity() must be non-null, so the fragment has to be attached when the click
        // arrives.
        this.settingsFragment.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + this.settingsFragment.getActivity().getPackageName())));
        // Returning true marks the click as handled.
        return true;
    }
}
