// Stand-in for Inneractive's (DT Exchange) InneractiveAdManager (an ad SDK, not served): keeps the
// privacy flags it is given, so a run can read them back.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    private static Boolean _gdprConsent;
    private static Boolean _lgpdConsent;
    private static String _usPrivacyString;

    public static void setGdprConsent(boolean consent) {
        _gdprConsent = consent;
    }

    public static Boolean getGdprConsent() {
        return _gdprConsent;
    }

    public static void setLgpdConsent(boolean consent) {
        _lgpdConsent = consent;
    }

    public static Boolean getLgpdConsent() {
        return _lgpdConsent;
    }

    public static void setUSPrivacyString(String privacyString) {
        _usPrivacyString = privacyString;
    }

    public static String getUSPrivacyString() {
        return _usPrivacyString;
    }
}
