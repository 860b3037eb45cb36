package com.VelriRen.security.app.lock.reciver;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device administration keeps the app from being uninstalled while it is active.
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
