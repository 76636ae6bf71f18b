/*
 * Drives the Google Mobile Ads SDK entirely through reflection, looking its classes up by name at
 * runtime. initialize resolves and caches the reflective handles in _setupReflection, applies a
 * request configuration with test device ids, and starts the SDK with a proxy listener; _inited
 * becomes true only when all of that succeeds, and every load and show method requires it. Load
 * methods build a fresh AdRequest and hand the SDK's static load a bridge callback that wraps a
 * dispatcher proxy. Show methods read the ad objects that setAdData stored in a concurrent map
 * keyed by ad unit hash, and clearAdData removes them. The static FromJNI methods post their work
 * to the main looper before reaching the singleton.
 */
package com.bradero.ghsdk.reflection.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.reflection.Refl;
import com.bradero.ghsdk.reflection.ReflException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdMob {
    private static final String _tag = "admob";

    /**
     * Passed to each AdLoadCBDispatcherImpl so one dispatcher class serves both interstitial and
     * rewarded loads.
     */
    enum AdFormat { UNKNOWN, INTERSTITIAL, REWARDED }

    /**
     * Creates the shared object on the first call and returns that same object afterwards; every
     * FromJNI entry point goes through it.
     */
    public static AdMob instance() {
        if (_instance == null)
            _instance = new AdMob();

        return _instance;
    }

    /**
     * Must succeed once before any load or show; a second call after success only logs. If a
     * reflective step throws, the exception is logged and _inited stays false, so a later call can
     * retry.
     */
    public void initialize(
            Activity activity,
            List<String> testDeviceIds,
            IAdMobListener listener) {
        if (_inited) {
            Logger.error(_tag, "initialize: already initialized");
            return;
        }

        // These are assigned before the reflective setup, so they are overwritten even when the
        // setup below fails.
        _activity = activity;
        _listener = listener;

        try {
            // Caches every class, constructor and method that the load and show paths invoke; the
            // first lookup that fails throws and aborts initialization.
            _setupReflection();

            // Build request configuration
            Class<?> clsReqCfg_Builder = Refl.getClass("com.google.android.gms.ads.RequestConfiguration$Builder");
            Constructor<?> ctorReqCfg_Builder = clsReqCfg_Builder.getConstructor();
            Object reqCfg_Builder = ctorReqCfg_Builder.newInstance();
            Method mSetTestDeviceIds = Refl.getMethod(clsReqCfg_Builder, "setTestDeviceIds", List.class);
            // The setter returns a builder, and build is invoked on that returned object rather
            // than on reqCfg_Builder.
            Object reqCfg_BuilderWithTestDeviceIds = mSetTestDeviceIds.invoke(reqCfg_Builder, testDeviceIds);
            Method mBuild = Refl.getMethod(clsReqCfg_Builder, "build");
            Object requestConfig = mBuild.invoke(reqCfg_BuilderWithTestDeviceIds);

            // Set request configuration globally
            Class<?> clsMobileAds = Refl.getClass("com.google.android.gms.ads.MobileAds");
            Class<?> clsReqCfg = Refl.getClass("com.google.android.gms.ads.RequestConfiguration");
            Method mSetReqCfg = Refl.getMethod(clsMobileAds, "setRequestConfiguration", clsReqCfg);
            // The target is null because setRequestConfiguration is static.
            mSetReqCfg.invoke(null, requestConfig);

            // Initialize Google Mobile Ads
            Class<?> intfOnInitializationCompleteListener = Refl.getClass("com.google.android.gms.ads.initialization.OnInitializationCompleteListener");
            Method mInitialize = Refl.getMethod(clsMobileAds, "initialize", Context.class, intfOnInitializationCompleteListener);
            // The listener interface is known only at runtime, so a dynamic proxy implements it
            // and forwards its calls to OnInitializationCompleteListenerImpl, which holds the
            // listener.
            Object proxy = Proxy.newProxyInstance(intfOnInitializationCompleteListener.getClassLoader(),
                    new Class[] { intfOnInitializationCompleteListener },
                    new OnInitializationCompleteListenerImpl(_listener));
            // The activity is passed as the Context argument.
            mInitialize.invoke(null, _activity, proxy);

            // Reached only if every call above returned without throwing.
            _inited = true;
        }
        catch (Exception e) {
            Logger.error(_tag, "initialize: exception caught");
            Refl.LogException(e);
        }
    }

    /**
     * Starts a load and returns nothing; the outcome arrives later through the dispatcher proxy
     * created here. adUnit is the id string given to the SDK, while adUnitHash is the key for the
     * map and for listener events.
     */
    public void loadInterstitialAd(String adUnit, long adUnitHash) {
        if (!_inited) {
            Logger.warn(_tag, "loadInterstitialAd: must be called after 'initialize()'");
            return;
        }

        try {
            // Build ad request
            Object adRequest = _mBuild.invoke(_ctorAdRequest_Builder.newInstance());

            // Load interstitial ad
            Object proxy = Proxy.newProxyInstance(_intfAdLoadCBDispatcher.getClassLoader(),
                    new Class[] { _intfAdLoadCBDispatcher },
                    new AdLoadCBDispatcherImpl(this, AdFormat.INTERSTITIAL, adUnitHash, _listener));
            // Proxies can implement only interfaces, so the bridge class IntAdLoadCBImpl wraps the
            // proxy, and the bridge object is what the SDK receives.
            Object intAdLoadCBImpl = _ctorIntAdLoadCBImpl.newInstance(proxy);
            // The target is null because load is static; the argument order follows the signature
            // resolved in _setupReflection.
            _mIntAdLoad.invoke(null, _activity, adUnit, adRequest, intAdLoadCBImpl);
        }
        catch (Exception e) {
            Logger.error(_tag, "loadInterstitialAd: exception caught");
            Refl.LogException(e);
        }
    }

    /**
     * Same flow as loadInterstitialAd, using the rewarded load method, the RVAdLoadCBImpl bridge
     * and AdFormat.REWARDED.
     */
    public void loadRewardedAd(String adUnit, long adUnitHash) {
        if (!_inited) {
            Logger.warn(_tag, "loadRewardedAd: must be called after 'initialize()'");
            return;
        }

        try {
            // Build ad request
            Object adRequest = _mBuild.invoke(_ctorAdRequest_Builder.newInstance());

            // Load rewarded ad
            Object proxy = Proxy.newProxyInstance(_intfAdLoadCBDispatcher.getClassLoader(),
                    new Class[] { _intfAdLoadCBDispatcher },
                    new AdLoadCBDispatcherImpl(this, AdFormat.REWARDED, adUnitHash, _listener));
            Object rvAdLoadCBImpl = _ctorRVAdLoadCBImpl.newInstance(proxy);
            _mRewAdLoad.invoke(null, _activity, adUnit, adRequest, rvAdLoadCBImpl);
        }
        catch (Exception e) {
            Logger.error(_tag, "loadRewardedAd: exception caught");
            Refl.LogException(e);
        }
    }

    /**
     * adUnitGroupHash is not passed to the SDK; it is stored on the ad's full-screen dispatcher so
     * that the events of this show carry it.
     */
    public void showInterstitialAd(long adUnitHash, long adUnitGroupHash) {
        if (!_inited) {
            Logger.warn(_tag, "showInterstitialAd: must be called after 'initialize()'");
            return;
        }

        // No entry means no ad has been stored for this hash yet, or a dismissal or show failure
        // has already removed it.
        AdData adData = _adDataMap.get(adUnitHash);
        if (adData == null) {
            Logger.warn(_tag, "showInterstitialAd: ad unit with " + adUnitHash + " hash is not ready yet");
            return;
        }

        try {
            // Set before show, because the dispatcher reads the group hash when show events fire;
            // if it was never set, they report 0.
            adData._fsContentCBDispatcher.setAdUnitGroupHash(adUnitGroupHash);
            _mIntAdShow.invoke(adData._ad, _activity);
        }
        catch (Exception e) {
            Logger.error(_tag, "showInterstitialAd: exception caught");
            Refl.LogException(e);
        }
    }

    public void showRewardedAd(long adUnitHash, long adUnitGroupHash) {
        if (!_inited) {
            Logger.warn(_tag, "showRewardedAd: must be called after 'initialize()'");
            return;
        }

        AdData adData = _adDataMap.get(adUnitHash);
        if (adData == null) {
            Logger.warn(_tag, "showRewardedAd: ad unit with " + adUnitHash + " hash is not ready yet");
            return;
        }

        try {
            adData._fsContentCBDispatcher.setAdUnitGroupHash(adUnitGroupHash);
            // A new reward-listener proxy is created for each show and holds both hashes for the
            // reward event.
            Object proxy = Proxy.newProxyInstance(_intfOnUserEarnedRewardListener.getClassLoader(),
                    new Class[] { _intfOnUserEarnedRewardListener },
                    new OnUserEarnedRewardListenerImpl(adUnitHash, adUnitGroupHash, _listener));
            _mRewAdShow.invoke(adData._ad, _activity, proxy);
        }
        catch (Exception e) {
            Logger.error(_tag, "showRewardedAd: exception caught");
            Refl.LogException(e);
        }
    }

    /**
     * Stores or replaces the entry, so a second ad stored under the same hash replaces the first.
     */
    public void setAdData(long adUnitHash, Object ad, FSContentCBDispatcherImpl fsContentCBDispatcher) {
        _adDataMap.put(adUnitHash, new AdData(ad, fsContentCBDispatcher));
    }

    /**
     * Removing a hash that is not present leaves the map unchanged.
     */
    public void clearAdData(long adUnitHash) {
        _adDataMap.remove(adUnitHash);
    }

    /**
     * Pairs the ad object with the dispatcher for its full-screen events, so a show can set the
     * group hash on the matching dispatcher.
     */
    private static class AdData {
        public Object _ad;
        public FSContentCBDispatcherImpl _fsContentCBDispatcher;

        public AdData(Object ad, FSContentCBDispatcherImpl fsContentCBDispatcher) {
            _ad = ad;
            _fsContentCBDispatcher = fsContentCBDispatcher;
        }
    }

    /**
     * Runs once per successful initialize so that load and show only invoke cached handles. SDK
     * classes and bridge classes must both resolve; the first failure throws and leaves later
     * fields unset.
     */
    private void _setupReflection()
        throws ReflException, NoSuchMethodException {

        // AdRequest
        Class<?> clsAdRequest = Refl.getClass("com.google.android.gms.ads.AdRequest");

        // AdRequest.Builder
        Class<?> clsAdRequest_Builder = Refl.getClass("com.google.android.gms.ads.AdRequest$Builder");
        _ctorAdRequest_Builder = clsAdRequest_Builder.getConstructor();
        _mBuild = Refl.getMethod(clsAdRequest_Builder, "build");

        // OnUserEarnedRewardListener
        _intfOnUserEarnedRewardListener = Refl.getClass("com.google.android.gms.ads.OnUserEarnedRewardListener");

        // InterstitialAd
        Class<?> clsInterstitialAdLoadCallback = Refl.getClass("com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback");
        Class<?> clsInterstitialAd = Refl.getClass("com.google.android.gms.ads.interstitial.InterstitialAd");
        // The parameter types must match the static load signature exactly, including the callback
        // class, or the lookup fails.
        _mIntAdLoad = Refl.getMethod(clsInterstitialAd, "load", Context.class, String.class, clsAdRequest, clsInterstitialAdLoadCallback);
        _mIntAdShow = Refl.getMethod(clsInterstitialAd, "show", Activity.class);

        // RewardedAd
        Class<?> clsRewardedAdLoadCallback = Refl.getClass("com.google.android.gms.ads.rewarded.RewardedAdLoadCallback");
        Class<?> clsRewardedAd = Refl.getClass("com.google.android.gms.ads.rewarded.RewardedAd");
        _mRewAdLoad = Refl.getMethod(clsRewardedAd, "load", Context.class, String.class, clsAdRequest, clsRewardedAdLoadCallback);
        _mRewAdShow = Refl.getMethod(clsRewardedAd, "show", Activity.class, _intfOnUserEarnedRewardListener);

        // Get 'AdLoadCBDispatcher' interface
        _intfAdLoadCBDispatcher = Refl.getClass("com.bradero.ghsdk.bridge.AdMob$AdLoadCBDispatcher");

        // IntAdLoadCBImpl
        Class<?> clsIntAdLoadCBImpl = Refl.getClass("com.bradero.ghsdk.bridge.AdMob$IntAdLoadCBImpl");
        // Both bridge callback constructors take the dispatcher interface as their only parameter.
        _ctorIntAdLoadCBImpl = clsIntAdLoadCBImpl.getConstructor(_intfAdLoadCBDispatcher);

        // RVAdLoadCBImpl
        Class<?> clsRVAdLoadCBImpl = Refl.getClass("com.bradero.ghsdk.bridge.AdMob$RVAdLoadCBImpl");
        _ctorRVAdLoadCBImpl = clsRVAdLoadCBImpl.getConstructor(_intfAdLoadCBDispatcher);
    }

    /**
     * Wraps the two callback values in AdMobListenerJNI and posts initialize to the main looper,
     * so initialization runs on the main thread whatever thread calls this; the method returns
     * before initialization starts.
     */
    private static void _initializeFromJNI(
            Activity activity, List<String> testDeviceIds, long callback, long callbackData) {
        Logger.debug(_tag, "_initializeFromJNI: called");

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            Logger.debug(_tag, "_initializeFromJNI: main thread");
            AdMob.instance().initialize(activity, testDeviceIds, new AdMobListenerJNI(callback, callbackData));
        });
    }

    /**
     * Same main-thread posting as _initializeFromJNI; results reach the listener given at
     * initialize.
     */
    private static void _loadInterstitialAdFromJNI(String adUnit, long adUnitHash) {
        Logger.debug(_tag, "_loadInterstitialAdFromJNI: called");

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            Logger.debug(_tag, "_loadInterstitialAdFromJNI: main thread");
            AdMob.instance().loadInterstitialAd(adUnit, adUnitHash);
        });
    }

    private static void _loadRewardedAdFromJNI(String adUnit, long adUnitHash) {
        Logger.debug(_tag, "_loadRewardedAdFromJNI: called");

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            Logger.debug(_tag, "_loadRewardedAdFromJNI: main thread");
            AdMob.instance().loadRewardedAd(adUnit, adUnitHash);
        });
    }

    /**
     * Posts the show to the main thread; when no ad is stored for the hash, the show only logs.
     */
    private static void _showInterstitialAdFromJNI(long adUnitHash, long adUnitGroupHash) {
        Logger.debug(_tag, "_showInterstitialAdFromJNI: called");

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            Logger.debug(_tag, "_showInterstitialAdFromJNI: main thread");
            AdMob.instance().showInterstitialAd(adUnitHash, adUnitGroupHash);
        });
    }

    private static void _showRewardedAdFromJNI(long adUnitHash, long adUnitGroupHash) {
        Logger.debug(_tag, "_showRewardedAdFromJNI: called");

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            Logger.debug(_tag, "_showRewardedAdFromJNI: main thread");
            AdMob.instance().showRewardedAd(adUnitHash, adUnitGroupHash);
        });
    }

    /**
     * Unlike the other entry points, runs on the caller's thread and returns directly. Returns the
     * mediation_group_name extra from the stored ad's response info, or an empty string when no ad
     * is stored or any step throws; Bundle.getString gives null when the key is absent, and that
     * null is returned.
     */
    private static String _getMediationGroupNameFromJNI(long adUnitHash) {
        Logger.debug(_tag, "_getMediationGroupNameFromJNI: called");

        AdData adData = AdMob.instance()._adDataMap.get(adUnitHash);
        if (adData == null) {
            Logger.warn(_tag, "_getMediationGroupNameFromJNI: ad unit with " + adUnitHash + " hash is not ready yet");
            return "";
        }

        try {
            Class<?> clsAd = adData._ad.getClass();
            Class<?> clsResponseInfo = Refl.getClass("com.google.android.gms.ads.ResponseInfo");
            // Looked up on the ad object's runtime class, so the same code serves interstitial and
            // rewarded ads.
            Method mGetResponseInfo = Refl.tryGetMethod(clsAd, "getResponseInfo");
            Method mGetResponseExtras = Refl.getMethod(clsResponseInfo, "getResponseExtras");
            Object responseInfo = mGetResponseInfo.invoke(adData._ad);
            Bundle responseExtras = (Bundle) mGetResponseExtras.invoke(responseInfo);
            return responseExtras.getString("mediation_group_name");
        }
        catch (Exception e) {
            Logger.error(_tag, "_getMediationGroupNameFromJNI: exception caught");
            Refl.LogException(e);
            return "";
        }
    }

    /**
     * Guard for every load and show.
     */
    private boolean _inited = false;
    private Activity _activity = null;
    private IAdMobListener _listener = null;

    private static AdMob _instance = null;

    private Method _mBuild;

    private Class<?> _intfOnUserEarnedRewardListener;

    private Method _mIntAdLoad;
    private Method _mIntAdShow;
    private Method _mRewAdLoad;
    private Method _mRewAdShow;

    private Constructor<?> _ctorAdRequest_Builder;
    /**
     * A concurrent map, because _getMediationGroupNameFromJNI reads it without posting to the main
     * thread.
     */
    private final Map<Long, AdData> _adDataMap = new ConcurrentHashMap<>();

    private Class<?> _intfAdLoadCBDispatcher;
    private Constructor<?> _ctorIntAdLoadCBImpl;
    private Constructor<?> _ctorRVAdLoadCBImpl;
}
