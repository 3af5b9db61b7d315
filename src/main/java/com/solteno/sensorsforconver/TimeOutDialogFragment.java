/*
 * Shows a time picker for one of the two stored sleep schedule times and writes the picked hour
 * and minute back as int preferences. The fragment's tag chooses which pair of keys is read and
 * written.
 */
package com.solteno.sensorsforconver;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * time picker for the sleep schedule: tagged timeOutOn it edits the shutdown time, tagged
 * timeOutOff the wakeup time; SettingsFragment sees the stored values change
 */
public class TimeOutDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private String keySuffix() {
        // Any other tag, null included, falls to Wakeup, giving hourWakeup and minuteWakeup.
        return "timeOutOn".equals(getTag()) ? "Shutdown" : "Wakeup";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String suffix = keySuffix();
        // With nothing stored, shutdown opens at 22:00 and wakeup at 23:00.
        int hour = MainActivity.getIntPreferenceWithDefault(getActivity(), "hour" + suffix,
                suffix.equals("Shutdown") ? 22 : 23);
        int minute = MainActivity.getIntPreferenceWithDefault(getActivity(), "minute" + suffix, 0);
        // The 12- or 24-hour display follows the device setting.
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        String suffix = keySuffix();
        // Writes through MainActivity.prefs, which only MainActivity.onCreate sets, so the
        // activity must have been created in this process first.
        MainActivity.setIntPreference("hour" + suffix, hourOfDay);
        MainActivity.setIntPreference("minute" + suffix, minute);
    }
}
