/*
 * Collects the names of the permissions in every permission group the PackageManager lists and
 * caches the set in a static field on the first call to get. Later calls return that same set,
 * whatever context they pass.
 */
package com.telnolin.android.privacycontrol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;

import com.telnolin.android.internal.utils.Log;

import java.util.HashSet;
import java.util.Set;

final class AllSystemPermissions {

	/**
	 * @return An empty Set if the permissions could not be retrieved.
	 */
	private static Set<String> doGet(final Context context) {

		assert null != context;

		final Set<String> permissions = new HashSet<String>();

		final PackageManager pm = context.getApplicationContext().getPackageManager();

		for (final PermissionGroupInfo permGroup : pm.getAllPermissionGroups(0)) {
			// A group that fails to load is logged and skipped, so the set can be partial or
			// empty.
			try {
				for (final PermissionInfo perm : pm.queryPermissionsByGroup(permGroup.name, 0)) {
					permissions.add(String.valueOf(perm.name));
				}
			} catch (final Exception e) {
				// Ignore.
				Log.e("Could not retrieve system permissions", e);
			}
		}

		return permissions;
	}

	private static Set<String> permissions = null;

	static synchronized Set<String> get(final Context context) {

		assert null != context;

		// An empty set is not null, so it is cached too and never retried.
		if (null == permissions) {
			permissions = AllSystemPermissions.doGet(context);
		}

		return AllSystemPermissions.permissions;
	}
	private AllSystemPermissions() {
	}
}
