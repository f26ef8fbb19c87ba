package com.telnolin.android.theftprotection;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnolin.android.internal.theftprotection.DeviceAdmin;
import com.telnolin.android.internal.utils.Log;

/**
 * This is the receiver class of Basic Ikarus Mobile Security that serves the only purpose of
 * receiving admin status change events and recording the resulting admin status.
 */
public final class IkarusAdminReceiver extends DeviceAdminReceiver {

	/*
	 * Android internal override is called, do not mess with it.
	 */
	@Override
	public void onEnabled(final Context context, final Intent intent) {
		// The system calls this once device-admin rights are granted. The new state is recorded in
		// the DeviceAdmin singleton so that later queries see it.
		DeviceAdmin.getInstance().setActive(true);
		Log.i("onEnabled");
	}

	/*
	 * Android internal override is called, do not mess with it.
	 */
	@Override
	public void onDisabled(final Context context, final Intent intent) {
		// Counterpart of onEnabled. It runs once device-admin rights are revoked and clears the
		// recorded state.
		DeviceAdmin.getInstance().setActive(false);
		Log.i("onDisabled");
	}

	/*
	 * Android internal override is called, do not mess with it.
	 */
	@Override
	public void onPasswordChanged(final Context context, final Intent intent) {
		// intentionally does nothing
	}

}
