/*
 * Holds product details and owned purchases, each keyed by product id, behind synchronized methods
 * so that billing callbacks and callers on other threads can share one instance. A purchase is
 * stored under every product id it contains. Refreshes fill a separate instance, which merge then
 * folds into this one.
 */
package com.bradero.ghsdk.vending;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    Map<String, ProductDetails> mSkuMap = new HashMap<>();
    /**
     * A purchase covering several products is stored once per product id, so getAllPurchases can
     * return the same purchase more than once.
     */
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public synchronized ProductDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public synchronized Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public synchronized boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public synchronized boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public synchronized void erasePurchase(String sku) {
        if (mPurchaseMap.containsKey(sku)) mPurchaseMap.remove(sku);
    }

    public synchronized java.util.List<String> getAllOwnedSkus() {
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    public synchronized java.util.List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    public synchronized void addSkuDetails(ProductDetails d) {
        mSkuMap.put(d.getProductId(), d);
    }

    public synchronized void addPurchase(Purchase p) {
        for (String productId : p.getProducts())
            mPurchaseMap.put(productId, p);
    }

    /**
     * Shallow copy: new maps holding the same ProductDetails and Purchase objects.
     */
    public synchronized Inventory copy() {
        Inventory i = new Inventory();
        i.mSkuMap = new HashMap<>(this.mSkuMap);
        i.mPurchaseMap = new HashMap<>(this.mPurchaseMap);

        return i;
    }

    /**
     * Copies inv first so its entries are read under its own lock, then adds them here. Existing
     * ids are overwritten and nothing is removed.
     */
    public synchronized void merge(Inventory inv) {
        Inventory invCopy = inv.copy();
        this.mSkuMap.putAll(invCopy.mSkuMap);
        this.mPurchaseMap.putAll(invCopy.mPurchaseMap);
    }
}
