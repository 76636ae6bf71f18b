/*
 * Wraps a Google Play BillingClient to connect to the store, load product details and owned
 * purchases into a shared Inventory, start purchases, and verify each returned purchase against an
 * RSA public key before using it. initialize must run first and succeed, because the query and
 * purchase methods all use _billingClient. Queries fan out per product type and per product id,
 * and CallbackResponseMultiListener counters join those asynchronous callbacks into one completion
 * call. New purchases arrive in onPurchasesUpdated, where they are verified, acknowledged when
 * PURCHASED and passed to the PurchaseUpdatedListener. refreshInventory rebuilds owned purchases
 * through queryPurchasesAsync and merges them into the inventory.
 */
package com.bradero.ghsdk.vending;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Registered as the client's PurchasesUpdatedListener in _createBillingClient, so results of
 * purchase flows come back to onPurchasesUpdated.
 */
public class BillingHelper implements PurchasesUpdatedListener {

    public interface RefreshInventoryResponseListener {
        void onRefreshCompleted();
    }

    public interface InitializeResponseListener {
        void onInitializeCompleted(boolean success);
    }

    public interface GetProductDetailsResponseListener {
        void onGetSkuDetailsCompleted(List<ProductDetails> skuDetails);
    }

    /**
     * Join counter: each onCallbackCompleted lowers _pending by one and forwards only the call
     * that brings it to exactly zero, passing on that last call's result and dropping the earlier
     * ones. With pending 2, the first call leaves 1 and is swallowed, and the second reaches 0 and
     * is forwarded. Calls beyond zero drive the count negative and forward nothing.
     */
    public static class CallbackResponseMultiListener implements CallbackResponseListener {

        private int _pending;
        private final CallbackResponseListener _listener;

        CallbackResponseMultiListener(int pending, CallbackResponseListener listener) {
            this._pending = pending;
            this._listener = listener;
        }

        /**
         * Must be called before any onCallbackCompleted on this counter, because a counter built
         * with 0 and decremented first goes to -1 and never fires.
         */
        public synchronized void setPending(int pending) {
            this._pending = pending;
        }

        @Override
        public synchronized void onCallbackCompleted(BillingResult result) {
            this._pending--;
            if (this._pending == 0 && this._listener != null)
                this._listener.onCallbackCompleted(result);
        }
    }

    public interface CallbackResponseListener {
        void onCallbackCompleted(BillingResult result);
    }

    private static final String _tag = "billing";

    private final Inventory _inventory;

    protected BillingClient _billingClient;
    /**
     * Set and cleared only by the connection callbacks; connect and resetPurchases read it to
     * decide whether to skip work.
     */
    private boolean _connected;

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    /**
     * Base64 of the X.509-encoded RSA key used by _verifyPurchase; an empty value makes every
     * purchase fail verification.
     */
    private String _publicKeyBase64;

    public BillingHelper(String publicKeyBase64) {
        this._inventory = new Inventory();
        this._connected = false;
        _publicKeyBase64 = publicKeyBase64;
    }

    public void setBase64EncodedPublicKey(String publicKeyBase64) {
        this._publicKeyBase64 = publicKeyBase64;
    }

    public Inventory getInventory() {
        return this._inventory;
    }


    /**
     * The client is created once and reused, so later calls only reconnect. listener must be
     * non-null, since connect calls it without a check.
     */
    public void initialize(Context context, final InitializeResponseListener listener) {
        if (this._billingClient == null)
            this._billingClient = _createBillingClient(context);

        this.connect(listener);
    }

    void connect(final InitializeResponseListener listener) {
        // Already connected: report success at once without starting a new connection.
        if (this._connected) {
            listener.onInitializeCompleted(true);
            return;
        }

        this._billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(_tag, "connected: " + billingResult.getDebugMessage());

                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onInitializeCompleted(false);
                    return;
                }
                // Only an OK setup marks the helper connected; any other code reports false and
                // leaves _connected unchanged.
                _connected = true;

                listener.onInitializeCompleted(true);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next initialize or connect call start a new
                // connection instead of reporting success.
                _connected = false;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(_tag, "onPurchaseUpdated: code=" + billingResult.getResponseCode() + " message=" + billingResult.getDebugMessage() + " purchases=" + (purchases == null ? "null" : purchases.size()));
        // Any non-OK code, such as a cancelled flow, is forwarded once with a null purchase, and
        // no purchases are processed.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            if (_purchaseUpdateListener != null) {
                Log.d(_tag, "Before _purchaseUpdateListener.onPurchaseUpdatedListener " + _purchaseUpdateListener);
                this._purchaseUpdateListener.onPurchaseUpdatedListener(billingResult, null);
            }
            return;
        }

        if (purchases == null)
            return;

        for (Purchase purchase : purchases) {
            Log.d(_tag, "onPurchaseUpdated: purchase=" + purchase.toString());
            Log.d(_tag, "onPurchaseUpdated: " + purchase.getOriginalJson());

            // A purchase that fails signature verification is skipped and is never acknowledged or
            // reported.
            if (!this._verifyPurchase(purchase))
                continue;

            this._handlePurchase(billingResult, purchase);
        }
    }

    /**
     * Called once per verified PURCHASED purchase, and once with a null purchase for each non-OK
     * purchase update.
     */
    PurchaseUpdatedListener _purchaseUpdateListener = null;

    public interface PurchaseUpdatedListener {
        void onPurchaseUpdatedListener(BillingResult result, Purchase purchase);
    }

    public void setPurchaseUpdateListener(PurchaseUpdatedListener listener) {
        this._purchaseUpdateListener = listener;
    }

    public ProductInfo getProductInfo(ProductDetails productDetails) {
        return getProductInfo(productDetails, 0);
    }

    /**
     * Returns price data for one product, or null when the details, the chosen offer or its
     * pricing are missing, or when the type is neither INAPP nor SUBS. Prices in micros are units
     * times 1,000,000, so 4.99 is 4990000.
     */
    public ProductInfo getProductInfo(ProductDetails productDetails, int subscriptionIndex) {
        if (productDetails == null)
            return null;

        if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseDetails = productDetails.getOneTimePurchaseOfferDetails();
            if (oneTimePurchaseDetails == null)
                return null;

            return ProductInfo.newBuilder()
                    .setFormattedPrice(oneTimePurchaseDetails.getFormattedPrice())
                    .setPriceAmountMicros(oneTimePurchaseDetails.getPriceAmountMicros())
                    .setPriceCurrencyCode(oneTimePurchaseDetails.getPriceCurrencyCode()).build();

        } else if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            // Only the upper bound of subscriptionIndex is checked here.
            if (subscriptionOfferDetails == null || subscriptionIndex >= subscriptionOfferDetails.size())
                return null;

            ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail = subscriptionOfferDetails.get(subscriptionIndex);
            if (subscriptionOfferDetail == null)
                return null;

            ProductDetails.PricingPhases pricingPhases = subscriptionOfferDetail.getPricingPhases();
            List<ProductDetails.PricingPhase> pricingPhasesList = pricingPhases.getPricingPhaseList();

            if (pricingPhasesList.size() == 0)
                return null;

            // The last pricing phase is used, so for phases [free trial, 4.99 per month] the
            // reported price is the recurring 4.99.
            ProductDetails.PricingPhase pricingPhase = pricingPhasesList.get(pricingPhasesList.size()-1);

            return ProductInfo.newBuilder()
                    .setFormattedPrice(pricingPhase.getFormattedPrice())
                    .setPriceAmountMicros(pricingPhase.getPriceAmountMicros())
                    .setPriceCurrencyCode(pricingPhase.getPriceCurrencyCode()).build();

        } else {
            return null;
        }
    }

    /**
     * Only skus not yet in the inventory are queried. The listener then gets the inventory's
     * details for every requested sku it holds, in request order, so unknown skus are left out and
     * the list may be empty.
     */
    public void getSkuDetails(final List<String> productSkus, final GetProductDetailsResponseListener listener) {
        List<String> missingDetails = new ArrayList<>();
        for (String sku : productSkus)
            if (!this._inventory.hasDetails(sku))
                missingDetails.add(sku);

        // Each missing sku is queried as both INAPP and SUBS, and whichever type matches stores
        // its details.
        this._queryDetails(this._inventory, missingDetails, new CallbackResponseListener() {
            @Override
            public void onCallbackCompleted(BillingResult result) {
                List<ProductDetails> skuDetails = new ArrayList<>();

                for (String sku : productSkus)
                    if (_inventory.hasDetails(sku))
                        skuDetails.add(_inventory.getSkuDetails(sku));

                if (listener != null)
                    listener.onGetSkuDetailsCompleted(skuDetails);
            }
        });
    }

    /**
     * Blocks the calling thread until getSkuDetails delivers its callback, and returns null rather
     * than an empty list when nothing was found. An interrupt ends the wait early, and the method
     * then returns what has been collected so far, or null if nothing has.
     */
    public List<ProductDetails> getSkuDetailsSync(List<String> productSkus) {
        final CountDownLatch lock = new CountDownLatch(1);
        final List<ProductDetails> skuDetailsResponse = new ArrayList<>();

        this.getSkuDetails(productSkus, new GetProductDetailsResponseListener() {
            @Override
            public void onGetSkuDetailsCompleted(List<ProductDetails> skuDetails) {
                skuDetailsResponse.addAll(skuDetails);
                lock.countDown();
            }
        });

        try {
            lock.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (skuDetailsResponse.size() == 0)
            return null;

        return skuDetailsResponse;
    }

    public ProductDetails getSkuDetailsSync(String productSku) {
        List<String> productSkus = new ArrayList<>();
        productSkus.add(productSku);

        List<ProductDetails> response = this.getSkuDetailsSync(productSkus);

        if (response == null || response.size() == 0)
            return null;

        return response.get(0);
    }

    /**
     * Returns the client's immediate result for opening the flow; the purchase itself arrives
     * later in onPurchasesUpdated. A null product yields an ERROR result without contacting the
     * client.
     */
    public BillingResult launchBillingFlow(Activity activity, ProductDetails productDetails) {
        Log.d(_tag, "Purchase started for product " + (productDetails != null ? productDetails.getProductId() : ""));

        if (productDetails == null)
            return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).setDebugMessage("Invalid product").build();

        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();

        builder.setProductDetails(productDetails);

        // Subscriptions always use the offer token of the first offer in the list.
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS))
            builder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(builder.build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

        return this._billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Collects owned INAPP and SUBS purchases and their details into a fresh inventory, then
     * merges it into the shared one. Merge only adds or overwrites keys, so entries missing from
     * this response stay. listener must be non-null; it is called even when the queries failed.
     */
    public void refreshInventory(final RefreshInventoryResponseListener listener) {
        final Inventory inventory = new Inventory();
        this._queryPurchases(inventory, new CallbackResponseListener() {
            @Override
            public void onCallbackCompleted(BillingResult result) {
                _inventory.merge(inventory);
                listener.onRefreshCompleted();
            }
        });
    }

    public void resetPurchases() {

        // Without a connection nothing is consumed, and only a log line is written.
        if (!this._connected) {
            Log.d(_tag, "BillingClient not connected");
            return;
        }

        for (final Purchase purchase : this._inventory.getAllPurchases()) {
            // Only purchases whose state is not PURCHASED are consumed. The inventory itself is
            // not changed, and consume results are only logged.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                continue;

            final ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            this._billingClient.consumeAsync(params, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    Log.d(_tag, "Purchase reset " + purchase.toString());
                }
            });
        }
    }

    /**
     * Returns the currency of the first owned product that has stored details and a non-empty
     * currency code, or "" when none qualifies. Owned skus come from a HashMap, so the order in
     * which products are checked is not fixed.
     */
    public String getStoreCurrencyCode() {
        List<String> skus = this._inventory.getAllOwnedSkus();

        for (String sku : skus) {
            if (!this._inventory.hasDetails(sku))
                continue;

            ProductDetails productDetails = this._inventory.getSkuDetails(sku);
            ProductInfo productInfo = getProductInfo(productDetails);
            if (productInfo != null) {
                String currency = productInfo.getPriceCurrencyCode();
                if (currency != null && !currency.equals(""))
                    return currency;
            }
        }

        return "";
    }

    protected BillingClient _createBillingClient(Context context) {
        // Registers this helper for purchase updates, allows pending purchases for one-time
        // products and prepaid plans, and lets the client reconnect to the service on its own.
        return BillingClient.newBuilder(context).setListener(this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build()).enableAutoServiceReconnection().build();
    }

    /**
     * Decodes the Base64 text into an X.509 public key spec. An invalid key spec becomes
     * IllegalArgumentException and a missing RSA provider becomes RuntimeException, both thrown to
     * the caller.
     */
    public static PublicKey _generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e(_tag, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Checks that the purchase's original JSON was signed with the configured key using
     * SHA1withRSA. Decoding and signature errors return false, but _generatePublicKey runs outside
     * the try blocks, so a malformed key throws out of this method. _publicKeyBase64 must be
     * non-null.
     */
    protected boolean _verifyPurchase(Purchase purchase) {

        if (_publicKeyBase64.isEmpty()) {
            Log.e(_tag, "Cannot verify purchase: base64-encoded public key was not specified in the GHSDK configuration");
            return false;
        }

        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        PublicKey publicKey = _generatePublicKey(_publicKeyBase64);
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e(_tag, "Base64 decoding failed.");
            return false;
        }

        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Log.e(_tag, "Signature verification failed.");
                return false;
            }

            Log.d(_tag, "Purchase signature verified");
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(_tag, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(_tag, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(_tag, "Signature exception.");
        }

        return false;
    }

    /**
     * Completes listener once when it is non-null. A non-PURCHASED purchase gets ERROR, an already
     * acknowledged one gets a built OK, and any other purchase gets the result of the asynchronous
     * acknowledge call.
     */
    void _acknowledgePurchase(final Purchase purchase, final CallbackResponseListener listener) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            if (listener != null) {
                BillingResult result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).setDebugMessage("Purchase is not completed").build();
                listener.onCallbackCompleted(result);
            }
            return;
        }

        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            _billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Log.d(_tag, "Acknowledge purchase result: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                    if (listener != null) listener.onCallbackCompleted(billingResult);
                }
            });
        } else if (listener != null) {
            BillingResult result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
            listener.onCallbackCompleted(result);
        }
    }

    void _handlePurchase(BillingResult billingResult, Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledgement runs asynchronously with no listener, so the update listener is
            // notified before the acknowledge result is known.
            this._acknowledgePurchase(purchase, null);
            if (this._purchaseUpdateListener != null)
                this._purchaseUpdateListener.onPurchaseUpdatedListener(billingResult, purchase);
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // Pending purchases are neither acknowledged nor reported here.
            Log.d(_tag, "Purchase pending");
        } else {
            Log.d(_tag, "Purchase unspecified state");
        }
    }

    /**
     * Lists owned purchases of one type, then stores, acknowledges and loads details for each
     * verified purchase before calling listener once. Each purchase accounts for one decrement of
     * multiListener: it decrements at once if verification fails or it has no product ids,
     * otherwise an inner counter decrements it after all its detail queries answer. For two
     * purchases with one and two product ids, the outer pending is 2 and the inner counters are 1
     * and 2, and listener fires after all three detail callbacks.
     */
    protected void _queryPurchases(final Inventory inventory, final String productType, final CallbackResponseListener listener) {
        final CallbackResponseMultiListener multiListener = new CallbackResponseMultiListener(0, listener);

        this._billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                Log.d(_tag, "onQueryPurchasesResponse: code=" + billingResult.getResponseCode() + " message=" + billingResult.getDebugMessage() + " purchases=" + (purchases == null ? "null" : purchases.size()));

                // A non-OK or empty response calls listener directly, bypassing the counter.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (listener != null)
                        listener.onCallbackCompleted(billingResult);
                    return;
                }

                if (purchases == null || purchases.isEmpty()) {
                    if (listener != null)
                        listener.onCallbackCompleted(billingResult);
                    return;
                }

                // Set before the loop because the counter was built with 0 and every path in the
                // loop decrements it.
                multiListener.setPending(purchases.size());
                for (Purchase purchase : purchases) {
                    Log.d(_tag, "onQueryPurchasesResponse: purchase=" + purchase.toString());

                    if (!_verifyPurchase(purchase)) {
                        multiListener.onCallbackCompleted(billingResult);
                        continue;
                    }

                    inventory.addPurchase(purchase);

                    // Acknowledged with no listener, so completion does not wait for
                    // acknowledgement.
                    _acknowledgePurchase(purchase, null);

                    List<String> productIds = purchase.getProducts();
                    if (!productIds.isEmpty()) {
                        final CallbackResponseMultiListener innerMultiListener = new CallbackResponseMultiListener(productIds.size(), multiListener);

                        for (String productId : productIds)
                            _queryDetails(inventory, productId, productType, innerMultiListener);
                    } else {
                        multiListener.onCallbackCompleted(billingResult);
                    }
                }
            }
        });
    }

    /**
     * Runs the INAPP and SUBS queries into the same inventory. The counter of 2 fires listener
     * once both finish, with the result of whichever finished last.
     */
    void _queryPurchases(final Inventory inventory, final CallbackResponseListener listener) {
        final CallbackResponseMultiListener multiListener = new CallbackResponseMultiListener(2, listener);

        this._queryPurchases(inventory, BillingClient.ProductType.INAPP, multiListener);
        this._queryPurchases(inventory, BillingClient.ProductType.SUBS, multiListener);
    }

    /**
     * Requests details for one product id of one type and adds every returned entry to inventory.
     * An id of the other type yields an empty list and still completes with OK. A non-OK response
     * completes with that result and stores nothing.
     */
    protected void _queryDetails(final Inventory inventory, final String productId, String productType, final CallbackResponseListener listener) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        this._billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (listener != null)
                        listener.onCallbackCompleted(billingResult);
                    return;
                }

                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                for (ProductDetails productDetails : productDetailsList)
                    inventory.addSkuDetails(productDetails);

                if (listener != null) listener.onCallbackCompleted(billingResult);
            }
        });
    }

    void _queryDetails(final Inventory inventory, final List<String> productSkus, String productType, final CallbackResponseListener listener) {
        // An empty list completes at once with OK; listener must be non-null here, since it is
        // called without a check.
        if (productSkus.size() == 0) {
            final BillingResult result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
            listener.onCallbackCompleted(result);
            return;
        }

        // One countdown per sku, so listener fires only after every per-sku query has answered.
        final CallbackResponseMultiListener multiListener = new CallbackResponseMultiListener(productSkus.size(), listener);

        for (final String productSku : productSkus) {
            _queryDetails(inventory, productSku, productType, multiListener);
        }
    }

    /**
     * Queries every sku as both INAPP and SUBS: ["a","b"] makes four requests, two per inner
     * counter, and listener fires once after both types complete.
     */
    void _queryDetails(final Inventory inventory, final List<String> productSkus, final CallbackResponseListener listener) {
        final CallbackResponseMultiListener multiListener = new CallbackResponseMultiListener(2, listener);

        this._queryDetails(inventory, productSkus, BillingClient.ProductType.INAPP, multiListener);
        this._queryDetails(inventory, productSkus, BillingClient.ProductType.SUBS, multiListener);
    }
}
