/*
 * Checks that the manifest and the granted permissions meet the lock screen's needs. checkManifest
 * requires five permissions in a fixed order, then checks the lock screen activity's declaration,
 * then runs the admin receiver check. The first unmet requirement ends the run with a
 * ManifestRequirementsNotMetException that names it, so later requirements are not reported until
 * earlier ones pass.
 */
package com.telnolin.android.internal.theftprotection;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import com.telnolin.android.internal.utils.CommonManifestChecker;
import com.telnolin.android.internal.utils.PermissionChecker;
import com.telnolin.android.theftprotection.IkarusLockScreen;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

public final class LockScreenManifestChecker {

	private LockScreenManifestChecker() {
		// Don't construct
	}

	/**
	 * hasOwnAppPermission reports true when the lookup itself fails, so only a definite denial
	 * throws; the exception message is just the permission name.
	 */
	private static void checkPermission(final Context context,
			final String permission) {
		if (!PermissionChecker.hasOwnAppPermission(context, permission)) {
			throw new ManifestRequirementsNotMetException(permission);
		}
	}

	/**
	 * The activity must be declared disabled, use singleTask launch mode, set a theme, and have an
	 * intent filter that makes it resolvable as a home screen; each rule throws with its own
	 * message.
	 */
	private static void checkCorrectManifestDeclaration(final Context context) {
		final PackageInfo packageInfo = CommonManifestChecker
				.getOwnPackageInfo(context);
		boolean addressedLockScreen = false;
		if (packageInfo.activities != null) {
			for (final ActivityInfo activity : packageInfo.activities) {
				if (activity == null) {
					continue;
				}
				if (activity.name.equals(IkarusLockScreen.class.getName())) {
					addressedLockScreen = true;
					if (activity.enabled) {
						throw new ManifestRequirementsNotMetException(
								IkarusLockScreen.class.getName()
										+ " declared, but android:enabled not set to \"false\"");
					}
					if (activity.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
						throw new ManifestRequirementsNotMetException(
								IkarusLockScreen.class.getName()
										+ " declared, but android:launchMode not set to \"singleTask\"");
					}
					// A theme of 0 means no android:theme was resolved for the activity.
					if (activity.theme == 0) {
						throw new ManifestRequirementsNotMetException(
								IkarusLockScreen.class.getName()
										+ " declared, but android:theme not set");
					}
					boolean hasCorrectFilters = false;
					// Builds the MAIN intent with HOME and DEFAULT categories that a launcher
					// receives; the filter counts as correct only if the package manager resolves
					// this intent to the lock screen class.
					final Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The lock screen is declared disabled, so disabled components must be included
					@SuppressWarnings("deprecation")
					final List<ResolveInfo> activities = context
							.getPackageManager().queryIntentActivities(intent,
									PackageManager.GET_DISABLED_COMPONENTS);
					// The results include other apps' home activities, so only a match by class
					// name sets the flag.
					for (final ResolveInfo resolveInfo : activities) {
						if ((resolveInfo.activityInfo != null)
								&& resolveInfo.activityInfo.name
										.equals(IkarusLockScreen.class.getName())) {
							hasCorrectFilters = true;
						}
					}
					if (!hasCorrectFilters) {
						throw new ManifestRequirementsNotMetException(
								IkarusLockScreen.class.getName()
										+ " declared, but not with correct <intent-filter>");
					}
					break;
				}
			}
		}
		// Also reached when packageInfo.activities is null, which is reported as not declared.
		if (!addressedLockScreen) {
			throw new ManifestRequirementsNotMetException(
					IkarusLockScreen.class.getName() + " not declared");
		}
	}

	public static void checkManifest(final Context context) {
		checkPermission(context, android.Manifest.permission.DISABLE_KEYGUARD);
		checkPermission(context, android.Manifest.permission.GET_TASKS);
		checkPermission(context, android.Manifest.permission.READ_PHONE_STATE);
		checkPermission(context, android.Manifest.permission.SYSTEM_ALERT_WINDOW);
		checkPermission(context, android.Manifest.permission.WAKE_LOCK);
		checkCorrectManifestDeclaration(context);
		AdminReceiverManifestChecker.checkManifest(context);
	}
}
