/*
 * Lets code that reaches Google Mobile Ads only through reflection receive its ad load and
 * full-screen events. When the ads library calls one of the overrides below, the override passes
 * its argument, unchanged, to the matching dispatcher method and adds nothing of its own.
 * Interstitial and rewarded load callbacks share one dispatcher interface, so one object can
 * receive both kinds of load result. The full-screen callback reports showing, dismissal,
 * impression, click and failure to show.
 */
package com.bradero.ghsdk.bridge;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Compiled subclasses of Google Mobile Ads' abstract callback classes, which a Proxy cannot
 * implement. Each hands every callback to a dispatcher interface that the reflection side
 * implements with a Proxy.
 */
public class AdMob {
    /**
     * Both load callbacks share this interface. The method name tells which ad kind and which
     * outcome fired, because the results arrive on one object.
     */
    public interface AdLoadCBDispatcher {
        void dispatchOnInterstitialAdLoaded(InterstitialAd interstitialAd);
        void dispatchOnInterstitialAdFailedToLoad(LoadAdError loadAdError);
        void dispatchOnRewardedAdLoaded(RewardedAd rewardedAd);
        void dispatchOnRewardedAdFailedToLoad(LoadAdError loadAdError);
    }

    /**
     * There is one method for each FullScreenContentCallback event that FSContentCBImpl overrides.
     * Only the failure carries data, the AdError.
     */
    public interface FSContentCBDispatcher {
        void dispatchOnAdFailedToShowFullScreenContent(AdError adError);
        void dispatchOnAdShowedFullScreenContent();
        void dispatchOnAdDismissedFullScreenContent();
        void dispatchOnAdImpression();
        void dispatchOnAdClicked();
    }

    public static class IntAdLoadCBImpl extends InterstitialAdLoadCallback {
        /**
         * The dispatcher is fixed at construction, and every callback of this instance goes to
         * this one object.
         */
        private final AdLoadCBDispatcher _dispatcher;

        public IntAdLoadCBImpl(AdLoadCBDispatcher dispatcher) {
            _dispatcher = dispatcher;
        }

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            // The loaded interstitial is handed over as received. Keeping a reference to show it
            // later is up to the dispatcher.
            _dispatcher.dispatchOnInterstitialAdLoaded(interstitialAd);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            _dispatcher.dispatchOnInterstitialAdFailedToLoad(loadAdError);
        }
    }

    public static class RVAdLoadCBImpl extends RewardedAdLoadCallback {
        private final AdLoadCBDispatcher _dispatcher;

        public RVAdLoadCBImpl(AdLoadCBDispatcher dispatcher) {
            _dispatcher = dispatcher;
        }

        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            // The rewarded ad follows the same path as the interstitial, but goes to its own
            // dispatcher method so the two kinds stay apart.
            _dispatcher.dispatchOnRewardedAdLoaded(rewardedAd);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            _dispatcher.dispatchOnRewardedAdFailedToLoad(loadAdError);
        }
    }

    public static class FSContentCBImpl extends FullScreenContentCallback {
        private final FSContentCBDispatcher _dispatcher;

        public FSContentCBImpl(FSContentCBDispatcher dispatcher) {
            _dispatcher = dispatcher;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Failure to show carries the ads library's AdError. The other four events below carry
            // no arguments.
            _dispatcher.dispatchOnAdFailedToShowFullScreenContent(adError);
        }

        @Override
        public void onAdShowedFullScreenContent() {
            _dispatcher.dispatchOnAdShowedFullScreenContent();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            _dispatcher.dispatchOnAdDismissedFullScreenContent();
        }

        @Override
        public void onAdImpression() {
            _dispatcher.dispatchOnAdImpression();
        }

        @Override
        public void onAdClicked() {
            _dispatcher.dispatchOnAdClicked();
        }
    }
}
