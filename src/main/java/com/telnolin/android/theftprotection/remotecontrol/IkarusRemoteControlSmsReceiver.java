package com.telnolin.android.theftprotection.remotecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.storage.Storage;
import com.telnolin.android.theftprotection.IkarusDeviceAdminstratorControl;
import com.telnolin.android.theftprotection.IkarusPassword;
import com.telnolin.android.theftprotection.NoIkarusPasswordAvailableException;

import java.util.regex.Pattern;

/**
 * A broadcast receiver that receives SMS from other devices and tries to execute
 * them as remote commands. When an SMS is recognized as a known command, the
 * broadcast is aborted so that other receivers do not get the SMS.
 *
 */
public final class IkarusRemoteControlSmsReceiver extends BroadcastReceiver {

	/**
	 * Guards the three static hooks and serializes processing of every SMS, including the filter
	 * and command execution.
	 */
	private static final Object LOCK = new Object();

	private static Handler staticHandler = null;
	
	private static IkarusRemoteControlSmsFilter staticFilter = null;
	
	private static IkarusRemoteControlWrongPasswordHandler staticWrongPasswordHandler = null;

	/**
	 * May be set only once; the assert rejects a second handler.
	 */
	static void setHandler(final Handler newHandler) {
		assert (newHandler != null);
		synchronized (LOCK) {
			assert (IkarusRemoteControlSmsReceiver.staticHandler == null);
			IkarusRemoteControlSmsReceiver.staticHandler = newHandler;
		}
	}

	/**
	 * Returns the password received from the device without surrounding
	 * whitespace characters.
	 *
	 * @param split the SMS message split into command and password part
	 * @return the password
	 */
	private String getPasswordReceived(final String[] split) {
		assert (split != null);
		assert (split.length == 2);
		return split[1].trim();
	}

	/**
	 * Extracts the command sent by the remote device without surrounding
	 * whitespace characters.
	 *
	 * @param split the SMS message split into command and password part
	 * @return the command
	 */
	private String getCommandKey(final String[] split) {
		assert (split != null);
		assert (split.length == 2);
		return split[0].trim();
	}

	/**
	 * Reads and returns the command object
	 *
	 * @param commandKey the string parsed from the sms
	 * @return the command object or null, if the command is unknown
	 */
	private IkarusRemoteCommand getCommand(final String commandKey) {
		final IkarusRemoteCommand command = IkarusRemoteControl.COMMANDS.get(commandKey);
		if (command == null) {
			Log.w("Received unknown command \"" + commandKey + "\"");
		}

		return command;
	}

	/**
	 * Checks whether a single SMS received is supported as an IKARUS Mobile Security
	 * Remote Control command, and if so, executes it, aborting the broadcast. The
	 * prerequisite is that the IKARUS Mobile Security password is set and the message
	 * has a matching syntax <Command><COMMAND_PASSWORD_SEPARATOR><Password>, where
	 * Command is the command as defined by IkarusRemoteControl.COMMANDS. The
	 * password must match the existing IKARUS Mobile Security password.
	 *
	 * @param context the open context owned by the calling receiver
	 * @param message the message to analyze as a nonnull reference
	 * @param result  the broadcast held open by goAsync until the SMS is processed
	 */
	private void processSms(final Context context, final SmsMessage message, final PendingResult result) {
		assert (message != null);

		final String from = message.getOriginatingAddress();
		final String messageBody = message.getMessageBody();

		synchronized (LOCK) {
			// With no filter set, every SMS is a candidate command.
			final boolean execute = (IkarusRemoteControlSmsReceiver.staticFilter == null ? true : IkarusRemoteControlSmsReceiver.staticFilter.executeFilter(context, from, messageBody));

			if (execute) {
				try {
					// Without a non-empty saved password, no command is accepted and the broadcast
					// is not aborted.
					if (!IkarusPassword.isPasswordSaved(context) || IkarusPassword.equalsSavedPassword(context, "")) {
						return;
					}

					String COMMAND_PASSWORD_SEPARATOR = Storage.getInstance().getString(context, RemoteControlStorageKeys.COMMAND_PASSWORD_SEPARATOR);
					// Pattern.quote makes the separator literal, so "." or "|" match as text. With
					// ":", "lock: pw " splits into ["lock", " pw "]. A password containing the
					// separator gives more than two parts and is ignored. "lock:" gives one part
					// because split drops trailing empty strings.
					final String[] split = messageBody.split(Pattern.quote(COMMAND_PASSWORD_SEPARATOR));
					if (split.length == 2) {
						final String commandKey = this.getCommandKey(split);
						final IkarusRemoteCommand command = this.getCommand(commandKey);

						if (command != null) {
							// The broadcast is aborted as soon as the command is known, before the
							// password check, so wrong-password commands are hidden from other
							// receivers too.
							result.abortBroadcast();
							final String passwordReceived = this.getPasswordReceived(split);
							if (IkarusPassword.equalsSavedPassword(context, passwordReceived)) {
								command.execute(context, from);
							} else {
								this.onWrongPassword(context, from, commandKey, passwordReceived);
							}
						}
					}
				} catch (final NoIkarusPasswordAvailableException e) {
					// possibly the password was cleared at the same time we were executing this
					Log.w("No IKARUS password set. Hint: was the password cleared roughly at the same time an SMS arrived?", e);
				}
			}
		}
	}

	/**
	 * Dispatches the wrong password to the wrong password handler.
	 *
	 * @param context          the open context owned by the calling receiver
	 * @param from             the sender of the command
	 * @param commandKey     the command given by the sender
	 * @param passwordReceived the password given by the sender
	 */
	private void onWrongPassword(final Context context, final String from, final String commandKey, final String passwordReceived) {
		IkarusRemoteControlSmsReceiver.staticWrongPasswordHandler.handleOnWrongPassword(context, from, commandKey, passwordReceived);
	}

	static void setFilter(final IkarusRemoteControlSmsFilter filter) {
		synchronized (LOCK) {
			IkarusRemoteControlSmsReceiver.staticFilter = filter;
		}
	}

	static void setWrongPasswordHandler(final IkarusRemoteControlWrongPasswordHandler handler) {
		synchronized (LOCK) {
			IkarusRemoteControlSmsReceiver.staticWrongPasswordHandler = handler;
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		synchronized (LOCK) {
			// Without a handler the SMS is neither processed nor aborted.
			if (staticHandler == null) {
				Log.e("No handler set. Guess: did you call IkarusRemoteControl.initialize in the onCreate method of your Application subclass?");
				return;
			}
			
			// process the SMS asynchronously on the handler; the ordered broadcast waits for it,
			// so that aborting it still hides the SMS
			final PendingResult result = goAsync();
			staticHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// When admin rights are required but missing, no SMS is parsed, so none is
						// hidden.
						if (Storage.getInstance().getBoolean(context, RemoteControlStorageKeys.REQUIRE_DEVICE_ADMIN_FOR_ALL_COMMANDS) && !IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(context)) {
							Log.w("Device administrator not set, forwarding SMS to default SMS app");
							return;
						}

						final Bundle bundle = intent.getExtras();

						// try to retrieve SMS message from intent
						if (bundle == null) return;

						// Each element is one PDU, and each is processed as a separate message.
						final Object[] pdus = (Object[]) bundle.get("pdus");

						for (final Object pdu : pdus) {
							// guard against failures while parsing the PDU
							SmsMessage message = null;
							// A PDU that fails to parse is logged and skipped; the remaining PDUs are
							// still processed.
							try {
								message = SmsMessage.createFromPdu((byte[]) pdu);
							} catch (final Exception e) {
								Log.e("Creating or processing SMS", e);
							}

							if (message != null) {
								processSms(context, message, result);
							}
						}
					} finally {
						result.finish();
					}
				}
			});
		}
	}
}
