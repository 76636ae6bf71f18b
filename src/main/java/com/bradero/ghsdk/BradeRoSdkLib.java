/*
 * Loads the native library "gamehousesdk" and declares the native entry points that Java code uses
 * to forward lifecycle events, SDK callbacks and queries to it. initialize first tries a normal
 * load by name, then falls back to an absolute path, and records success in a static flag that
 * isNativeLibLoaded exposes. The library must be loaded before any native method here is called;
 * otherwise the JVM throws UnsatisfiedLinkError. Most callback methods carry a nativePtr and a
 * callbackCookie as opaque longs, which the native side receives with the result.
 */
package com.bradero.ghsdk;

import android.content.Context;

public class BradeRoSdkLib
{
    /**
     * Shared tag for every EarlyLogger message written by initialize.
     */
    private static final String _tag = "bradero-sdk-lib";
    /**
     * Set to true only after one of the two load attempts returns normally; if both fail it keeps
     * its previous value.
     */
    private static boolean _nativeLibLoaded = false;

    /**
     * Both attempts catch Throwable, so a load failure, or a null appContext in the fallback, is
     * only logged and never thrown to the caller.
     */
    static void initialize(Context appContext)
    {
        EarlyLogger.debug(_tag, "initialize: called");
        try
        {
            // Try to let the JVM load the lib normally (from app's lib dir).
            String libName = "gamehousesdk";

            EarlyLogger.debug(_tag, "initialize: calling System.loadLibrary() with libName = " + libName);
            // The name is mapped to the platform file name, libgamehousesdk.so, and searched in
            // the app's library paths.
            System.loadLibrary(libName);
            _nativeLibLoaded = true;
            // Returning here skips the absolute-path fallback once the first load succeeds.
            return;
        }
        catch (Throwable e)
        {
            EarlyLogger.debug(_tag, "initialize: throwable caught after calling System.loadLibrary(): " + e);
        }
        try
        {
            // Try to load the lib from absolute path via System.load().
            String libPath = appContext.getApplicationInfo().nativeLibraryDir + "/lib" + "gamehousesdk" + ".so";
            EarlyLogger.debug(_tag, "initialize: calling System.load() with libPath = " + libPath);
            System.load(libPath);
            _nativeLibLoaded = true;
        }
        catch (Throwable e)
        {
            EarlyLogger.debug(_tag, "initialize: throwable caught after calling System.load(): " + e);
        }
    }

    /**
     * Callers can check this before calling any native method below, since those calls fail when
     * no library is bound.
     */
    public static boolean isNativeLibLoaded()
    {
        return _nativeLibLoaded;
    }
    
    // BradeRoSDKLib native functions - Android Lifecycle
    
    public static native void DevModeEnable();
    /**
     * Resume, pause and stop take no arguments and only signal the state change to native code.
     */
    public static native void AppLifecycleResume();
    public static native void AppLifecyclePause();
    public static native void AppLifecycleStop();
    
    // BradeRoSDKLib native functions - Reachability

    public static native void ReachabilityUpdateStatus(int status);

    // BradeRoSDKLib native functions - AdMob UMP

    public static native void UMPOnConsentFlowFinished(long nativePtr, long callbackCookie, int status);

    // BradeRoSDKLib native functions - AdMob

    public static native void AdMobOnInitialized(long nativePtr, long callbackCookie, String adapterStatusMapJson);
    /**
     * AdMob callbacks identify the ad unit by a long adUnitHash; the click, impression and
     * full-screen variants also pass an adUnitGroupHash.
     */
    public static native void AdMobOnAdLoaded(long nativePtr, long callbackCookie, long adUnitHash);

    public static native void AdMobOnAdFailedToLoad(long nativePtr, long callbackCookie,
                                                      long adUnitHash, int errCode, String errMsg);

    public static native void AdMobOnAdClicked(long nativePtr, long callbackCookie, long adUnitHash, long adUnitGroupHash);
    public static native void AdMobOnAdImpression(long nativePtr, long callbackCookie, long adUnitHash, long adUnitGroupHash);

    /* Full-screen content ads callbacks */
    public static native void AdMobOnAdFailedToShowFSContent(long nativePtr, long callbackCookie, long adUnitHash, long adUnitGroupHash);
    public static native void AdMobOnAdDismissedFSContent(long nativePtr, long callbackCookie, long adUnitHash, long adUnitGroupHash);
    public static native void AdMobOnAdShowedFSContent(long nativePtr, long callbackCookie, long adUnitHash, long adUnitGroupHash);

    /* Rewarded ads callbacks */
    public static native void AdMobOnUserEarnedReward(long nativePtr, long callbackCookie, long adUnitHash, long adUnitGroupHash);

    // BradeRoSDKLib native functions - Remote Config  
    public static native void RemoteConfigOnInitialized(long RCJavaCookie, long callbackCookie, boolean isSuccess, String valuesMapJson);
    /**
     * Both Remote Config callbacks pass the success flag and the values map serialized as a JSON
     * string; in the initialized variant, the first argument is named RCJavaCookie instead of
     * nativePtr.
     */
    public static native void RemoteConfigOnFetchedAndActivated(long nativePtr, long callbackCookie, boolean isSuccess, String valuesMapJson);
    
    // BradeRoSDKLib native functions - InApp Purchase

    public static native void InAppPurchasePurchasedProductCallback(long nativePtr, long callbackCookie, boolean success, int responseCode, String description);
    /**
     * Prices are passed as a double plus a currency code; the succeeded and restored variants also
     * pass the price as a string.
     */
    public static native void InAppPurchaseOnPurchaseStarted(long nativePtr, long callbackCookie, String productId, double localizedPrice, String localizedCurrencyCode);
    public static native void InAppPurchaseOnPurchaseSucceeded(long nativePtr, long callbackCookie, String productId, double localizedPrice, String localizedCurrencyCode, String localizedPriceStr);
    public static native void InAppPurchaseOnPurchaseFailed(long nativePtr, long callbackCookie, String productId, double localizedPrice, String localizedCurrencyCode, int errorCode);
    public static native void InAppPurchaseOnRestoreCompleted(long nativePtr, long callbackCookie);
    public static native void InAppPurchaseOnProductRestored(long nativePtr, long callbackCookie, String productId, double localizedPrice, String localizedCurrencyCode, String localizedPriceStr);
    public static native void InAppPurchaseOnRestoreFailed(long nativePtr, long callbackCookie, int errorCode);
    
    // BradeRoSDKLib native functions - Dev Mode
    
    public static native void DevModeOnGestureRecognized(long nativePtr);
    
    // BradeRoSDKLib native functions - WebView
    
    public static native void WebViewOnClosed(int resultStatus, boolean canProceed, int resultCode, String resultData, String gidsJson, long nativePtr, long userCookie);
    
    // BradeRoSDKLib native functions - Logger

    public static native int LoggerGetLogLevel();
    /**
     * Returns the collected logs as one String, filtered or labelled by prefix as the native side
     * decides.
     */
    public static native String LoggerGetLogs(String prefix);
    public static native void LoggerLog(int level, String groupName, String message);

    // BradeRoSDKLib native functions - UrlCacheManager

    public static native void UrlCacheManagerClear();

    // BradeRoSDKLib native functions - Shared Storage

    public static native void SharedStorageSetJSONObject(String key, String jsonObject);
    /**
     * Shared storage keeps JSON objects as strings under a String key, in both the setter and the
     * getter.
     */
    public static native String SharedStorageGetJSONObject(String key);

    // BradeRoSDKLib native functions - JNI listeners

    public static native void JNIOnCompleted(long callback, long callbackData, int jniEventType, int resultCode, String jsonResult);
};
