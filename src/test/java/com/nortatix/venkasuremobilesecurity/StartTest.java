/*
 * Covers what happens from the lock screen onward in three cases. On first launch, the lock screen
 * goes straight to the menu, which finishes itself to show the licence, and accepting the licence
 * opens a menu that stays. With a saved password and the app locked, the lock screen stays open
 * until the right password is typed. When the lock screen is started with the "notification"
 * extra, the right password leads to the antivirus screen instead of the menu.
 */
package com.nortatix.venkasuremobilesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.telnolin.android.theftprotection.IkarusPassword;
import com.nortatix.venkasuremobilesecurity.setup.LicenceScreen;
import com.nortatix.venkasuremobilesecurity.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: the start from the launcher activity, first launch and the app's own password gate.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestCase {

    @Test
    public void firstLaunchShowsLicenceAndAcceptingOpensTheMenu() {
        // Nothing is stored before this first start, and the lock screen opens the menu without
        // asking for a password.
        Activity lock = start(LockScreen.class);
        Activity menu = follow(lock, MSecureActivity.class);
        // The first menu finishes itself, because it hands over to the licence screen.
        assertTrue(menu.isFinishing());
        Activity licence = follow(menu, LicenceScreen.class);

        licence.findViewById(R.id.accept).performClick();

        assertFalse(Prefs.isFirstLaunch(app));
        Activity opened = follow(licence, MSecureActivity.class);
        // After the licence is accepted, the menu stays open and shows its items.
        assertFalse(opened.isFinishing());
        assertTrue(opened.findViewById(R.id.mainMenuAntiVirus).isShown());
    }

    @Test
    public void lockedAppAsksForThePassword() {
        Prefs.setSetupState(app, false);
        IkarusPassword.savePassword(app, "secret1");
        Prefs.setLocked(app, true);
        Activity lock = start(LockScreen.class);
        // Once setup is done, a password is saved and the app is locked, the lock screen stays
        // open.
        assertFalse(lock.isFinishing());

        ((EditText) lock.findViewById(R.id.password)).setText("wrong1");
        lock.findViewById(R.id.unlock).performClick();
        assertEquals("Entered password is wrong. Please fill password once again", dialogMessage());
        // A wrong password only shows a dialog and starts no activity.
        assertEquals(null, shadowOf(lock).getNextStartedActivity());

        ((EditText) lock.findViewById(R.id.password)).setText("secret1");
        lock.findViewById(R.id.unlock).performClick();
        follow(lock, MSecureActivity.class);
    }

    @Test
    public void notificationLeadsToTheAntivirusScreen() {
        Prefs.setSetupState(app, false);
        IkarusPassword.savePassword(app, "secret1");
        Prefs.setLocked(app, true);
        // The same locked state as above, but the extra sends the user to the antivirus screen
        // after unlocking.
        Activity lock = start(LockScreen.class, new Intent().putExtra("notification", true));
        ((EditText) lock.findViewById(R.id.password)).setText("secret1");
        lock.findViewById(R.id.unlock).performClick();
        follow(lock, AntivirusActivity.class);
    }
}
