/*
 * Covers jobs that report through native calls or through third-party SDK state. The rate prompt
 * fails when no store can show it. Privacy options are applied only to the ad networks whose
 * classes are present. The AppsFlyer version is empty when that SDK is absent.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradero.ghsdk.reflection.admob.PrivacyOptions;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.unity3d.ads.metadata.MetaData;

import org.junit.Test;

import java.util.Collections;

public class OtherJobsTest extends AppTestBase {
    @Test
    public void theRatePromptReportsThatNoStoreCanShowIt() throws Exception {
        AppRating.showRatePrompt(55L);
        long end = System.currentTimeMillis() + 5000;
        // The review failure arrives asynchronously, so the loop both drains the main looper and
        // sleeps, for up to 5 s.
        while (nativeLog.calls("JNIOnCompleted").isEmpty() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(Collections.singletonList("JNIOnCompleted(55, 0, 0, 0, "
            + "\"Error trying to show the in-app review dialog. Error code: -1\")"), nativeLog.calls("JNIOnCompleted"));
    }

    @Test
    public void privacyOptionsAreSetForThePresentNetworksAndTheAbsentAreSkipped() {
        // These values are reset first, so the assertions below can pass only if setOptions wrote
        // them.
        InneractiveAdManager.setUSPrivacyString(null);
        InneractiveAdManager.setLgpdConsent(false);
        MetaData reset = new MetaData(activity);
        reset.set("gdpr.consent", false);
        reset.set("privacy.consent", false);
        reset.commit();

        // With verbose forced, the success and error line for each network reaches LoggerLog,
        // where the assertions below look for them.
        DevMode.setForceVerboseLogging(true);
        PrivacyOptions.setOptions();
        DevMode.setForceVerboseLogging(false);

        assertEquals("1YNN", InneractiveAdManager.getUSPrivacyString());
        assertTrue(InneractiveAdManager.getLgpdConsent());
        assertEquals(true, MetaData.getCommitted("gdpr.consent"));
        assertEquals(true, MetaData.getCommitted("privacy.consent"));
        String logs = String.join("\n", nativeLog.calls("LoggerLog"));
        assertTrue(logs.contains("Error configuring AppLovin privacy options"));
        assertTrue(logs.contains("Error configuring IronSource privacy options"));
        assertTrue(logs.contains("Error configuring LiftOff Monetize privacy options"));
        assertTrue(logs.contains("Privacy options for DT Exchange set"));
        assertTrue(logs.contains("Privacy options for Unity Ads set"));
    }

    @Test
    public void appsFlyerIsAbsentSoItsVersionIsEmpty() {
        assertEquals("", AppsFlyer.getSdkVersion());
    }
}
