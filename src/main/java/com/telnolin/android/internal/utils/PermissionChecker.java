/*
 * Asks the package manager whether the app itself holds a permission, answering true when the
 * lookup throws, so a failed query does not block callers such as the manifest checks.
 */
package com.telnolin.android.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecker {

	private PermissionChecker() {
		// Don't construct
	}

	public static boolean hasOwnAppPermission(final Context context,
			final String permission) {
		assert context != null;
		assert permission != null;
		// This default is what the method returns on the exception path.
		boolean result = true;
		try {
			result = context.getPackageManager().checkPermission(permission,
					context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		} catch (final Exception e) {
			Log.e("Cannot find out whether app has permission, will assume true",
					e);
		}
		return result;
	}
}
