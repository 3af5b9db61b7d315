/*
 * Treats a touch that comes within delayMs of the last recorded one as a double tap. When
 * doubleTapTurnOff is on and the home screen is in front, it turns the screen off.
 */
package com.solteno.services;

import android.view.MotionEvent;
import android.view.View;

final class ScreenTouchListener implements View.OnTouchListener {

    final MyServiceProcess process;

    ScreenTouchListener(MyServiceProcess process) {
        this.process = process;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Compares down times. With delayMs 300, a tap at 1200 after one at 1000 triggers, and
        // lastTriggerTime is left unchanged. Returning false lets the touch pass on.
        if (event.getDownTime() - this.process.lastTriggerTime > this.process.delayMs) {
            this.process.lastTriggerTime = event.getDownTime();
        } else if (this.process.getBooleanPreference("doubleTapTurnOff")) {
            if (this.process.isHomeForeground()) MyServiceProcess.turnScreenOffOnHome(this.process);
        }
        return false;
    }
}
