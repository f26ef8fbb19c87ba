/*
 * Screen of six theft protection switches plus buttons for the trusted number and the password. A
 * tap on an item's reject_messages view passes the item's current state to onItemChanged. That
 * method first demands a saved password, then sets up what the feature needs: this app's device
 * admin for uninstall block, the SDK's admin for remote lock and wipe, GPS for locate, and the
 * detector switch for SIM change. The remote lock, wipe and locate switches are also what
 * MSecureApplication's SMS filter checks before it accepts a command.
 */
package com.nortatix.venkasuremobilesecurity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telnolin.android.theftprotection.IkarusDeviceAdminstratorControl;
import com.telnolin.android.theftprotection.IkarusPassword;
import com.telnolin.android.theftprotection.IkarusSimChangeDetector;
import com.nortatix.venkasuremobilesecurity.core.AdminReceiver;
import com.nortatix.venkasuremobilesecurity.utils.Prefs;
import com.nortatix.venkasuremobilesecurity.utils.Utils;
import com.nortatix.venkasuremobilesecurity.view.TheftProtectionItem;

/**
 * Switches the theft protection features, each kept by its item under the item's id, and sets the
 * trusted number and the password.
 */
public class TheftProtection extends Activity implements View.OnClickListener {
    /**
     * These ids are both the view ids of the items and the keys that tell onItemChanged which
     * feature it handles.
     */
    private static final int[] ITEMS = {R.id.lock_app, R.id.uninstall_block, R.id.remote_lock,
            R.id.remote_wipe, R.id.remote_locate, R.id.sim_change};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theft_protection);
        for (final int id : ITEMS) {
            final TheftProtectionItem item = (TheftProtectionItem) findViewById(id);
            item.findViewById(R.id.reject_messages).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is read when the tap happens; onItemChanged then sets it again or
                    // undoes it.
                    onItemChanged(item, item.isChecked());
                }
            });
        }
        findViewById(R.id.trusted_number).setOnClickListener(this);
        findViewById(R.id.change_password).setOnClickListener(this);
    }

    private void onItemChanged(TheftProtectionItem item, boolean checked) {
        int id = item.getId();
        // Everything but the SIM change report is guarded by the password.
        if (checked && id != R.id.sim_change && !IkarusPassword.isPasswordSaved(this)) {
            // Turning an item on with no saved password is undone and CreatePassword opens, so the
            // user must tap again afterwards. Turning an item off never needs the password.
            item.setChecked(false);
            startActivity(new Intent(this, CreatePassword.class));
            return;
        }
        item.setChecked(checked);
        // Uninstall block follows the switch both ways. activate only opens the system request, so
        // the item can stay checked while the user declines and the app is not admin.
        if (id == R.id.uninstall_block) {
            if (checked && !AdminReceiver.isDeviceAdmin(this)) {
                AdminReceiver.activate(this);
            } else if (!checked && AdminReceiver.isDeviceAdmin(this)) {
                AdminReceiver.deactivate(this);
            }
        } else if (id == R.id.remote_lock || id == R.id.remote_wipe) {
            // Remote lock and wipe ask for the SDK's admin only when switched on; turning them off
            // leaves it in place.
            if (checked && !IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(this)) {
                IkarusDeviceAdminstratorControl.setAppAsDeviceAdministrator(this);
            }
        } else if (id == R.id.remote_locate) {
            // Locate opens the GPS settings when GPS is off, and the item stays on either way.
            if (checked && !Utils.checkGPS(this)) {
                Utils.showGPSSettings(this);
            }
        } else if (id == R.id.sim_change) {
            // The SIM change detector is switched on and off with its item.
            IkarusSimChangeDetector.enable(checked);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.trusted_number:
                showTrustedNumberDialog();
                break;
            case R.id.change_password:
                // Opens ChangePassword when a password is saved, otherwise CreatePassword.
                startActivity(new Intent(this, IkarusPassword.isPasswordSaved(this)
                        ? ChangePassword.class : CreatePassword.class));
                break;
        }
    }

    private void showTrustedNumberDialog() {
        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.et_dialog, null);
        final EditText input = (EditText) view.findViewById(R.id.editText);
        input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        String current = Prefs.getTrustedNumber(this);
        // The field starts with the stored trusted number when one exists.
        if (current != null) {
            input.setText(current);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.trusted_number)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = input.getText().toString().trim();
                        // Blank input keeps the old number, so this dialog can change the number
                        // but never clear it.
                        if (number.length() > 0) {
                            Prefs.setTrustedNumber(TheftProtection.this, number);
                        }
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }
}
