/*
 * Handles touches on the floating icon owned by PowerHeadService. A short tap locks the device
 * through DevicePolicyManager, and a drag moves the icon by rewriting the service's shared layout
 * parameters. ACTION_DOWN records the press time and the starting layout and raw finger positions,
 * which ACTION_UP and ACTION_MOVE then read, so each gesture needs a down event first for the
 * other two to work on fresh values. If the app is not an active device administrator, a tap opens
 * MainActivity instead of locking.
 */
package com.solteno.services;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.entertainmentscreen.sensorsforconver.R;
import com.solteno.sensorsforconver.MainActivity;
import com.solteno.sensorsforconver.TurnOffReceiver;

import java.util.Calendar;

final class IconDragListener implements View.OnTouchListener {

    final PowerHeadService service;

    IconDragListener(PowerHeadService service) {
        this.service = service;
    }

    /**
     * Captured on ACTION_DOWN. downTime decides between tap and drag on release, and the other
     * four anchor the drag offsets.
     */
    private long downTime;
    private int startLayoutX;
    private int startLayoutY;
    private float startRawX;
    private float startRawY;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        try {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    this.downTime = Calendar.getInstance().getTimeInMillis();
                    this.startLayoutX = this.service.layoutParams.x;
                    this.startLayoutY = this.service.layoutParams.y;
                    this.startRawX = event.getRawX();
                    this.startRawY = event.getRawY();
                    return true;
                }

                case MotionEvent.ACTION_UP: {
                    // A release less than 150 ms after the press counts as a tap. For example,
                    // down at 1000 and up at 1120 locks, while up at 1200 is taken as the end of a
                    // drag and does nothing.
                    if (Calendar.getInstance().getTimeInMillis() - this.downTime < 150) {
                        // The admin component and policy manager are rebuilt on every tap and kept
                        // on the service's fields.
                        this.service.adminComponent = new ComponentName(this.service.context, TurnOffReceiver.class);
                        this.service.policyManager = (DevicePolicyManager) this.service.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        try {
                            if (!this.service.policyManager.isAdminActive(this.service.adminComponent)) {
                                // Without active admin rights lockNow cannot be used, so the user
                                // is sent to MainActivity. NEW_TASK is required because the
                                // activity is started from a service context.
                                Intent mainActivityIntent = new Intent(this.service.context, MainActivity.class);
                                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                service.startActivity(mainActivityIntent);
                            } else {
                                if (this.service.getBoolPreference("playSound")) {
                                    try {
                                        MediaPlayer player = MediaPlayer.create(this.service, R.raw.sound);
                                        // The player releases itself when playback ends, so no
                                        // reference needs to be kept.
                                        player.setOnCompletionListener(MediaPlayer::release);
                                        player.start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (this.service.getBoolPreference("vibrate")) {
                                    Vibrator v = (Vibrator) this.service.context.getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(100);
                                    try {
                                        // Blocks the touch thread for the 100 ms of vibration
                                        // before lockNow runs.
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                        // ignored
                                    }
                                }

                                this.service.policyManager.lockNow();
                            }
                        } catch (SecurityException e) {
                            // lockNow throws SecurityException when admin rights are not held, and
                            // the user gets a toast instead.
                            Toast.makeText(this.service.context, this.service.getString(R.string.need_active_device_administrator),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }

                // Position is the start plus the finger's travel. For example, start 100 with raw X
                // moving from 500 to 560 gives 160.
                case MotionEvent.ACTION_MOVE: {
                    // Calculate position of view
                    this.service.posX = (int) (this.startLayoutX + event.getRawX() - this.startRawX);
                    this.service.posY = (int) (this.startLayoutY + event.getRawY() - this.startRawY);

                    // Update the layout with new X & Y coordinate
                    this.service.layoutParams.x = this.service.posX;
                    this.service.layoutParams.y = this.service.posY;
                    this.service.windowManager.updateViewLayout(this.service.iconView, this.service.layoutParams);
                    return true;
                }
            }
        } catch (Exception e) {
            // ignored
        }

        // Other actions, and any exception thrown in the cases above, return false, so the event
        // is not consumed.
        return false;
    }
}
