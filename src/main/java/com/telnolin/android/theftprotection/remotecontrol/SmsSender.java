package com.telnolin.android.theftprotection.remotecontrol;

import android.telephony.SmsManager;

import com.telnolin.android.internal.utils.Log;

import java.util.ArrayList;

/**
 * Send SMS messages to certain phone numbers. This is done in a separate
 * thread so the caller does not block on potentially blocking calls.
 *
 */
final class SmsSender {

	private static void doSendSms(final String phoneNumber, final String text, final boolean useLengthCheck) {
		Log.i("Sending SMS to " + phoneNumber + ": " + text);
		assert (text != null);

		// A null or empty number sends nothing, which is the case while no sender has been stored.
		if (phoneNumber != null && phoneNumber.length() != 0) {

			String messageString;

			// with the length check, truncate the text to a single SMS
			if (useLengthCheck && text.length() > 160) {
				Log.e("SMS Message length exceeded! Please fix in string ressources!");
				messageString = text.substring(0, 160);
			} else {
				messageString = text;
			}

			final SmsManager manager = SmsManager.getDefault();

			// only split into multiple parts when the length check is off
			if (useLengthCheck) {
				manager.sendTextMessage(phoneNumber, null, messageString, null, null);
			} else {
				final ArrayList<String> parts = manager.divideMessage(messageString);
				manager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
			}
		}
	}

	/**
	 * Sends a text message to the phone number on a new thread.
	 *
	 * @param phoneNumber    the phone number, if {@code null} or empty, no SMS is sent
	 * @param text           the text to send
	 * @param useLengthCheck whether to truncate the text to a single SMS
	 */
	static void sendSms(final String phoneNumber, final String text, final boolean useLengthCheck) {
		// Each call starts its own thread, so the order of several messages is not guaranteed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					doSendSms(phoneNumber, text, useLengthCheck);
				} catch (final NullPointerException e) {
					Log.e("Send SMS: ", e);
					Log.i("Retrying as multipart message!");
					doSendSms(phoneNumber, text, false);
				}
			}
		}).start();
	}
}
