/*
 * Robolectric tests that start PowerHeadService, send synthetic touch events to its floating icon
 * and check the outcome. Both tests go through the same helpers: startService creates and starts
 * the service, and touch dispatches one event to its icon view. The first test grants device admin
 * and expects a still tap to lock. The second grants nothing and expects a drag to move the icon
 * and the release to open MainActivity.
 */
package com.solteno.services;

import static com.solteno.services.DeviceSetup.app;
import static com.solteno.services.DeviceSetup.locked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.solteno.sensorsforconver.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PowerHeadServiceTest {

    private static PowerHeadService startService() {
        // startCommand is called after create, so onStartCommand runs before the instance is
        // returned.
        return Robolectric.buildService(PowerHeadService.class).create().startCommand(0, 1).get();
    }

    private static void touch(PowerHeadService service, int action, float x) {
        // Only the action and x vary; y stays at 500 and both times are 0.
        service.iconView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 500, 0));
    }

    @Test
    public void aShortTapOnTheTranslucentIconLocks() {
        // This runs before startService, so admin is already granted when the service starts.
        DeviceSetup.grantDeviceAdmin();
        PowerHeadService service = startService();
        WindowManager windowManager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        // The icon view must have been added to the window manager, which the Robolectric shadow
        // records.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(service.iconView));
        assertEquals(80, service.iconView.getImageAlpha());
        // Down and up share x = 500, so the icon never moves and the gesture counts as a tap.
        touch(service, MotionEvent.ACTION_DOWN, 500);
        touch(service, MotionEvent.ACTION_UP, 500);
        assertTrue(locked());
    }

    @Test
    public void aDragMovesTheIconAndATapWithoutDeviceAdminOpensMainActivity() {
        PowerHeadService service = startService();
        touch(service, MotionEvent.ACTION_DOWN, 500);
        // Moving from x 500 to 560 should shift layoutParams.x by 60.
        touch(service, MotionEvent.ACTION_MOVE, 560);
        assertEquals(60, service.layoutParams.x);

        // No admin was granted here, so the release must not lock; it should start MainActivity
        // instead.
        touch(service, MotionEvent.ACTION_UP, 560);
        assertFalse(locked());
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
