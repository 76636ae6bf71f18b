/*
 * Drives AdMob only through its JNI entry points with Jni.call, idles so that main-thread
 * callbacks run, and compares what reached the native log. Each section starts with
 * nativeLog.mark(), and its assertion lists only that section's entries. The sections in turn
 * cover initialization with a test device, an interstitial shown twice, a rewarded ad and a failed
 * load.
 */
package com.bradero.ghsdk.reflection.admob;

import static org.junit.Assert.assertEquals;

import com.bradero.ghsdk.AppTestBase;
import com.bradero.ghsdk.Jni;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class AdMobTest extends AppTestBase {
    @Test
    public void adsInitializeLoadShowAndReportToNative() {
        // The two longs 1 and 2 come back as the first two arguments of every AdMob callback
        // below.
        Jni.call(AdMob.class, "_initializeFromJNI", activity, Collections.singletonList("TEST-DEVICE"), 1L, 2L);
        idle();
        assertEquals(Collections.singletonList("AdMobOnInitialized(1, 2, \"{\\\"admob_version\\\": \\\"stand-in-1.0\\\"}\")"),
            nativeLog.calls("AdMob"));
        // The device id list passed at initialization ends up as the request configuration's test
        // device ids.
        assertEquals(Collections.singletonList("TEST-DEVICE"), MobileAds.getRequestConfiguration().getTestDeviceIds());

        // Interstitial: load, show with the group hash, then nothing is ready any more.
        nativeLog.mark();
        Jni.call(AdMob.class, "_loadInterstitialAdFromJNI", "ca-app-pub-1/2", 100L);
        idle();
        // Id 100 has a loaded ad, so it gives a group name. Id 999 never loaded, so it gives an
        // empty string.
        assertEquals("group of ca-app-pub-1/2", Jni.call(AdMob.class, "_getMediationGroupNameFromJNI", 100L));
        assertEquals("", Jni.call(AdMob.class, "_getMediationGroupNameFromJNI", 999L));
        Jni.call(AdMob.class, "_showInterstitialAdFromJNI", 100L, 7L);
        idle();
        // The second show of the same id adds nothing: the expected list holds just one show, one
        // impression and one dismissal.
        Jni.call(AdMob.class, "_showInterstitialAdFromJNI", 100L, 7L);
        idle();
        assertEquals(Arrays.asList("AdMobOnAdLoaded(1, 2, 100)", "AdMobOnAdShowedFSContent(1, 2, 100, 7)",
            "AdMobOnAdImpression(1, 2, 100, 7)", "AdMobOnAdDismissedFSContent(1, 2, 100, 7)"), nativeLog.calls("AdMob"));

        // Rewarded: the reward arrives with the show's group hash.
        nativeLog.mark();
        Jni.call(AdMob.class, "_loadRewardedAdFromJNI", "ca-app-pub-1/3", 200L);
        idle();
        // The show's second long, 8, is carried by every show-time callback, the reward included.
        Jni.call(AdMob.class, "_showRewardedAdFromJNI", 200L, 8L);
        idle();
        assertEquals(Arrays.asList("AdMobOnAdLoaded(1, 2, 200)", "AdMobOnAdShowedFSContent(1, 2, 200, 8)",
            "AdMobOnAdImpression(1, 2, 200, 8)", "AdMobOnUserEarnedReward(1, 2, 200, 8)",
            "AdMobOnAdDismissedFSContent(1, 2, 200, 8)"), nativeLog.calls("AdMob"));

        // A failed load: the error code 1 (invalid request) maps to Unknown.
        nativeLog.mark();
        Jni.call(AdMob.class, "_loadRewardedAdFromJNI", "", 300L);
        idle();
        assertEquals(Collections.singletonList(
            "AdMobOnAdFailedToLoad(1, 2, 300, 0, \"{\\\"Code\\\": 1, \\\"Message\\\": \\\"Invalid ad unit ID: ''\\\"}\")"),
            nativeLog.calls("AdMob"));
        // A failed load leaves nothing stored for 300, so its group name is empty, as for an
        // unknown id.
        assertEquals("", Jni.call(AdMob.class, "_getMediationGroupNameFromJNI", 300L));
    }
}
