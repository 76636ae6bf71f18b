// Stand-in for Google Mobile Ads (an ad service, not served here): an interstitial ad.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd {
    private InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        load(adUnitId, (loaded, error) -> {
            if (loaded)
                callback.onAdLoaded(new InterstitialAd(adUnitId));
            else
                callback.onAdFailedToLoad(error);
        });
    }

    /**
     * The activity is ignored here, unlike the real SDK, which displays the ad in it.
     */
    public void show(Activity activity) {
        open(() -> { });
    }
}
