package com.telnolin.android.privacycontrol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.util.SortedSet;
import java.util.TreeSet;

public final class IkarusAppPermissionRetriever {

	private static void checkAppInstalled(final Context context, final String appPackageName) throws NameNotFoundException {

		/*
		 * Throws an exception if the app is not installed.
		 */
		final PackageManager packageManager = context.getApplicationContext().getPackageManager();
		// The result is discarded. The call exists only so that a missing package throws
		// NameNotFoundException before any permission is checked.
		packageManager.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES);
	}

	/**
	 * Get all permissions that have been granted to the specified app (by its app package name).
	 * 
	 * @param context Activity or application context; must not be {@code null}
	 * @param appPackageName The permissions of the app with this app package name are retrieved; must not be {@code null}
	 * @return All permissions that have been granted to the specified app
	 * @throws NameNotFoundException
	 *             If there is no app with the specified app package name installed on the device
	 */
	public static SortedSet<String> retrieveAppPermissions(final Context context, final String appPackageName) throws NameNotFoundException {

		if (null == context) {
			throw new NullPointerException("context cannot be null"); //$NON-NLS-1$
		}

		if (null == appPackageName) {
			throw new NullPointerException("appPackageName cannot be null"); //$NON-NLS-1$
		}

		// Must come before the loop. Without it, an unknown package would give an empty set
		// instead of an exception.
		IkarusAppPermissionRetriever.checkAppInstalled(context, appPackageName);

		final SortedSet<String> grantedPermissions = new TreeSet<String>();

		// Only permissions known to AllSystemPermissions are tested, so ungrouped ones are never
		// reported. The TreeSet keeps the result in alphabetical order.
		for (final String perm : AllSystemPermissions.get(context)) {
			final PackageManager pm = context.getApplicationContext().getPackageManager();
			if (PackageManager.PERMISSION_GRANTED == pm.checkPermission(perm, appPackageName)) {
				grantedPermissions.add(perm);
			}
		}

		return grantedPermissions;
	}
	private IkarusAppPermissionRetriever() {
	}
}
