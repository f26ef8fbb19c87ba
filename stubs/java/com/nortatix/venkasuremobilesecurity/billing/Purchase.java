/*
 * Stand-in for the in-app billing helper's purchase record (the app store's billing service cannot
 * be had on this host). Only the members that LicenseManager and UpgradeScreen call.
 */
package com.nortatix.venkasuremobilesecurity.billing;

public class Purchase {
    private final String sku;
    private final long purchaseTime;

    /**
     * Takes SKU and time directly; the real record parses them from purchase JSON.
     */
    public Purchase(String sku, long purchaseTime) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
