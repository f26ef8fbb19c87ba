/*
 * Checks that a changed SIM leads to exactly one SMS to the trusted number. The test stores a
 * trusted number and a licence, then turns on the SIM-change item from the theft protection
 * screen. It gives the telephony shadow a subscriber id and broadcasts a SIM state change,
 * expecting one SMS to the trusted number. A second broadcast with the same subscriber id sends
 * nothing.
 */
package com.nortatix.venkasuremobilesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.nortatix.venkasuremobilesecurity.utils.Constants;
import com.nortatix.venkasuremobilesecurity.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 11: a SIM change is told to the trusted number, as the SDK keeps the first Application of its JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SimChangeTest extends AppTestCase {

    @Test
    public void simChangeIsToldToTheTrustedNumber() throws Exception {
        Prefs.setTrustedNumber(app, "+436607654321");
        Prefs.setSetupState(app, false);
        Prefs.registerLicense(app, System.currentTimeMillis(), Constants.LICENSE_YEAR);
        Activity menu = start(MSecureActivity.class);
        menu.findViewById(R.id.mainMenuTheftProtection).findViewById(R.id.label).performClick();
        Activity screen = follow(menu, TheftProtection.class);
        // Each item's checkbox has the id reject_messages, so searching inside the sim_change item
        // finds that item's checkbox.
        screen.findViewById(R.id.sim_change).findViewById(R.id.reject_messages).performClick();
        assertTrue(Prefs.isCommandActive(R.id.sim_change, app));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSubscriberId("232010000000001");
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        // The broadcast is handled on the main looper, so the SMS is only sent after idle().
        idle();
        // The SMS is expected in the form "number: text", using the sim_changed_sms string.
        assertEquals("+436607654321: " + app.getString(R.string.sim_changed_sms), sentSms());

        // With the subscriber id unchanged, the second broadcast must not send another SMS.
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        idle();
        assertNoSmsSent();
    }

}
