/*
 * Robolectric test that starts MainActivity from the package's launch intent. It checks that
 * SettingsFragment fills the content view with every expected preference key and that a device
 * admin request is sent. It then draws the window into a PNG.
 */
package com.solteno.sensorsforconver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceFragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Job 1, and the README's start command: launches the app as the launcher does and saves its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
public class MainActivityTest {
    /**
     * Every key must resolve to a preference in the fragment, so renaming a key the fragment uses
     * breaks this test.
     */
    static final String[] KEYS = {"switchEnable", "optimizationCover", "optimizationNoneCover", "listChooseMode",
            "showChatHead", "doubleTapTurnOff", "executeApps", "exceptList", "disableInLandscape",
            "optimizationPocket", "exceptListSwitch", "timeOutOn", "timeOutOff", "sleepTimeEnable",
            "chooseStartTime", "chooseStopTime", "doubleTap", "optimization", "exceptCategory", "advance",
            "timeOut", "sleep", "donate", "playSound", "vibrate"};

    @Test
    public void launchShowsSettingsAndAsksForDeviceAdmin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(SettingsFragment.class, fragment.getClass());
        // The key is the assertion message, so a failure names the missing preference.
        for (String key : KEYS)
            assertNotNull(key, fragment.findPreference(key));
        // No admin is granted here, so onCreate asks for one, and that request is the first
        // recorded activity start.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).getNextStartedActivity().getAction());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size fixed by the w400dp-h1600dp qualifier, after setup() has laid
        // the window out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
