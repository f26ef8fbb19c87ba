package com.telnolin.android.theftprotection;

import android.content.Context;

import com.telnolin.android.internal.theftprotection.AdminReceiverManifestChecker;
import com.telnolin.android.internal.theftprotection.DeviceAdmin;
import com.telnolin.android.internal.utils.ExternalMounts;
import com.telnolin.android.internal.utils.Log;

import java.io.File;
import java.util.HashSet;

/**
 * This static final class wipes the external storage and the internal data of the device.
 */
public final class IkarusDeviceWiper {

	private IkarusDeviceWiper() {
		// cannot be instantiated
	}

	/**
	 * Works depth-first: the contents go first, then the directory itself. When listFiles returns
	 * null, nothing is deleted, not even the entry. A failed single delete is ignored and the loop
	 * continues.
	 */
	private static void eraseDirectory(final File directory) {
		File[] fList = directory.listFiles();

		if (fList != null) {
			for (File file : fList) {
				if (file.isDirectory()) {
					eraseDirectory(file);
				} else {
					file.delete();
				}
			}
			directory.delete();
		}
	}

	private static void wipeExternalData() {
		try {
			HashSet<String> mountedPaths = ExternalMounts.get();
			// Each mount gets its own try, so a failure on one path is logged and the remaining
			// paths are still erased.
			for (String path : mountedPaths) {
				try {
					eraseDirectory(new File(path));
				} catch (Exception ex) {
					Log.e("Could not wipe directory " + path, ex);
				}
			}

		} catch (Exception ex) {
			Log.e("Could not retrieve mounted devices", ex);
		}
	}

	private static void wipeInternalData(final Context context) {
		try {
			DeviceAdmin.getInstance().wipeData(context);
		} catch (final Exception e) {
			Log.e("wiping failed", e);
			throw e;
		}

	}

	public static void wipeDevice(final Context context) {
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}
		AdminReceiverManifestChecker.checkManifest(context);
		// External storage is erased before the internal wipe. Failures of the external step are
		// only logged; a failed internal wipe, such as a SecurityException without device-admin
		// rights, is thrown to the caller.
		wipeExternalData();
		wipeInternalData(context);
	}
}
