/*
 * Watches the proximity sensor and, depending on preferences, posts delayed handler messages or
 * calls the static helpers that lock the device through device admin or wake the screen with a
 * full wake lock. onCreate loads multiprocess preferences and creates the wake lock. It starts
 * monitoring when "switchEnable" is set, listens for call state and may add a tiny touch overlay.
 * onStartCommand handles daily shutdown and wakeup alarms that flip "switchEnable" and monitoring,
 * a double-tap extra that adds or removes the overlay, and schedule actions that set or cancel the
 * two repeating alarms. Flags such as ignoreNextEvent, paused, landscape and rotated180 are shared
 * between the listeners, onSensorChanged and the static helpers.
 */
package com.solteno.services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.entertainmentscreen.sensorsforconver.R;
import com.solteno.multiprocesspreferences.MultiprocessPreferences;
import com.solteno.multiprocesspreferences.MultiprocessSharedPreferences;
import com.solteno.multiprocesspreferences.OnMultiprocessPreferenceChangeListener;
import com.solteno.sensorsforconver.MainActivity;
import com.solteno.sensorsforconver.TurnOffReceiver;

import java.util.Calendar;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class MyServiceProcess extends Service implements SensorEventListener, OnMultiprocessPreferenceChangeListener {
    /**
     * Updated by onConfigurationChanged and false until the first change; together with
     * "disableInLandscape" it stops turnScreenOff from locking.
     */
    boolean landscape = false;
    private Sensor proximitySensor;
    private SensorManager sensorManager;
    Context context;
    PowerManager.WakeLock wakeLock;
    PowerManager powerManager;
    DevicePolicyManager devicePolicyManager;
    OrientationEventListener orientationListener;
    /**
     * While true, onSensorChanged drops every reading.
     */
    boolean paused = false;
    boolean rotated180 = false;
    private MultiprocessSharedPreferences preferences;
    private ComponentName adminComponent;
    private LinearLayout touchLayout;
    private WindowManager windowManager;
    private boolean covered = false;
    /**
     * Set true only after registerListener has been called and cleared by stopMonitoring;
     * onSensorChanged requires it, and onStartCommand uses it to decide whether to call
     * startMonitoring again.
     */
    private boolean sensorRegistered = false;
    /**
     * One-shot flag set by any "extraSleepService" intent. Whichever of onSensorChanged or
     * turnScreenOn runs next clears it and does nothing else.
     */
    boolean ignoreNextEvent = false;
    /**
     * Set to 5000 by turnScreenOn just before it starts a WakeLockReleaser thread that is given
     * this service.
     */
    int wakeLockTimeout = 0;
    long lastTriggerTime = 0;
    int delayMs = 250;
    /**
     * The Handler is built without an explicit looper, so it uses the looper of the thread that
     * creates the service. Messages with what 0 and 1, posted by onSensorChanged, go to
     * ServiceMessageHandler.
     */
    private final Handler handler = new Handler(new ServiceMessageHandler(this));
    private PackageManager packageManager;
    private ActivityManager activityManager;
    /**
     * Set when the wakeup time has already passed today when the schedule is set; the first wakeup
     * alarm delivery consumes it.
     */
    private boolean wakeupPending = false;
    private boolean shutdownPending = false;
    private AlarmManager alarmManager;
    /**
     * Registered for call-state changes in onCreate and unregistered in onDestroy.
     */
    private final PhoneStateListener phoneStateListener = new CallStateListener(this);

    public MyServiceProcess() {
    }

    /**
     * A missing key gives defaultVal, but any exception while reading gives 0 rather than
     * defaultVal.
     */
    private int getIntPreference(String key, int defaultVal) {
        int value;
        try {
            value = preferences.getInt(key, defaultVal);
        } catch (Exception e) {
            value = 0;
        }
        return value;
    }

    /**
     * Without active device admin it opens MainActivity instead of locking. With admin it makes
     * sure an orientation listener exists, then locks unless landscape with "disableInLandscape"
     * or the foreground app in the except list blocks it. Before lockNow it releases the service's
     * own wake lock and plays the optional sound and vibration.
     */
    static void turnScreenOff(MyServiceProcess service) {
        try {
            if (!service.isDeviceAdminActive()) {
                // Ask the user to grant device administrator rights first
                Intent intent = new Intent(service.context, MainActivity.class);
                // A service has no task of its own, so NEW_TASK is required to start an activity;
                // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                service.startActivity(intent);
            } else {
                if (service.orientationListener == null || !service.orientationListener.canDetectOrientation()) {
                    service.enableOrientationListener();
                }
                boolean blockedByLandscape = service.getBooleanPreference("disableInLandscape") && service.landscape;
                // Because of short-circuit evaluation, the foreground-app lookup runs only when
                // "exceptListSwitch" is on.
                boolean blockedByExceptList = service.getBooleanPreference("exceptListSwitch") && service.isInExceptList();
                if (!blockedByLandscape && !blockedByExceptList) {
                    if (service.wakeLock != null && service.wakeLock.isHeld()) {
                        service.wakeLock.release();
                    }
                    service.playAlertSound();
                    service.vibrateAlert();
                    service.devicePolicyManager.lockNow();
                }
            }
        } catch (SecurityException e) {
            // Reached when the device policy call is refused, for example if admin rights are
            // revoked after the check above.
            Toast.makeText(service.context, service.getString(R.string.need_active_device_administrator), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * apply() writes asynchronously and any failure is swallowed, so a lost write silently leaves
     * the old value in place.
     */
    private void setBooleanPreference(String key, boolean value) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        } catch (Exception e) {
            // ignored
        }
    }

    final boolean isDeviceAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * Both a missing key and a read failure give false, so every feature flag read this way
     * defaults to off.
     */
    final boolean getBooleanPreference(String key) {
        boolean value;
        try {
            value = this.preferences.getBoolean(key, false);
        } catch (Exception e) {
            value = false;
        }
        return value;
    }

    private int getIntPreferenceOrZero(String key) {
        int value;
        try {
            value = this.preferences.getInt(key, 0);
        } catch (Exception e) {
            value = 0;
        }
        return value;
    }

    private AlarmManager getAlarmManager() {
        if (this.alarmManager == null) {
            this.alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        }
        return this.alarmManager;
    }

    static void turnScreenOn(MyServiceProcess service) {
        if (service.ignoreNextEvent) {
            service.ignoreNextEvent = false;
        } else {
            if (service.getBooleanPreference("optimizationPocket")) {
                if (service.orientationListener == null || !service.orientationListener.canDetectOrientation()) {
                    service.enableOrientationListener();
                }
                // Keep the screen off while the device lies upside down
                if (service.rotated180) {
                    return;
                }
            }
            if (service.wakeLock == null) {
                service.powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                service.wakeLock = service.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                        service.getClass().getName());
            }
            if (service.wakeLock != null) {
                if (service.wakeLock.isHeld()) {
                    service.wakeLock.release();
                }
                service.playAlertSound();
                service.vibrateAlert();
                service.wakeLock.acquire();
                service.wakeLockTimeout = 5000;
                new Thread(new WakeLockReleaser(service)).start();
            }
        }
    }

    /**
     * Timeouts are stored as strings and parsed here. For example, "300" gives 300. Any casing of
     * "off" gives the fixed 8668. A missing key reads as "0" and gives 0, while an unparsable
     * value such as "abc" throws NumberFormatException and gives 500.
     */
    final int getTimeoutPreference(String key) {
        int timeOut;
        try {
            String value = this.preferences.getString(key, "0");
            if (value.toLowerCase().equals("off")) {
                timeOut = 8668;
            } else {
                timeOut = Integer.parseInt(value);
            }
        } catch (Exception e) {
            timeOut = 500;
        }
        return timeOut;
    }

    /**
     * Attaches touchLayout as a 1x1 translucent system-alert window at the bottom-start corner.
     * Because it is not focusable and not touch-modal, touches elsewhere still reach other apps,
     * while FLAG_WATCH_OUTSIDE_TOUCH reports them to the layout as outside events for
     * ScreenTouchListener. Any failure, such as the overlay being refused or already added, is
     * swallowed.
     */
    private void addTouchOverlay() {
        try {
            WindowManager.LayoutParams lParams = new WindowManager.LayoutParams(
                    1,  // Width
                    1,  // Height
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,  // Type
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |  // Flags
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT );  // Format

            lParams.gravity = Gravity.BOTTOM|Gravity.START;  // Gravity of the view
            // Both fields are first set at the end of onCreate; a null check keeps an early call
            // from throwing.
            if (this.windowManager != null && this.touchLayout != null) {
                this.windowManager.addView(this.touchLayout, lParams);
                this.touchLayout.setOnTouchListener(new ScreenTouchListener(this));  // Touch listener
            }
        } catch (Exception e) {
            // ignored
        }
    }

    private void removeTouchOverlay() {
        try {
            if (windowManager != null && touchLayout != null) {
                // Throws when the overlay is not attached. This is ignored, so turning the option
                // off twice, or destroying the service without it, is harmless.
                windowManager.removeViewImmediate(touchLayout);
            }
        } catch(Exception e) {
            // ignored
        }
    }

    private String getStringPreference(String key) {
        String value;
        try {
            value = this.preferences.getString(key, "");
        } catch (Exception e) {
            value = "";
        }
        return value;
    }

    /**
     * Creates and enables a new OrientationChangeListener that receives this service; callers use
     * it when the current listener is null or cannot detect orientation.
     */
    final void enableOrientationListener() {
        this.orientationListener = new OrientationChangeListener(this, this);
        this.orientationListener.enable();
    }

    /**
     * Works in two independent try blocks. The first puts the service in the foreground with an
     * ongoing notification, and the second creates the wake lock and registers the proximity
     * sensor, so a notification failure does not prevent monitoring. Tapping the notification
     * opens MainActivity, and its Stop action sends ACTION_STOP_SERVICE to
     * BroadcastReceiverAction.
     */
    final void startMonitoring() {
        try {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);

            Intent stopService = new Intent(this, BroadcastReceiverAction.class);
            stopService.setAction("android.intent.action.ACTION_STOP_SERVICE");
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 101, stopService, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = null;
            // Both branches build the same minimum-priority ongoing notification; only the first
            // also sets public lock-screen visibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Notification.Builder builder = new Notification.Builder(this).setWhen(System.currentTimeMillis());
                builder.setPriority(Notification.PRIORITY_MIN);
                builder.setOngoing(true).setShowWhen(true);
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                builder.setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.stop_application_sub))
                        .setSmallIcon(getApplicationInfo().icon);
                builder.setContentIntent(pendingIntent);
                notification = builder.addAction(getApplicationInfo().icon, getString(R.string.stop), stopPendingIntent).build();
            } else {
                Notification.Builder builder = new Notification.Builder(this).setWhen(System.currentTimeMillis());
                builder.setPriority(Notification.PRIORITY_MIN);
                builder.setOngoing(true).setShowWhen(true)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.stop_application_sub))
                        .setSmallIcon(getApplicationInfo().icon);
                builder.setContentIntent(pendingIntent);
                notification = builder.addAction(getApplicationInfo().icon, getString(R.string.stop), stopPendingIntent).build();
            }
            if (notification != null) {
                // A fixed id of 101 means repeated calls update one notification instead of adding
                // more.
                startForeground(101, notification);
            }

        } catch (Exception e) {
            // continue without the foreground notification
        }
        try {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Replaces the wake lock created in onCreate with a fresh one on every call.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getClass().getName());
            sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // Without a proximity sensor "switchEnable" is cleared, so the stored switch matches
            // the fact that monitoring cannot run.
            if (proximitySensor != null) {
                sensorManager.registerListener(this, this.proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                sensorRegistered = true;
            } else {
                Toast.makeText(context, getString(R.string.do_not_support_proximity), Toast.LENGTH_LONG).show();
                setBooleanPreference("switchEnable", false);
            }
            // The early return skips only the orientation listener; the notification, wake lock
            // and sensor are already set up at this point.
            if (orientationListener != null && orientationListener.canDetectOrientation())
                return;
            enableOrientationListener();
        } catch (Exception e) {
            // Any other setup failure is handled like a missing sensor: a toast is shown and the
            // switch is turned off.
            Toast.makeText(context, getString(R.string.do_not_support_proximity), Toast.LENGTH_LONG).show();
            setBooleanPreference("switchEnable", false);
        }
    }

    /**
     * Undoes the sensor, orientation and wake lock setup but leaves the foreground notification to
     * the caller's stopForeground. It also unregisters the preference listener, which only
     * onCreate registers again.
     */
    final void stopMonitoring() {
        // Scheduled alarms are cancelled here only when "disableSleepTimeByUser" is set; otherwise
        // they keep firing after monitoring stops.
        if (this.getBooleanPreference("disableSleepTimeByUser")) {
            this.cancelScheduledAlarms();
        }
        if (this.proximitySensor != null && this.sensorManager != null) {
            this.sensorManager.unregisterListener(this, this.proximitySensor);
            // The first call removes the listener from the proximity sensor and the second from
            // every sensor.
            this.sensorManager.unregisterListener(this);
        }
        if (this.orientationListener != null && this.orientationListener.canDetectOrientation())
            this.orientationListener.disable();
        if (wakeLock != null && this.wakeLock.isHeld())
            this.wakeLock.release();
        this.preferences.unregisterOnPreferenceChangeListener(this);
        this.sensorRegistered = false;
    }

    /**
     * Locks only when the default launcher is in the foreground. With "executeApps" it first scans
     * up to 100 running services and returns early if any class name contains the chat-head
     * service string. Unlike turnScreenOff it ignores landscape and does not touch the orientation
     * listener.
     */
    static void turnScreenOffOnHome(MyServiceProcess service) {
        try {
            if (service.getBooleanPreference("executeApps")) {
                boolean chatHeadRunning = false;
                if (service.context != null) {
                    ActivityManager manager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
                    if (manager != null) {
                        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(100)) {
                            if (info != null
                                    && info.service.getClassName().contains("chatheads.service.ChatHeadService")) {
                                chatHeadRunning = true;
                                break;
                            }
                        }
                    }
                }
                // Skip while the chat head service is running
                if (chatHeadRunning) {
                    return;
                }
            }
            if (service.isHomeForeground()) {
                if (!service.isDeviceAdminActive()) {
                    Intent intent = new Intent(service.context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    service.startActivity(intent);
                } else if (!service.getBooleanPreference("exceptListSwitch") || !service.isInExceptList()) {
                    if (service.wakeLock != null && service.wakeLock.isHeld()) {
                        service.wakeLock.release();
                    }
                    service.playAlertSound();
                    service.vibrateAlert();
                    service.devicePolicyManager.lockNow();
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(service.context, service.getString(R.string.need_active_device_administrator), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used only up to API 20; getRunningTasks(1) returns the most recent task, and get(0) throws
     * if the list is empty.
     */
    private String getForegroundPackageLegacy() {
        return this.activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String getForegroundPackageFromUsage() {
        if (!hasUsageStatsPermission()) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long timeTo = System.currentTimeMillis();
            long timeFrom = timeTo - 1000*10;  // Last 10 secs
            List<UsageStats> statsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, timeFrom, timeTo);
            if (statsList != null) {
                SortedMap<Long, UsageStats> statsByLastUse = new TreeMap<>();
                for (UsageStats usageStats:statsList) {
                    statsByLastUse.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (!statsByLastUse.isEmpty()) {
                    return statsByLastUse.get(statsByLastUse.lastKey()).getPackageName();
                }
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean hasUsageStatsPermission() {
        boolean granted = false;
        try {
            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), getPackageName());
            granted = mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            granted = false;
        }
        return granted;
    }

    /**
     * Compares the foreground package with the package that resolves the default HOME intent. For
     * example, a foreground "x.launcher" whose default home is also "x.launcher" gives true. A
     * null foreground package, or a null home because nothing resolved, gives false.
     */
    final boolean isHomeForeground() {
        String currentPackage = null;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {

            currentPackage = getForegroundPackageFromUsage();

        } else {
            currentPackage = getForegroundPackageLegacy();
        }
        if (currentPackage != null) {

            Intent homeIntent = new Intent( Intent.ACTION_MAIN );
            homeIntent.addCategory( Intent.CATEGORY_HOME );
            String home = null;
            if (packageManager != null) {
                ResolveInfo resolveInfo = packageManager.resolveActivity(homeIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo != null) {
                    home = resolveInfo.activityInfo.packageName;
                }
            }
            // Only the launcher's own package counts as home.
            return currentPackage.equals(home);

        }
        return false;
    }

    /**
     * The except list is stored as "exceptListCount" plus keys "exceptList0" to "exceptList{n-1}";
     * with a count of 2, only "exceptList0" and "exceptList1" are compared. A count of 0 or any
     * exception gives false.
     */
    final boolean isInExceptList() {
        boolean res = false;
        try {
            String currentPackage = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                currentPackage = getForegroundPackageFromUsage();
            } else {
                currentPackage = getForegroundPackageLegacy();
            }
            if (currentPackage != null) {
                int size = getIntPreferenceOrZero("exceptListCount");
                for (int i = 0; i < size; i++) {
                    if (currentPackage.equals(getStringPreference("exceptList" + i))) {
                        res = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // ignored
        }
        return res;
    }

    /**
     * Runs only when "playSound" is set; each call creates its own player.
     */
    final void playAlertSound() {
        if (getBooleanPreference("playSound")) {
            try {
                // MediaPlayer.create returns null when it fails, and the resulting exception is
                // caught. The player is released once the sound has played.
                MediaPlayer player = MediaPlayer.create(this, R.raw.sound);
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sleeps the calling thread for 100 ms before cancelling, so callers such as turnScreenOff
     * reach lockNow about 100 ms later when "vibrate" is on.
     */
    final void vibrateAlert() {
        if (getBooleanPreference("vibrate")) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);
            try {
                Thread.sleep(100);
                vibrator.cancel();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    private void cancelScheduledAlarms() {
        if (this.getAlarmManager() != null) {
            Intent intent = new Intent(this, MyServiceProcess.class);
            intent.setData(Uri.parse("timer://1"));
            PendingIntent operation = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            this.getAlarmManager().cancel(operation);
            operation.cancel();
            intent = new Intent(this, MyServiceProcess.class);
            intent.setData(Uri.parse("timer://2"));
            operation = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            this.getAlarmManager().cancel(operation);
            operation.cancel();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service supports only start commands; any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A null configuration leaves landscape unchanged.
        if (newConfig != null)
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                landscape = true;
            } else {
                landscape = false;
            }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Preferences must be loaded before anything below reads a flag, and before
        // startMonitoring, which can write "switchEnable".
        preferences = MultiprocessPreferences.getDefaultSharedPreferences(this);
        preferences.registerOnPreferenceChangeListener(this);
        this.adminComponent = new ComponentName(this, TurnOffReceiver.class);
        this.devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getClass().getName());
        if (getBooleanPreference("switchEnable")) {
            startMonitoring();
            Intent intent = new Intent(context, MyServiceProcess.class);
            // Sending ACTION_SET_SCHEDULE to itself re-arms both alarms on every creation;
            // onStartCommand honours it because "switchEnable" was just confirmed true.
            if (getBooleanPreference("sleepTimeEnable")) {
                intent.setAction("android.intent.action.ACTION_SET_SCHEDULE");
                context.startService(intent);
            }
        }
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
        activityManager =(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = getPackageManager();
        // The overlay view and window manager are created only now, so the double-tap overlay can
        // be added just after them.
        touchLayout = new LinearLayout(this.context);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (getBooleanPreference("doubleTapTurnOff")) {
            addTouchOverlay();
        }
    }

    @Override
    public void onDestroy() {
        // Sensors, listeners and the overlay are released either way. While the switch is on, a
        // restart broadcast follows; only when it is off is the notification removed here.
        stopMonitoring();
        if (getBooleanPreference("switchEnable")) {
            sendBroadcast(new Intent("android.intent.action.ACTION_RESTART_SERVICE"));
        } else {
            stopForeground(true);
        }
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener,
                PhoneStateListener.LISTEN_NONE);
        // Removal is harmless even when the overlay was never added, since the exception is
        // swallowed.
        removeTouchOverlay();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // With the switch on, only a restart broadcast is sent and monitoring keeps running; with
        // it off, monitoring and the notification are dropped.
        if (getBooleanPreference("switchEnable")) {
            sendBroadcast(new Intent("android.intent.action.ACTION_RESTART_SERVICE"));
        } else {
            stopMonitoring();
            stopForeground(true);
        }
        super.onLowMemory();
    }

    /**
     * A reading of 0 counts as covered and any other value as uncovered; screen state is read with
     * isScreenOn up to KitKat and isInteractive after. Every exception, including one from a
     * missing power manager, is swallowed.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (this.ignoreNextEvent) {
                this.ignoreNextEvent = false;
            } else {
                if (!paused && sensorRegistered) {
                    boolean screenOn;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        screenOn = powerManager.isScreenOn();
                    } else {
                        screenOn = powerManager.isInteractive();
                    }
                    if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                        this.covered = event.values[0] == 0;
                        // For example, with timeOutOff 500: covering with the screen on posts
                        // message 0 after 500 ms, and uncovering within 500 ms removes it before
                        // it fires. With the screen off, uncovering posts message 1 after
                        // timeOutOn, and covering again removes it.
                        if (getBooleanPreference("optimizationCover")) {
                            int timeOutOff = getTimeoutPreference("timeOutOff");
                            int timeOutOn = getTimeoutPreference("timeOutOn");
                            if (event.values[0] == 0) { // Covered
                                if (screenOn) {
                                    Message msg = new Message();
                                    msg.what = 0;
                                    handler.sendMessageDelayed(msg, timeOutOff);
                                } else {
                                    handler.removeMessages(1);
                                }
                            } else { // Not covered
                                if (screenOn) {
                                    handler.removeMessages(0);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    handler.sendMessageDelayed(msg, timeOutOn);
                                }
                            }
                        } else if (getBooleanPreference("optimizationNoneCover")) {
                            int timeOutOff = getTimeoutPreference("timeOutOff");
                            int timeOutOn = getTimeoutPreference("timeOutOn");
                            if (event.values[0] == 0) { // Covered
                                if (screenOn) {
                                    Message msg = new Message();
                                    msg.what = 0;
                                    handler.sendMessageDelayed(msg, timeOutOff);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    handler.sendMessageDelayed(msg, timeOutOn);
                                }
                            } else { // Not covered
                                if (screenOn) {
                                    handler.removeMessages(0);
                                } else {
                                    handler.removeMessages(1);
                                }
                            }
                        }
                        // Independent of the modes above: covered and upside down with the screen
                        // on posts message 0 with no delay, possibly alongside a delayed one
                        // already queued.
                        if (getBooleanPreference("optimizationPocket") && event.values[0] == 0 && rotated180) {
                            if (screenOn) {
                                Message msg = new Message();
                                msg.what = 0;
                                handler.sendMessageDelayed(msg, 0);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Three kinds of intents are checked in order and the first match returns: alarm deliveries,
     * the double-tap toggle, then schedule actions. A "extraSleepService" value of false marks the
     * wakeup alarm, which turns the switch back on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra("extraSleepService")) {
                // Set for both alarms, so the next sensor event or turnScreenOn after an alarm is
                // skipped.
                this.ignoreNextEvent = true;
                if (intent.getBooleanExtra("extraSleepService", false)) {
                    // An alarm whose time had already passed when it was scheduled arrives right
                    // away. This flag consumes that first delivery, so setting the schedule does
                    // not disable the service on the spot. Only this alarm's flag is cleared here.
                    if (shutdownPending) {
                        shutdownPending = false;
                        // START_STICKY: the system recreates the service after killing it.
                        return START_STICKY;
                    }
                    setBooleanPreference("switchEnable", false);
                    stopMonitoring();
                    stopSelf();
                    // START_NOT_STICKY: the stopped service is not recreated.
                    return START_NOT_STICKY;
                }
                // Consumes the immediate first delivery of a wakeup alarm whose time had already
                // passed when it was scheduled.
                if (wakeupPending) {
                    wakeupPending = false;
                    return START_STICKY;
                }
                this.setBooleanPreference("switchEnable", true);
                // From API 21, if the sensor is already registered, monitoring restarts only when
                // the default proximity sensor is a wake-up sensor; below API 21 it restarts only
                // when unregistered or no sensor was found.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (sensorRegistered) {
                        if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY).isWakeUpSensor()) {
                            startMonitoring();
                        }
                    } else {
                        startMonitoring();
                    }
                } else {
                    if (!sensorRegistered || proximitySensor == null) {
                        startMonitoring();
                    }
                }
                return START_STICKY;

            }
            // True adds the double-tap overlay and false removes it.
            if (intent.hasExtra("EXTRA_DOUBLE_TAP_TURN_OFF")) {
                if (intent.getBooleanExtra("EXTRA_DOUBLE_TAP_TURN_OFF", false)) {
                    addTouchOverlay();
                } else {
                    removeTouchOverlay();
                }
                return START_STICKY;
            }
            // Schedule actions are ignored while the switch is off.
            if (getBooleanPreference("switchEnable")) {
                String action = intent.getAction();
                if (action != null && action.equals("android.intent.action.ACTION_SET_SCHEDULE")) {
                    this.cancelScheduledAlarms();
                    if (getAlarmManager() != null) {
                        // Defaults are 22:00 for shutdown and 23:00 for wakeup, though a failed
                        // read gives 0 instead.
                        int hour = getIntPreference("hourShutdown", 22);
                        int minute = getIntPreference("minuteShutdown", 0);
                        // Only the time of day is changed on today's date, so a chosen time
                        // earlier than now lies in the past. The milliseconds keep the current
                        // value because only SECOND is zeroed.
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY, hour);
                        c.set(Calendar.MINUTE, minute);
                        c.set(Calendar.SECOND, 0);
                        long timeSet = c.getTimeInMillis();
                        long currentTime = System.currentTimeMillis();
                        // For example, at 22:30 with shutdown at 22:00, the trigger is in the
                        // past, so setRepeating fires at once and shutdownPending absorbs that
                        // delivery; the next one comes a day later.
                        if (timeSet < currentTime) {
                            shutdownPending = true;
                        }
                        intent = new Intent(this, MyServiceProcess.class);
                        intent.setData(Uri.parse("timer://1"));
                        intent.putExtra("extraSleepService", true);
                        // Both alarms use request code 0, so only their distinct data URIs keep
                        // FLAG_UPDATE_CURRENT from merging them into one PendingIntent.
                        PendingIntent service = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, timeSet, AlarmManager.INTERVAL_DAY, service);

                        hour = getIntPreference("hourWakeup", 23);
                        minute = getIntPreference("minuteWakeup", 0);
                        // Reuses the same Calendar, so the wakeup time falls on the same date as
                        // the shutdown time.
                        c.set(Calendar.HOUR_OF_DAY, hour);
                        c.set(Calendar.MINUTE, minute);
                        c.set(Calendar.SECOND, 0);
                        timeSet = c.getTimeInMillis();
                        currentTime = System.currentTimeMillis();
                        if (timeSet < currentTime) {
                            wakeupPending = true;
                        }
                        Intent intent2 = new Intent(this, MyServiceProcess.class);
                        intent2.setData(Uri.parse("timer://2"));
                        intent2.putExtra("extraSleepService", false);
                        PendingIntent service2 = PendingIntent.getService(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                        getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, timeSet, AlarmManager.INTERVAL_DAY, service2);
                    }
                } else if (action != null && action.equals("android.intent.action.ACTION_CANCEL_SCHEDULE")) {
                    this.cancelScheduledAlarms();
                }
            }
        }
        // START_STICKY asks the system to recreate the service after killing it; only the shutdown
        // alarm path returns START_NOT_STICKY.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Sends the restart broadcast whenever the app's task is removed, without checking
        // "switchEnable".
        Intent intent = new Intent();
        intent.setAction("android.intent.action.ACTION_RESTART_SERVICE");
        sendBroadcast(intent);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_LOW is acted on, in the same way as onLowMemory; every other
        // level only reaches super.
        switch (level) {
            case TRIM_MEMORY_RUNNING_LOW:
                if (getBooleanPreference("switchEnable")) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.ACTION_RESTART_SERVICE");
                    sendBroadcast(intent);
                } else {
                    stopMonitoring();
                    stopForeground(true);
                }
                break;
        }
    }
}
