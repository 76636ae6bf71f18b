/*
 * Handles calls on a dynamic proxy for the bridge's ad-load callbacks, one instance per ad format
 * and ad unit hash. Callbacks named for the other format are ignored with a warning. A successful
 * load stores the ad in AdMob with a new FSContentCBDispatcherImpl. It then attaches a full-screen
 * content callback built from the bridge's FSContentCBImpl wrapped around a proxy of that
 * dispatcher, and notifies the listener. A failed load clears the stored ad data, reads code and
 * message from LoadAdError by reflection, maps them to a Types.ResultCode and forwards them.
 * Reflection failures are logged and swallowed, and each dispatch returns null.
 */
package com.bradero.ghsdk.reflection.admob;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.Types;
import com.bradero.ghsdk.reflection.Refl;
import com.bradero.ghsdk.reflection.ReflException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AdLoadCBDispatcherImpl implements InvocationHandler {
    private static final String _tag = "ad-load-cb-dispatcher-impl";

    private final AdMob _admob;
    private final AdMob.AdFormat _adFormat;
    /**
     * Key under which AdMob stores this ad unit's data; it is passed on every listener call.
     */
    private final long _adUnitHash;
    private final IAdMobListener _listener;

    @SuppressWarnings("SameParameterValue")
    public AdLoadCBDispatcherImpl(AdMob admob,
                                  AdMob.AdFormat adFormat,
                                  long adUnitHash,
                                  IAdMobListener listener) {
        _admob = admob;
        _adFormat = adFormat;
        _adUnitHash = adUnitHash;
        _listener = listener;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Dispatch goes by method name alone, not by parameter types.
        String mname = method.getName();
        Logger.debug(_tag, "invoke: dispatching " + mname);

        switch (mname) {
            // Each format-specific case returns early when this instance was built for the other
            // format, so an interstitial handler ignores rewarded callbacks and the reverse.
            case "dispatchOnInterstitialAdLoaded":
                if (_adFormat != AdMob.AdFormat.INTERSTITIAL) {
                    Logger.warn(_tag, "invoke: " + getWrongAdFormatWarnString(mname));
                    return null;
                }

                return invokeDispatchOnAdLoaded(args);

            case "dispatchOnInterstitialAdFailedToLoad":
                if (_adFormat != AdMob.AdFormat.INTERSTITIAL) {
                    Logger.warn(_tag, "invoke: " + getWrongAdFormatWarnString(mname));
                    return null;
                }

                return invokeDispatchOnAdFailedToLoad(args);


            case "dispatchOnRewardedAdLoaded":
                if (_adFormat != AdMob.AdFormat.REWARDED) {
                    Logger.warn(_tag, "invoke: " + getWrongAdFormatWarnString(mname));
                    return null;
                }

                return invokeDispatchOnAdLoaded(args);

            case "dispatchOnRewardedAdFailedToLoad":
                if (_adFormat != AdMob.AdFormat.REWARDED) {
                    Logger.warn(_tag, "invoke: " + getWrongAdFormatWarnString(mname));
                    return null;
                }

                return invokeDispatchOnAdFailedToLoad(args);

            default:
                // equals, hashCode and toString called on the proxy arrive here.
                return Refl.invokeObjectMethod(proxy, method, args);
        }
    }

    private Object invokeDispatchOnAdLoaded(Object[] args) {
        Logger.debug(_tag, "invokeDispatchOnAdLoaded: called");

        try {
            Class<?> clsAd = getAdClass(_adFormat);

            // The loaded ad must be exactly one argument that is an instance of the format's ad
            // class, for example RewardedAd for REWARDED.
            if (args == null || args.length != 1 || !clsAd.isInstance(args[0])) {
                Logger.error(_tag, "invokeDispatchOnAdLoaded: unexpected arguments");
                return null;
            }

            Object ad = args[0];

            {
                FSContentCBDispatcherImpl fsContentCBDispatcher = new FSContentCBDispatcherImpl(_admob, _adUnitHash, _listener);
                // The ad and its dispatcher are recorded before the callback is attached and
                // before onAdLoaded runs. If a later reflection step throws, the catch skips
                // onAdLoaded but this stored data stays.
                _admob.setAdData(_adUnitHash, ad, fsContentCBDispatcher);
                // Loaded only to supply the exact parameter type that getMethod needs to find
                // setFullScreenContentCallback.
                Class<?> clsFSContentCB = Refl.getClass("com.google.android.gms.ads.FullScreenContentCallback");
                Method mSetFSContentCB = Refl.getMethod(clsAd, "setFullScreenContentCallback",
                        clsFSContentCB);

                // Wrap the dispatcher in a proxy and hand it to the bridge's callback implementation.
                Class<?> clsFSContentCBImpl = Refl
                        .getClass(Refl.BRIDGE_PKG + ".AdMob$FSContentCBImpl");

                Class<?> intfFSContentCBDispatcher = Refl.getClass(
                        Refl.BRIDGE_PKG + ".AdMob$FSContentCBDispatcher");

                // The bridge class must have a public constructor that takes exactly the
                // dispatcher interface.
                Constructor<?> ctorFSContentCBImpl = clsFSContentCBImpl
                        .getConstructor(intfFSContentCBDispatcher);

                // The interface's own class loader is used because Proxy.newProxyInstance requires
                // the interface to be visible from the loader it is given.
                Object proxy = Proxy.newProxyInstance(
                        intfFSContentCBDispatcher.getClassLoader(),
                        new Class[]{intfFSContentCBDispatcher},
                        fsContentCBDispatcher);

                Object fsContentCBImpl = ctorFSContentCBImpl.newInstance(proxy);
                mSetFSContentCB.invoke(ad, fsContentCBImpl);
            }

            // Reached only if every reflection step above succeeded.
            _listener.onAdLoaded(_adUnitHash);
        }
        catch (Exception ex) {
            Logger.error(_tag, "invokeDispatchOnAdLoaded: exception caught");
            Refl.LogException(ex);
        }

        return null;
    }

    private Object invokeDispatchOnAdFailedToLoad(Object[] args) {
        Logger.debug(_tag, "invokeDispatchOnAdFailedToLoad: called");

        try {
            Class<?> clsLoadAdError = Refl.getClass("com.google.android.gms.ads.LoadAdError");

            if (args == null || args.length != 1 || !clsLoadAdError.isInstance(args[0])) {
                Logger.error(_tag, "invokeDispatchOnAdFailedToLoad: unexpected arguments");
                return null;
            }

            Object loadAdError = args[0];
            // Cleared before the error details are read, so the ad data is gone even if the
            // reflective reads below fail.
            _admob.clearAdData(_adUnitHash);

            Method mToString = Refl.getMethod(clsLoadAdError, "toString");
            String loadAdErrorString = (String)mToString.invoke(loadAdError);
            Logger.error(_tag, "invokeDispatchOnAdFailedToLoad: " + loadAdErrorString);

            Method mGetCode = Refl.getMethod(clsLoadAdError, "getCode");
            // invoke returns a boxed Integer, and the cast unboxes it.
            int errorCode = (int)mGetCode.invoke(loadAdError);

            Method mGetMessage = Refl.getMethod(clsLoadAdError, "getMessage");
            String errorMessage = (String)mGetMessage.invoke(loadAdError);

            // The same string that was logged above also goes to the listener as the failure
            // description.
            _listener.onAdFailedToLoad(_adUnitHash, toResultCode(errorCode, errorMessage),
                    loadAdErrorString);
        }
        catch (Exception ex) {
            Logger.error(_tag, "invokeDispatchOnAdFailedToLoad: exception caught");
            Refl.LogException(ex);
        }

        return null;
    }

    /**
     * Builds the warning with the format in lower case, so REWARDED reads as 'rewarded'.
     */
    private String getWrongAdFormatWarnString(String methodName) {
        return String.format(
                "'%s()' called, but this instance was created for dispatching methods related with '%s' ad type",
                methodName, _adFormat.toString().toLowerCase());
    }

    /**
     * Any format other than these two reaches the IllegalArgumentException, and a null format
     * makes the switch throw NullPointerException. Both end in the catch block of
     * invokeDispatchOnAdLoaded.
     */
    private static Class<?> getAdClass(AdMob.AdFormat adFormat) throws ReflException {
        switch (adFormat) {
            case INTERSTITIAL:
                return Refl.getClass("com.google.android.gms.ads.interstitial.InterstitialAd");
            case REWARDED:
                return Refl.getClass("com.google.android.gms.ads.rewarded.RewardedAd");
        }

        throw new IllegalArgumentException("invalid ad format");
    }

    /**
     * Maps the error code to a Types.ResultCode. Code 2 gives NetworkError. Code 3 gives
     * CapReached if the message contains "Frequency cap reached." (case-sensitive) and NoFill
     * otherwise. Any other code, such as 0, gives Unknown. A null message with code 3 throws
     * NullPointerException, which the caller's catch logs.
     */
    private static Types.ResultCode toResultCode(int errorCode, String errorMessage) {
        switch (errorCode) {
            case 2: // ERROR_CODE_NETWORK_ERROR
                return Types.ResultCode.NetworkError;

            case 3: // ERROR_CODE_NO_FILL
                if (errorMessage.contains("Frequency cap reached.")) {
                    return Types.ResultCode.CapReached;
                }

                return Types.ResultCode.NoFill;
        }

        return Types.ResultCode.Unknown;
    }
}
