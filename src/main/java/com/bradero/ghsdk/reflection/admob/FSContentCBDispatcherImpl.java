/*
 * Invocation handler behind a dynamic proxy of a full-screen content dispatcher interface. Each
 * proxied call reaches invoke, is routed by method name, has its arguments checked, and becomes
 * one IAdMobListener event tagged with the ad unit hash and the current group hash. The AdMob show
 * methods set the group hash before showing, so events during that show carry it. Failed-to-show
 * and dismissed events also remove the ad from AdMob's map, so that hash cannot be shown again
 * until a new ad is stored.
 */
package com.bradero.ghsdk.reflection.admob;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.reflection.Refl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class FSContentCBDispatcherImpl implements InvocationHandler {
    private static final String _tag = "fs-content-cb-dispatcher-impl";

    public FSContentCBDispatcherImpl(
            AdMob admob, long adUnitHash, IAdMobListener listener) {
        _admob = admob;
        _adUnitHash = adUnitHash;
        // Null until a show sets it; getAdUnitGroupHash turns null into 0.
        _adUnitGroupHash = null;
        _listener = listener;
    }

    /**
     * A later show through the same dispatcher overwrites the value.
     */
    public void setAdUnitGroupHash(long adUnitGroupHash) {
        _adUnitGroupHash = adUnitGroupHash;
    }

    /**
     * Unboxes the stored value; an event that fires before setAdUnitGroupHash was called reports
     * group hash 0 and logs a warning.
     */
    public long getAdUnitGroupHash() {
        if (_adUnitGroupHash == null) {
            Logger.warn(_tag, "getAdUnitGroupHash: _adUnitGroupHash is null. Returning 0");
            return 0;
        }
        return _adUnitGroupHash;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        Logger.debug(_tag, "invoke: dispatching " + methodName);

        // Matching is by name only. Any other method, such as equals, hashCode or toString on the
        // proxy, goes to Refl.invokeObjectMethod; every routed case returns null.
        switch (methodName) {
            case "dispatchOnAdFailedToShowFullScreenContent":
                return invokeDispatchOnAdFailedToShowFullScreenContent(args);
            case "dispatchOnAdShowedFullScreenContent":
                return invokeDispatchOnAdShowedFullScreenContent(args);
            case "dispatchOnAdDismissedFullScreenContent":
                return invokeDispatchOnAdDismissedFullScreenContent(args);
            case "dispatchOnAdImpression":
                return invokeDispatchOnAdImpression(args);
            case "dispatchOnAdClicked":
                return invokeDispatchOnAdClicked(args);
            default:
                return Refl.invokeObjectMethod(proxy, method, args);
        }
    }

    private Object invokeDispatchOnAdFailedToShowFullScreenContent(Object[] args) {
        Logger.debug(_tag, "invokeDispatchOnAdFailedToShowFullScreenContent: called");

        try {
            Class<?> clsAdError = Refl.getClass("com.google.android.gms.ads.AdError");

            // Exactly one AdError argument is accepted; anything else is logged and ignored, with
            // no map change and no event.
            if (args == null || args.length != 1 || !clsAdError.isInstance(args[0])) {
                Logger.error(_tag, "invokeDispatchOnAdFailedToShowFullScreenContent: unexpected arguments");
                return null;
            }

            // The entry is removed before the listener is notified, so anything the listener
            // triggers already finds the ad gone.
            _admob.clearAdData(_adUnitHash);
            _listener.onAdFailedToShowFSContent(_adUnitHash, getAdUnitGroupHash());
        }
        catch (Exception e) {
            Logger.error(_tag, "invokeDispatchOnAdFailedToShowFullScreenContent: exception caught");
            Refl.LogException(e);
        }

        return null;
    }

    private Object invokeDispatchOnAdShowedFullScreenContent(Object[] args) {
        Logger.debug(_tag, "invokeDispatchOnAdShowedFullScreenContent: called");

        try {
            // A method with no parameters reaches invoke with args null, so a non-null array means
            // an unexpected signature.
            if (args != null) {
                Logger.error(_tag, "invokeDispatchOnAdShowedFullScreenContent: unexpected arguments");
                return null;
            }

            _listener.onAdShowedFSContent(_adUnitHash, getAdUnitGroupHash());
        }
        catch (Exception e) {
            Logger.error(_tag, "invokeDispatchOnAdShowedFullScreenContent: exception caught");
            Refl.LogException(e);
        }

        return null;
    }

    private Object invokeDispatchOnAdDismissedFullScreenContent(Object[] args) {
        Logger.debug(_tag, "invokeDispatchOnAdDismissedFullScreenContent: called");

        try {
            if (args != null) {
                Logger.error(_tag, "invokeDispatchOnAdDismissedFullScreenContent: unexpected arguments");
                return null;
            }

            // After dismissal a show for this hash only logs a warning, until setAdData stores a
            // new ad.
            _admob.clearAdData(_adUnitHash);
            _listener.onAdDismissedFSContent(_adUnitHash, getAdUnitGroupHash());
        }
        catch (Exception e) {
            Logger.error(_tag, "invokeDispatchOnAdDismissedFullScreenContent: exception caught");
            Refl.LogException(e);
        }

        return null;
    }

    private Object invokeDispatchOnAdImpression(Object[] args) {
        Logger.debug(_tag, "invokeDispatchOnAdImpression: called");

        try {
            if (args != null) {
                Logger.error(_tag, "invokeDispatchOnAdImpression: unexpected arguments");
                return null;
            }

            _listener.onAdImpression(_adUnitHash, getAdUnitGroupHash());
        }
        catch (Exception e) {
            Logger.error(_tag, "invokeDispatchOnAdImpression: exception caught");
            Refl.LogException(e);
        }

        return null;
    }

    private Object invokeDispatchOnAdClicked(Object[] args) {
        Logger.debug(_tag, "invokeDispatchOnAdClicked: called");

        try {
            if (args != null) {
                Logger.error(_tag, "invokeDispatchOnAdClicked: unexpected arguments");
                return null;
            }

            _listener.onAdClicked(_adUnitHash, getAdUnitGroupHash());
        }
        catch (Exception e) {
            Logger.error(_tag, "invokeDispatchOnAdClicked: exception caught");
            Refl.LogException(e);
        }

        return null;
    }

    /**
     * Used only to remove the map entry on failed-to-show and dismiss.
     */
    private final AdMob _admob;
    private final long _adUnitHash;
    /**
     * Boxed so that an unset value can be told apart from a real group hash of 0.
     */
    private Long _adUnitGroupHash;
    private final IAdMobListener _listener;
}
