/*
 * Robolectric tests that drive SettingsFragment through real preference clicks inside a launched
 * MainActivity. They check what the settings cause: services started and stopped, alarms
 * scheduled, dialogs and toasts shown, and values written to the default shared preferences. Each
 * test seeds preferences through DeviceSetup.prefs, then calls launch, which builds the activity,
 * fetches the fragment and clears the service starts made during launch. The helpers click a
 * preference, press a dialog button or pop the next started service, and each idles the main
 * looper so posted work has run before the assertions.
 */
package com.solteno.sensorsforconver;

import static com.solteno.services.DeviceSetup.app;
import static com.solteno.services.DeviceSetup.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.provider.Settings;

import com.entertainmentscreen.sensorsforconver.R;
import com.solteno.services.DeviceSetup;
import com.solteno.services.MyServiceProcess;
import com.solteno.services.PowerHeadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private SettingsFragment fragment;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // With the admin already active, onCreate makes no ACTION_ADD_DEVICE_ADMIN request that
        // would sit first in the started activities. The proximity sensor is needed because
        // MyServiceProcessTest shows the service turns the switch off without one.
        DeviceSetup.grantDeviceAdmin();
        DeviceSetup.addProximitySensor();
    }

    private void launch(boolean switchOn) {
        // commit stores switchEnable synchronously, before the activity and fragment read it.
        prefs().edit().putBoolean("switchEnable", switchOn).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        fragment = (SettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        idle();
        // Starts made while launching are dropped, so nextStartedService only returns starts the
        // test's own clicks cause.
        shadowOf(app()).clearStartedServices();
    }

    private static void idle() {
        // Runs everything due on the main looper, such as dialog shows and work posted by
        // preference changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T pref(String key) {
        // Unchecked cast to whatever type the caller assigns: a wrong type fails with
        // ClassCastException at the call site, and an unknown key gives null.
        return (T) fragment.findPreference(key);
    }

    private void click(String key) {
        // performClick with the screen routes the click as a tap would, so click listeners run and
        // two-state preferences toggle.
        pref(key).performClick(fragment.getPreferenceScreen());
        idle();
    }

    private static Intent nextStartedService() {
        // Each call removes and returns the oldest recorded start, or null once none is left.
        return shadowOf(app()).getNextStartedService();
    }

    /**
     * The newest dialog must be an AlertDialog; ProgressDialog and TimePickerDialog both extend
     * it, so their buttons work here too.
     */
    private static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void mainSwitchStartsForegroundMonitoringAndOffStopsBothServicesAndTheAlarm() {
        // With showChatHead on, switching on is expected to start PowerHeadService after
        // MyServiceProcess.
        prefs().edit().putBoolean("showChatHead", true).commit();
        launch(false);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        click("switchEnable");
        // The default of true makes this fail if the key was never written.
        assertFalse(prefs().getBoolean("disableSleepTimeByUser", true));
        Intent started = nextStartedService();
        assertEquals(MyServiceProcess.class.getName(), started.getComponent().getClassName());
        assertEquals(PowerHeadService.class.getName(), nextStartedService().getComponent().getClassName());
        // Switching on schedules exactly one alarm, and switching off must remove it again.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Robolectric does not run started services, so the recorded intent is replayed on a built
        // service to check its foreground notification and sensor registration.
        MyServiceProcess service = Robolectric.buildService(MyServiceProcess.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app().getString(R.string.stop), notification.actions[0].title);
        assertFalse(shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());

        click("switchEnable");
        // The default of false makes this fail if the key was not written back.
        assertTrue(prefs().getBoolean("disableSleepTimeByUser", false));
        // Stops are popped in order, so PowerHeadService must be stopped before MyServiceProcess.
        assertEquals(PowerHeadService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(MyServiceProcess.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void waveSwitchOpensTheAnimatedDialogAndTheCoverSwitchesStayExclusive() {
        launch(true);
        // Checking wave mode must uncheck cover mode and open a dialog whose animation is running.
        click("optimizationNoneCover");
        assertFalse(((TwoStatePreference) pref("optimizationCover")).isChecked());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The animation is reached through the static MainActivity.animationDrawable rather than
        // through the dialog's views.
        assertTrue(MainActivity.animationDrawable.isRunning());

        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // Cancelling must stop the animation as well as dismiss the dialog.
        assertFalse(MainActivity.animationDrawable.isRunning());

        click("optimizationCover");
        assertFalse(((TwoStatePreference) pref("optimizationNoneCover")).isChecked());
    }

    @Test
    public void pocketSwitchShowsItsToast() {
        launch(true);
        click("optimizationPocket");
        // Only the latest toast is compared, so any further toast from the click would fail this.
        assertEquals(app().getString(R.string.place_phone_to_pocket), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exceptSwitchWithoutUsageAccessAsksAndCancelUnchecksOrOkOpensTheSettings() {
        // Without usage access the except switch asks first. The negative button must leave it
        // unchecked, and the positive button opens the system usage access screen.
        DeviceSetup.usageAccess(false);
        launch(true);
        click("exceptListSwitch");
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((TwoStatePreference) pref("exceptListSwitch")).isChecked());

        click("exceptListSwitch");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void exceptSwitchWithUsageAccessLoadsLaunchableAppsAndSavesThePicks() throws Exception {
        DeviceSetup.usageAccess(true);
        // Installs two launchable packages labelled video and game, each resolving a launcher
        // intent, so they can appear in the except list.
        for (String name : new String[] {"video", "game"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example." + name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = name;
            shadowOf(app().getPackageManager()).installPackage(info);
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = info.packageName;
            launcher.activityInfo.name = info.packageName + ".Main";
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(info.packageName), launcher);
        }
        launch(true);
        click("exceptListSwitch");
        // A ProgressDialog shows while the app list is filled in the background.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        MultiSelectListPreference exceptList = pref("exceptList");
        // Polls for up to 100 × 50 ms = 5 s of real time until the entries appear, then idles so
        // the completion posted to the looper closes the progress dialog.
        for (int i = 0; i < 100 && exceptList.getEntryValues() == null; i++)
            Thread.sleep(50);
        idle();
        // Entry values hold package names and entries hold the labels.
        assertTrue(Arrays.asList(exceptList.getEntryValues()).containsAll(Arrays.asList("com.example.video", "com.example.game")));
        assertTrue(Arrays.asList(exceptList.getEntries()).contains("video"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Picks are expected to be stored as exceptListCount plus exceptList0, exceptList1 and so
        // on. Their order is not fixed, so the two stored names are compared as a set.
        exceptList.setValues(new HashSet<>(Arrays.asList("com.example.video", "com.example.game")));
        assertEquals(2, prefs().getInt("exceptListCount", 0));
        assertEquals(new HashSet<>(Arrays.asList("com.example.video", "com.example.game")),
                new HashSet<>(Arrays.asList(prefs().getString("exceptList0", ""), prefs().getString("exceptList1", ""))));
        exceptList.setValues(Collections.<String>emptySet());
        // The default of -1 shows that a count of 0 was actually written.
        assertEquals("clearing every pick clears the list", 0, prefs().getInt("exceptListCount", -1));
    }

    @Test
    public void doubleTapSwitchAddsAndRemovesTheTouchOverlay() {
        // Each click's started intent is handed by hand to a live service. Checking double tap
        // must add one window and enable executeApps; unchecking must remove the window.
        DeviceSetup.usageAccess(true);
        launch(true);
        MyServiceProcess service = Robolectric.buildService(MyServiceProcess.class).create().get();
        ShadowWindowManagerImpl windowManager = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        // Counts windows before the click so only the overlay's change is measured.
        int windows = windowManager.getViews().size();
        click("doubleTapTurnOff");
        assertTrue(pref("executeApps").isEnabled());
        service.onStartCommand(nextStartedService(), 0, 1);
        assertEquals(windows + 1, windowManager.getViews().size());

        click("doubleTapTurnOff");
        // startId 2 differs from the first call's 1, as a second real start would.
        service.onStartCommand(nextStartedService(), 0, 2);
        assertEquals(windows, windowManager.getViews().size());
    }

    @Test
    public void doubleTapTurnedOffWithTheExceptListOnStaysOffWhenTheScreenResumes() {
        DeviceSetup.usageAccess(true);
        // Double tap and the except list are seeded on; unchecking double tap and then pausing and
        // resuming must send a start whose EXTRA_DOUBLE_TAP_TURN_OFF is false.
        prefs().edit().putBoolean("doubleTapTurnOff", true).putBoolean("exceptListSwitch", true).commit();
        launch(true);
        click("doubleTapTurnOff");
        // Cleared after the click, so the next start seen is the one made on resume.
        shadowOf(app()).clearStartedServices();
        controller.pause().resume();
        // The default of true makes a missing extra fail.
        assertFalse(nextStartedService().getBooleanExtra("EXTRA_DOUBLE_TAP_TURN_OFF", true));
    }

    @Test
    public void powerHeadCheckboxStartsAndStopsPowerHeadService() {
        // Checking showChatHead starts PowerHeadService, and unchecking it stops it.
        launch(true);
        click("showChatHead");
        assertEquals(PowerHeadService.class.getName(), nextStartedService().getComponent().getClassName());
        click("showChatHead");
        assertEquals(PowerHeadService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void timeOutSummariesAndModePresets() {
        // Mode 2 is seeded so that a hand-edited time out can be seen resetting it to 0.
        prefs().edit().putString("listChooseMode", "2").commit();
        launch(true);
        ListPreference timeOutOn = pref("timeOutOn");
        ListPreference timeOutOff = pref("timeOutOff");
        ListPreference mode = pref("listChooseMode");
        timeOutOn.setValue("250");
        assertEquals("0", mode.getValue());
        // Summaries show milliseconds as seconds: 250 reads 0.25s, while off stays off.
        assertEquals(app().getString(R.string.time_out_on_summary) + " 0.25s", timeOutOn.getSummary());
        timeOutOff.setValue("off");
        assertEquals(app().getString(R.string.time_out_off_summary) + " off", timeOutOff.getSummary());

        // Mode 1 shows its toast and sets timeOutOff to 500, and mode 2 sets 3000 and checks
        // disableInLandscape. In both cases the preset's own writes must not reset the chosen mode
        // to 0.
        mode.setValue("1");
        assertEquals(app().getString(R.string.toast_choose_mode_optimize_notification), ShadowToast.getTextOfLatestToast());
        assertEquals("500", timeOutOff.getValue());
        assertEquals("the chosen mode stays", "1", mode.getValue());
        mode.setValue("2");
        assertEquals(app().getString(R.string.toast_choose_mode_optimize_game), ShadowToast.getTextOfLatestToast());
        assertEquals("3000", timeOutOff.getValue());
        assertTrue(((CheckBoxPreference) pref("disableInLandscape")).isChecked());
        assertEquals("2", mode.getValue());
    }

    @Test
    public void sleepSwitchEnablesThePickersAndAPickedTimeIsStoredShownAndScheduled() {
        launch(true);
        // The pickers stay disabled until sleepTimeEnable is checked, which sends
        // ACTION_SET_SCHEDULE.
        assertFalse(pref("chooseStartTime").isEnabled());
        click("sleepTimeEnable");
        assertTrue(pref("chooseStartTime").isEnabled());
        assertEquals("android.intent.action.ACTION_SET_SCHEDULE", nextStartedService().getAction());

        click("chooseStartTime");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The start picker is a TimeOutDialogFragment tagged timeOutOn, which makes it edit the
        // shutdown keys.
        assertNotNull(fragment.getFragmentManager().findFragmentByTag("timeOutOn"));
        // 22 is the shutdown default, since no hourShutdown was stored.
        assertEquals(22, shadowOf(picker).getHourOfDay());
        // Picking 6:05 must store hour 6 and minute 5, show 6:05 with the minute padded, and send
        // ACTION_SET_SCHEDULE again.
        picker.updateTime(6, 5);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, prefs().getInt("hourShutdown", 0));
        assertEquals(5, prefs().getInt("minuteShutdown", 0));
        assertEquals("6:05", pref("chooseStartTime").getSummary());
        assertEquals("android.intent.action.ACTION_SET_SCHEDULE", nextStartedService().getAction());
    }

    @Test
    public void donateOpensTheStorePage() {
        launch(true);
        click("donate");
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + app().getPackageName(), intent.getDataString());
    }
}
