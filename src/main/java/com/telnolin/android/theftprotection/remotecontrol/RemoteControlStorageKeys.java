package com.telnolin.android.theftprotection.remotecontrol;

import com.telnolin.android.internal.utils.storage.StorageKey;

/**
 * Key value storage keys for the settings of the remote control module.
 *
 */
final class RemoteControlStorageKeys {

	/**
	 * Prefixes keys with this package name: "remoteControlSender" becomes
	 * "com.telnolin.android.theftprotection.remotecontrol.remoteControlSender", keeping
	 * these apart from keys of other modules.
	 */
	private static String getFullKey(final String key) {
		return "com.telnolin.android.theftprotection.remotecontrol." + key;
	}

	/**
	 * The phone number of the phone which initiated remote control.
	 *
	 */
	static final StorageKey REMOTE_CONTROL_SENDER =
			new StorageKey(getFullKey("remoteControlSender"), String.class, "");

	/**
	 * Off by default.
	 *
	 */
	final static StorageKey REQUIRE_DEVICE_ADMIN_FOR_ALL_COMMANDS =
			new StorageKey(getFullKey("requireDeviceAdminForAllCommands"), Boolean.class, false);

	/**
	 * Separator between command and password in a remote command SMS, ":" by default.
	 *
	 */
	static final StorageKey COMMAND_PASSWORD_SEPARATOR =
			new StorageKey(getFullKey("commandPasswordSeparator"), String.class, ":");

	/**
	 * Holds constants only; never instantiated.
	 */
	private RemoteControlStorageKeys() {
	}
}
