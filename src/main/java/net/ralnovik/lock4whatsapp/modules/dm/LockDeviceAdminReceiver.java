package net.ralnovik.lock4whatsapp.modules.dm;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device administration, which keeps the app from being removed while it is turned on.
 */
public class LockDeviceAdminReceiver extends DeviceAdminReceiver {
}
