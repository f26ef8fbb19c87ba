/*
 * Drives the main menu's uninstall entry twice under Robolectric. A wrong password must change
 * nothing. The saved password must start the system uninstall of this package and deactivate both
 * device administrators. Both admin receivers are made active on the shadowed DevicePolicyManager
 * before the menu activity starts, and each password dialog is taken from the latest dialog
 * Robolectric recorded.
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
import android.widget.EditText;

import com.telnolin.android.theftprotection.IkarusAdminReceiver;
import com.telnolin.android.theftprotection.IkarusPassword;
import com.nortatix.venkasuremobilesecurity.core.AdminReceiver;
import com.nortatix.venkasuremobilesecurity.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 3's uninstall: the password first, then both device administrators are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class UninstallTest extends AppTestCase {

    @Test
    public void uninstallAsksThePasswordAndDropsBothAdmins() {
        Prefs.setSetupState(app, false);
        IkarusPassword.savePassword(app, "secret1");
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(policy).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        shadowOf(policy).setActiveAdmin(new ComponentName(app, IkarusAdminReceiver.class));
        Activity menu = start(MSecureActivity.class);

        menu.findViewById(R.id.mainMenuUninstall).findViewById(R.id.label).performClick();
        // The second round calls this again, so it acts on the newly shown dialog and not on the
        // first one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("wrong12");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // getNextStartedActivity gives null when nothing was started, so a wrong password must not
        // reach the uninstall screen.
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
        assertTrue(AdminReceiver.isDeviceAdmin(app));

        menu.findViewById(R.id.mainMenuUninstall).findViewById(R.id.label).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("secret1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent uninstall = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The data URI is "package:" plus this app's package name, the form ACTION_DELETE uses to
        // name the package to remove.
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
        // Both receivers must be inactive once the right password is accepted; the second one is
        // checked directly on the shadowed policy manager.
        assertFalse(AdminReceiver.isDeviceAdmin(app));
        assertFalse(policy.isAdminActive(new ComponentName(app, IkarusAdminReceiver.class)));
    }
}
