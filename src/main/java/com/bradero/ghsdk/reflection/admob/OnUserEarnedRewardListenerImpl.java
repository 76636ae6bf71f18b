package com.bradero.ghsdk.reflection.admob;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.reflection.Refl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * A proxy implementation of the {@code com.google.android.gms.ads.OnUserEarnedRewardListener} interface.<br>
 * <br>
 * Instances of this class are used to request an AdMob rewarded ad.
 */
public class OnUserEarnedRewardListenerImpl implements InvocationHandler {

    private static final String _tag = "on-user-earned-reward-listener-impl";

    private final long _adUnitHash;

    private final long _adUnitGroupHash;

    private final IAdMobListener _listener;

    public OnUserEarnedRewardListenerImpl(long adUnitHash, long adUnitGroupHash, IAdMobListener listener) {

        _adUnitHash = adUnitHash;
        _adUnitGroupHash = adUnitGroupHash;
        _listener = listener;
    }

    /**
     * Only onUserEarnedReward is handled. Its void return means the proxy yields null.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        final String method_name = method.getName();
        Logger.debug(_tag, "invoke: " + "dispatching " + method_name);
        if (method_name.equals("onUserEarnedReward"))
            return invokeOnUserEarnedReward(args);

        // Call inherited methods of the proxy itself from java.lang.Object.
        return Refl.invokeObjectMethod(proxy, method, args);
    }

    /**
     * Handles {@code onUserEarnedReward}, which is called when a user receives a reward.<br>
     * <br>
     * Logs the {@code amount} and {@code type} of the reward item, then calls {@code IAdMobListener#onUserEarnedReward(long, long)} to signal that the reward was obtained.
     */
    private Object invokeOnUserEarnedReward(Object[] args) {

        Logger.debug(_tag, "invokeOnUserEarnedReward: " + "called");
        try {
            final Class<?> intfRewardItem = Refl.getClass("com.google.android.gms.ads.rewarded.RewardItem");
            // With unexpected arguments the reward is only logged as an error, and the listener is
            // not told.
            if (args != null && args.length == 1 && intfRewardItem.isInstance(args[0])) {
                final Object rewardItem = args[0];
                final Method mGetAmount = Refl.getMethod(intfRewardItem, "getAmount");
                final Method mGetType = Refl.getMethod(intfRewardItem, "getType");
                // getAmount and getType are read only for this log line. Because it runs before
                // the listener call, a throw from either means the reward is never signalled.
                Logger.debug(_tag, "The user earned the reward (amount: " + mGetAmount.invoke(rewardItem) + "; type: " + mGetType.invoke(rewardItem) + ").");
                // The hashes given at construction are passed through unchanged. The reward item
                // itself is not forwarded.
                _listener.onUserEarnedReward(_adUnitHash, _adUnitGroupHash);
            } else {
                Logger.error(_tag, "invokeOnUserEarnedReward: " + "unexpected arguments");
            }
        } catch (Exception e) {
            Logger.error(_tag, "invokeOnUserEarnedReward: " + "exception caught");
            Refl.LogException(e);
        }
        return null;
    }
}
