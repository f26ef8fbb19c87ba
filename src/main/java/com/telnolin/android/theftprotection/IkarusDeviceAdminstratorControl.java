/*
 * Static entry points that reject a null argument with a NullPointerException and then delegate
 * device-administrator queries and changes to the DeviceAdmin singleton. Both activation methods
 * call AdminReceiverManifestChecker.checkManifest before activating; the query and the removal do
 * not.
 */
package com.telnolin.android.theftprotection;

import android.app.Activity;
import android.content.Context;

import com.telnolin.android.internal.theftprotection.AdminReceiverManifestChecker;
import com.telnolin.android.internal.theftprotection.DeviceAdmin;

/**
 * This static final class controls whether the app is a device administrator.
 */
public final class IkarusDeviceAdminstratorControl {

	private IkarusDeviceAdminstratorControl() {
		// cannot be instantiated
	}

	public static boolean isAppDeviceAdministrator(final Context context) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		return DeviceAdmin.getInstance().isActive(context);
	}

	public static void setAppAsDeviceAdministrator(final Context context) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		AdminReceiverManifestChecker.checkManifest(context);
		DeviceAdmin.getInstance().activate(context);
	}

	/**
	 * Activity variant passes the caller's request code through to DeviceAdmin.activate.
	 */
	public static void setAppAsDeviceAdministrator(final Activity activity, final int addActiveAdminRequestCode) {
		if (activity == null) {
			throw new NullPointerException("activity cannot be null");
		}
		AdminReceiverManifestChecker.checkManifest(activity);
		DeviceAdmin.getInstance().activate(activity, addActiveAdminRequestCode);
	}

	public static void removeAppAsDeviceAdministrator(final Context context) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		DeviceAdmin.getInstance().deactivate(context);
	}
}
