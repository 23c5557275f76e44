/*
 * Maps each sku to its purchase; adding another purchase of the same sku replaces the earlier one,
 * and hasPurchase checks only presence.
 */
package com.tortenex.TDGame.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that the user owns, by sku.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
