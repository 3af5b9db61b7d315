/*
 * Reacts to telephony call-state changes by pausing the shared MyServiceProcess while the phone
 * rings or a call is active, and resuming it when the line goes idle. Before pausing, it wakes the
 * screen if it is off, reading the screen state through the API that suits the running SDK level.
 */
package com.solteno.services;

import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class CallStateListener extends PhoneStateListener {

    final MyServiceProcess process;

    CallStateListener(MyServiceProcess process) {
        this.process = process;
    }

    @Override
    public final void onCallStateChanged(int state, String phoneNumber) {
        final boolean screenOn;

        // Up to KitKat isScreenOn is used; newer levels use isInteractive instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            screenOn = this.process.powerManager.isScreenOn();
        } else {
            screenOn = this.process.powerManager.isInteractive();
        }

        switch (state) {

            // State Idle
            case TelephonyManager.CALL_STATE_IDLE:
                // Idle undoes both busy states: the paused flag is cleared and monitoring is
                // started again.
                this.process.paused = false;
                this.process.startMonitoring();
                break;

            // State Ringing
            case TelephonyManager.CALL_STATE_RINGING:
                this.process.paused = true;
                if (!screenOn) MyServiceProcess.turnScreenOn(this.process);
                this.process.stopMonitoring();
                break;

            // State in Calling
            case TelephonyManager.CALL_STATE_OFFHOOK:
                this.process.paused = true;
                if (!screenOn) MyServiceProcess.turnScreenOn(this.process);
                this.process.stopMonitoring();
                break;

            default:
                break;
        }
    }
}
