package com.solteno.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solteno.multiprocesspreferences.MultiprocessPreferences;
import com.solteno.multiprocesspreferences.MultiprocessSharedPreferences;
import com.solteno.sensorsforconver.MainActivity;

/**
 * Stop from the notification turns the feature off; the restart broadcast that MyServiceProcess
 * sends when it goes away starts it again while the feature is on.
 */
public class BroadcastReceiverAction extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MultiprocessSharedPreferences preferences = MultiprocessPreferences.getDefaultSharedPreferences(context);
        String action = intent.getAction();
        if ("android.intent.action.ACTION_STOP_SERVICE".equals(action)) {
            // Cleared first, so that MyServiceProcess.onDestroy tears down instead of restarting.
            preferences.edit().putBoolean("switchEnable", false).apply();
            if (null == MainActivity.appContext)
                MainActivity.appContext = context.getApplicationContext();
            MainActivity.cancelAlarms();
            context.stopService(new Intent(context, MyServiceProcess.class));
            context.stopService(new Intent(context, PowerHeadService.class));
        } else if ("android.intent.action.ACTION_RESTART_SERVICE".equals(action)
                && preferences.getBoolean("switchEnable", false)) {
            context.startService(new Intent(context, MyServiceProcess.class));
        }
    }
}
