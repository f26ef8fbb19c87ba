/*
 * Main menu screen that sends taps to the feature screens and gates several of them on the licence
 * type from Prefs. onCreate either closes at once when the lock-screen back-press flag is set, or
 * shows LicenceScreen on first launch, then wires the scan and upgrade buttons. For a licensed
 * launch that carries a "goto" extra and has no saved password, it starts CreatePassword for a
 * result, and onActivityResult then checks the stored password. onResume refreshes the two footer
 * texts. Uninstall goes through a password dialog that drops device-admin rights before opening
 * the system uninstall screen.
 */
package com.nortatix.venkasuremobilesecurity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.theftprotection.IkarusDeviceAdminstratorControl;
import com.telnolin.android.theftprotection.IkarusPassword;
import com.nortatix.venkasuremobilesecurity.core.AdminReceiver;
import com.nortatix.venkasuremobilesecurity.database.MSecureDBHelper;
import com.nortatix.venkasuremobilesecurity.setup.LicenceScreen;
import com.nortatix.venkasuremobilesecurity.setup.UpgradeScreen;
import com.nortatix.venkasuremobilesecurity.utils.Prefs;
import com.nortatix.venkasuremobilesecurity.utils.Utils;
import com.nortatix.venkasuremobilesecurity.view.MenuItem;

/**
 * Activity with main menu.
 */
public class MSecureActivity extends Activity implements View.OnClickListener
{
    /**
     * Request code given to startActivityForResult for CreatePassword; onActivityResult compares
     * against it.
     */
    private static final int PASSWORD_REQUEST = 74114785;
    /**
     * Created in onCreate and read in onResume to fill the last-scan footer.
     */
    private MSecureDBHelper mHelper;
    private TextView lastScanDate;
    private TextView validUntil;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The stored password is checked rather than resultCode, so how CreatePassword was closed
        // does not matter; if no password was saved, the user is told none was created.
        if (requestCode != PASSWORD_REQUEST || !IkarusPassword.isPasswordSaved(this))
        {
            Utils.showNeutralDialog(this, "Password is not created");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the lock-screen back-press flag is set, this launch closes at once; clearing the
        // flag first lets the next launch open the menu normally.
        if (Prefs.isBackPressedOnLockScreen(this) == false)
        {
            // On first launch LicenceScreen is started and this activity is finished.
            if (Prefs.isFirstLaunch(this))
            {
                startActivity(new Intent(this, LicenceScreen.class));
                finish();
            }
        }
        else
        {
            Prefs.setBackPressedOnLockScreen(this, false);
            finish();
            return;
        }

        setContentView(R.layout.main_menu_grid);
        // A scan needs a malware database: with one, AntivirusActivity opens with SCAN_NOW set to
        // true; without one, a dialog asks for a download.
        findViewById(R.id.mainMenuScanNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IkarusMalwareDetection.hasDatabase()) {
                    Intent intent = new Intent(MSecureActivity.this, AntivirusActivity.class);
                    intent.putExtra("SCAN_NOW", true);
                    startActivity(intent);
                } else {
                    Utils.showNeutralDialog(MSecureActivity.this, "Download a database first!");
                }
            }
        });
        // Handled by onClick below, which shares the licence type 3 rule with mainMenuUpgrade.
        findViewById(R.id.btnMainScreenUpdate).setOnClickListener(this);


        mHelper = new MSecureDBHelper(this);
        // Both footer views are filled in onResume, so their text is refreshed each time the menu
        // comes back to the foreground.
        lastScanDate = (TextView) findViewById(R.id.version);
        validUntil = (TextView) findViewById(R.id.valid_until_footer);

        Utils.checkLicense(this);

        // 0 = free version without licence
        if (Prefs.getLicenseType(this) != 0)
        {
            // Only the presence of the "goto" string extra is checked, not its value; the password
            // screen opens only if no password has been saved yet.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
            {
                if (bundle.getString("goto") != null)
                {
                    if (!IkarusPassword.isPasswordSaved(this))
                    {
                        startActivityForResult(new Intent(this, CreatePassword.class), PASSWORD_REQUEST);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        lastScanDate.setText(mHelper.getLastScanDateFooter());
        validUntil.setText(Prefs.getLicenseEndString(this));
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btnMainScreenUpdate:
                // 3 = highest licence type, nothing left to upgrade
                if (Prefs.getLicenseType(this) == 3)
                {
                    Utils.showNeutralDialog(MSecureActivity.this, "You've already got all upgrades");
                }
                else
                {
                    startActivity(new Intent(MSecureActivity.this, UpgradeScreen.class));
                }

                break;
            default:
                break;
        }
    }

    /**
     * The tapped entry is found from the id of the clicked view's parent, which is cast to
     * MenuItem, so this handler must only be attached to views placed directly inside a MenuItem.
     * Web filter, theft protection and SMS filter are refused at licence type 0, upgrade is
     * refused at type 3, and an unmatched id does nothing.
     */
    public void onMenuClick(View v) {
        switch (((MenuItem) v.getParent()).getId()) {
            case R.id.mainMenuAntiVirus:
                startActivity(new Intent(this, AntivirusActivity.class));
                break;
            case R.id.mainMenuObservation:
                startActivity(new Intent(this, Monitoring.class));
                break;
            case R.id.mainMenuWebFilter:
                if (Prefs.getLicenseType(this) == 0) {
                    Utils.showNeutralDialog(this, "Unavailable in free version.");
                } else {
                    startActivity(new Intent(this, URLFilter.class));
                }
                break;
            case R.id.mainMenuTheftProtection:
                if (Prefs.getLicenseType(this) == 0) {
                    Utils.showNeutralDialog(this, "Unavailable in free version.");
                } else {
                    startActivity(new Intent(this, TheftProtection.class));
                }
                break;
            case R.id.mainMenuSmsFilter:
                if (Prefs.getLicenseType(this) == 0) {
                    Utils.showNeutralDialog(this, "Unavailable in free version.");
                } else {
                    startActivity(new Intent(this, SMSBlacklist.class));
                }
                break;
            case R.id.mainMenuUpdate:
                startActivity(new Intent(this, Update.class));
                break;
            case R.id.mainMenuInfo:
                startActivity(new Intent(this, Info.class));
                break;
            case R.id.mainMenuUpgrade:
                if (Prefs.getLicenseType(this) == 3) {
                    Utils.showNeutralDialog(this, "You've already got all upgrades");
                } else {
                    startActivity(new Intent(this, UpgradeScreen.class));
                }
                break;
            case R.id.mainMenuUninstall:
                getPasswordDialog();
                break;
        }
    }

    /**
     * Builds a dialog from et_dialog and reads its EditText when OK is tapped. On a match with the
     * saved password, the app's own admin receiver and the library's admin registration are each
     * removed if active, then the system uninstall prompt opens; a wrong password closes the
     * dialog with no message.
     */
    private void getPasswordDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.et_dialog, null);
        final EditText input = (EditText) view.findViewById(R.id.editText);
        builder.setView(view)
                .setTitle(getText(R.string.alert_dialog_title))
                .setMessage(getText(R.string.alert_dialog_message))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (IkarusPassword.equalsSavedPassword(MSecureActivity.this, input.getText().toString()))
                        {
                            if (AdminReceiver.isDeviceAdmin(MSecureActivity.this))
                            {
                                AdminReceiver.deactivate(MSecureActivity.this);
                            }
                            if (IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(MSecureActivity.this))
                            {
                                IkarusDeviceAdminstratorControl.removeAppAsDeviceAdministrator(MSecureActivity.this);
                            }
                            // ACTION_DELETE takes a "package:" URI that names the package to
                            // remove, here this app.
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                            startActivity(uninstallIntent);
                        }

                        // Runs for both right and wrong passwords.
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }
}
