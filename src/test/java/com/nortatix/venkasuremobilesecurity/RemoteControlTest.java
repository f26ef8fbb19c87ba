/*
 * Sends commands as real SMS broadcasts and checks their effects: the lock screen and its password
 * entry, the wipe, the location reply, and the cases that must be ignored. Each test saves the
 * password secret1 and a trusted number, then switches on only the commands it needs through
 * switchOn. Replies are read with sentSms. assertNoSmsSent and an empty activity queue show that a
 * command was refused.
 */
package com.nortatix.venkasuremobilesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.telnolin.android.theftprotection.IkarusAdminReceiver;
import com.telnolin.android.theftprotection.IkarusLocationTracking;
import com.telnolin.android.theftprotection.IkarusLockScreen;
import com.telnolin.android.theftprotection.IkarusPassword;
import com.nortatix.venkasuremobilesecurity.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/**
 * Job 10: remote control by SMS through the app's receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest extends AppTestCase {
    /**
     * The sender in every test; TRUSTED only receives wrong-password warnings.
     */
    private static final String OWNER = "+436601234567";
    private static final String TRUSTED = "+436607654321";

    @Before
    public void setUp() {
        IkarusPassword.savePassword(app, "secret1");
        Prefs.setTrustedNumber(app, TRUSTED);
    }

    private void switchOn(int item) {
        // Settings are kept under the item's name, which stays the same across builds.
        Prefs.putBoolean(app, app.getResources().getResourceEntryName(item), true);
    }

    @Test
    public void lockShowsTheLockScreenUntilThePasswordIsEntered() {
        switchOn(R.id.remote_lock);
        receiveSms(OWNER, "lock:secret1");
        // The lock command starts the lock screen from the application context, and the test then
        // runs it as Android would.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(IkarusLockScreen.class.getName(), started.getComponent().getClassName());
        IkarusLockScreen lock = start(IkarusLockScreen.class, started);
        EditText password = (EditText) lock.findViewById(R.id.password_edit_text);

        // Back is swallowed, so the screen stays.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        // Five wrong entries disable the password field and send the brute-force message to the
        // number that sent the lock command.
        for (int attempt = 1; attempt <= 5; attempt++) {
            password.setText("wrong" + attempt);
            lock.findViewById(R.id.enter_password).performClick();
        }
        assertFalse(lock.isFinishing());
        assertFalse(password.isEnabled());
        assertEquals(OWNER + ": " + app.getString(R.string.bruteforce_sms), sentSms());
        // After ten simulated seconds the field accepts input again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(password.isEnabled());

        password.setText("secret1");
        lock.findViewById(R.id.enter_password).performClick();
        // The right password ends the lock and tells the owner that the device was unlocked.
        assertTrue(lock.isFinishing());
        assertEquals(OWNER + ": " + app.getString(R.string.unlock_sms), sentSms());
    }

    @Test
    public void wipeReachesTheWiper() throws Exception {
        switchOn(R.id.remote_wipe);
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Wiping needs the app to be an active device admin.
        shadowOf(policy).setActiveAdmin(new ComponentName(app, IkarusAdminReceiver.class));
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        write(photo, "picture");

        receiveSms(OWNER, "wipe:secret1");

        // One wipe request reaches the policy manager, and files on external storage are deleted.
        assertEquals(1, shadowOf(policy).getWipeCalledTimes());
        assertFalse(photo.exists());
    }

    @Test
    public void locateAnswersWithAMapsLink() {
        switchOn(R.id.remote_locate);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The reply waits for a fix, which simulateLocation delivers.
        receiveSms(OWNER, "locate:secret1");

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.208493721);
        here.setLongitude(16.37250423);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        idle();
        // Coordinates are shortened to seven decimals: 48.208493721 becomes 48.2084937 and
        // 16.37250423 becomes 16.3725042.
        assertEquals(OWNER + ": http://maps.google.com/?q=48.2084937,+16.3725042", sentSms());
    }

    @Test
    public void locationTrackingRunsAgainAfterAFix() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        java.util.List<String> results = new java.util.ArrayList<>();
        // The same tracking object is run twice, to show that it can be reused after a first fix.
        IkarusLocationTracking tracking = new IkarusLocationTracking(app) {
            @Override
            protected void onLocationInformationAvailable(Location location) {
                results.add("fix");
            }

            @Override
            protected void onLocationCannotBeObtained() {
                results.add("none");
            }
        };
        tracking.run();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        idle();
        // No fix this time: the timeout falls back to the last known location.
        tracking.run();
        // Two minutes of simulated time pass so that the timeout fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(java.util.Arrays.asList("fix", "fix"), results);
    }

    @Test
    public void locateWithoutAnyLocationSaysSo() {
        switchOn(R.id.remote_locate);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off no fix can come, and the sender is told so.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        receiveSms(OWNER, "locate:secret1");
        assertEquals(OWNER + ": The location of the device could not be determined.", sentSms());
    }

    @Test
    public void commandSwitchedOffIsNotTaken() throws Exception {
        // Only lock is on, so wipe and locate are ignored: no reply is sent and no activity
        // starts.
        switchOn(R.id.remote_lock);
        receiveSms(OWNER, "wipe:secret1");
        receiveSms(OWNER, "locate:secret1");
        assertNoSmsSent();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutASavedPasswordNoCommandIsTaken() throws Exception {
        switchOn(R.id.remote_lock);
        IkarusPassword.clearPassword(app);
        receiveSms(OWNER, "lock:secret1");
        // With no saved password, neither the old password nor an empty one after the colon is
        // accepted.
        receiveSms(OWNER, "lock:");
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertNoSmsSent();
    }

    @Test
    public void wrongPasswordIsToldToTheTrustedNumber() {
        switchOn(R.id.remote_lock);
        // A wrong password starts nothing and warns the trusted number, naming the sender.
        receiveSms(OWNER, "lock:guess12");
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(TRUSTED + ": " + app.getString(R.string.wrong_password_sms, OWNER), sentSms());
    }
}
