/*
 * Sends the user from the OK button of the usage access dialog to the system usage access screen;
 * when they come back, the fragment's onResume checks the access again.
 */
package com.solteno.sensorsforconver;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class UsageAccessClickListener implements DialogInterface.OnClickListener {
    final SettingsFragment settingsFragment;

    UsageAccessClickListener(SettingsFragment fragment) {
        this.settingsFragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.settingsFragment.startActivity(intent);
    }
}
