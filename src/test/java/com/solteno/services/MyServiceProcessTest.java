/*
 * Robolectric tests for the monitoring service. Each starts MyServiceProcess with the feature on,
 * a proximity sensor, device admin, the home app in front, and time outs of 200 ms on and 1000 ms
 * off. They then feed sensor events, orientation changes, touches, call states and alarm intents,
 * and check whether the screen was locked or woken. Delays are measured by idling the paused main
 * looper by exact amounts. A lock is read from the keyguard and a wake from the service's wake
 * lock.
 */
package com.solteno.services;

import static com.solteno.services.DeviceSetup.HOME;
import static com.solteno.services.DeviceSetup.app;
import static com.solteno.services.DeviceSetup.inFront;
import static com.solteno.services.DeviceSetup.locked;
import static com.solteno.services.DeviceSetup.prefs;
import static com.solteno.services.DeviceSetup.screenOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.solteno.sensorsforconver.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MyServiceProcessTest {
    private Sensor proximity;
    private SensorManager sensorManager;

    @Before
    public void setUp() {
        proximity = DeviceSetup.addProximitySensor();
        sensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        DeviceSetup.grantDeviceAdmin();
        inFront(HOME);
        // timeOutOn 200 and timeOutOff 1000 are the delays the tests measure against; they are
        // stored as text, as the list preferences hold them.
        prefs().edit().putBoolean("switchEnable", true).putString("timeOutOn", "200")
                .putString("timeOutOff", "1000").commit();
    }

    private MyServiceProcess startService() {
        // create followed by one start command, as the system would do on startService.
        return Robolectric.buildService(MyServiceProcess.class).create().startCommand(0, 1).get();
    }

    private void sense(boolean covered) {
        // A reading of 0 counts as covered and 5 as uncovered.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {covered ? 0 : 5}).build());
    }

    private static void idleFor(long millis) {
        // Advances the looper clock by exactly millis and runs what falls due, so a delay can be
        // pinned between two idles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void coverModeLocksAfterTimeOutOffAndWakesAfterTimeOutOn() throws Exception {
        prefs().edit().putBoolean("optimizationCover", true).commit();
        MyServiceProcess service = startService();
        screenOn(true);
        sense(true);
        // Covered with the screen on, the lock must not come at 999 ms but must come at 1000 ms,
        // the full timeOutOff.
        idleFor(999);
        assertFalse(locked());
        idleFor(1);
        assertTrue(locked());

        screenOn(false);
        sense(false);
        // Uncovered with the screen off, the wake lock is held once the 200 ms timeOutOn has
        // passed.
        idleFor(200);
        assertTrue(service.wakeLock.isHeld());
        // Its release is awaited in real time, polling every 100 ms for up to 8 s.
        long until = System.nanoTime() + 8_000_000_000L;
        while (service.wakeLock.isHeld() && System.nanoTime() < until)
            Thread.sleep(100);
        assertFalse(service.wakeLock.isHeld());
    }

    @Test
    public void timeOutOffReadsOffAsSkipAndOtherTextAs500() {
        prefs().edit().putBoolean("optimizationCover", true).putString("timeOutOff", "off").commit();
        startService();
        screenOn(true);
        sense(true);
        // A timeOutOff of off must never lock, even after 10 s.
        idleFor(10_000);
        assertFalse(locked());

        // Changed while the service runs, so the service is expected to read the value at each
        // covering. Text that is not a number falls back to 500 ms: no lock at 499, a lock at 500.
        prefs().edit().putString("timeOutOff", "soon").commit();
        sense(true);
        idleFor(499);
        assertFalse(locked());
        idleFor(1);
        assertTrue(locked());
    }

    @Test
    public void waveModeWakesWhenCoveredWithTheScreenOff() {
        prefs().edit().putBoolean("optimizationNoneCover", true).commit();
        MyServiceProcess service = startService();
        // In wave mode, covering the sensor with the screen off wakes the screen after timeOutOn.
        screenOn(false);
        sense(true);
        idleFor(200);
        assertTrue(service.wakeLock.isHeld());
    }

    @Test
    public void pocketModeLocksUpsideDownAndKeepsTheScreenDark() {
        prefs().edit().putBoolean("optimizationPocket", true).commit();
        MyServiceProcess service = startService();
        screenOn(true);
        // 180 degrees is upside down; with the screen on, pocket mode locks at once, without
        // idling the looper.
        service.orientationListener.onOrientationChanged(180);
        assertTrue(locked());

        screenOn(false);
        // Afterwards turnScreenOn must leave the wake lock untaken, keeping the screen dark.
        MyServiceProcess.turnScreenOn(service);
        assertFalse(service.wakeLock.isHeld());
    }

    @Test
    public void pocketModeLocksAtOnceWhenCoveredUpsideDown() {
        prefs().edit().putBoolean("optimizationPocket", true).commit();
        MyServiceProcess service = startService();
        screenOn(false);
        // Upside down with the screen off does not lock. Covering later with the screen on locks
        // after idleFor(0), so no timeOut delay applies.
        service.orientationListener.onOrientationChanged(180);
        assertFalse(locked());
        screenOn(true);
        sense(true);
        idleFor(0);
        assertTrue(locked());
    }

    @Test
    public void noLockInLandscapeWhenDisabledThere() {
        prefs().edit().putBoolean("optimizationCover", true).putBoolean("disableInLandscape", true).commit();
        MyServiceProcess service = startService();
        // 90 degrees counts as landscape, where disableInLandscape blocks cover mode's lock even
        // after the full 1000 ms.
        service.orientationListener.onOrientationChanged(90);
        screenOn(true);
        sense(true);
        idleFor(1000);
        assertFalse(locked());
    }

    @Test
    public void orientationBands() {
        MyServiceProcess service = startService();
        // Expected bands: below 60 and from 300 up are portrait, 60 to 144 and 215 to 299
        // landscape, and 145 to 214 upside down. Each pair sits on both sides of a boundary; for
        // example, 144 is landscape and 145 upside down.
        int[] orientations = {0, 59, 60, 144, 145, 214, 215, 299, 300, 359};
        String[] expected = {"P", "P", "L", "L", "U", "U", "L", "L", "P", "P"};
        for (int i = 0; i < orientations.length; i++) {
            service.orientationListener.onOrientationChanged(orientations[i]);
            String state = service.landscape ? "L" : service.rotated180 ? "U" : "P";
            assertEquals("orientation " + orientations[i], expected[i], state);
        }
        service.orientationListener.onOrientationChanged(90);
        // -1 is the unknown reading and must keep the previous state, here landscape from 90.
        service.orientationListener.onOrientationChanged(-1);
        assertTrue("unknown keeps landscape", service.landscape);
    }

    @Test
    public void exceptListAppInFrontIsNotLockedOverAndOnlyCountedEntriesMatch() {
        // Only the first exceptListCount entries count. With a count of 1, exceptList1 is ignored,
        // so the game in front is still locked over, while the video app in exceptList0 is not.
        prefs().edit().putBoolean("optimizationCover", true).putBoolean("exceptListSwitch", true)
                .putInt("exceptListCount", 1).putString("exceptList0", "com.example.video")
                .putString("exceptList1", "com.example.game").commit();
        inFront("com.example.game");
        startService();
        screenOn(true);
        sense(true);
        idleFor(1000);
        assertTrue("an entry past exceptListCount does not count", locked());

        // Unlocks the keyguard so the second half can see whether a new lock happens.
        shadowOf((android.app.KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        inFront("com.example.video");
        sense(true);
        idleFor(1000);
        assertFalse(locked());
    }

    private View touchOverlay() {
        WindowManager windowManager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        // The service's touch overlay is expected to be the first window added in the test.
        return ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windowManager)).getViews().get(0);
    }

    private static void tap(View view, long downTime) {
        // ACTION_OUTSIDE at 0,0 with downTime as both down and event time, so the gap between two
        // downTime values is the tap interval.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
    }

    @Test
    public void doubleTapWithin250msOnHomeLocks() {
        prefs().edit().putBoolean("doubleTapTurnOff", true).commit();
        startService();
        View overlay = touchOverlay();
        // 1000 and 1300 are 300 ms apart, over the 250 ms window, so the second tap only opens a
        // new window.
        tap(overlay, 1000);
        tap(overlay, 1300);
        assertFalse("300 ms apart only restarts the window", locked());
        // 1550 is exactly 250 ms after 1300, and it locks, so a gap of 250 ms still counts.
        tap(overlay, 1550);
        assertTrue(locked());
    }

    @Test
    public void doubleTapSkipsWhileAChatHeadRunsOrAwayFromHome() {
        // None of three cases may lock, even with taps 100 ms apart. The first is a running
        // service of class com.example.chatheads.service.ChatHeadService, with executeApps on; the
        // second is a non-home app in front.
        prefs().edit().putBoolean("doubleTapTurnOff", true).putBoolean("executeApps", true).commit();
        startService();
        ActivityManager.RunningServiceInfo chatHead = new ActivityManager.RunningServiceInfo();
        chatHead.service = new ComponentName("com.example.chat", "com.example.chatheads.service.ChatHeadService");
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(chatHead));
        View overlay = touchOverlay();
        tap(overlay, 1000);
        tap(overlay, 1100);
        assertFalse(locked());

        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        inFront("com.example.browser");
        tap(overlay, 2000);
        tap(overlay, 2100);
        assertFalse(locked());

        // The third case: this package name begins with HOME's, so a prefix or substring match
        // would count it as home.
        inFront(HOME + "work");
        tap(overlay, 3000);
        tap(overlay, 3100);
        assertFalse("an app whose name holds the home app's is not home", locked());
    }

    /** the hour a number of hours from now; -1 lies before now and +1 after it, also around midnight */
    private static int hourFromNow(int hours) {
        // Not wrapped, so near midnight this can be -1, 24 or 25; the schedule check compares
        // against shutdownHour % 24.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + hours;
    }

    private static Intent alarm(boolean shutdown) {
        // extraSleepService true is the shutdown alarm and false the wakeup alarm.
        return new Intent(app(), MyServiceProcess.class).putExtra("extraSleepService", shutdown);
    }

    @Test
    public void scheduleSetsBothAlarmsThatTurnTheSwitchOffAndOn() {
        int shutdownHour = hourFromNow(1);
        // With both times ahead, ACTION_SET_SCHEDULE must schedule two alarms.
        prefs().edit().putInt("hourShutdown", shutdownHour).putInt("hourWakeup", hourFromNow(2)).commit();
        MyServiceProcess service = startService();
        service.onStartCommand(new Intent("android.intent.action.ACTION_SET_SCHEDULE"), 0, 2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        Calendar shutdown = Calendar.getInstance();
        // Index 0 is expected to be the shutdown alarm, set at its hour of the day.
        shutdown.setTimeInMillis(alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        assertEquals(shutdownHour % 24, shutdown.get(Calendar.HOUR_OF_DAY));

        // The shutdown alarm turns switchEnable off, and the wakeup alarm turns it back on.
        service.onStartCommand(alarm(true), 0, 3);
        assertFalse(prefs().getBoolean("switchEnable", true));
        service.onStartCommand(alarm(false), 0, 4);
        assertTrue(prefs().getBoolean("switchEnable", false));
    }

    @Test
    public void anAlarmTimeAlreadyPastIsSwallowedOnce() {
        // With the shutdown hour already past, the first shutdown alarm after scheduling leaves
        // the switch on, and the second one turns it off.
        prefs().edit().putInt("hourShutdown", hourFromNow(-1)).putInt("hourWakeup", hourFromNow(1)).commit();
        MyServiceProcess service = startService();
        service.onStartCommand(new Intent("android.intent.action.ACTION_SET_SCHEDULE"), 0, 2);
        service.onStartCommand(alarm(true), 0, 3);
        assertTrue("the shutdown time is already past", prefs().getBoolean("switchEnable", false));
        service.onStartCommand(alarm(true), 0, 4);
        assertFalse(prefs().getBoolean("switchEnable", true));
    }

    @Test
    public void bothAlarmTimesPastAreEachSwallowedWhenTheWakeupComesFirst() {
        // Both hours are past and the wakeup hour comes first; a shutdown alarm arriving after a
        // wakeup alarm is still ignored, so the switch stays on.
        prefs().edit().putInt("hourShutdown", hourFromNow(-1)).putInt("hourWakeup", hourFromNow(-2)).commit();
        MyServiceProcess service = startService();
        service.onStartCommand(new Intent("android.intent.action.ACTION_SET_SCHEDULE"), 0, 2);
        service.onStartCommand(alarm(false), 0, 3);
        service.onStartCommand(alarm(true), 0, 4);
        assertTrue(prefs().getBoolean("switchEnable", false));
    }

    @Test
    public void ringingPausesMonitoringAndWakesADarkScreenAndIdleResumes() {
        MyServiceProcess service = startService();
        screenOn(false);
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the call state on the shadow TelephonyManager notifies the listener the service
        // registered.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(service.paused);
        // Ringing must pause monitoring, take the wake lock exactly once to light the dark screen,
        // and drop the sensor listener.
        assertEquals(1, shadowOf(service.wakeLock).getTimesHeld());
        assertFalse(shadowOf(sensorManager).hasListener(service));

        // Going idle must unpause and register the sensor listener again.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(service.paused);
        assertTrue(shadowOf(sensorManager).hasListener(service));
    }

    @Test
    public void stopActionTurnsTheFeatureOffAndRestartStartsTheServiceAgain() throws Exception {
        MyServiceProcess service = startService();
        android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
        // With the feature on, onDestroy is expected to lead, once the looper is idled, to a new
        // start of MyServiceProcess.
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyServiceProcess.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // The Stop action clears switchEnable and stops both services, so the later onDestroy must
        // start nothing.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("switchEnable", true));
        assertEquals(MyServiceProcess.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(PowerHeadService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app()).getNextStartedService());
    }

    @Test
    public void soundAndVibrationBeforeEachLock() {
        prefs().edit().putBoolean("playSound", true).putBoolean("vibrate", true).commit();
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Every data source gets empty media info so the shadow player can prepare and start; the
        // create listener keeps the shadow of the player made.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        MyServiceProcess service = startService();
        // With playSound and vibrate on, a direct turnScreenOff must lock, start the player and
        // vibrate for 100 ms.
        MyServiceProcess.turnScreenOff(service);
        assertTrue(locked());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertEquals(100, shadowOf((android.os.Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void withoutAProximitySensorTheSwitchIsTurnedOff() {
        // With no proximity sensor, starting the service must turn the switch off and show the
        // not-supported toast.
        shadowOf(sensorManager).removeSensor(proximity);
        startService();
        assertFalse(prefs().getBoolean("switchEnable", true));
        assertEquals(app().getString(com.entertainmentscreen.sensorsforconver.R.string.do_not_support_proximity),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutDeviceAdminALockOpensMainActivity() {
        MyServiceProcess service = startService();
        ((android.app.admin.DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .removeActiveAdmin(new ComponentName(app(), com.solteno.sensorsforconver.TurnOffReceiver.class));
        MyServiceProcess.turnScreenOff(service);
        assertFalse(locked());
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
