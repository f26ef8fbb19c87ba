/*
 * Stand-in for the in-app billing helper: the app store's billing service cannot be had on this
 * host. It answers unpaid: a purchase flow never charges and ends with a failure, and the account
 * owns nothing unless a test's own call to addOwnedPurchase gives it a purchase. The "Async"
 * calls answer on the main thread, as the real helper does.
 */
package com.nortatix.venkasuremobilesecurity.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    private static final List<Purchase> OWNED = new ArrayList<Purchase>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean setupDone = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The context and public key are ignored here, so no purchase signature is ever checked,
     * unlike the sample helper, which keeps the key to verify purchases.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: the account now owns this purchase, as if it had been paid elsewhere.
     */
    public static void addOwnedPurchase(Purchase purchase) {
        synchronized (OWNED) {
            OWNED.add(purchase);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        setupDone = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory;
        synchronized (OWNED) {
            inventory = new Inventory(new ArrayList<Purchase>(OWNED));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Before setup this answers with an error result, whereas the real helper throws
                // IllegalStateException from its setup check.
                listener.onQueryInventoryFinished(setupDone
                        ? new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.")
                        : new IabResult(IabResult.BILLING_RESPONSE_RESULT_ERROR, "Billing not set up."), inventory);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean owned;
        synchronized (OWNED) {
            owned = OWNED.remove(purchase);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, owned
                        ? new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_ERROR,
                        "Payment not completed: " + sku + " is unpaid."), null);
            }
        });
    }

    public void dispose() {
        setupDone = false;
    }
}
