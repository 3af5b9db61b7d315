/*
 * Turns the device's rotation angle into two flags on the shared MyServiceProcess, landscape and
 * rotated180, from sensor updates at UI rate. When the device is held upside down and the
 * optimizationPocket preference is on, it also has the process turn the screen off while the
 * screen is interactive.
 */
package com.solteno.services;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.OrientationEventListener;

final class OrientationChangeListener extends OrientationEventListener {

    final MyServiceProcess process;

    OrientationChangeListener(MyServiceProcess process, Context context) {
        super(context, SensorManager.SENSOR_DELAY_UI);
        this.process = process;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        // ORIENTATION_UNKNOWN leaves a landscape state unchanged; otherwise it falls
        // through to portrait.
        if (orientation != ORIENTATION_UNKNOWN || !this.process.landscape) {
            // The bands in degrees are: 60 to 144 and 215 to 299 are landscape, 145 to 214 is
            // upside down, and the rest is portrait. For example, 250 takes the outer else and
            // sets landscape, while 170 sets rotated180.
            if (orientation < 215 || orientation >= 300) {
                if (orientation >= 60 && orientation < 145) {
                    this.process.landscape = true;
                    this.process.rotated180 = false;
                } else if (orientation >= 145 && orientation < 215) {
                    this.process.landscape = false;
                    this.process.rotated180 = true;
                    if (this.process.getBooleanPreference("optimizationPocket")) {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            if (this.process.powerManager.isScreenOn()) {
                                MyServiceProcess.turnScreenOffOnHome(this.process);
                            }
                        } else if (this.process.powerManager.isInteractive()) {
                            MyServiceProcess.turnScreenOffOnHome(this.process);
                        }
                    }
                } else {
                    this.process.landscape = false;
                    this.process.rotated180 = false;
                }
            } else {
                this.process.landscape = true;
                this.process.rotated180 = false;
            }
        }
    }
}
