/*
 * Runs as a started service that puts a small, faint launcher icon in an overlay window and hands
 * its touches to IconDragListener. onCreate builds the view and registers for preference changes.
 * onStartCommand adds the view with layout parameters that the listener later changes while
 * dragging, and onDestroy undoes both. The fields are package-visible because the listener reads
 * and writes them directly.
 */
package com.solteno.services;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.entertainmentscreen.sensorsforconver.R;
import com.solteno.multiprocesspreferences.MultiprocessPreferenceManager;
import com.solteno.multiprocesspreferences.MultiprocessPreferences;
import com.solteno.multiprocesspreferences.PreferenceChangeListener;

public class PowerHeadService extends Service implements PreferenceChangeListener {

    DevicePolicyManager policyManager;
    ComponentName adminComponent;
    Context context;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    ImageView iconView;
    private MultiprocessPreferences preferences;

    /**
     * The last dragged position, written by IconDragListener during moves. It starts at 0, 0.
     */
    int posX = 0;
    int posY = 0;

    private int getIconSize() { // in px
        Resources resources = this.context.getResources();
        float dpi = resources.getDisplayMetrics().xdpi;
        // Scales 68 dp by the horizontal dpi over the 160 baseline. At an xdpi of 320 that gives
        // 68 × 2 = 136 px.
        return Math.round(68f * (dpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // We don't provide binding, so return null
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            this.context = this.getApplicationContext();
            this.windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

            this.iconView = new ImageView(this);
            this.iconView.setImageResource(R.mipmap.ic_launcher);
            // An alpha of 80 out of 255 keeps the icon faint.
            this.iconView.setImageAlpha(80);

            this.preferences = MultiprocessPreferenceManager.getPreferences(this);
            this.preferences.registerListener(this);
        } catch (Exception e) {
            // ignored
        }
    }

    final boolean getBoolPreference(String key) {
        // Falls back to false when the preferences failed to load in onCreate or when the read
        // throws.
        boolean result = false;
        try {
            result = this.preferences.getBoolean(key, false);
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistered first, so a removeView that throws can't skip it.
            if (this.preferences != null) {
                this.preferences.unregisterListener(this);
            }
            if (this.iconView != null && this.windowManager != null) {
                this.windowManager.removeView(this.iconView);
                this.windowManager = null;
            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Let it continue running until it is stopped.
        try {
            // windowManager is null if onCreate failed before obtaining it, or after onDestroy,
            // and in that case no view is added.
            if (this.windowManager != null) {
                // TYPE_PHONE with FLAG_NOT_FOCUSABLE draws the icon above other apps without
                // taking key focus, so touches outside it reach the windows below.
                this.layoutParams = new WindowManager.LayoutParams(getIconSize(), getIconSize(),
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                this.windowManager.addView(this.iconView, this.layoutParams);

                // Assign touch listener which will handle click/move behavior
                this.iconView.setOnTouchListener(new IconDragListener(this));
            }
        } catch (Exception e) {
            // ignored
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }
}
