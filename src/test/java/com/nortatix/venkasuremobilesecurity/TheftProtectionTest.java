/*
 * Covers the theft protection screen, which each test opens from the main menu after setUp has
 * finished setup and stored a licence. Every item holds a checkbox with the id reject_messages,
 * which click toggles, and isOn reads the item's own checked state. The first test shows that the
 * app lock stays off until a password is created. It also shows that remote lock and uninstall
 * block each request device admin rights for a different receiver, that remote locate turns on but
 * asks for location to be enabled when all providers are off, and that the states persist. The
 * second test sets the trusted number through a dialog and changes the password.
 */
package com.nortatix.venkasuremobilesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;

import com.telnolin.android.theftprotection.IkarusAdminReceiver;
import com.telnolin.android.theftprotection.IkarusPassword;
import com.nortatix.venkasuremobilesecurity.core.AdminReceiver;
import com.nortatix.venkasuremobilesecurity.utils.Constants;
import com.nortatix.venkasuremobilesecurity.utils.Prefs;
import com.nortatix.venkasuremobilesecurity.view.TheftProtectionItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 9: the theft protection screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TheftProtectionTest extends AppTestCase {

    @Before
    public void setUp() {
        Prefs.setSetupState(app, false);
        Prefs.registerLicense(app, System.currentTimeMillis(), Constants.LICENSE_YEAR);
    }

    private TheftProtection openScreen() {
        Activity menu = start(MSecureActivity.class);
        menu.findViewById(R.id.mainMenuTheftProtection).findViewById(R.id.label).performClick();
        return follow(menu, TheftProtection.class);
    }

    private static void click(Activity screen, int item) {
        // Searching inside the item finds that item's own checkbox, even though the id is shared
        // by all items.
        screen.findViewById(item).findViewById(R.id.reject_messages).performClick();
    }

    private static boolean isOn(Activity screen, int item) {
        return ((TheftProtectionItem) screen.findViewById(item)).isChecked();
    }

    @Test
    public void itemsAskForAPasswordFirstThenSwitch() {
        TheftProtection screen = openScreen();
        click(screen, R.id.lock_app);
        // Without a saved password the first click leaves the app lock off and opens
        // CreatePassword.
        assertFalse(isOn(screen, R.id.lock_app));
        CreatePassword create = follow(screen, CreatePassword.class);
        assertEquals("Please be sure that you can remember the password as password loss can lead to irreversible consequences.", dialogMessage());
        ((EditText) create.findViewById(R.id.password_first)).setText("short");
        ((EditText) create.findViewById(R.id.password_second)).setText("short");
        create.findViewById(R.id.btn_continue).performClick();
        // A 5-character password is rejected for its length while the 7-character "secret1" is
        // accepted below.
        assertEquals(app.getString(R.string.password_not_match_length), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.password_first)).setText("secret1");
        ((EditText) create.findViewById(R.id.password_second)).setText("secret1");
        create.findViewById(R.id.btn_continue).performClick();
        // A valid password closes CreatePassword and is saved.
        assertTrue(create.isFinishing());
        assertTrue(IkarusPassword.equalsSavedPassword(app, "secret1"));

        // With a password now saved, the same click switches the app lock on.
        click(screen, R.id.lock_app);
        assertTrue(Prefs.isLocked(app));

        click(screen, R.id.remote_lock);
        assertTrue(Prefs.isCommandActive(R.id.remote_lock, app));
        // Turning remote lock on asks for device admin rights for the SDK's receiver.
        Intent admin = shadowOf(screen).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals(new ComponentName(app, IkarusAdminReceiver.class),
                admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        click(screen, R.id.uninstall_block);
        admin = shadowOf(screen).getNextStartedActivity();
        // Uninstall block asks for the app's own AdminReceiver, not the SDK's receiver.
        assertEquals(new ComponentName(app, AdminReceiver.class),
                admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS, network and passive all disabled, no location provider is left.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        click(screen, R.id.remote_locate);
        // Remote locate turns on anyway and shows a dialog asking for location to be enabled.
        assertTrue(isOn(screen, R.id.remote_locate));
        assertEquals(app.getString(R.string.enable_gps_dialog), dialogMessage());

        // The states persist under the items' ids.
        TheftProtection again = start(TheftProtection.class);
        assertTrue(isOn(again, R.id.lock_app));
        // remote_wipe was never clicked, so it reads off.
        assertFalse(isOn(again, R.id.remote_wipe));
    }

    @Test
    public void trustedNumberAndPasswordChange() {
        // The password is saved before the screen opens, so the change flow has an old password to
        // check.
        IkarusPassword.savePassword(app, "secret1");
        TheftProtection screen = openScreen();
        screen.findViewById(R.id.trusted_number).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("+436607654321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The number is saved only after the main looper runs.
        idle();
        assertEquals("+436607654321", Prefs.getTrustedNumber(app));

        screen.findViewById(R.id.change_password).performClick();
        ChangePassword change = follow(screen, ChangePassword.class);
        ((EditText) change.findViewById(R.id.old_password)).setText("wrong12");
        change.findViewById(R.id.btn_continue).performClick();
        // With only a wrong old password entered, the toast refers to the old password.
        assertEquals(app.getString(R.string.wrong_old_password), ShadowToast.getTextOfLatestToast());
        ((EditText) change.findViewById(R.id.old_password)).setText("secret1");
        ((EditText) change.findViewById(R.id.password_first)).setText("newpass1");
        ((EditText) change.findViewById(R.id.password_second)).setText("newpass1");
        change.findViewById(R.id.btn_continue).performClick();
        // A correct old password and two matching new ones replace the saved password.
        assertEquals("Password successfully changed.", dialogMessage());
        assertTrue(IkarusPassword.equalsSavedPassword(app, "newpass1"));
    }
}
