/*
 * Static helpers for the Robolectric tests. They reach the test Application and its default
 * preferences, and put the shadowed system services into given states: a proximity sensor, an
 * active admin for TurnOffReceiver, usage access, an app in front, screen power and the keyguard
 * state. The changes live in shadow state shared by the whole test, so tests call these before or
 * during the action they check.
 */
package com.solteno.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;

import com.solteno.sensorsforconver.TurnOffReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** Sets up the device parts that Robolectric's shadows stand in for. */
public final class DeviceSetup {
    /**
     * Package of the fake home activity that inFront registers; MyServiceProcessTest treats it as
     * the home app.
     */
    public static final String HOME = "com.example.home";

    private DeviceSetup() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    public static Sensor addProximitySensor() {
        // Returned so that tests can send events from this exact sensor.
        Sensor sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_PROXIMITY).build();
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    public static void grantDeviceAdmin() {
        // Marks TurnOffReceiver as the active admin, so MainActivity makes no admin request.
        shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app(), TurnOffReceiver.class));
    }

    public static void usageAccess(boolean granted) {
        // granted maps to MODE_ALLOWED and denied to MODE_IGNORED, for this app's uid and package.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app().getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** usage access granted, HOME as the home app and packageName used last */
    public static void inFront(String packageName) {
        usageAccess(true);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = HOME;
        home.activityInfo.name = "Launcher";
        // HOME becomes the activity that resolves the home intent.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // The daily stats entry spans time 0 to Long.MAX_VALUE and was last used now, so any query
        // window finds it as the most recent.
        shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(packageName).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE)
                        .setLastTimeUsed(System.currentTimeMillis()).build());
    }

    public static void screenOn(boolean on) {
        // Sets what PowerManager.isInteractive reports.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    public static boolean locked() {
        // True once the shadow keyguard has been set locked; MyServiceProcessTest resets it with
        // setKeyguardLocked(false).
        return ((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }
}
