// Stand-in for Google Mobile Ads (an ad service, not served here): a rewarded ad, which gives one
// reward item while it is open.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    private RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        load(adUnitId, (loaded, error) -> {
            if (loaded)
                callback.onAdLoaded(new RewardedAd(adUnitId));
            else
                callback.onAdFailedToLoad(error);
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        open(() -> listener.onUserEarnedReward(new RewardItem(1, "reward")));
    }
}
