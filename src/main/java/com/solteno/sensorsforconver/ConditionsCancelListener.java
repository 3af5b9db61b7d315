/*
 * Handles the cancel button of the usage access dialog by closing it and unchecking both features
 * that need that access.
 */
package com.solteno.sensorsforconver;

import android.content.DialogInterface;

final class ConditionsCancelListener implements DialogInterface.OnClickListener {

    final SettingsFragment settingsFragment;

    ConditionsCancelListener(SettingsFragment fragment) {
        this.settingsFragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        // setChecked also stores false, which reaches the fragment's shared preference listener
        // when the value changed.
        this.settingsFragment.doubleTapTurnOffPreference.setChecked(false);
        this.settingsFragment.exceptListSwitchPreference.setChecked(false);
    }
}
