/*
 * Stand-in for the in-app billing helper's inventory (the app store's billing service cannot be
 * had on this host): the purchases the account owns, by SKU.
 */
package com.nortatix.venkasuremobilesecurity.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory(Iterable<Purchase> owned) {
        for (Purchase purchase : owned) {
            purchases.put(purchase.getSku(), purchase);
        }
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
