/*
 * Binds the stored settings to the preference screen and turns changes into service commands.
 * onCreate looks up each preference by key, sets enabled states and summaries, and restarts the
 * background services the stored settings call for. onStart registers the fragment for shared
 * preference changes and attaches the listener classes, and onSharedPreferenceChanged then routes
 * each key to its action: starting or stopping services, showing dialogs or posting the load apps
 * message. onResume checks usage access again when the user comes back from system settings and
 * resumes the action that asked for it. The handler, the non-private preference fields and the app
 * lists are shared with those listener classes.
 */
package com.solteno.sensorsforconver;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.entertainmentscreen.sensorsforconver.R;
import com.solteno.services.MyServiceProcess;
import com.solteno.services.PowerHeadService;

import java.util.List;
import java.util.Set;

/**
 * Preference change listeners set in onStart run before a value is stored;
 * onSharedPreferenceChanged runs after, so the reads there see the new value.
 */
public final class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private AlertDialog noneCoverDialog;
    private AlertDialog conditionsDialog;

    /**
     * Built with LoadAppsHandler; sending loadAppsMessage to it shows the progress dialog and
     * starts the app list load.
     */
    Handler handler;
    /**
     * Message code 1, the only case LoadAppsHandler acts on.
     */
    private final int loadAppsMessage;

    /**
     * Fields without private are read or changed by the listener classes in this package.
     */
    SwitchPreference optimizationCoverPreference;
    SwitchPreference optimizationNoneCoverPreference;
    CheckBoxPreference optimizationPocketPreference;
    MultiSelectListPreference exceptListPreference;
    SwitchPreference exceptListSwitchPreference;
    private SwitchPreference switchEnablePreference;
    SwitchPreference doubleTapTurnOffPreference;
    private CheckBoxPreference executeAppsPreference;
    private CheckBoxPreference disableInLandscapePreference;
    private ListPreference timeOutOnPreference;
    private ListPreference timeOutOffPreference;
    private ListPreference chooseModePreference;
    private CheckBoxPreference showChatHeadPreference;
    private SwitchPreference sleepTimeEnablePreference;
    private Preference chooseStartTimePreference;
    private Preference chooseStopTimePreference;

    private PreferenceCategory doubleTapCategory;
    private PreferenceCategory optimizationCategory;
    private PreferenceCategory exceptCategory;
    private PreferenceCategory advanceCategory;
    private PreferenceCategory timeOutCategory;
    private PreferenceCategory sleepCategory;
    private Preference donatePreference;

    /**
     * Filled by LoadAppsTask as parallel lists, so label i belongs to package name i; they stay
     * set for the fragment's life, so later loads reuse them.
     */
    List<String> appLabels;
    List<String> appPackageNames;

    /**
     * set when the double tap switch changes and cleared when the except list switch changes;
     * onResume uses it to pick between passing the double tap switch on and loading apps
     */
    private boolean doubleTapChanged = false;
    /**
     * set while a mode writes its presets, so those writes don't put the mode back to the first entry
     */
    private boolean applyingMode = false;
    /**
     * A Handler made without a Looper uses the constructing thread's looper, so the fragment must
     * be created on a thread that has one.
     */
    public SettingsFragment() {
        this.loadAppsMessage = 1;
        this.handler = new Handler(new LoadAppsHandler(this));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before findPreference can return any of them.
        addPreferencesFromResource(R.xml.preference);

        PreferenceManager preferenceManager = getPreferenceManager();
        // Without a preference manager every field stays null, and the later null checks skip
        // their work.
        if (null == preferenceManager)
            return;
        // Keys must match the preference XML; a missing key gives null, and a preference of
        // another type throws ClassCastException at the cast.
        this.switchEnablePreference = (SwitchPreference) preferenceManager.findPreference("switchEnable");
        this.optimizationCoverPreference = (SwitchPreference) preferenceManager.findPreference("optimizationCover");
        this.optimizationNoneCoverPreference = (SwitchPreference) preferenceManager.findPreference("optimizationNoneCover");
        this.chooseModePreference = (ListPreference) preferenceManager.findPreference("listChooseMode");
        this.showChatHeadPreference = (CheckBoxPreference) preferenceManager.findPreference("showChatHead");
        this.doubleTapTurnOffPreference = (SwitchPreference) preferenceManager.findPreference("doubleTapTurnOff");
        this.executeAppsPreference = (CheckBoxPreference) preferenceManager.findPreference("executeApps");
        this.exceptListPreference = (MultiSelectListPreference) preferenceManager.findPreference("exceptList");
        this.disableInLandscapePreference = (CheckBoxPreference) preferenceManager.findPreference("disableInLandscape");
        this.optimizationPocketPreference = (CheckBoxPreference) preferenceManager.findPreference("optimizationPocket");
        this.exceptListSwitchPreference = (SwitchPreference) preferenceManager.findPreference("exceptListSwitch");
        this.timeOutOnPreference = (ListPreference) preferenceManager.findPreference("timeOutOn");
        this.timeOutOffPreference = (ListPreference) preferenceManager.findPreference("timeOutOff");
        this.sleepTimeEnablePreference = (SwitchPreference) preferenceManager.findPreference("sleepTimeEnable");
        this.chooseStartTimePreference = preferenceManager.findPreference("chooseStartTime");
        this.chooseStopTimePreference = preferenceManager.findPreference("chooseStopTime");

        this.doubleTapCategory = (PreferenceCategory) preferenceManager.findPreference("doubleTap");
        this.optimizationCategory = (PreferenceCategory) preferenceManager.findPreference("optimization");
        this.exceptCategory = (PreferenceCategory) preferenceManager.findPreference("exceptCategory");
        this.advanceCategory = (PreferenceCategory) preferenceManager.findPreference("advance");
        this.timeOutCategory = (PreferenceCategory) preferenceManager.findPreference("timeOut");
        this.sleepCategory = (PreferenceCategory) preferenceManager.findPreference("sleep");
        this.donatePreference = preferenceManager.findPreference("donate");

        //init main switch enable
        boolean enable = MainActivity.getBoolPreference("switchEnable");
        // setMainEnabled also checks the main switch to match the stored value.
        this.setMainEnabled(enable);
        setExceptListEnabled(MainActivity.getBoolPreference("exceptListSwitch"));
        this.updateTimeOutSummaries();
        setChooseTimeEnabled(MainActivity.getBoolPreference("sleepTimeEnable"));
        updateSleepTimeSummaries();
        // fall back to the activity's application context when none is set yet
        if (null == MainActivity.appContext && null != getActivity())
            MainActivity.appContext = getActivity().getApplicationContext();
        // Services are started here only while the main switch is on; turning it off in
        // onSharedPreferenceChanged stops them.
        if (null != MainActivity.appContext && enable) {
            if (MainActivity.getBoolPreference("showChatHead"))
                ensurePowerHeadRunning();
            // Double tap on goes through the usage access check; off still starts the service,
            // carrying false so the feature is off.
            if (MainActivity.getBoolPreference("doubleTapTurnOff"))
                this.enableDoubleTapTurnOff();
            else {
                Intent intent = new Intent(MainActivity.appContext, MyServiceProcess.class);
                intent.putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", false);
                MainActivity.appContext.startService(intent);
            }
            // Loads the app list so the except list has entries when it is opened.
            if (MainActivity.getBoolPreference("exceptListSwitch"))
                this.handler.sendEmptyMessage(this.loadAppsMessage);
        }
    }
    
    /**
     * Enables or disables every category below the main switch together; if any of them is missing
     * it changes nothing, so the screen is not left half enabled.
     */
    private void setMainEnabled(boolean status) {
        if (null == this.doubleTapCategory || null == this.optimizationCategory || null == this.exceptCategory || null == this.switchEnablePreference || null == this.advanceCategory 
                || null == this.timeOutCategory || null == this.sleepCategory)
            return;
        this.doubleTapCategory.setEnabled(status);
        this.switchEnablePreference.setChecked(status);
        this.optimizationCategory.setEnabled(status);
        this.exceptCategory.setEnabled(status);
        this.advanceCategory.setEnabled(status);
        this.timeOutCategory.setEnabled(status);
        this.sleepCategory.setEnabled(status);
    }
    
    
    
    /**
     * stores the selection as exceptListCount plus one key per entry; three packages write
     * exceptListCount = 3 and exceptList0, exceptList1, exceptList2; an empty array writes
     * exceptListCount = 0. A null array returns early and leaves the earlier entries
     */
    private static void saveExceptList(String[] exceptList) {
        if (null == exceptList)
            return;
        // Any exception ends the save quietly; keys already written stay written.
        try {
            MainActivity.setIntPreference("exceptListCount", exceptList.length);
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            int count = 0;
            // Keys are numbered in the set's iteration order, starting at exceptList0.
            for (String pkgName : exceptList) {
                String prefName = "exceptList" + count;
                editor.putString(prefName, pkgName);
                editor.apply();
                count++;
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Shows each time out in seconds using float division, so a stored 1500 reads as 1.5s; the
     * value 8668 shows the off text instead.
     */
    private void updateTimeOutSummaries() {
        if (null == this.timeOutOnPreference || null == this.timeOutOffPreference)
            return;
        // These reads only pick the branch; the summary text reads the value again.
        int timeOutOnValue = MainActivity.getIntPreference("timeOutOn");
        int timeOutOffValue = MainActivity.getIntPreference("timeOutOff");
        // 8668 marks a disabled time out
        if (timeOutOnValue != 8668)
            this.timeOutOnPreference.setSummary(getResources().getString(R.string.time_out_on_summary) +
                    " " + (MainActivity.getIntPreference("timeOutOn") / 1000f) + "s");
        else
            this.timeOutOnPreference.setSummary(getResources().getString(R.string.time_out_on_summary) +
                    " " + getString(R.string.time_out_on_off));
        if (timeOutOffValue != 8668)
            this.timeOutOffPreference.setSummary(getResources().getString(R.string.time_out_off_summary) +
                    " " + (MainActivity.getIntPreference("timeOutOff") / 1000f) + "s");
        else
            this.timeOutOffPreference.setSummary(getResources().getString(R.string.time_out_off_summary) +
                    " " + getString(R.string.time_out_on_off));
    }

    /**
     * Greys out the app picker while the except list switch is off.
     */
    private void setExceptListEnabled(boolean enable) {
        if (null == this.exceptListPreference)
            return;
        this.exceptListPreference.setEnabled(enable);
    }

    /**
     * Renders each time as hour:mm, padding minutes below 10 but not hours: hour 7 with minute 5
     * shows 7:05. With nothing stored, shutdown shows 22:00 and wakeup shows 23:00.
     */
    private void updateSleepTimeSummaries() {
        int minute = MainActivity.getIntPreferenceWithDefault(MainActivity.appContext, "minuteWakeup", 0);
        String strMinute = ((minute < 10) ? "0"+minute : String.valueOf(minute));
        int minuteShutdown = MainActivity.getIntPreferenceWithDefault(MainActivity.appContext, "minuteShutdown", 0);
        String strMinuteShutdown = ((minuteShutdown < 10) ? "0"+minuteShutdown : String.valueOf(minuteShutdown));
        // The stop preference shows the wakeup time and the start preference shows the shutdown
        // time.
        this.chooseStopTimePreference.setSummary(MainActivity.getIntPreferenceWithDefault(MainActivity.appContext, "hourWakeup", 23) + ":" + strMinute);
        this.chooseStartTimePreference.setSummary(MainActivity.getIntPreferenceWithDefault(MainActivity.appContext, "hourShutdown", 22) + ":" + strMinuteShutdown);
    }

    /**
     * Package-private so SleepTimeEnableChangeListener can switch the time pickers.
     */
    final void setChooseTimeEnabled(boolean enable) {
        if (null == this.chooseStartTimePreference || null == this.chooseStopTimePreference)
            return;
        this.chooseStartTimePreference.setEnabled(enable);
        this.chooseStopTimePreference.setEnabled(enable);
    }

    /**
     * Builds a new non-cancelable dialog on each call and keeps it in conditionsDialog for
     * onResume; OK opens the system usage access screen, cancel unchecks the features that need
     * it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showConditionsDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle(R.string.conditions_required_title);
            builder.setMessage(R.string.conditions_required_content);
            builder.setNegativeButton(android.R.string.cancel, new ConditionsCancelListener(this));
            builder.setPositiveButton(android.R.string.ok, new UsageAccessClickListener(this));
            this.conditionsDialog = builder.create();
            // Any exception is dropped, so no dialog is shown and conditionsDialog may keep an
            // earlier dialog.
            this.conditionsDialog.show();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Starts the service with double tap on, unless usage access is needed and missing; then only
     * the dialog is shown, and onResume sends the start once access is granted.
     */
    private boolean enableDoubleTapTurnOff() {
        // api 21 and above needs usage stats access
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            if (!hasUsageStatsPermission())
                this.showConditionsDialog();
            else {
                Intent intent = new Intent(MainActivity.appContext, MyServiceProcess.class);
                intent.putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", true);
                MainActivity.appContext.startService(intent);
            }
        } else {
            Intent intent = new Intent(MainActivity.appContext, MyServiceProcess.class);
            intent.putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", true);
            MainActivity.appContext.startService(intent);
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean hasUsageStatsPermission() {
        boolean granted = false;
        try {
            AppOpsManager appOps = (AppOpsManager) MainActivity.appContext.getSystemService(Context.APP_OPS_SERVICE);
            granted = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), MainActivity.appContext.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            granted = false;
        }
        return granted;
    }

    /**
     * Asks the service to set the sleep schedule again, but only while the sleep time switch is
     * on; with it off nothing is sent.
     */
    private static void applySleepSchedule() {
        if (!MainActivity.getBoolPreference("sleepTimeEnable"))
            return;
        Intent intent = new Intent(MainActivity.appContext, MyServiceProcess.class);
        intent.setAction("android.intent.action.ACTION_SET_SCHEDULE");
        MainActivity.appContext.startService(intent);
    }

    /**
     * Starts the head service only when no running service has its class name; static and
     * package-private so ChatHeadChangeListener can call it too.
     */
    static void ensurePowerHeadRunning() {
        if (MainActivity.appContext == null)
            return;
        boolean running = false;
        ActivityManager activityManager = (ActivityManager) MainActivity.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (null != activityManager) {
            for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(100)) {
                if (null != info && PowerHeadService.class.getName().equals(info.service.getClassName())) {
                    running = true;
                    break;
                }
            }
        }
        // Skipping the start when it is found keeps a second start request from reaching a running
        // service.
        if (!running)
            MainActivity.appContext.startService(new Intent(MainActivity.appContext, PowerHeadService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onStart; the listener stays registered while the fragment is
        // stopped.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on return from the usage access screen whenever double tap or the except list is
        // on, on API 21 and up.
        if ((MainActivity.getBoolPreference("doubleTapTurnOff") || 
                MainActivity.getBoolPreference("exceptListSwitch")) && 
                Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            // With access granted, the dialog is closed and the pending action resumes.
            if (hasUsageStatsPermission()) {
                if (conditionsDialog != null && conditionsDialog.isShowing())
                    conditionsDialog.dismiss();
                // doubleTapChanged tells which switch last asked: double tap sends its stored
                // state again, otherwise the except list loads its apps.
                if (this.doubleTapChanged) {
                    Intent intent = new Intent(MainActivity.appContext, MyServiceProcess.class);
                    intent.putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", MainActivity.getBoolPreference("doubleTapTurnOff"));
                    MainActivity.appContext.startService(intent);
                } else
                    this.handler.sendEmptyMessage(this.loadAppsMessage);
            } else if (conditionsDialog != null && !conditionsDialog.isShowing())
                this.showConditionsDialog();
        }
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key, which newer Android versions send when preferences are cleared, is ignored.
        if (null == key)
            return;
        if (key.equals("switchEnable")) {
            boolean enable = MainActivity.getBoolPreference("switchEnable");
            this.setMainEnabled(enable);
            // Turning on starts the main service through the alarm helper, brings back the head if
            // wanted and sets the sleep schedule; turning off stops the head, cancels alarms and
            // stops the main service.
            if (enable) {
                MainActivity.startServiceWithAlarm(MainActivity.appContext);
                if (MainActivity.getBoolPreference("showChatHead"))
                    ensurePowerHeadRunning();
                applySleepSchedule();
            } else {
                if (MainActivity.getBoolPreference("showChatHead")) {
                    MainActivity.appContext.stopService(new Intent(MainActivity.appContext, PowerHeadService.class));
                }
                MainActivity.cancelAlarms();
                MainActivity.appContext.stopService(new Intent(MainActivity.appContext, MyServiceProcess.class));
            }
        } else if (key.equals("doubleTapTurnOff")) {
            // Without an app context nothing happens, not even the doubleTapChanged flag.
            if (null != MainActivity.appContext) {
                // Marks double tap as the pending feature for onResume.
                doubleTapChanged = true;
                boolean enable = MainActivity.getBoolPreference("doubleTapTurnOff");
                if (enable) {
                    // The execute apps checkbox is usable only while double tap is on.
                    this.executeAppsPreference.setEnabled(true);
                    enableDoubleTapTurnOff();
                } else {
                    this.executeAppsPreference.setEnabled(false);
                    Intent intent = new Intent(MainActivity.appContext, MyServiceProcess.class);
                    intent.putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", false);
                    MainActivity.appContext.startService(intent);
                }
            }
        } else if (key.equals("optimizationNoneCover")) {
            // Only turning none cover on shows the dialog; turning it off does nothing here.
            if (MainActivity.getBoolPreference("optimizationNoneCover")) {
                // Both exceptions and OutOfMemoryError are caught, so a failure leaves the switch
                // on with no dialog shown.
                try {
                    AlertDialog.Builder builder;
                    // The dialog and its animation are built once and then reused; later checks
                    // only show it again.
                    if (null == noneCoverDialog) {
                        builder = new AlertDialog.Builder(getActivity());
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        builder.setTitle(R.string.optimization_none_cover_title);
                        View view = inflater.inflate(R.layout.popup_none_cover, null);
                        builder
                            .setView(view)
                            .setNegativeButton(android.R.string.cancel, new NoneCoverCancelListener(this));
                        if (null != view) {
                            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                            if (null != imageView) {
                                imageView.setBackgroundResource(R.drawable.none_cover_anim);
                                // The animation-list background is an AnimationDrawable, kept on
                                // MainActivity so NoneCoverCancelListener can stop it.
                                MainActivity.animationDrawable = (AnimationDrawable) imageView.getBackground();
                                if (null != MainActivity.animationDrawable)
                                    MainActivity.animationDrawable.start();
                            }
                        }
                        noneCoverDialog = builder.create();
                    }
                    if (!noneCoverDialog.isShowing())
                        noneCoverDialog.show();
                } catch (Exception e) {
                    // ignored
                } catch (OutOfMemoryError e) {
                    // ignored
                }
            }
        } else if (key.equals("optimizationPocket")) {
            // A toast asks the user to put the phone in a pocket when the pocket checkbox is
            // turned on.
            if (MainActivity.appContext != null && MainActivity.getBoolPreference("optimizationPocket"))
                Toast.makeText(MainActivity.appContext, getString(R.string.place_phone_to_pocket), Toast.LENGTH_LONG).show();
        } else if (key.equals("exceptListSwitch")) {
            // Marks the except list as the pending feature for onResume.
            this.doubleTapChanged = false;
            boolean enable = MainActivity.getBoolPreference("exceptListSwitch");
            setExceptListEnabled(enable);
            // Turning the switch off only disables the picker; the stored selection is kept.
            if (enable) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                    if (!hasUsageStatsPermission())
                        this.showConditionsDialog();
                    else
                        this.handler.sendEmptyMessage(this.loadAppsMessage);
                } else
                    this.handler.sendEmptyMessage(this.loadAppsMessage);
            }
        } else if (key.equals("exceptList")) {
            if (null != sharedPreferences) {
                // The selected package names come from the MultiSelectListPreference and are
                // copied to numbered keys by saveExceptList.
                Set<String> selections = sharedPreferences.getStringSet("exceptList", null);
                // an empty selection is saved as a count of 0, so no app stays excepted
                if (selections == null)
                    return;
                String[] selectionsArray = selections.toArray(new String[selections.size()]);
                saveExceptList(selectionsArray);
            }
        } else if (key.equals("listChooseMode")) {
            // Mode 1 sets the off time out to its third entry; mode 2 sets it to the seventh entry
            // and turns on disable in landscape; other values only clear the flag again.
            applyingMode = true;
            if (chooseModePreference.getValue().equals("1")) {
                Toast.makeText(MainActivity.appContext, getString(R.string.toast_choose_mode_optimize_notification), Toast.LENGTH_LONG).show();
                timeOutOffPreference.setValueIndex(2);
            } else if (chooseModePreference.getValue().equals("2")) {
                Toast.makeText(MainActivity.appContext, getString(R.string.toast_choose_mode_optimize_game), Toast.LENGTH_LONG).show();
                timeOutOffPreference.setValueIndex(6);
                disableInLandscapePreference.setChecked(true);
            }
            applyingMode = false;
        } else if (key.equals("disableInLandscape")) {
            // Only a change made outside a mode resets the mode to index 0.
            if (!applyingMode)
                chooseModePreference.setValueIndex(0);
        } else if (key.equals("timeOutOff") || key.equals("timeOutOn")) {
            if (!applyingMode)
                chooseModePreference.setValueIndex(0);
            // Summaries are refreshed after either change, including those made by a mode.
            updateTimeOutSummaries();
        } else if (key.equals("hourShutdown") || key.equals("hourWakeup")
                || key.equals("minuteShutdown") || key.equals("minuteWakeup")) {
            // Any of the four time parts refreshes both summaries and asks the service to
            // reschedule; unlike applySleepSchedule, this runs even while the sleep switch is off.
            updateSleepTimeSummaries();
            Intent intent = new Intent(MainActivity.appContext, MyServiceProcess.class);
            intent.setAction("android.intent.action.ACTION_SET_SCHEDULE");
            MainActivity.appContext.startService(intent);
        } else if (key.equals("sleepTimeEnable")) {
            // Turning the switch off sends nothing here; SleepTimeEnableChangeListener enables or
            // disables the time pickers.
            applySleepSchedule();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on every start and removed only in onDestroy.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        if (null != this.switchEnablePreference)
            this.switchEnablePreference.setOnPreferenceChangeListener(new SwitchEnableChangeListener(this));
        
        // The cover listeners are set only when all three exist, since
        // OptimizationCoverChangeListener changes the pocket checkbox too.
        if (null != this.optimizationCoverPreference && 
                null != this.optimizationNoneCoverPreference && 
                null != this.optimizationPocketPreference) {
            this.optimizationCoverPreference.setOnPreferenceChangeListener(new OptimizationCoverChangeListener(this));
            this.optimizationNoneCoverPreference.setOnPreferenceChangeListener(new OptimizationNoneCoverChangeListener(this));
        }

        if (null != this.showChatHeadPreference)
            this.showChatHeadPreference.setOnPreferenceChangeListener(new ChatHeadChangeListener(this));

        if (null != this.sleepTimeEnablePreference)
            this.sleepTimeEnablePreference.setOnPreferenceChangeListener(new SleepTimeEnableChangeListener(this));

        // The start time preference opens the dialog tagged timeOutOn and the stop time preference
        // the one tagged timeOutOff.
        if (null != this.chooseStartTimePreference && null != this.chooseStopTimePreference) {
            this.chooseStartTimePreference.setOnPreferenceClickListener(new TimeOutOnClickListener(this));
            this.chooseStopTimePreference.setOnPreferenceClickListener(new TimeOutOffClickListener(this));
        }

        if (null != this.donatePreference)
            this.donatePreference.setOnPreferenceClickListener(new DonateClickListener(this));
    }
}
