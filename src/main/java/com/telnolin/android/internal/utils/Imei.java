/*
 * Returns the telephony device id, substituting a fixed placeholder constant when the id is null
 * or reading it throws. Callers therefore always receive a non-null string and can detect the
 * substitute with isPseudoDeviceId.
 */
package com.telnolin.android.internal.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class Imei {

	private static final String PSEUDO_DEVICE_ID = "000000000000000";

	private Imei() {
		// Don't construct
	}

	public static String get(final Context context) {
		assert context != null;
		String deviceId;
		try {
			final TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephonyManager.getDeviceId();
			Log.i("Telephony manager reporting device id " + deviceId);
			if (deviceId == null) {
				deviceId = PSEUDO_DEVICE_ID;
			}
		} catch (final Exception e) {
			Log.e("Could not retrieve id", e);
			deviceId = PSEUDO_DEVICE_ID;
		}
		return deviceId;
	}

	public static boolean isPseudoDeviceId(final String deviceId) {
		assert deviceId != null;
		return deviceId.equals(PSEUDO_DEVICE_ID);
	}
}
