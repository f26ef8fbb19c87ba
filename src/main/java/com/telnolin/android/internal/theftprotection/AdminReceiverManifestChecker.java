/*
 * Verifies at runtime that the app's own manifest declares the device-admin receiver as required.
 * checkManifest first scans the package's receivers for the receiver class and requires it to be
 * guarded by the BIND_DEVICE_ADMIN permission, throwing ManifestRequirementsNotMetException
 * otherwise. It then looks up the policy XML resource, where a missing file is only logged and
 * does not fail the check.
 */
package com.telnolin.android.internal.theftprotection;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import com.telnolin.android.internal.utils.CommonManifestChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.theftprotection.IkarusAdminReceiver;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

public final class AdminReceiverManifestChecker {

	private AdminReceiverManifestChecker() {
		// Don't construct
	}

	/**
	 * The search stops at the first receiver whose class name matches, so only that declaration's
	 * permission is checked; a missing permission and a different permission both throw.
	 */
	private static void checkDeviceAdminDeclaration(final Context context) {
		final PackageInfo packageInfo = CommonManifestChecker
				.getOwnPackageInfo(context);
		boolean found = false;
		if (packageInfo.receivers != null) {
			for (final ActivityInfo activity : packageInfo.receivers) {
				if (activity.name.equals(IkarusAdminReceiver.class.getName())) {
					found = true;
					if ((activity.permission == null)
							|| !activity.permission
									.equals(android.Manifest.permission.BIND_DEVICE_ADMIN)) {
						throw new ManifestRequirementsNotMetException(
								IkarusAdminReceiver.class.getName()
										+ " declared, but without android:permission set to \""
										+ android.Manifest.permission.BIND_DEVICE_ADMIN
										+ "\"");
					}
					break;
				}
			}
		}
		if (!found) {
			throw new ManifestRequirementsNotMetException(
					IkarusAdminReceiver.class.getName() + " not declared");
		}
	}

	private static void checkXmlFile(final Context context) {
		final int resourceId = context.getResources().getIdentifier(
				"ikarus_admin_policy", "xml", context.getPackageName());
		// getIdentifier returns 0 when no resource of that name and type exists; this case only
		// logs, so checkManifest still returns normally.
		if (resourceId == 0) {
			Log.e("res/xml/ikarus_admin_policy.xml not found");
		}
	}

	public static void checkManifest(final Context context) {
		checkDeviceAdminDeclaration(context);
		checkXmlFile(context);
	}
}
