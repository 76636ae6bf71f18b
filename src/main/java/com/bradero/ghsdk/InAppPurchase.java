/*
 * Wraps Google Play Billing for the SDK. initialize checks the billing library version in the
 * app's manifest meta-data against a minimum, creates a BillingHelper, routes its purchase updates
 * to _handlePurchase, and restores purchases once the connection attempt completes. A purchase
 * goes through _launchBillingFlow, which looks up product details, reports a start event and
 * launches the flow. The outcome arrives later in _handlePurchase, which feeds a one-shot Java or
 * native listener and the event handler. By default that handler forwards events to native
 * callbacks registered through _setInAppPurchaseEventHandlerFromJNI. _mutex guards the ready flag
 * and the native callback values, and the static *FromJNI methods act on the shared instance.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.bradero.ghsdk.vending.BillingHelper;
import com.bradero.ghsdk.vending.ProductInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// The In-App Purchase interface of the SDK.
// It can be initialized from Java through initialize, or from native code
// through _initializeFromJNI, which calls initialize on the shared instance.
class InAppPurchase
{
    private static final String _tag = "iap";
    /**
     * Minimum accepted version; initialize compares it part by part with the version found in the
     * manifest meta-data.
     */
    private static final String MINIMUM_REQUIRED_BILLING_VERSION = "8.0.0";
    /**
     * Assigned by every constructor call, so the most recently constructed object becomes the
     * shared instance, not only the one made by instance().
     */
    protected static InAppPurchase _instance = null;

    /**
     * Registers this object as the shared instance, replacing any earlier one, including a
     * subclass instance constructed directly.
     */
    public InAppPurchase()
    {
        _instance = this;
    }

    /**
     * Returns the shared instance, constructing one on first use.
     */
    public static InAppPurchase instance()
    {
        if (_instance == null)
            _instance = new InAppPurchase();
        return _instance;
    }
    
    // Result of a single purchase action.
    public static class IapResult
    {
        public IapResult()
        {
        }

        /**
         * Copies all four fields from res; a null res leaves this object unchanged.
         */
        void copy(IapResult res)
        {
            if (res != null)
            {
                token = res.token;
                success = res.success;
                errorCode = res.errorCode;
                message = res.message;
            }
        }

        // The purchase token, or empty when there is no purchase.
        public String token;
        
        // True if the action was successful, false otherwise.
        public boolean success;

        // The error code. When the action is successful, this will be zero.
        public int errorCode;

        // The message. On error, it has information that can help diagnose the error, but on success, this has no
        // predefined content.
        public String message;
    }

    // Called to report that a single purchase action has finished.
    public interface OnPurchaseFinishedListener
    {
        void onPurchaseFinished(IapResult result);
    }

    /**
     * Used for a native purchase request; it receives the raw BillingResult rather than an
     * IapResult.
     */
    public interface OnPurchaseProductFromJNIFinishedListener
    {
        void onPurchaseFinished(BillingResult result);
    }

    // This method must be called in order to initialize In App Billing
    public boolean initialize(String base64EncodedPublicKey)
    {
        // Only the first call does any work; later calls return true without checking the version
        // again or replacing the helper or its key.
        if (_billingHelper == null)
        {
            final Activity activity = Util.getMainActivity();

            try {
                PackageManager pm = activity.getPackageManager();
                String packageName = activity.getPackageName();
                ApplicationInfo appInfo;
            
                // GET_META_DATA makes the manifest meta-data entries available through
                // appInfo.metaData.
                appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                String billingVersion = appInfo.metaData.getString("com.google.android.play.billingclient.version");
            
                // A missing or empty version throws before any helper is created, so
                // _billingHelper stays null and a later call runs the whole check again.
                if (billingVersion == null || billingVersion.isEmpty()) {
                    Logger.error(_tag, "Billing version not found in metadata");
                    throw new IllegalStateException("Billing version not found in metadata");
                }
            
                // Compares the dotted version numbers part by part, missing parts count as zero
                boolean satisfiesMinimumVersion = true;
                // Example: "8.0" against "8.0.0" pads the third part to 0 and passes; "7.9.9"
                // fails on the first part since 7 < 8; "8.1" passes as soon as 1 > 0 on the second
                // part. A non-numeric part makes parseInt throw NumberFormatException, which is
                // not caught here.
                String[] currentParts = billingVersion.split("\\.");
                String[] requiredParts = MINIMUM_REQUIRED_BILLING_VERSION.split("\\.");
                
                int length = Math.max(currentParts.length, requiredParts.length);
                for (int i = 0; i < length; i++)
                {
                    int current = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                    int required = i < requiredParts.length ? Integer.parseInt(requiredParts[i]) : 0;
                    
                    // The first part that differs decides the result; equal parts move on to the
                    // next part.
                    if (current < required)
                    {
                        satisfiesMinimumVersion = false;
                        break;
                    }

                    else if (current > required)
                        break;
                }

                // An old library is logged in a boxed banner and then stops initialization with an
                // exception, leaving billing uninitialized.
                if (!satisfiesMinimumVersion)
                {
                    String detailMsg = "Google Billing library version " + billingVersion + " does not satisfy\n"
                             + "the minimum required version " + MINIMUM_REQUIRED_BILLING_VERSION + "\n\n"
                             + "All billing related functionalities of the GHSDK will\n"
                             + "NOT WORK with the current version.\n";
                    
                    Logger.error(_tag, "ERROR: UNSUPPORTED BILLING LIBRARY VERSION\n"
                            + "===========================================================\n"
                            + detailMsg
                            + "===========================================================\n");
                    
                    throw new IllegalStateException("Billing library version " 
                            + billingVersion + " does not satisfy the minimum required version " 
                            + MINIMUM_REQUIRED_BILLING_VERSION);
                }
            
            } catch (PackageManager.NameNotFoundException e) {
                // The checked NameNotFoundException is rethrown wrapped in a RuntimeException, so
                // initialize declares no checked exception.
                Logger.error(_tag, "Failed to get application info: " + e.getMessage());
                throw new RuntimeException(e);
            }

            // The helper is assigned before its own initialize completes, so a non-null
            // _billingHelper does not mean billing is usable; _isReady tracks that.
            _billingHelper = _createBillingHelper(base64EncodedPublicKey);

            // Registered before the helper is initialized, so the listener is already in place
            // once the connection completes.
            _billingHelper.setPurchaseUpdateListener(new BillingHelper.PurchaseUpdatedListener()
            {
                @Override
                public void onPurchaseUpdatedListener(BillingResult billingResult, Purchase purchase) {
                    _handlePurchase(billingResult, purchase);
                }
            });

            _billingHelper.initialize(activity, new BillingHelper.InitializeResponseListener()
            {
                @Override
                public void onInitializeCompleted(boolean result)
                {
                    // result is the outcome of the connection attempt. _refreshInventory still
                    // runs when it is false, and then reports a restore failure to the event
                    // handler instead.
                    _ready = result;
                    // Automatic restoration of purchases at in app billing
                    // library initialize
                    _refreshInventory();
                }
            });
        }
        // Returns true whether or not this call did anything; failures surface as exceptions, and
        // readiness arrives later through the callback.
        return true;
    }


    // Subclasses may override this to supply another BillingHelper.
    protected BillingHelper _createBillingHelper(String base64EncodedPublicKey)
    {
        return new BillingHelper(base64EncodedPublicKey);
    }


    /**
     * Handles every purchase update from the helper. It first delivers the update to the pending
     * one-shot listeners and clears them. On a non-OK response it reports a failure for each
     * product and returns. On OK it marks purchases as changed, reports a success for each product
     * and refreshes the inventory.
     */
    void _handlePurchase(BillingResult billingResult, Purchase purchase)
    {
        Logger.info(_tag, "purchase updated (" + billingResult.getDebugMessage() + "): "
                + ((purchase == null) ? "" : purchase.toString()));

        // Report the result to the listener of the Java purchaseProduct call.
        if (_purchaseFinishedListener != null)
        {
            IapResult result = new IapResult();
            result.success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
            // Empty token when the update carries no purchase.
            result.token = (purchase == null ? "" : purchase.getPurchaseToken());
            result.errorCode = billingResult.getResponseCode();
            result.message = billingResult.getDebugMessage();
            _purchaseFinishedListener.onPurchaseFinished(result);
            // Cleared after one delivery, so each listener gets exactly one update; later updates
            // reach only the event handler until a new listener is set.
            _purchaseFinishedListener = null;
        }

        // Report the result to the native caller of _purchaseProductFromJNI.
        if (_purchaseProductFromJniListener != null)
        {
            _purchaseProductFromJniListener.onPurchaseFinished(billingResult);
            // Cleared as well, so the native callback captured in _purchaseProductFromJNI runs at
            // most once.
            _purchaseProductFromJniListener = null;
        }

        // A failed update neither sets _purchasesChanged nor refreshes the inventory.
        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            Logger.error(_tag, "Purchase update error " + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage());

            Logger.info(_tag, "purchase status: failed (code=" + billingResult.getResponseCode()
                    + ", description=" + billingResult.getDebugMessage()
                    + ((purchase == null)? ", purchase=null" : "") + ")");

            if (_eventHandler != null)
            {
                if(purchase != null)
                {
                    // Each product id in the purchase gets its own failure event. Prices are
                    // stored in micros, so 1990000 becomes 1.99. Without product info the price is
                    // 0 and the currency is empty.
                    for (String sku : purchase.getProducts())
                    {
                        ProductDetails sku_details = _billingHelper.getSkuDetailsSync(sku);
                        ProductInfo info = _billingHelper.getProductInfo(sku_details);

                        _eventHandler.onPurchaseFailed(sku, info != null ? (double) info.getPriceAmountMicros() / 1000000 : 0,
                                info != null ? info.getPriceCurrencyCode() : "", billingResult.getResponseCode());
                    }
                }
                else
                    _eventHandler.onPurchaseFailed("", 0, "", billingResult.getResponseCode());
            }

            return;
        }

        Logger.info(_tag, "purchase status: succeeded");
        // Native code polls this flag through _purchasesChangedFromJNI and clears it through
        // _resetPurchasesChangedFromJNI.
        _purchasesChanged = true;

        if (_eventHandler != null)
        {
            if(purchase != null)
            {
                for (String sku : purchase.getProducts())
                {
                    ProductDetails sku_details = _billingHelper.getSkuDetailsSync(sku);
                    ProductInfo info = _billingHelper.getProductInfo(sku_details);

                    _eventHandler.onPurchaseSucceeded(sku, info != null ? (double) info.getPriceAmountMicros() / 1000000 : 0,
                            info != null ? info.getPriceCurrencyCode() : "", purchase.getPurchaseToken());
                }
            }
        }

        // The refresh then sends a restored event for every owned product and a final
        // restore-completed event to the handler.
        _refreshInventory();
    }


    // Gets the product information for one or more product ids.
    // param productIDArray - A list with one or more products ids.
    //
    // returns A json array with the products information associated with the list of product ids passes as a parameter.
    //         Returns null in case of error.
    public JSONArray getProductInformation(List<String> productIDArray)
    {
        // Any exception from the lookup is logged and turned into null, which callers can tell
        // apart from an empty array when no product matched.
        try
        {
            return _getProductInformation(productIDArray);
        }
        catch (Exception ex)
        {
            Logger.error(_tag, ex);
        }

        return null;
    }


    // Sets the listener notified when the next purchase update arrives.
    void setPurchaseFinishedListener(OnPurchaseFinishedListener result)
    {
        // Replaces any listener still pending from an earlier purchase without notifying it.
        _purchaseFinishedListener = result;
    }


    // Purchases a product.
    // param productID The purchase product id.
    //
    // returns True if the purchase was requested, false otherwise.
    public boolean purchaseProduct(String productID, OnPurchaseFinishedListener listener)
    {
        boolean success = false;

        try
        {
            // Set before the flow launches. If the launch fails or throws, the listener stays set
            // and receives the next purchase update.
            setPurchaseFinishedListener(listener);

            BillingResult result = _launchBillingFlow(productID);
            // true means only that the flow was launched; the purchase outcome comes later through
            // the listener.
            success = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
        }
        catch (Exception ex)
        {
            Logger.error(_tag, ex);
        }

        return success;
    }


    // Resets all the previous purchases. Requires initialize to have been called before.
    public void resetPurchases()
    {
        _billingHelper.resetPurchases();
    }


    public String getStoreCurrency()
    {
        return _billingHelper.getStoreCurrencyCode();
    }


    /**
     * Replaces the default native-forwarding handler. Passing null stops all events, because every
     * call site checks for null.
     */
    protected void setInternalInAppPurchaseEventHandler(Types.InAppPurchaseEventCallback handler)
    {
        _eventHandler = handler;
    }


    protected void restoreInternalInAppPurchaseEventHandler()
    {
        // Puts back the handler that forwards events to the registered native callback.
        _eventHandler = _eventHandlerDefault;
    }


    private boolean _isReady()
    {
        // Read under _mutex, the same lock that guards the native callback values.
        synchronized (_mutex)
        {
            return _ready;
        }
    }


    private JSONArray _getProductInformation(List<String> productIDArray) throws Exception
    {
        Logger.info(_tag, "getting product info for: " + Arrays.toString(productIDArray.toArray()));

        // A null list from the helper produces an empty JSON array rather than an error.
        List<ProductDetails> list = _billingHelper.getSkuDetailsSync(productIDArray);

        JSONArray purchasesArray = new JSONArray();

        if(list != null)
        {
            for (ProductDetails sku_details : list)
            {
                ProductInfo info = _billingHelper.getProductInfo(sku_details);

                // Products without price info are left out, so the array can be shorter than the
                // list of requested ids.
                if(info == null)
                    continue;

                JSONObject purchaseObj = new JSONObject();
                purchaseObj.put("id", sku_details.getProductId());
                purchaseObj.put("title", sku_details.getTitle());
                purchaseObj.put("description", sku_details.getDescription());
                purchaseObj.put("localizedPrice", info.getFormattedPrice());
                // Converts micros to currency units, e.g. 4990000 becomes 4.99.
                purchaseObj.put("price", ((double) info.getPriceAmountMicros() / 1000000));
                purchaseObj.put("currencyCode", info.getPriceCurrencyCode());
                purchasesArray.put(purchaseObj);
            }
        }

        Logger.info(_tag, "received product info: " + purchasesArray.toString());
        return purchasesArray;
    }


    private BillingResult _launchBillingFlow(String productId)
    {
        Logger.info(_tag, "starting to purchase product: " + productId);

        // Before readiness, a result with code -1 is built locally; the helper is not called and
        // no start event is sent.
        if (!_isReady())
        {
            Logger.info(_tag, "In App Billing not initialized");

            return  BillingResult.newBuilder()
                    .setResponseCode(-1)
                    .setDebugMessage("In App Billing not initialized")
                    .build();
        }

        ProductDetails sku_details = _billingHelper.getSkuDetailsSync(productId);
        ProductInfo info = _billingHelper.getProductInfo(sku_details);

        // An unknown product returns ITEM_UNAVAILABLE before any start event is sent.
        if(info == null)
        {
            Logger.info(_tag, "The product " + productId + " does not exist");

            return BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                    .setDebugMessage("The product does not exist")
                    .build();
        }

        // The start event goes out before the launch, so it can be followed by a failure event or,
        // if the launch itself fails, by no further event.
        if (_eventHandler != null)
            _eventHandler.onPurchaseStarted(productId, ((double) info.getPriceAmountMicros() / 1000000), info.getPriceCurrencyCode());

        Activity activity = Util.getMainActivity();
        // The returned result describes only the launch; the purchase outcome arrives in
        // _handlePurchase.
        return _billingHelper.launchBillingFlow(activity, sku_details);
    }


    // perform refresh of purchase inventory
    private void _refreshInventory()
    {
        Logger.info(_tag, "start to refresh inventory");

        // When not ready, the handler gets a restore failure with a fixed error code and the
        // helper is not asked to refresh.
        if (!_isReady())
        {
            Logger.error(_tag, "inventory refresh aborted because IAP has not been initialized yet");
            if (_eventHandler != null)
                _eventHandler.onPurchaseRestoreFailed(268435456);
            return;
        }

        // The listener runs once the helper has finished refreshing, and reads the purchases from
        // the helper's inventory.
        _billingHelper.refreshInventory(new BillingHelper.RefreshInventoryResponseListener()
        {
            @Override
            public void onRefreshCompleted()
            {
                List<Purchase> purchaseList = _billingHelper.getInventory().getAllPurchases();

                // Every product of every owned purchase gets a restored event carrying that
                // purchase's token, with price 0 and an empty currency when details are missing.
                for (Purchase p : purchaseList)
                {
                    for (String s : p.getProducts())
                    {
                        ProductDetails sku_details = _billingHelper.getSkuDetailsSync(s);
                        ProductInfo info = _billingHelper.getProductInfo(sku_details);
                        double price = info != null ? (double) info.getPriceAmountMicros() / 1000000 : 0;
                        String currency = info != null ? info.getPriceCurrencyCode() : "";

                        if (_eventHandler != null)
                            _eventHandler.onPurchaseProductRestored(s, price, currency, p.getPurchaseToken());
                        Logger.debug(_tag, "refreshing inventory: [" + s + ", " + price + ", " + currency + "]");
                    }
                }

                Logger.info(_tag, "refresh inventory finished correctly");

                // Sent once, after all restored events of this refresh have gone out.
                if (_eventHandler != null)
                    _eventHandler.onPurchaseRestoreCompleted();
            }
        });
    }


    /**
     * Default handler: each event is forwarded to native code through BradeRoSdkLib together with
     * the registered _callback and _callbackParam. While _callback is 0, events are dropped.
     */
    private final Types.InAppPurchaseEventCallback _eventHandlerDefault = new Types.InAppPurchaseEventCallback()
    {
        @Override
        public void onPurchaseStarted(String productId, double price, String currencyCode)
        {
            // A zero _callback means native code has registered no handler, so the event is
            // dropped.
            synchronized (_mutex) {
                if (_callback == 0)
                    return;
            }

            BradeRoSdkLib.InAppPurchaseOnPurchaseStarted(_callback, _callbackParam, productId, price, currencyCode);
        }

        @Override
        public void onPurchaseSucceeded(String productId, double price, String currencyCode, String purchaseToken)
        {
            synchronized (_mutex) {
                if (_callback == 0)
                    return;
            }

            BradeRoSdkLib.InAppPurchaseOnPurchaseSucceeded(_callback, _callbackParam, productId, price, currencyCode, purchaseToken);
        }

        @Override
        public void onPurchaseFailed(String productId, double price, String currencyCode, int errorCode)
        {
            synchronized (_mutex) {
                if (_callback == 0)
                    return;
            }

            BradeRoSdkLib.InAppPurchaseOnPurchaseFailed(_callback, _callbackParam, productId, price, currencyCode, errorCode);
        }

        @Override
        public void onPurchaseProductRestored(String productId, double price, String currencyCode, String purchaseToken)
        {
            synchronized (_mutex) {
                if (_callback == 0)
                    return;
            }

            BradeRoSdkLib.InAppPurchaseOnProductRestored(_callback, _callbackParam, productId, price, currencyCode, purchaseToken);
        }

        @Override
        public void onPurchaseRestoreCompleted()
        {
            synchronized (_mutex) {
                if (_callback == 0)
                    return;
            }

            BradeRoSdkLib.InAppPurchaseOnRestoreCompleted(_callback, _callbackParam);
        }

        @Override
        public void onPurchaseRestoreFailed(int errorCode)
        {
            synchronized (_mutex) {
                if (_callback == 0)
                    return;
            }

            BradeRoSdkLib.InAppPurchaseOnRestoreFailed(_callback, _callbackParam, errorCode);
        }
    };

    /**
     * Lock for _ready, _callback and _callbackParam.
     */
    private final Object _mutex = new Object();
    private boolean _ready = false;
    /**
     * Set on each successful purchase update; native code reads it and clears it.
     */
    private boolean _purchasesChanged = false;
    /**
     * Starts as the native-forwarding default; the two handler methods above swap it.
     */
    private Types.InAppPurchaseEventCallback _eventHandler = _eventHandlerDefault;
    private OnPurchaseFinishedListener _purchaseFinishedListener = null;
    private OnPurchaseProductFromJNIFinishedListener _purchaseProductFromJniListener = null;
    /**
     * Native callback value and its parameter, set by _setInAppPurchaseEventHandlerFromJNI; 0
     * means none is registered.
     */
    protected long _callback = 0;
    protected long _callbackParam = 0;
    /**
     * null until the first initialize creates it through _createBillingHelper.
     */
    protected BillingHelper _billingHelper = null;


    // --------------------------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------
    // Static methods called from native code
    private static boolean _initializeFromJNI(String base64EncodedPublicKey)
    {
        // Uses instance(), so unlike most of the JNI entry points it creates the shared instance
        // when none exists.
        return instance().initialize(base64EncodedPublicKey);
    }


    private static void _setBase64EncodedPublicKey(String key)
    {
        // Before initialize there is no helper and the key is ignored; calling instance() here may
        // still create the shared instance.
        if (instance()._billingHelper != null)
            instance()._billingHelper.setBase64EncodedPublicKey(key);
    }


    private static String _getStoreCurrencyFromJNI()
    {
        // Returns "" when no instance exists; otherwise delegates, which requires the helper to
        // exist.
        if (_instance != null)
        {
            return _instance.getStoreCurrency();
        }

        return "";
    }


    /**
     * Stores both values under _mutex. If billing is already ready, a refresh is queued so the new
     * handler receives the current purchases; otherwise the refresh at the end of initialization
     * delivers them.
     */
    private static void _setInAppPurchaseEventHandlerFromJNI(final long callback, final long callbackParam)
    {
        if (_instance != null)
        {
            synchronized (_instance._mutex)
            {
                _instance._callback = callback;
                _instance._callbackParam = callbackParam;
            }

            if (_instance._isReady())
                _refreshInventoryFromJNI();
        }
    }

    private static boolean _isReadyFromJNI()
    {
        if (_instance != null)
        {
            return _instance._isReady();
        }

        return false;
    }


    private static int _refreshInventoryFromJNI()
    {
        // NotInitialized is returned when there is no instance or no helper; Success means only
        // that the refresh was queued.
        if (_instance == null)
            return Types.ResultCode.NotInitialized.toInt();
        if (_instance._billingHelper == null)
            return Types.ResultCode.NotInitialized.toInt();
        // The refresh itself runs on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted to the main looper, so the refresh runs later on the main thread and this method
        // returns right away.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                _instance._refreshInventory();
            }
        });
        return Types.ResultCode.Success.toInt();
    }

    /**
     * Takes a JSON array of ids such as ["a","b"] and returns {"products":[...],"error":""}.
     * Invalid JSON or any other failure gives the fixed error object at the end.
     */
    private static String _getProductInformationFromJNI(String productIds)
    {
        try
        {
            JSONObject productInfo = new JSONObject();

            JSONArray products;
            JSONArray productQueryIds = new JSONArray(productIds);

            List<String> p = new ArrayList<String>();

            for (int i = 0; i < productQueryIds.length(); i++)
            {
                p.add(productQueryIds.getString(i));
            }

            // With no shared instance this call throws, and the catch below turns that into the
            // error object.
            products = _instance._getProductInformation(p);
            productInfo.put("products", products);
            productInfo.put("error", "");

            return productInfo.toString();
        }
        catch (Exception ex)
        {
            Logger.error(_tag, ex);
        }

        return "{\"error\":\"IAP error\"}";
    }


    /**
     * Returns false when there is no instance, when the launch is not OK, or when an exception is
     * thrown; true means the flow was launched.
     */
    private static boolean _purchaseProductFromJNI(String purchaseId, final long callback, final long callbackData)
    {
        if (_instance == null)
            return false;

        try
        {
            BillingResult result = _instance._launchBillingFlow(purchaseId);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                return false;

            // Installed only after a successful launch; the native callback gets a success flag,
            // the response code and the debug message.
            _instance._purchaseProductFromJniListener = new  OnPurchaseProductFromJNIFinishedListener()
            {
                @Override
                public void onPurchaseFinished(BillingResult result)
                {
                    BradeRoSdkLib.InAppPurchasePurchasedProductCallback(callback, callbackData, (result.getResponseCode() == BillingClient.BillingResponseCode.OK),
                                                                            result.getResponseCode(), result.getDebugMessage());
                }
            };

            return true;
        }
        catch (Exception ex)
        {
            Logger.error(_tag, ex);
        }

        return false;
    }


    /**
     * NotInitialized is returned only when there is no instance; resetPurchases still needs a
     * helper to exist.
     */
    private static int _resetPurchasesFromJNI()
    {
        if (_instance == null)
            return Types.ResultCode.NotInitialized.toInt();

        _instance.resetPurchases();
        return Types.ResultCode.Success.toInt();
    }

    private static boolean _purchasesChangedFromJNI()
    {
        if (_instance != null)
        {
            // true once a successful purchase update has arrived since the flag was last cleared.
            return _instance._purchasesChanged;
        }

        return false;
    }


    private static void _resetPurchasesChangedFromJNI()
    {
        // Clears the flag so that later polls report only new purchases.
        if (_instance != null)
        {
            _instance._purchasesChanged = false;
        }
    }


}
