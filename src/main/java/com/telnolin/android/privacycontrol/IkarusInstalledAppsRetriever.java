package com.telnolin.android.privacycontrol;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.telnolin.android.internal.utils.Log;

import java.util.HashSet;
import java.util.Set;

public final class IkarusInstalledAppsRetriever {

	/**
	 * Get the names of all apps installed on this device.
	 * 
	 * @param context Activity or application context; must not be {@code null}
	 * 
	 * @return All packages of apps installed on this device; never includes {@code null}
	 */
	public static Set<String> retrieveInstalledApps(final Context context) {

		if (null == context) {
			throw new NullPointerException("context cannot be null"); //$NON-NLS-1$
		}

		final PackageManager packageManager = context.getApplicationContext().getPackageManager();

		final Set<String> apps = new HashSet<String>();
		// Null entries and entries without a package name are logged and dropped, which keeps the
		// no-null guarantee asserted below.
		for (final ApplicationInfo appInfo : packageManager.getInstalledApplications(0)) {
			if (null == appInfo) {
				final String errorMessage = "null ApplicationInfo"; //$NON-NLS-1$
				Log.w(errorMessage);
			} else if (null == appInfo.packageName) {
				final String errorMessage = "null packageName"; //$NON-NLS-1$
				Log.w(errorMessage);
			} else {
				apps.add(appInfo.packageName);
			}
		}

		assert !apps.contains(null);

		return apps;
	}

	/**
	 * Get the names of all apps installed on this device whose data directory lies below {@code /data/}.
	 * 
	 * @param context Activity or application context; must not be {@code null}
	 * 
	 * @return All packages of apps installed on this device with their data directory below {@code /data/}; maybe empty, never includes {@code null}
	 */
	public static Set<String> retrieveInstalledNonSystemApps(final Context context) {

		if (null == context) {
			throw new NullPointerException("context cannot be null"); //$NON-NLS-1$
		}

		final PackageManager packageManager = context.getApplicationContext().getPackageManager();

		final Set<String> nonSystemApps = new HashSet<String>();
		// dataDir is tested before packageName, so an entry missing both logs only "null dataDir".
		// Apps outside /data/ are skipped without a log.
		for (final ApplicationInfo appInfo : packageManager.getInstalledApplications(0)) {
			if (null == appInfo) {
				Log.w("null ApplicationInfo"); //$NON-NLS-1$
			} else if (null == appInfo.dataDir) {
				Log.w("null dataDir"); //$NON-NLS-1$
			} else if (appInfo.dataDir.startsWith("/data/")) {
				if (null == appInfo.packageName) {
					Log.w("null packageName"); //$NON-NLS-1$
				} else {
					nonSystemApps.add(appInfo.packageName);
				}
			}
		}

		assert !nonSystemApps.contains(null);

		return nonSystemApps;
	}
	private IkarusInstalledAppsRetriever() {
	}
}
