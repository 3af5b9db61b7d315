package com.solteno.sensorsforconver;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.solteno.services.MyServiceProcess;

/**
 * the launcher entry: shows SettingsFragment and asks for device admin while TurnOffReceiver is
 * not active, since lockNow needs it; the services send the user here for it
 */
public class MainActivity extends Activity {
    public static Context appContext;
    public static SharedPreferences prefs;
    /**
     * the none cover dialog's animation, kept here so NoneCoverCancelListener can stop it
     */
    public static AnimationDrawable animationDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        ComponentName adminComponent = new ComponentName(this, TurnOffReceiver.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            startActivity(intent);
        }
        if (null == savedInstanceState)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static boolean getBoolPreference(String key) {
        return prefs.getBoolean(key, false);
    }

    public static void setBoolPreference(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * reads the time out lists, whose values are milliseconds as text: "off" gives 8668, a missing
     * key 0 and text that is not a number 500
     */
    public static int getIntPreference(String key) {
        int timeOut;
        try {
            String value = prefs.getString(key, "0");
            if (value.toLowerCase().equals("off"))
                timeOut = 8668;
            else
                timeOut = Integer.parseInt(value);
        } catch (Exception e) {
            timeOut = 500;
        }
        return timeOut;
    }

    public static void setIntPreference(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static int getIntPreferenceWithDefault(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    /**
     * starts MyServiceProcess and sets a repeating alarm that starts it again
     */
    public static void startServiceWithAlarm(Context context) {
        context.startService(new Intent(context, MyServiceProcess.class));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, restartIntent(context));
    }

    public static void cancelAlarms() {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(restartIntent(appContext));
    }

    private static PendingIntent restartIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, MyServiceProcess.class), 0);
    }
}
