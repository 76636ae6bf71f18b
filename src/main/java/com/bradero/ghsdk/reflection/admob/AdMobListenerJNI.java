/*
 * Adapts IAdMobListener to static BradeRoSdkLib calls. AdMob._initializeFromJNI creates one
 * instance for each initialize request. Each call passes the two stored longs first, followed by
 * the event's own values.
 */
package com.bradero.ghsdk.reflection.admob;

import com.bradero.ghsdk.BradeRoSdkLib;
import com.bradero.ghsdk.Types;

/**
 * Forwards each listener event to native code through BradeRoSdkLib. The callback and
 * callbackData given at construction are passed back unchanged.
 */
public class AdMobListenerJNI implements IAdMobListener {
    public AdMobListenerJNI(long callback, long callbackData) {
        _callback = callback;
        _callbackData = callbackData;
    }

    @Override
    public void onInitialized(String jsonInitializationStatus) {
        BradeRoSdkLib.AdMobOnInitialized(_callback, _callbackData, jsonInitializationStatus);
    }

    @Override
    public void onAdLoaded(long adUnitHash) {
        BradeRoSdkLib.AdMobOnAdLoaded(_callback, _callbackData, adUnitHash);
    }

    @Override
    public void onAdFailedToLoad(long adUnitHash, Types.ResultCode resultCode, String jsonError) {
        // The result code is passed as resultCode.toInt() instead of the enum, so a null
        // resultCode throws here.
        BradeRoSdkLib.AdMobOnAdFailedToLoad(_callback, _callbackData, adUnitHash, resultCode.toInt(), jsonError);
    }

    @Override
    public void onAdFailedToShowFSContent(long adUnitHash, long adUnitGroupHash) {
        BradeRoSdkLib.AdMobOnAdFailedToShowFSContent(_callback, _callbackData, adUnitHash, adUnitGroupHash);
    }

    @Override
    public void onAdShowedFSContent(long adUnitHash, long adUnitGroupHash) {
        BradeRoSdkLib.AdMobOnAdShowedFSContent(_callback, _callbackData, adUnitHash, adUnitGroupHash);
    }

    @Override
    public void onAdDismissedFSContent(long adUnitHash, long adUnitGroupHash) {
        BradeRoSdkLib.AdMobOnAdDismissedFSContent(_callback, _callbackData, adUnitHash, adUnitGroupHash);
    }

    @Override
    public void onAdImpression(long adUnitHash, long adUnitGroupHash) {
        BradeRoSdkLib.AdMobOnAdImpression(_callback, _callbackData, adUnitHash, adUnitGroupHash);
    }

    @Override
    public void onAdClicked(long adUnitHash, long adUnitGroupHash) {
        BradeRoSdkLib.AdMobOnAdClicked(_callback, _callbackData, adUnitHash, adUnitGroupHash);
    }

    @Override
    public void onUserEarnedReward(long adUnitHash, long adUnitGroupHash) {
        BradeRoSdkLib.AdMobOnUserEarnedReward(_callback, _callbackData, adUnitHash, adUnitGroupHash);
    }

    /**
     * Both fields are final, so every event from one instance reports the same pair.
     */
    private final long _callback;
    private final long _callbackData;
}
