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
        new StringBuilder().append("onTouch ").append(event);
        // A touch later than delayMs after the last recorded one only restarts the window. A touch
        // within it counts as a double tap.
        if (event.getDownTime() - this.process.lastTriggerTime > this.process.delayMs) {
            new StringBuilder().append((event.getDownTime() - this.process.lastTriggerTime))
                    .append(" set to ").append(event.getDownTime());
            this.process.lastTriggerTime = event.getDownTime();
        } else if (this.process.getBooleanPreference("doubleTapTurnOff")) {
            new StringBuilder().append((event.getDownTime() - this.process.lastTriggerTime)).append(" turnOffScreenNow");
            // The screen is turned off only while the home screen is in front.
            if (this.process.isHomeForeground()) MyServiceProcess.turnScreenOffOnHome(this.process);
        }
        return false;
    }
}
