package com.telnolin.android.privacycontrol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.telnolin.android.internal.utils.Log;

import java.util.Map;
import java.util.SortedSet;

public final class IkarusPrivacyRating {

	private final double rating;



	/**
	 * @param context Android activity or Android application context; must not be {@code null}
	 * @param appPackageName The package name of an app that is installed on this device, as determined by the {@link PackageManager}; must not be {@code null}
	 * 
	 * @throws NameNotFoundException
	 *             If there is no app with the specified app package name installed on the device
	 */
	public IkarusPrivacyRating(final Context context, final String appPackageName)
			throws NameNotFoundException {

		if (null == context) {
			throw new NullPointerException("context is null"); //$NON-NLS-1$
		}

		if (null == appPackageName) {
			throw new NullPointerException("appPackageName cannot be null"); //$NON-NLS-1$
		}


		rating = rate(context, appPackageName);


	}


	/**
	 * 
	 * @param context Android activity or Android application context; must not be {@code null}
	 * @param appPackageName The package name of an app that is installed on this device, as determined by the {@link PackageManager}; must not be {@code null}
	 * 
	 * @return A privacy rating from 0.0 to 1.0
	 * @throws NameNotFoundException
	 *             If there is no app with the specified app package name installed on the device
	 * 
	 */
	private static double rate(final Context context, final String appPackageName)
			throws NameNotFoundException {


		// Must run before Weights.getSum(), which reads the cache that only get() fills.
		final Map<String, Double> weights = Weights.get();

		double rating = 0.0;

		final SortedSet<String> appPermissions = IkarusAppPermissionRetriever.retrieveAppPermissions(context, appPackageName);

		for (final String systemPermission : appPermissions) {
			// Weights are keyed by the last dot segment, e.g. "android.permission.INTERNET" gives
			// "INTERNET", which weighs 5.00. A name without dots is its own key. Only a name made
			// of dots alone, like "...", splits into zero parts.
			final String[] parts = systemPermission.split("\\.");
			if (0 == parts.length) {
				Log.w("Illegal permission name " + systemPermission); //$NON-NLS-1$
			} else {
				final Double weight = weights.get(parts[parts.length - 1]);
				// Permissions missing from the weight table add nothing.
				if (null != weight) {
					rating += weight.doubleValue();
				}
			}
		}

		// Divides by the sum of all weights, so an app holding each listed permission once scores
		// 1.0.
		return rating / Weights.getSum();
	}

	/**
	 * Returns the privacy rating.
	 * 
	 * @return The privacy rating; between 0.0 and 1.0
	 * 
	 */
	public double getNormalized() {
		// Fixed at construction, so later permission changes are not reflected.
		return rating;
	}
}
