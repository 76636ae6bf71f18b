package com.bradero.ghsdk.reflection.admob;

import com.bradero.ghsdk.Types;

/**
 * AdMob events. Ads are named by the hash of their ad unit, and shows by the group hash given to
 * the show call.
 */
public interface IAdMobListener {
    void onInitialized(String jsonInitializationStatus);
    void onAdLoaded(long adUnitHash);
    void onAdFailedToLoad(long adUnitHash, Types.ResultCode resultCode, String jsonError);
    void onAdFailedToShowFSContent(long adUnitHash, long adUnitGroupHash);
    void onAdShowedFSContent(long adUnitHash, long adUnitGroupHash);
    void onAdDismissedFSContent(long adUnitHash, long adUnitGroupHash);
    void onAdImpression(long adUnitHash, long adUnitGroupHash);
    void onAdClicked(long adUnitHash, long adUnitGroupHash);
    void onUserEarnedReward(long adUnitHash, long adUnitGroupHash);
}
