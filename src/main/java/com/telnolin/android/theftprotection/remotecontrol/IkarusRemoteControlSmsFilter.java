package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

/**
 * A callback which can get notified on each SMS arriving on
 * the device before it is treated as a remote command.
 *
 */
public abstract class IkarusRemoteControlSmsFilter {

	/**
	 * Final and package-private, so the receiver always goes through this entry point. A false
	 * result leaves the SMS unaborted, so other receivers still get it.
	 */
	final boolean executeFilter(final Context context, final String from, final String messageBody) {
		assert (context != null);
		return this.treatAsRemoteCommand(context, from, messageBody);
	}

	protected IkarusRemoteControlSmsFilter() {
	}

	/**
	 * Called on each arriving SMS after the device administrator check
	 * but before processing it as a remote command (i.e. comparison
	 * with the registered commands, matching the password). Importantly
	 * this filter is not used to check if the command requires the
	 * device to have a device administrator.
	 *
	 * @param context the context owned by the receiver
	 * @param from the phone number of the sender
	 * @param messageBody the content of the SMS
	 * @return true, if the SMS should be further processed as a remote command
	 * (and thus blocked from being shown in the user interface), false, if not
	 */
	protected abstract boolean treatAsRemoteCommand(Context context, String from, String messageBody);
}
