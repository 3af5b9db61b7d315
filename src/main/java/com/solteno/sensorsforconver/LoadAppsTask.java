/*
 * Builds, on a worker thread, the list of launchable installed apps and binds it to the fragment's
 * except list, with labels as entries and package names as values, then closes the progress
 * dialog. The lists live on the fragment and are kept between runs, so the package scan runs only
 * when either list is null or empty. Labels and package names stay index-aligned because each
 * matching package appends to both lists together.
 */
package com.solteno.sensorsforconver;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

final class LoadAppsTask implements Runnable {
    final SettingsFragment settingsFragment;
    final ProgressDialog progressDialog;

    LoadAppsTask(SettingsFragment fragment, ProgressDialog progressDialog) {
        this.settingsFragment = fragment;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        // Cached lists are reused, so a later run only binds them to the preference again.
        if (null == this.settingsFragment.appLabels || this.settingsFragment.appLabels.isEmpty() || null == this.settingsFragment.appPackageNames || this.settingsFragment.appPackageNames.isEmpty()) {
            this.settingsFragment.appLabels = new ArrayList<String>();
            this.settingsFragment.appPackageNames = new ArrayList<String>();
            PackageManager packageManager = MainActivity.appContext.getPackageManager();
            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo packageInfo = packageInfos.get(i);
                // Only packages with a launch intent are listed, so packages with nothing to open
                // are skipped.
                if (null != packageInfo && packageManager.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                    this.settingsFragment.appLabels.add(packageInfo.applicationInfo.loadLabel(packageManager).toString());
                    this.settingsFragment.appPackageNames.add(packageInfo.packageName);
                }
            }
        }

        if (null != this.settingsFragment.exceptListPreference && null != this.settingsFragment.appLabels && 
                null != this.settingsFragment.appPackageNames) {
            // Both arrays come from same-order lists, so the label at entry i names the package at
            // value i.
            this.settingsFragment.exceptListPreference
                    .setEntries(this.settingsFragment.appLabels.toArray(new CharSequence[this.settingsFragment.appLabels.size()]));
            this.settingsFragment.exceptListPreference
                    .setEntryValues(this.settingsFragment.appPackageNames.toArray(new CharSequence[this.settingsFragment.appPackageNames.size()]));
        }
        // Dismissed after binding, so the dialog covers the whole load.
        this.progressDialog.dismiss();
    }
}
