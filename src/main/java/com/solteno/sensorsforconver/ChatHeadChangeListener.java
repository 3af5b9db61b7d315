/*
 * Starts or stops the floating head service as the chat head checkbox is switched, before the new
 * value is stored.
 */
package com.solteno.sensorsforconver;

import android.content.Intent;
import android.preference.Preference;

import com.solteno.services.PowerHeadService;

final class ChatHeadChangeListener implements Preference.OnPreferenceChangeListener {
    final SettingsFragment settingsFragment;

    ChatHeadChangeListener(SettingsFragment fragment) {
        this.settingsFragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Anything but a Boolean true, including a null value, takes the stop branch.
        if (null != newValue && newValue instanceof Boolean && (Boolean)newValue)
            SettingsFragment.ensurePowerHeadRunning();
        else
            MainActivity.appContext.stopService(new Intent(MainActivity.appContext, PowerHeadService.class));
        // Returning true lets the checkbox keep the new value.
        return true;
    }
}
