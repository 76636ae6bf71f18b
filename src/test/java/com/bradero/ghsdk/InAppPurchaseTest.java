/*
 * Tests in-app purchases from the native entry points down to a fake store. useStore fills a
 * FakeBillingClient with a one-time COINS product and a VIP subscription. It then installs an
 * InAppPurchase subclass whose billing helper gets that fake as its client, and registers event
 * handles 5 and 6, which every native event repeats. Each test instance has its own RSA key pair
 * and initializes with the Base64 public key. Only purchases signed with the matching private key
 * therefore pass verification. Assertions read the native call log for which events fire, in what
 * order and with which values.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.FakeBillingClient;
import com.android.billingclient.api.Purchase;
import com.bradero.ghsdk.vending.BillingHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

public class InAppPurchaseTest extends AppTestBase {
    /**
     * A one-time product priced at 1990000 micros, which is 1990000 / 1000000 = 1.99 EUR and must
     * come back as price 1.99.
     */
    private static final String COINS = "{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins\",\"name\":\"Coins\","
        + "\"description\":\"A bag of coins\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1990000,"
        + "\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"1,99 EUR\"}}";
    /**
     * A subscription with a free weekly phase followed by 4990000 micros a month. Product
     * information must report 4.99, not the free phase.
     */
    private static final String VIP = "{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\",\"name\":\"VIP\","
        + "\"description\":\"Monthly VIP\",\"subscriptionOfferDetails\":[{\"offerIdToken\":\"offer-1\",\"basePlanId\":\"monthly\","
        + "\"offerTags\":[],\"pricingPhases\":[{\"priceAmountMicros\":0,\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"Free\","
        + "\"billingPeriod\":\"P1W\",\"recurrenceMode\":2,\"billingCycleCount\":1},{\"priceAmountMicros\":4990000,"
        + "\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"4,99 EUR\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}]}]}";

    private final FakeBillingClient store = new FakeBillingClient();
    /**
     * JUnit creates a new test instance for each test method, so each test gets a new 2048-bit
     * pair.
     */
    private final KeyPair keys = newKeyPair();

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String publicKey() {
        // The public key in its standard encoded form, Base64-encoded, is the key string that
        // initialization receives.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    private static Purchase purchase(String productId, String token, int purchaseState, PrivateKey signer) throws Exception {
        // Builds the purchase JSON as the store sends it. orderId is derived from the token, so
        // token "tok-1" gives "GPA.tok-1".
        String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", "com.galrevo.takeoff")
            .put("productId", productId).put("purchaseTime", 1700000000000L).put("purchaseState", purchaseState)
            .put("purchaseToken", token).put("acknowledged", false).toString();
        // The signature is SHA1withRSA over the exact JSON bytes. A purchase signed with any other
        // private key fails verification, which the bad-signature test relies on.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer);
        signature.update(json.getBytes());
        return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
    }

    /** Initializes billing as the native library does, through a store that can sell. */
    private void initializeWithStore(String key) throws Exception {
        useStore();
        // Initialization returns true, and idle then lets the connection and the queries it starts
        // finish.
        assertTrue(Jni.<Boolean>call(InAppPurchase.class, "_initializeFromJNI", key));
        idle();
    }

    private void useStore() throws Exception {
        store.addProduct(COINS);
        store.addProduct(VIP);
        // Overriding both factory methods puts the fake client under a real InAppPurchase and
        // BillingHelper. The helper also becomes the store's purchases listener.
        new InAppPurchase() {
            @Override
            protected BillingHelper _createBillingHelper(String base64EncodedPublicKey) {
                return new BillingHelper(base64EncodedPublicKey) {
                    @Override
                    protected BillingClient _createBillingClient(Context context) {
                        store.listener = this;
                        return store;
                    }
                };
            }
        };
        // 5 and 6 are the native event handler handles; every logged event begins with them.
        Jni.call(InAppPurchase.class, "_setInAppPurchaseEventHandlerFromJNI", 5L, 6L);
    }

    @Test
    public void withoutAStoreNothingIsReadyOrSold() {
        InAppPurchase._instance = null;
        assertEquals("", Jni.call(InAppPurchase.class, "_getStoreCurrencyFromJNI"));
        // Without useStore, the default billing client finds no store under Robolectric:
        // initialize still returns true, but nothing becomes ready.
        assertTrue(Jni.<Boolean>call(InAppPurchase.class, "_initializeFromJNI", ""));
        Jni.call(InAppPurchase.class, "_setInAppPurchaseEventHandlerFromJNI", 5L, 6L);
        assertFalse(Jni.<Boolean>call(InAppPurchase.class, "_isReadyFromJNI"));

        // Refresh still returns 1 and then reports a restore failure with a code, which the test
        // compares as given.
        assertEquals(1, (int) Jni.<Integer>call(InAppPurchase.class, "_refreshInventoryFromJNI"));
        idle();
        assertEquals(Collections.singletonList("InAppPurchaseOnRestoreFailed(5, 6, 268435456)"), nativeLog.calls("InAppPurchase"));

        // A JSON array of ids gives an empty product list with an empty error. A bare id that is
        // not an array gives the error form instead.
        assertEquals("{\"products\":[],\"error\":\"\"}", Jni.call(InAppPurchase.class, "_getProductInformationFromJNI", "[\"coins\"]"));
        assertEquals("{\"error\":\"IAP error\"}", Jni.call(InAppPurchase.class, "_getProductInformationFromJNI", "coins"));
        // With no store, a purchase is refused, while reset still returns 1 and the currency stays
        // unknown.
        assertFalse(Jni.<Boolean>call(InAppPurchase.class, "_purchaseProductFromJNI", "coins", 7L, 8L));
        assertEquals(1, (int) Jni.<Integer>call(InAppPurchase.class, "_resetPurchasesFromJNI"));
        assertEquals("", Jni.call(InAppPurchase.class, "_getStoreCurrencyFromJNI"));
    }

    @Test
    public void aBillingLibraryBelowTheMinimumOrNoneIsRefused() {
        // Edits the manifest meta-data where the SDK reads the billing library version.
        android.os.Bundle metaData = shadowOf(activity.getPackageManager())
            .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        // Both version 7.1.1 and a missing version make initialize throw IllegalStateException and
        // leave no billing helper behind. Version 10.0 is then accepted.
        for (String version : new String[] {"7.1.1", null}) {
            metaData.putString("com.google.android.play.billingclient.version", version);
            try {
                new InAppPurchase().initialize("");
                fail("version " + version + " accepted");
            } catch (IllegalStateException expected) {
                assertEquals(null, InAppPurchase._instance._billingHelper);
            }
        }
        metaData.putString("com.google.android.play.billingclient.version", "10.0");
        new InAppPurchase().initialize("");
    }

    @Test
    public void productInformationGivesPricesOfKnownProducts() throws Exception {
        initializeWithStore(publicKey());
        JSONObject info = new JSONObject(Jni.<String>call(InAppPurchase.class, "_getProductInformationFromJNI",
            "[\"coins\",\"vip\",\"unknown\"]"));
        assertEquals("", info.getString("error"));
        JSONArray products = info.getJSONArray("products");
        assertEquals(2, products.length());
        assertEquals("coins", products.getJSONObject(0).getString("id"));
        assertEquals(1.99, products.getJSONObject(0).getDouble("price"), 1e-9);
        assertEquals("1,99 EUR", products.getJSONObject(0).getString("localizedPrice"));
        assertEquals("vip", products.getJSONObject(1).getString("id"));
        assertEquals(4.99, products.getJSONObject(1).getDouble("price"), 1e-9);
        // The currency code of the paid phase is reported, the same EUR as the one-time product.
        assertEquals("EUR", products.getJSONObject(1).getString("currencyCode"));
    }

    @Test
    public void aPurchaseIsVerifiedAcknowledgedAndRestored() throws Exception {
        initializeWithStore(publicKey());
        assertTrue(Jni.<Boolean>call(InAppPurchase.class, "_isReadyFromJNI"));
        nativeLog.mark();

        assertTrue(Jni.<Boolean>call(InAppPurchase.class, "_purchaseProductFromJNI", "coins", 7L, 8L));
        Purchase bought = purchase("coins", "tok-1", 1, keys.getPrivate());
        // The purchase is owned by the store before the flow ends, so the restore that follows the
        // success finds it.
        store.own(BillingClient.ProductType.INAPP, bought);
        store.finishFlow(BillingClient.BillingResponseCode.OK, Collections.singletonList(bought));

        // The expected order: started when the flow launches, then the flow callback on handles 7
        // and 8, then success with the token, then the restore of the owned purchase and restore
        // completion.
        assertEquals(Arrays.asList(
            "InAppPurchaseOnPurchaseStarted(5, 6, \"coins\", 1.99, \"EUR\")",
            "InAppPurchasePurchasedProductCallback(7, 8, true, 0, \"\")",
            "InAppPurchaseOnPurchaseSucceeded(5, 6, \"coins\", 1.99, \"EUR\", \"tok-1\")",
            "InAppPurchaseOnProductRestored(5, 6, \"coins\", 1.99, \"EUR\", \"tok-1\")",
            "InAppPurchaseOnRestoreCompleted(5, 6)"), nativeLog.calls("InAppPurchase"));
        // The verified purchase is acknowledged with its own token.
        assertTrue(store.acknowledged.contains("tok-1"));
        // The changed flag stays set until it is reset explicitly.
        assertTrue(Jni.<Boolean>call(InAppPurchase.class, "_purchasesChangedFromJNI"));
        Jni.call(InAppPurchase.class, "_resetPurchasesChangedFromJNI");
        assertFalse(Jni.<Boolean>call(InAppPurchase.class, "_purchasesChangedFromJNI"));
        // The store currency is known once product prices have been read.
        assertEquals("EUR", Jni.call(InAppPurchase.class, "_getStoreCurrencyFromJNI"));
    }

    @Test
    public void cancelledAndBadlySignedPurchasesDoNotSucceed() throws Exception {
        initializeWithStore(publicKey());
        nativeLog.mark();
        assertTrue(Jni.<Boolean>call(InAppPurchase.class, "_purchaseProductFromJNI", "coins", 7L, 8L));
        // A cancelled flow reports false with code 1, USER_CANCELED, to the flow callback. The
        // failure event carries an empty product and a zero price.
        store.finishFlow(BillingClient.BillingResponseCode.USER_CANCELED, null);
        assertEquals(Arrays.asList(
            "InAppPurchaseOnPurchaseStarted(5, 6, \"coins\", 1.99, \"EUR\")",
            "InAppPurchasePurchasedProductCallback(7, 8, false, 1, \"\")",
            "InAppPurchaseOnPurchaseFailed(5, 6, \"\", 0, \"\", 1)"), nativeLog.calls("InAppPurchase"));

        nativeLog.mark();
        // This purchase is signed with an unrelated new key, so it fails verification: no event
        // fires and the changed flag stays false.
        store.finishFlow(BillingClient.BillingResponseCode.OK,
            Collections.singletonList(purchase("coins", "tok-2", 1, newKeyPair().getPrivate())));
        assertEquals(Collections.emptyList(), nativeLog.calls("InAppPurchase"));
        assertFalse(Jni.<Boolean>call(InAppPurchase.class, "_purchasesChangedFromJNI"));
    }

    @Test
    public void withAnEmptyKeyNoPurchaseIsTrusted() throws Exception {
        // The purchase is owned before start-up so the restore run by init sees it. Init here goes
        // through the activity's initializeGHSDK instead of the test's key.
        store.own(BillingClient.ProductType.INAPP, purchase("coins", "tok-1", 1, keys.getPrivate()));
        useStore();
        Jni.call(activity, "initializeGHSDK");
        idle();
        store.finishFlow(BillingClient.BillingResponseCode.OK,
            Collections.singletonList(purchase("coins", "tok-2", 1, keys.getPrivate())));
        // Only restore completion is logged: neither the owned tok-1 nor the flow's tok-2 is
        // reported as restored or purchased.
        assertEquals(Collections.singletonList("InAppPurchaseOnRestoreCompleted(5, 6)"), nativeLog.calls("InAppPurchase"));
    }

    @Test
    public void refreshRestoresOwnedPurchasesAndResetConsumesUnfinishedOnes() throws Exception {
        store.own(BillingClient.ProductType.INAPP, purchase("coins", "tok-1", 1, keys.getPrivate()));
        // tok-2 is an owned subscription with a different purchaseState from tok-1, and it is the
        // one reset consumes later.
        store.own(BillingClient.ProductType.SUBS, purchase("vip", "tok-2", 4, keys.getPrivate()));
        initializeWithStore(publicKey());
        nativeLog.mark();

        assertEquals(1, (int) Jni.<Integer>call(InAppPurchase.class, "_refreshInventoryFromJNI"));
        idle();
        java.util.List<String> restored = nativeLog.calls("InAppPurchase");
        // Two restores plus completion are expected. The order of the two restores is not checked,
        // but completion must come third.
        assertEquals(3, restored.size());
        assertTrue(restored.contains("InAppPurchaseOnProductRestored(5, 6, \"coins\", 1.99, \"EUR\", \"tok-1\")"));
        assertTrue(restored.contains("InAppPurchaseOnProductRestored(5, 6, \"vip\", 4.99, \"EUR\", \"tok-2\")"));
        assertEquals("InAppPurchaseOnRestoreCompleted(5, 6)", restored.get(2));

        assertEquals(1, (int) Jni.<Integer>call(InAppPurchase.class, "_resetPurchasesFromJNI"));
        // Reset consumes only tok-2; the coins purchase tok-1 is left unconsumed.
        assertEquals(Collections.singletonList("tok-2"), store.consumed);
    }
}
