/*
 * Closes the none cover dialog and stops the frame animation it started, if one exists.
 */
package com.solteno.sensorsforconver;

import android.content.DialogInterface;

final class NoneCoverCancelListener implements DialogInterface.OnClickListener {
    final SettingsFragment settingsFragment;

    NoneCoverCancelListener(SettingsFragment fragment) {
        this.settingsFragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The animation is held statically on MainActivity, so it is stopped here by that
        // reference.
        if (null != MainActivity.animationDrawable)
            MainActivity.animationDrawable.stop();
        dialog.dismiss();
    }
}
