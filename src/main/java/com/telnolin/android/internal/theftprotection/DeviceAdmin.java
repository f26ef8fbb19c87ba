/*
 * Wraps DevicePolicyManager calls for the app's admin receiver component: asking whether it is
 * active, removing it, opening the system screen to enable it, and wiping the device. One shared
 * instance caches the active flag. isActive queries the system only while that cache is null, and
 * afterwards returns the cached value until setActive overwrites it, so code that learns of enable
 * or disable events must call setActive to keep the flag current.
 */
package com.telnolin.android.internal.theftprotection;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.theftprotection.IkarusAdminReceiver;

public final class DeviceAdmin {

	// Singleton stuff
	private static final DeviceAdmin INSTANCE = new DeviceAdmin();

	public static DeviceAdmin getInstance() {
		return INSTANCE;
	}

	/**
	 * Null means the status has not been read yet, which is why this is a Boolean rather than a
	 * boolean.
	 */
	private Boolean isActive = null;

	private DeviceAdmin() {
		// Don't construct
	}

	public void setActive(final boolean newValue) {
		isActive = newValue;
	}

	private void readDeviceAdminStatus(final Context context) {
		assert context != null;
		final ComponentName componentName = new ComponentName(context,
				IkarusAdminReceiver.class);
		final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
				.getApplicationContext().getSystemService(
						Context.DEVICE_POLICY_SERVICE);
		final boolean deviceAdminStatus = devicePolicyManager
				.isAdminActive(componentName);
		setActive(deviceAdminStatus);
	}

	public boolean isActive(final Context context) {
		assert context != null;
		// The unboxing in the return relies on readDeviceAdminStatus having stored a non-null
		// value on the first call.
		if (isActive == null) {
			readDeviceAdminStatus(context);
		}
		return isActive;
	}

	public void deactivate(final Context context) {
		assert context != null;
		final ComponentName componentName = new ComponentName(context,
				IkarusAdminReceiver.class);
		final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
				.getApplicationContext().getSystemService(
						Context.DEVICE_POLICY_SERVICE);
		devicePolicyManager.removeActiveAdmin(componentName);
	}

	public void activate(final Context context) {
		assert context != null;

		// The intent only shows the system prompt asking the user to grant admin rights; this
		// overload gets no result back, so the cached flag is not updated here.
		final ComponentName componentName = new ComponentName(context
				.getApplicationContext(), IkarusAdminReceiver.class);
		final Intent intent = new Intent(
				DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
		context.startActivity(intent);
		Log.i("Started activity for result");
	}

	public void activate(final Activity activity, final int requestCode) {
		assert activity != null;

		final ComponentName componentName = new ComponentName(activity
				.getApplicationContext(), IkarusAdminReceiver.class);
		final Intent intent = new Intent(
				DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
		// The user's choice arrives in the activity's onActivityResult with this requestCode,
		// where the caller can pass it to setActive.
		activity.startActivityForResult(intent, requestCode);
		Log.i("Started activity for result");
	}

	public void wipeData(final Context context) throws SecurityException {
		final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
				.getApplicationContext().getSystemService(
						Context.DEVICE_POLICY_SERVICE);
		// A flags value of 0 requests a plain wipe with no extra options; the platform throws
		// SecurityException when the app is not an active admin allowed to wipe.
		devicePolicyManager.wipeData(0);
	}
}
