/*
 * Shared helpers for the manifest checks. getOwnPackageInfo loads the app's own PackageInfo with
 * its activities, receivers and services, including disabled ones, and returns null after logging
 * when the package cannot be found; hasApplicationSubclass inspects such a result.
 */
package com.telnolin.android.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class CommonManifestChecker {

	private CommonManifestChecker() {
		// Don't construct
	}

	public static PackageInfo getOwnPackageInfo(final Context context) {
		assert context != null;
		final Context applicationContext = context.getApplicationContext();
		PackageInfo packageInfo;
		try {
			@SuppressWarnings("deprecation")
			final int flags = PackageManager.GET_ACTIVITIES
					| PackageManager.GET_RECEIVERS
					| PackageManager.GET_SERVICES
					| PackageManager.GET_DISABLED_COMPONENTS;
			packageInfo = applicationContext.getPackageManager().getPackageInfo(
					context.getPackageName(), flags);
		} catch (final PackageManager.NameNotFoundException e) {
			Log.e("Fatal error, own app not found", e);
			packageInfo = null;
		}
		return packageInfo;
	}

	/**
	 * True when the manifest's application tag names a class, which then is the subclass.
	 */
	public static boolean hasApplicationSubclass(final PackageInfo packageInfo) {
		return packageInfo.applicationInfo != null && packageInfo.applicationInfo.className != null;
	}
}
