/*
 * Gets the full licence in one of two ways: buying it through IabHelper, or restoring it through
 * LicenseManager. Either way ends in openMenu. The purchase path goes setup, then purchase flow,
 * then Prefs.registerLicense, each step running only after the one before reports success.
 */
package com.nortatix.venkasuremobilesecurity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.nortatix.venkasuremobilesecurity.MSecureActivity;
import com.nortatix.venkasuremobilesecurity.R;
import com.nortatix.venkasuremobilesecurity.billing.IabHelper;
import com.nortatix.venkasuremobilesecurity.billing.IabResult;
import com.nortatix.venkasuremobilesecurity.billing.Purchase;
import com.nortatix.venkasuremobilesecurity.utils.Constants;
import com.nortatix.venkasuremobilesecurity.utils.LicenseManager;
import com.nortatix.venkasuremobilesecurity.utils.Prefs;
import com.nortatix.venkasuremobilesecurity.utils.Utils;

/**
 * Buys the full licence, or restores one bought before. Either way the menu opens with "goto" so
 * that a password is asked for.
 */
public class UpgradeScreen extends Activity implements View.OnClickListener {
    /**
     * The purchase is accepted only when its SKU equals this value; RC_REQUEST is the request code
     * for the purchase activity.
     */
    private static final String SKU_FULL_LICENSE = "full_license";
    private static final int RC_REQUEST = 10001;

    private IabHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_screen);
        findViewById(R.id.buy).setOnClickListener(this);
        findViewById(R.id.restore).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buy:
                buy();
                break;
            case R.id.restore:
                new LicenseManager().start(this, new LicenseManager.OnLicenseRestoreListener() {
                    @Override
                    public void onLicenseRestored() {
                        openMenu();
                    }
                });
                break;
        }
    }

    private void buy() {
        mHelper = new IabHelper(this, Constants.PUBLIC_KEY);
        // Setup runs asynchronously. The purchase flow starts only after it succeeds; otherwise
        // its message is shown in a dialog.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Utils.showNeutralDialog(UpgradeScreen.this, result.getMessage());
                    return;
                }
                mHelper.launchPurchaseFlow(UpgradeScreen.this, SKU_FULL_LICENSE, RC_REQUEST,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                // A failure shows the message. A success for any other SKU does
                                // nothing.
                                if (result.isFailure()) {
                                    Utils.showNeutralDialog(UpgradeScreen.this, result.getMessage());
                                } else if (SKU_FULL_LICENSE.equals(purchase.getSku())) {
                                    // The licence is stored from the purchase time and
                                    // Constants.LICENSE_YEAR before the menu opens.
                                    Prefs.registerLicense(UpgradeScreen.this, purchase.getPurchaseTime(), Constants.LICENSE_YEAR);
                                    openMenu();
                                }
                            }
                        }, "");
            }
        });
    }

    private void openMenu() {
        Intent intent = new Intent(this, MSecureActivity.class);
        intent.putExtra("goto", "upgrade");
        // NEW_TASK with CLEAR_TASK removes the earlier screens, so Back from the menu does not
        // reach this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mHelper stays null when Buy was never tapped.
        if (mHelper != null) {
            mHelper.dispose();
        }
    }
}
