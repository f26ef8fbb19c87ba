package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

/**
 * A command that an SMS "command:password" with the right password executes.
 */
public abstract class IkarusRemoteCommand {

	/**
	 * @param context the context owned by the receiver
	 * @param from    the phone number the command came from
	 */
	public abstract void execute(Context context, String from);
}
