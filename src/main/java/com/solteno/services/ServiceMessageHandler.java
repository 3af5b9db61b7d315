/*
 * A Handler callback that maps message 0 to turning the screen off and message 1 to turning it on
 * through MyServiceProcess.
 */
package com.solteno.services;

import android.os.Handler;
import android.os.Message;

final class ServiceMessageHandler implements Handler.Callback {

    final MyServiceProcess process;

    ServiceMessageHandler(MyServiceProcess process) {
        this.process = process;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Skipped when the stored timeOutOff value is 8668; timeOutOn plays the same part
                // for message 1. Returning false lets the Handler's own handleMessage run as well.
                if (this.process.getTimeoutPreference("timeOutOff") != 8668)
                    MyServiceProcess.turnScreenOff(this.process);
                return false;
            case 1:
                if (this.process.getTimeoutPreference("timeOutOn") != 8668)
                    MyServiceProcess.turnScreenOn(this.process);
                return false;
            default:
                return false;
        }
    }
}
