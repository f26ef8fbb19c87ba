/*
 * Holds a fixed table of weights keyed by permission name, plus the total of all those weights,
 * each built once and cached in static fields. get fills the table on its first use, and getSum
 * adds up the cached table on its first call, so get has to run before getSum. A rating adds the
 * weights of an app's granted permissions and divides by this sum. An app holding every listed
 * permission therefore scores 1.0, and one holding none scores 0.0.
 */
package com.telnolin.android.privacycontrol;

import java.util.HashMap;
import java.util.Map;

final class Weights {

	/**
	 * Builds a new HashMap on each call. No weight is below 1.00, so every listed permission an
	 * app holds raises its rating.
	 */
	private static Map<String, Double> calculateWeights() {
		final Map<String, Double> weights = new HashMap<String, Double>();

		// Keys are bare permission names without a package prefix, because the rating looks up the
		// last dot-separated segment of each granted permission. A granted permission whose name
		// is not listed here adds nothing.
		weights.put("ACCESS_CHECKIN_PROPERTIES", 1.00d);
		weights.put("ACCESS_COARSE_LOCATION", 2.48d);
		weights.put("ACCESS_FINE_LOCATION", 2.36d);
		weights.put("ACCESS_LOCATION_EXTRA_COMMANDS", 1.36d);
		weights.put("ACCESS_MOCK_LOCATION", 1.04d);
		weights.put("ACCESS_NETWORK_STATE", 4.56d);
		weights.put("ACCESS_SURFACE_FLINGER", 1.00d);
		weights.put("ACCESS_WIFI_STATE", 3.16d);
		weights.put("ACCOUNT_MANAGER", 1.00d);
		weights.put("ADD_VOICEMAIL", 1.00d);
		weights.put("AUTHENTICATE_ACCOUNTS", 1.00d);
		weights.put("BATTERY_STATS", 1.04d);
		weights.put("BIND_ACCESSIBILITY_SERVICE", 1.00d);
		weights.put("BIND_APPWIDGET", 1.00d);
		weights.put("BIND_DEVICE_ADMIN", 1.04d);
		weights.put("BIND_INPUT_METHOD", 1.00d);
		weights.put("BIND_REMOTEVIEWS", 1.00d);
		weights.put("BIND_TEXT_SERVICE", 1.00d);
		weights.put("BIND_VPN_SERVICE", 1.00d);
		weights.put("BIND_WALLPAPER", 1.24d);
		weights.put("BLUETOOTH", 1.12d);
		weights.put("BLUETOOTH_ADMIN", 1.04d);
		weights.put("BRICK", 1.00d);
		weights.put("BROADCAST_PACKAGE_REMOVED", 1.00d);
		weights.put("BROADCAST_SMS", 1.00d);
		weights.put("BROADCAST_STICKY", 1.04d);
		weights.put("BROADCAST_WAP_PUSH", 1.00d);
		weights.put("CALL_PHONE", 1.52d);
		weights.put("CALL_PRIVILEGED", 1.08d);
		weights.put("CAMERA", 1.20d);
		weights.put("CHANGE_COMPONENT_ENABLED_STATE", 1.04d);
		weights.put("CHANGE_CONFIGURATION", 1.04d);
		weights.put("CHANGE_NETWORK_STATE", 1.40d);
		weights.put("CHANGE_WIFI_MULTICAST_STATE", 1.00d);
		weights.put("CHANGE_WIFI_STATE", 1.60d);
		weights.put("CLEAR_APP_CACHE", 1.08d);
		weights.put("CLEAR_APP_USER_DATA", 1.00d);
		weights.put("CONTROL_LOCATION_UPDATES", 1.00d);
		weights.put("DELETE_CACHE_FILES", 1.00d);
		weights.put("DELETE_PACKAGES", 1.20d);
		weights.put("DEVICE_POWER", 1.04d);
		weights.put("DIAGNOSTIC", 1.00d);
		weights.put("DISABLE_KEYGUARD", 1.16d);
		weights.put("DUMP", 1.00d);
		weights.put("EXPAND_STATUS_BAR", 1.04d);
		weights.put("FACTORY_TEST", 1.00d);
		weights.put("FLASHLIGHT", 1.12d);
		weights.put("FORCE_BACK", 1.00d);
		weights.put("GET_ACCOUNTS", 1.64d);
		weights.put("GET_PACKAGE_SIZE", 1.08d);
		weights.put("GET_TASKS", 2.04d);
		weights.put("GLOBAL_SEARCH", 1.00d);
		weights.put("HARDWARE_TEST", 1.00d);
		weights.put("INJECT_EVENTS", 1.00d);
		weights.put("INSTALL_LOCATION_PROVIDER", 1.00d);
		weights.put("INSTALL_PACKAGES", 1.24d);
		weights.put("INTERNAL_SYSTEM_WINDOW", 1.00d);
		// INTERNET carries the largest weight in the table, so on its own it adds 5.00 to a
		// rating's numerator.
		weights.put("INTERNET", 5.00d);
		weights.put("KILL_BACKGROUND_PROCESSES", 1.12d);
		weights.put("MANAGE_ACCOUNTS", 1.00d);
		weights.put("MANAGE_APP_TOKENS", 1.04d);
		weights.put("MASTER_CLEAR", 1.00d);
		weights.put("MODIFY_AUDIO_SETTINGS", 1.12d);
		weights.put("MODIFY_PHONE_STATE", 1.12d);
		weights.put("MOUNT_FORMAT_FILESYSTEMS", 1.00d);
		weights.put("MOUNT_UNMOUNT_FILESYSTEMS", 1.44d);
		weights.put("NFC", 1.00d);
		weights.put("PERSISTENT_ACTIVITY", 1.04d);
		weights.put("PROCESS_OUTGOING_CALLS", 1.16d);
		weights.put("READ_CALENDAR", 1.00d);
		weights.put("READ_CALL_LOG", 1.00d);
		weights.put("READ_CONTACTS", 1.68d);
		weights.put("READ_EXTERNAL_STORAGE", 1.32d);
		weights.put("READ_FRAME_BUFFER", 1.00d);
		weights.put("READ_HISTORY_BOOKMARKS", 1.00d);
		weights.put("READ_INPUT_STATE", 1.00d);
		weights.put("READ_LOGS", 1.40d);
		weights.put("READ_PHONE_STATE", 4.68d);
		weights.put("READ_PROFILE", 1.00d);
		weights.put("READ_SMS", 1.84d);
		weights.put("READ_SOCIAL_STREAM", 1.00d);
		weights.put("READ_SYNC_SETTINGS", 1.00d);
		weights.put("READ_SYNC_STATS", 1.00d);
		weights.put("READ_USER_DICTIONARY", 1.00d);
		weights.put("REBOOT", 1.00d);
		weights.put("RECEIVE_BOOT_COMPLETED", 2.64d);
		weights.put("RECEIVE_MMS", 1.04d);
		weights.put("RECEIVE_SMS", 2.04d);
		weights.put("RECEIVE_WAP_PUSH", 1.08d);
		weights.put("RECORD_AUDIO", 1.16d);
		weights.put("REORDER_TASKS", 1.00d);
		weights.put("RESTART_PACKAGES", 1.44d);
		weights.put("SEND_SMS", 2.32d);
		weights.put("SET_ACTIVITY_WATCHER", 1.00d);
		weights.put("SET_ALARM", 1.00d);
		weights.put("SET_ALWAYS_FINISH", 1.00d);
		weights.put("SET_ANIMATION_SCALE", 1.00d);
		weights.put("SET_DEBUG_APP", 1.00d);
		weights.put("SET_ORIENTATION", 1.00d);
		weights.put("SET_POINTER_SPEED", 1.00d);
		weights.put("SET_PREFERRED_APPLICATIONS", 1.00d);
		weights.put("SET_PROCESS_LIMIT", 1.00d);
		weights.put("SET_TIME", 1.00d);
		weights.put("SET_TIME_ZONE", 1.00d);
		weights.put("SET_WALLPAPER", 1.32d);
		weights.put("SET_WALLPAPER_HINTS", 1.04d);
		weights.put("SIGNAL_PERSISTENT_PROCESSES", 1.00d);
		weights.put("STATUS_BAR", 1.00d);
		weights.put("SUBSCRIBED_FEEDS_READ", 1.00d);
		weights.put("SUBSCRIBED_FEEDS_WRITE", 1.00d);
		weights.put("SYSTEM_ALERT_WINDOW", 1.72d);
		weights.put("UPDATE_DEVICE_STATS", 1.08d);
		weights.put("USE_CREDENTIALS", 1.00d);
		weights.put("USE_SIP", 1.00d);
		weights.put("VIBRATE", 2.24d);
		weights.put("WAKE_LOCK", 2.80d);
		weights.put("WRITE_APN_SETTINGS", 1.12d);
		weights.put("WRITE_CALENDAR", 1.00d);
		weights.put("WRITE_CALL_LOG", 1.00d);
		weights.put("WRITE_CONTACTS", 1.16d);
		weights.put("WRITE_EXTERNAL_STORAGE", 4.12d);
		weights.put("WRITE_GSERVICES", 1.00d);
		weights.put("WRITE_HISTORY_BOOKMARKS", 1.00d);
		weights.put("WRITE_PROFILE", 1.00d);
		weights.put("WRITE_SECURE_SETTINGS", 1.12d);
		weights.put("WRITE_SETTINGS", 1.60d);
		weights.put("WRITE_SMS", 1.32d);
		weights.put("WRITE_SOCIAL_STREAM", 1.00d);
		weights.put("WRITE_SYNC_SETTINGS", 1.00d);
		weights.put("WRITE_USER_DICTIONARY", 1.00d);

		return weights;
	}

	/**
	 * Both caches start as null, and null marks a value that has not been computed yet.
	 */
	private static Map<String, Double> cachedWeights = null;
	private static Double cachedSum = null;

	/**
	 * Synchronized, so concurrent first calls build the table only once. After that, every caller
	 * shares the one map instance.
	 */
	static synchronized Map<String, Double> get() {

		if (null == cachedWeights) {

			cachedWeights = calculateWeights();
		}

		return cachedWeights;
	}
	/**
	 * Reads cachedWeights directly without calling get, so get must have run first; otherwise the
	 * loop dereferences null and throws NullPointerException.
	 */
	static synchronized double getSum() {

		// The sum is taken once; later calls return the cached value without reading the map
		// again.
		if (null == cachedSum) {
			double sum = 0.0;
			for (final Double weight : cachedWeights.values()) {
				sum += weight.doubleValue();
			}

			Weights.cachedSum = Double.valueOf(sum);
		}

		// Unboxed to double on return. For example, an app granted INTERNET (5.00) and CAMERA
		// (1.20) has 6.20 divided by this sum.
		return cachedSum;
	}
	private Weights() {
	}
}
