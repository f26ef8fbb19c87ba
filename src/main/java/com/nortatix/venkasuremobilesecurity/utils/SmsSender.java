/*
 * Sends an SMS through the default SmsManager on a background thread, either as one message cut to
 * 160 characters or split into parts. sendSms starts that thread and, if a send throws
 * NullPointerException, retries once as a multipart message.
 */
package com.nortatix.venkasuremobilesecurity.utils;

import android.telephony.SmsManager;

import com.telnolin.android.internal.utils.Log;

public class SmsSender {


    private static void doSendSms(String number, String message, boolean singlePart) {

        // Logs before validation, so a null or empty number is still logged and then dropped
        // silently.
        Log.i("Sending SMS to " + number + ": " + message);

        if (number == null || number.length() == 0) {
            return;
        }

        String messageText;
        // 160 characters is the single-SMS limit for 7-bit text; for example, a 200-character
        // message loses its last 40 characters here.
        if(singlePart && message.length() > 160) {
            Log.e("SMS Message length exceeded! Please fix in string ressources!");
            messageText = message.substring(0,160);
        } else {
            messageText = message;
        }

        SmsManager manager = SmsManager.getDefault();

        if(singlePart) {
            manager.sendTextMessage(number, null, messageText, null, null);
        } else {
            // divideMessage splits the text into parts that each fit in one SMS, and they are sent
            // as one multipart message.
            manager.sendMultipartTextMessage(number, null, manager.divideMessage(messageText), null, null);
        }
    }

    public static void sendSms(final String number, final String message, final boolean singlePart) {

        new Thread() {
            public void run() {

                try {
                    doSendSms(number, message, singlePart);
                } catch(NullPointerException e) {
                    Log.e("Send SMS: ", e);
                    Log.i("Retrying as multipart message!");
                    doSendSms(number, message, false);
                }

            }
        }.start();
    }
}
