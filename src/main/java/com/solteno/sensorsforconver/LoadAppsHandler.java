/*
 * Reacts to the fragment's load apps message (what == 1) by showing a progress dialog and starting
 * a worker thread that fills the except list. The task closes the dialog when it is done.
 */
package com.solteno.sensorsforconver;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.entertainmentscreen.sensorsforconver.R;

final class LoadAppsHandler implements Handler.Callback {
    final SettingsFragment settingsFragment;

    LoadAppsHandler(SettingsFragment fragment) {
        this.settingsFragment = fragment;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // load the installed apps on a worker thread behind a progress dialog
                ProgressDialog progressDialog = ProgressDialog.show(this.settingsFragment.getActivity(),
                                this.settingsFragment.getString(R.string.please_wait),
                                this.settingsFragment.getString(R.string.loading_all_apps_waiting), true);
                // Not cancelable, so the dialog stays until LoadAppsTask dismisses it.
                progressDialog.setCancelable(false);
                new Thread(new LoadAppsTask(this.settingsFragment, progressDialog)).start();
                break;
            default:
                break;
        }
        // Returning false lets the Handler also pass the message on to its own handleMessage.
        return false;
    }
}
