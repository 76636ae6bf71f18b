// Stand-in for Google Mobile Ads (an ad service, not served here): what interstitial and rewarded ads
// share. A load answers on the main thread: an ad for a well-formed ad unit id
// (ca-app-pub-<digits>/<digits>), else a LoadAdError. A show opens and closes the ad once; a second
// show fails to show.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.regex.Pattern;

public abstract class FullScreenAd {
    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");

    private final ResponseInfo _responseInfo;
    private FullScreenContentCallback _callback;
    private boolean _shown = false;

    protected FullScreenAd(String adUnitId) {
        _responseInfo = new ResponseInfo(adUnitId);
    }

    /** Answers on the main thread with the ad, or null and the error for an ill-formed ad unit id. */
    protected static void load(String adUnitId, java.util.function.BiConsumer<Boolean, LoadAdError> answer) {
        boolean wellFormed = adUnitId != null && AD_UNIT_ID.matcher(adUnitId).matches();
        new Handler(Looper.getMainLooper()).post(() -> answer.accept(wellFormed,
            wellFormed ? null : new LoadAdError(1, "Invalid ad unit ID: '" + adUnitId + "'")));
    }

    public ResponseInfo getResponseInfo() {
        return _responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        _callback = callback;
    }

    /** Opens the ad, runs whileOpen, then closes it. */
    protected void open(Runnable whileOpen) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (_shown) {
                if (_callback != null)
                    _callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
                return;
            }
            _shown = true;
            if (_callback != null) {
                _callback.onAdShowedFullScreenContent();
                _callback.onAdImpression();
            }
            whileOpen.run();
            if (_callback != null)
                _callback.onAdDismissedFullScreenContent();
        });
    }
}
