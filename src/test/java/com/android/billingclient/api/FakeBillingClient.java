/*
 * Replaces the Play Billing client in tests and answers every call at once on the caller's thread.
 * Products are stored under an id/type key and matched against the products a details query asks
 * for. Owned purchases are kept per product type, and a purchases query receives a copy of them.
 * launchBillingFlow only reports OK; the test ends the flow itself through finishFlow, which calls
 * the purchases listener the test stored in listener. Acknowledge and consume record the token and
 * always succeed. Features the tests never use throw UnsupportedOperationException.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Play Store for tests alone: it knows the products it is given, owns the purchases it is given,
 * and finishes a launched purchase flow when the test says how.
 */
public class FakeBillingClient extends BillingClient {
    /**
     * This must be set before finishFlow, which calls it directly. InAppPurchaseTest sets it to
     * the BillingHelper that receives this client.
     */
    public PurchasesUpdatedListener listener;
    /**
     * Products are keyed "productId/productType", for example "coins/inapp" for the COINS product,
     * so one id can exist under both product types.
     */
    public final Map<String, ProductDetails> products = new HashMap<>();
    /**
     * Purchases are keyed by product type, such as INAPP or SUBS. Each list keeps insertion order
     * and may hold the same purchase twice.
     */
    public final Map<String, List<Purchase>> owned = new HashMap<>();
    public final List<String> acknowledged = new ArrayList<>();
    public final List<String> consumed = new ArrayList<>();
    /**
     * Only startConnection and endConnection change this flag. The fake never drops the connection
     * by itself.
     */
    private boolean _connected = false;

    /** Product details as the store sends them, e.g. {"productId":"coins","type":"inapp",...}. */
    public void addProduct(String json) throws Exception {
        ProductDetails details = new ProductDetails(json);
        // Adding a product with an id and type already present replaces the earlier details.
        products.put(details.getProductId() + "/" + details.getProductType(), details);
    }

    public void own(String productType, Purchase purchase) {
        owned.computeIfAbsent(productType, t -> new ArrayList<>()).add(purchase);
    }

    /** Ends the launched purchase flow with the given result and purchases. */
    public void finishFlow(int responseCode, List<Purchase> purchases) {
        // purchases may be null, as in the cancelled-flow test, and is passed on unchanged.
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(responseCode).build(), purchases);
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        _connected = true;
        // The setup callback runs before startConnection returns, so the client reports ready
        // immediately.
        stateListener.onBillingSetupFinished(ok());
    }

    @Override
    public boolean isReady() {
        return _connected;
    }

    @Override
    public int getConnectionState() {
        return _connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        // Each requested product is looked up by its id and type, and unknown ones are left out.
        // For example, asking for coins, vip and unknown yields two details, in request order.
        for (QueryProductDetailsParams.Product product : (List<QueryProductDetailsParams.Product>) (List<?>) params.zza()) {
            ProductDetails details = products.get(product.zza() + "/" + product.zzb());
            if (details != null) {
                found.add(details);
            }
        }
        // The response code is always OK, even when nothing matched. The second list passed to the
        // result is always empty.
        responseListener.onProductDetailsResponse(ok(), QueryProductDetailsResult.create(found, new ArrayList<>()));
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        // A fresh list is returned so the caller cannot alter owned. A type with no purchases
        // gives an empty list, not null.
        responseListener.onQueryPurchasesResponse(ok(), new ArrayList<>(owned.getOrDefault(params.zza(), new ArrayList<>())));
    }

    @Override
    public BillingResult launchBillingFlow(android.app.Activity activity, BillingFlowParams params) {
        // No listener is called here: the flow stays open until the test calls finishFlow.
        return ok();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Tokens are recorded in call order, duplicates included, for later assertions.
        acknowledged.add(params.getPurchaseToken());
        responseListener.onAcknowledgePurchaseResponse(ok());
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        consumed.add(params.getPurchaseToken());
        // The consumed token is echoed back to the listener along with the OK result.
        responseListener.onConsumeResponse(ok(), params.getPurchaseToken());
    }

    @Override
    public void endConnection() {
        _connected = false;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // This and the following overrides throw rather than invent a result, so a test that
        // reaches them fails visibly.
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(android.app.Activity a, AlternativeBillingOnlyInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(android.app.Activity a, ExternalOfferInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(android.app.Activity a, InAppMessageParams p, InAppMessageResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }
}
