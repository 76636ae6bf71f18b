/*
 * Applies opt-out or consent settings to several mediation ad network SDKs, reaching each one only
 * through reflection by class name, so none of them has to be on the classpath at compile time.
 * setOptions is the single entry point and calls one configure method per network in a fixed
 * order. Each configure method catches every exception itself. A network whose classes are absent,
 * or whose method signature differs, is logged and skipped while the remaining networks are still
 * configured. No state is kept between calls.
 */
package com.bradero.ghsdk.reflection.admob;

import android.content.Context;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.Util;
import com.bradero.ghsdk.reflection.Refl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class PrivacyOptions {

    private static final String _tag = "privacy-options";

    public static void setOptions() {

        // The main activity is fetched separately for each network that needs a Context;
        // IronSource and LiftOff Monetize take none.
        configureAppLovin(Util.getMainActivity());
        configureDTExchange(Util.getMainActivity());
        configureIronSource();
        configureLiftOffMonetize();
        configureUnityAds(Util.getMainActivity());
    }

    private static void configureAppLovin(Context context) {

        try {
            final Class<?> clsAppLovinPrivacy = Refl.getClass("com.applovin.sdk.AppLovinPrivacySettings");
            // The parameter types must match the declared signature exactly; because the lookup
            // uses boolean.class, reflection unboxes the true passed to invoke.
            final Method mDoNotSell = Refl.getMethod(clsAppLovinPrivacy, "setDoNotSell", boolean.class, Context.class);
            // The null receiver makes this a static call, as with every other network here except
            // Unity Ads.
            mDoNotSell.invoke(null, true, context);
            Logger.debug(_tag, "Privacy options for AppLovin set");
        } catch (Exception e) {
            Logger.error(_tag, "Error configuring AppLovin privacy options");
            Refl.LogException(e);
        }
    }

    private static void configureDTExchange(Context context) {

        try {
            final Class<?> clsInneractiveAdManager = Refl.getClass("com.fyber.inneractive.sdk.external.InneractiveAdManager");
            // Call InneractiveAdManager.setUSPrivacyString("1YNN")
            final Method mSetUSPrivacyString = Refl.getMethod(clsInneractiveAdManager, "setUSPrivacyString", String.class);
            // The string is passed through unchanged as the US privacy value.
            mSetUSPrivacyString.invoke(null, "1YNN");
            // Call InneractiveAdManager.setLgpdConsent(true)
            final Method mSetLgpdConsent = Refl.getMethod(clsInneractiveAdManager, "setLgpdConsent", boolean.class);
            mSetLgpdConsent.invoke(null, true);
            Logger.debug(_tag, "Privacy options for DT Exchange set");
        } catch (Exception e) {
            Logger.error(_tag, "Error configuring DT Exchange privacy options");
            Refl.LogException(e);
        }
    }

    private static void configureIronSource() {

        try {
            final Class<?> clsLevelPlay = Refl.getClass("com.unity3d.mediation.LevelPlay");
            // Call LevelPlay.setMetaData("do_not_sell", "true")
            final Method mSetMetaData = Refl.getMethod(clsLevelPlay, "setMetaData", String.class, String.class);
            // Both parameters are strings, so the flag goes in as the text "true" rather than as a
            // boolean.
            mSetMetaData.invoke(null, "do_not_sell", "true");
            Logger.debug(_tag, "Privacy options for IronSource set");
        } catch (Exception e) {
            Logger.error(_tag, "Error configuring IronSource privacy options");
            Refl.LogException(e);
        }
    }

    private static void configureLiftOffMonetize() {

        try {
            final Class<?> clsVunglePrivacy = Refl.getClass("com.vungle.ads.VunglePrivacySettings");
            // Call VunglePrivacySettings.setCCPAStatus(true)
            final Method mSetCCPAStatus = Refl.getMethod(clsVunglePrivacy, "setCCPAStatus", boolean.class);
            mSetCCPAStatus.invoke(null, true);
            Logger.debug(_tag, "Privacy options for LiftOff Monetize set");
        } catch (Exception e) {
            Logger.error(_tag, "Error configuring LiftOff Monetize privacy options");
            Refl.LogException(e);
        }
    }

    private static void configureUnityAds(Context context) {

        try {
            final Class<?> clsUnityMetaData = Refl.getClass("com.unity3d.ads.metadata.MetaData");
            // Looked up once and reused to build both metadata objects below.
            final Constructor<?> ctorMetaData = clsUnityMetaData.getConstructor(Context.class);
            // com.unity3d.ads.metadata.MetaData gdprMetaData = new com.unity3d.ads.metadata.MetaData(context)
            final Object gdprMetaData = ctorMetaData.newInstance(context);
            // MetaData.set("gdpr.consent", true)
            final Method mSet = Refl.getMethod(clsUnityMetaData, "set", String.class, Object.class);
            // The set method is declared with an Object parameter, so true arrives as a Boolean.
            mSet.invoke(gdprMetaData, "gdpr.consent", true);
            // MetaData gdprMetaData.commit()
            final Method mCommit = Refl.getMethod(clsUnityMetaData, "commit");
            // Each metadata object carries one key and is committed on its own before the next one
            // is created.
            mCommit.invoke(gdprMetaData);
            // com.unity3d.ads.metadata.MetaData ccpaMetaData = new com.unity3d.ads.metadata.MetaData(context)
            final Object ccpaMetaData = ctorMetaData.newInstance(context);
            // MetaData.set("privacy.consent", true)
            mSet.invoke(ccpaMetaData, "privacy.consent", true);
            // MetaData ccpaMetaData.commit()
            mCommit.invoke(ccpaMetaData);
            // Reached only if both commits returned without throwing.
            Logger.debug(_tag, "Privacy options for Unity Ads set");
        } catch (Exception e) {
            Logger.error(_tag, "Error configuring Unity Ads privacy options");
            Refl.LogException(e);
        }
    }
}
