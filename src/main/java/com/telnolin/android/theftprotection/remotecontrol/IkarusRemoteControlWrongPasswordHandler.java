package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

/**
 * A callback which can get notified on all SMS received by the device
 * which contain a valid remote command but wrong password
 *
 */
public abstract class IkarusRemoteControlWrongPasswordHandler {

	/**
	 * Called while the receiver holds its lock, after the broadcast was aborted. commandKey and
	 * passwordReceived come from trimmed split parts, so they are never null there.
	 */
	final void handleOnWrongPassword(final Context context, final String addressSender, final String commandKey, final String passwordReceived) {
		assert (context != null);
		assert (commandKey != null);
		assert (passwordReceived != null);
		this.onWrongPassword(context, addressSender, commandKey, passwordReceived);
	}

	protected IkarusRemoteControlWrongPasswordHandler() {
	}

	/**
	 * Called on each arriving SMS s.t.:
	 * 1. The app is device administrator, if required
	 * 2. The SMS parses to a known command along with a password
	 * 3. The password is wrong.
	 *
	 * @param context          the open context
	 * @param addressSender    the sender of the command
	 * @param commandKey       the parsed command
	 * @param passwordReceived the wrong password given by the sender
	 */
	protected abstract void onWrongPassword(Context context, String addressSender, String commandKey, String passwordReceived);
}
