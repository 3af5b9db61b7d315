package com.solteno.sensorsforconver;

import android.app.admin.DeviceAdminReceiver;

/**
 * the device admin whose force-lock policy lockNow needs
 */
public class TurnOffReceiver extends DeviceAdminReceiver {
}
