/*
 * Checks what app start-up wires together, using the launch from AppTestBase with a verbose extra
 * added to the intent. The first test checks who becomes the main activity and that the verbose
 * flag is set and stored. The second calls the native init hook and checks the consent and privacy
 * values each ad network receives. It also checks that billing is set up, that a second call
 * changes nothing, and that IronSource sees resume and pause only after init. The last test shows
 * that opening another package works only once a launcher activity is registered for it.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.adcolony.sdk.AdColonyAppOptions;
import com.bradero.amt.unity3d.AMTUtils;
import com.bradero.amt.unity3d.AMTUtilsCommon;
import com.bradero.amt.unity3d.UnityPlayerActivityAMT;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {
    @Override
    protected Intent launchIntent() {
        // Overriding the intent that startApp launches with means the extra is already present
        // during the activity's first onCreate.
        return super.launchIntent().putExtra("ghsdk-verbose", "true");
    }

    @Test
    public void appStartMakesTheLauncherTheMainActivityAndPersistsTheVerboseFlag() {
        assertTrue(BradeRoSdkLib.isNativeLibLoaded());
        assertFalse(Util.isGHApp());
        // The launcher activity becomes both the SDK's main activity and Unity's current activity.
        assertSame(activity, Util.getMainActivity());
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(DevMode.getForceVerboseLogging());
        // The flag is also written to the default shared preferences under this key, so it is kept
        // beyond the launch that carried the extra.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
            .getBoolean("ghsdk_forceVerboseLogging", false));
        assertFalse(DevMode.getWebViewDebuggingEnabled());

        // A second activity does not take the main activity's place.
        Robolectric.buildActivity(Activity.class).setup();
        assertSame(activity, Util.getMainActivity());
    }

    @Test
    public void nativeInitAfterGDPRSetsPrivacyFlagsAndInitializesBillingOnce() {
        // Clearing the singleton makes the hook build its own InAppPurchase, so the billing helper
        // check below reflects this call.
        InAppPurchase._instance = null;
        // Resetting IronSource and cycling the activity before init shows that resume is not
        // forwarded yet: the resumed activity stays null.
        IronSource.onPause(null);
        controller.pause().resume();
        assertEquals(null, IronSource.getResumedActivity());

        AMTUtilsCommon.nativeInitAfterGDPR();
        // Runs the work the hook posts to the main looper before anything is checked.
        idle();

        AdColonyAppOptions options = AdColonyMediationAdapter.getAppOptions();
        assertTrue(options.getPrivacyFrameworkRequired("GDPR"));
        assertEquals("1", options.getPrivacyConsentString("CCPA"));
        assertTrue(InneractiveAdManager.getGdprConsent());
        assertEquals("1YNN", InneractiveAdManager.getUSPrivacyString());
        assertTrue(IronSource.getConsent());
        assertEquals(true, MetaData.getCommitted("gdpr.consent"));
        assertEquals(true, MetaData.getCommitted("privacy.consent"));

        // The billing helper is created even though no store answers.
        assertNotNull(InAppPurchase._instance._billingHelper);
        // No Play Store here: billing answers unavailable, so purchases are not ready.
        assertFalse((Boolean) Jni.call(InAppPurchase.class, "_isReadyFromJNI"));

        // Once only: a second call changes nothing.
        InneractiveAdManager.setGdprConsent(false);
        // Consent was set back to false by hand, and it stays false after this second call, which
        // shows the hook did not run its setup again.
        AMTUtilsCommon.nativeInitAfterGDPR();
        assertFalse(InneractiveAdManager.getGdprConsent());

        // After init, resume and pause reach IronSource.
        controller.pause().resume();
        // After init, each resume passes the activity to IronSource and each pause clears it.
        assertSame(activity, IronSource.getResumedActivity());
        controller.pause();
        assertEquals(null, IronSource.getResumedActivity());
    }

    @Test
    public void amtUtilsOpenOnlyInstalledPackages() {
        // Nothing is registered yet, so no launcher resolves for the package and every open
        // attempt reports false.
        assertFalse(AMTUtilsCommon.tryOpenGHOSApp());
        assertFalse(AMTUtilsCommon.canOpenPackage("com.bradero.gca"));
        assertFalse(AMTUtils.tryLaunchMediationTestSuite());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.bradero.gca");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.bradero.gca";
        info.activityInfo.name = "com.bradero.gca.MainActivity";
        // Registering a ResolveInfo for this exact launcher intent makes Robolectric's package
        // manager resolve it, and both checks below then report true.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(main, info);

        assertTrue(AMTUtilsCommon.canOpenPackage("com.bradero.gca"));
        assertTrue(AMTUtilsCommon.tryOpenGHOSApp());
        // Robolectric records the started intent instead of launching it, so the test can check
        // the target package.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.bradero.gca", started.getComponent().getPackageName());
    }
}
