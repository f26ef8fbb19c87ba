/*
 * Sets up the security SDK once each time the app's process starts. Malware detection gets the
 * shared MSecureScanListener as both its scan listener and the database updater's listener. The
 * SMS blacklist and the SIM change detector are started next. Remote control is set up with
 * lock-screen texts, a wrong-password handler and an SMS filter. The SIM change and wrong-password
 * callbacks both text the trusted number from Prefs. The filter passes a message on as a command
 * only while its switch on TheftProtection is on, so those switches decide which SMS commands take
 * effect.
 */
package com.nortatix.venkasuremobilesecurity;

import android.app.Application;
import android.content.Context;

import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.smsblacklist.IkarusSmsBlacklist;
import com.telnolin.android.theftprotection.IkarusSimChangeDetector;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteControl;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteControlLockScreenFrontend;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteControlSmsFilter;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteControlWrongPasswordHandler;
import com.nortatix.venkasuremobilesecurity.core.MSecureScanListener;
import com.nortatix.venkasuremobilesecurity.utils.Prefs;
import com.nortatix.venkasuremobilesecurity.utils.SmsSender;
import com.nortatix.venkasuremobilesecurity.utils.Utils;

/**
 * Starts the security SDK's parts when the app's process starts.
 */
public class MSecureApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Detection is initialized before a listener is registered on it. The listener gets the
        // context first, because its infection notifications and its update record both need one.
        IkarusMalwareDetection.initialize(this);
        MSecureScanListener scanListener = MSecureScanListener.getInstance();
        scanListener.setContext(this);
        IkarusMalwareDetection.registerScanListener(scanListener);
        IkarusDatabaseUpdater.registerListener(scanListener);

        IkarusSmsBlacklist.initialize(this);

        IkarusSimChangeDetector.initialize(this);
        IkarusSimChangeDetector.registerListener(new IkarusSimChangeDetector.Listener() {
            @Override
            public void onSimChanged(String previousSimCardId, String currentSimCardId) {
                SmsSender.sendSms(Prefs.getTrustedNumber(MSecureApplication.this), getString(R.string.sim_changed_sms), true);
            }
        });

        // The parameters from Utils get the unlock and bruteforce texts before they are passed to
        // initialize.
        IkarusRemoteControlLockScreenFrontend.Parameters lockScreen = Utils.getLockScreenParameters();
        lockScreen.unlockMessage = getString(R.string.unlock_sms);
        lockScreen.bruteforceMessage = getString(R.string.bruteforce_sms);
        IkarusRemoteControl.initialize(this, lockScreen, new IkarusRemoteControlWrongPasswordHandler() {
            @Override
            protected void onWrongPassword(Context context, String addressSender, String commandKey, String passwordReceived) {
                // The sender's address goes into the text, so the owner of the trusted number
                // learns which number sent the wrong password.
                SmsSender.sendSms(Prefs.getTrustedNumber(context), getString(R.string.wrong_password_sms, addressSender), true);
            }
        });
        IkarusRemoteControl.setFilter(new IkarusRemoteControlSmsFilter() {
            @Override
            protected boolean treatAsRemoteCommand(Context context, String from, String messageBody) {
                // A command is taken only while its theft protection item is on.
                String command = messageBody.split(":")[0].trim();
                // The command is the trimmed text before the first colon, so "lock: 1234" gives
                // "lock". Matching is case-sensitive. "Lock" or any other word falls through to
                // false, and the message is not taken as a command.
                if (command.equals("lock")) {
                    return Prefs.isCommandActive(R.id.remote_lock, context);
                } else if (command.equals("wipe")) {
                    return Prefs.isCommandActive(R.id.remote_wipe, context);
                } else if (command.equals("locate")) {
                    return Prefs.isCommandActive(R.id.remote_locate, context);
                }
                return false;
            }
        });
    }
}
