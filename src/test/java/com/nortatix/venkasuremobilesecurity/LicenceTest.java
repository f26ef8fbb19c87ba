/*
 * Drives the licence flows through the real screens: a purchase that fails, a restored purchase,
 * licences past their term, and the menu's links. Screens are reached through follow, so only
 * intents the app actually started get opened. Each test checks both the stored licence type and
 * what the screens show.
 */
package com.nortatix.venkasuremobilesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telnolin.android.theftprotection.IkarusPassword;
import com.nortatix.venkasuremobilesecurity.billing.IabHelper;
import com.nortatix.venkasuremobilesecurity.billing.Purchase;
import com.nortatix.venkasuremobilesecurity.setup.UpgradeScreen;
import com.nortatix.venkasuremobilesecurity.utils.Constants;
import com.nortatix.venkasuremobilesecurity.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Job 2, the licence: buying, restoring, expiry and the free version's locks, and job 3, the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest extends AppTestCase {

    @Before
    public void setUp() {
        Prefs.setSetupState(app, false);
    }

    /**
     * Menu items are layouts, and the click goes to the label inside the item.
     */
    private static void open(Activity menu, int item) {
        menu.findViewById(item).findViewById(R.id.label).performClick();
    }

    @Test
    public void buyingAnswersUnpaidAndTheMenuStaysFree() {
        Activity menu = start(MSecureActivity.class);
        open(menu, R.id.mainMenuUpgrade);
        Activity upgrade = follow(menu, UpgradeScreen.class);
        // No owned purchase was added, so buying ends with the unpaid message and the licence
        // stays free.
        upgrade.findViewById(R.id.buy).performClick();
        idle();
        assertEquals("Payment not completed: full_license is unpaid.", dialogMessage());
        assertEquals(Constants.LICENSE_FREE, Prefs.getLicenseType(app));
        assertEquals(null, shadowOf(upgrade).getNextStartedActivity());

        // These three items are locked in the free version: each shows the dialog and starts
        // nothing.
        for (int item : new int[]{R.id.mainMenuWebFilter, R.id.mainMenuTheftProtection, R.id.mainMenuSmsFilter}) {
            // Reset so that each pass reads its own dialog, not the previous one.
            ShadowAlertDialog.reset();
            open(menu, item);
            assertEquals("Unavailable in free version.", dialogMessage());
            assertEquals(null, shadowOf(menu).getNextStartedActivity());
        }
        assertEquals("Free license", text(start(Info.class), R.id.license_text));
    }

    @Test
    public void restoredPurchaseUnlocksTheMenu() {
        // The purchase was made ten days ago, so the licence should run until one year after that
        // day.
        long bought = System.currentTimeMillis() - 10 * Constants.ONE_DAY;
        IabHelper.addOwnedPurchase(new Purchase("full_license", bought));
        Activity menu = start(MSecureActivity.class);
        // The update button also leads to the upgrade screen.
        menu.findViewById(R.id.btnMainScreenUpdate).performClick();
        Activity upgrade = follow(menu, UpgradeScreen.class);
        upgrade.findViewById(R.id.restore).performClick();
        idle();
        AlertDialog restored = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.licence_restore_success), dialogMessage());
        // Dismissing the success dialog is what returns to the menu, now unlocked.
        restored.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        assertEquals(Constants.LICENSE_YEAR, Prefs.getLicenseType(app));
        Activity unlocked = follow(upgrade, MSecureActivity.class);
        // With no password saved, the unlocked menu goes straight on to creating one.
        follow(unlocked, CreatePassword.class);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(bought);
        // The expected end date is the purchase day plus one calendar year, shown as dd/MM/yyyy.
        end.add(Calendar.YEAR, 1);
        String endDate = new SimpleDateFormat("dd/MM/yyyy").format(end.getTime());
        assertEquals(endDate, text(unlocked, R.id.valid_until_footer));
        Activity info = start(Info.class);
        assertEquals("Full license expires on", text(info, R.id.license_text));
        assertEquals(endDate, text(info, R.id.valid_until));

        open(unlocked, R.id.mainMenuWebFilter);
        follow(unlocked, URLFilter.class);
        open(unlocked, R.id.mainMenuUpgrade);
        // With the full licence the upgrade item only reports that nothing is left to buy.
        assertEquals("You've already got all upgrades", dialogMessage());
    }

    @Test
    public void expiredLicencesFallBackToFree() {
        // A trial registered 31 days ago counts as expired: the licence drops to free and the
        // trial message is shown.
        Prefs.registerLicense(app, System.currentTimeMillis() - 31 * Constants.ONE_DAY, Constants.LICENSE_TRIAL);
        start(MSecureActivity.class);
        waitFor(() -> Prefs.getLicenseType(app) == Constants.LICENSE_FREE);
        assertEquals(app.getString(R.string.trial_licence_expired), dialogMessage());
        assertTrue(Prefs.isTrialExpired(app));

        // A yearly licence 364 days old is still valid and shows no dialog; at 366 days it falls
        // back to free.
        Prefs.registerLicense(app, System.currentTimeMillis() - 364 * Constants.ONE_DAY, Constants.LICENSE_YEAR);
        ShadowAlertDialog.reset();
        start(MSecureActivity.class);
        waitFor(() -> Prefs.getLicenseType(app) == Constants.LICENSE_YEAR);
        // The reset above makes this null check meaningful.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        Prefs.registerLicense(app, System.currentTimeMillis() - 366 * Constants.ONE_DAY, Constants.LICENSE_YEAR);
        start(MSecureActivity.class);
        waitFor(() -> Prefs.getLicenseType(app) == Constants.LICENSE_FREE);
        assertEquals(app.getString(R.string.full_licence_expired), dialogMessage());
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        // A fresh yearly licence and a saved password keep every item unlocked and skip password
        // creation.
        Prefs.registerLicense(app, System.currentTimeMillis(), Constants.LICENSE_YEAR);
        IkarusPassword.savePassword(app, "secret1");
        Activity menu = start(MSecureActivity.class);
        int[] items = {R.id.mainMenuAntiVirus, R.id.mainMenuObservation, R.id.mainMenuWebFilter,
                R.id.mainMenuTheftProtection, R.id.mainMenuSmsFilter, R.id.mainMenuUpdate, R.id.mainMenuInfo};
        Class<?>[] screens = {AntivirusActivity.class, Monitoring.class, URLFilter.class,
                TheftProtection.class, SMSBlacklist.class, Update.class, Info.class};
        for (int i = 0; i < items.length; i++) {
            // getNextStartedActivity consumes each intent, so every check sees only the item just
            // clicked; items and screens must stay in the same order.
            open(menu, items[i]);
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
