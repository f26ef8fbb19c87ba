/*
 * Inspects incoming SMS broadcasts while the blacklist is enabled. For each message whose sender
 * matches a blacklist entry, it records a hit, aborts the broadcast and tells registered
 * listeners. Listeners live in a shared static collection and are always called through the
 * Handler given by setHandler, which IkarusSmsBlacklist.initialize supplies; until then onReceive
 * throws IkarusSmsBlacklistNotInitializedException. The same handler carries blacklist-change
 * notifications from notifyListenersAboutChange.
 */
package com.telnolin.android.smsblacklist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.SafeListenerCollection;
import com.telnolin.android.internal.utils.storage.Storage;

public class IkarusSmsBlacklistReceiver extends BroadcastReceiver {
    private static final Object LOCK = new Object();
    private static final SafeListenerCollection<IkarusSmsBlacklistListener> LISTENERS =
            SafeListenerCollection.newInstance();
    /**
     * Written once by setHandler under LOCK and read by both notify methods; the assert in
     * setHandler expects a single call.
     */
    private static Handler staticHandler;


    private static void notifyListenersAboutBlocking(final String number) {
        assert staticHandler != null;

        // Posting means listeners run later on the handler's thread, not inside onReceive; the
        // number is captured by the Runnable.
        staticHandler.post(new Runnable() {
            @Override
            public void run() {
                LISTENERS.iterate(new SafeListenerCollection.ListenerTask<IkarusSmsBlacklistListener>() {
                    @Override
                    protected void doRun(IkarusSmsBlacklistListener obj) {
                        obj.onSmsBlocked(number);
                    }
                });
            }
        });
    }

    private void blockSms(final String number) {
        assert (number != null);

        SmsBlacklistManager.blockSms(number);
        // Stops lower-priority receivers of an ordered broadcast from getting the message; the hit
        // is stored before this and listeners are told after.
        abortBroadcast();
        notifyListenersAboutBlocking(number);
    }

    private void processSms(final SmsMessage sms) {
        assert sms != null;

        final String number = sms.getOriginatingAddress();
        // The sender address is passed as the SMS reports it, without going through
        // PhoneNumberCleaner.
        if (SmsBlacklistManager.isNumberInBlacklist(number)) {
            blockSms(number);
        }
    }

    static void notifyListenersAboutChange() {
        assert staticHandler != null;

        staticHandler.post(new Runnable() {
            @Override
            public void run() {
                LISTENERS.iterate(new SafeListenerCollection.ListenerTask<IkarusSmsBlacklistListener>() {
                    @Override
                    protected void doRun(IkarusSmsBlacklistListener obj) {
                        obj.onSmsBlacklistChanged();
                    }
                });
            }
        });
    }

    static void addListener(final IkarusSmsBlacklistListener listener) {
        assert listener != null;
        LISTENERS.add(listener);
    }

    static void removeListener(final IkarusSmsBlacklistListener listener) {
        assert listener != null;
        LISTENERS.remove(listener);
    }

    static void setHandler(final Handler handler) {
        assert handler != null;

        synchronized (LOCK) {
            assert staticHandler == null;
            staticHandler = handler;
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Holding LOCK for the whole receive keeps the handler check consistent with setHandler,
        // which writes under the same lock.
        synchronized (LOCK) {
            if (staticHandler == null) {
                throw new IkarusSmsBlacklistNotInitializedException();
            }

            // The enabled flag is read from storage on each broadcast, so enable(false) takes
            // effect for the next SMS.
            if (Storage.getInstance().getBoolean(context, IkarusSmsBlacklist.BLACKLIST_ACTIVE)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Each entry of the pdus extra is one raw PDU; a multi-part SMS arrives as
                    // several, and each part is checked, blocked and counted on its own.
                    Object[] pdus = (Object[]) bundle.get("pdus");

                    for (Object pdu : pdus) {
                        SmsMessage message = null;

                        // A PDU that fails to cast or parse is logged and skipped, and the loop
                        // goes on with the next one.
                        try {
                            byte[] pduAsByteArray = (byte[]) pdu;
                            message = SmsMessage.createFromPdu(pduAsByteArray);
                        } catch (Exception e) {
                            Log.e("Creating or processing SMS", e);
                        }

                        if (message != null) {
                            processSms(message);
                        }
                    }
                }
            }
        }
    }
}
