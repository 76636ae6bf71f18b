// Stand-in for Google's User Messaging Platform (a consent service, not served here): consent is required
// until the consent form has been shown and dismissed; then it is obtained, written to the default
// SharedPreferences under IABTCF_ keys as a consent platform does, and privacy options are required.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

public class UserMessagingPlatform {
    private static ConsentInformation _consentInformation;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (_consentInformation == null || _consentInformation.context != context.getApplicationContext()) {
            _consentInformation = new ConsentInformation(context.getApplicationContext());
        }
        return _consentInformation;
    }

    /** Shows the consent form, which the player closes with consent, when consent is required. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (info.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("IABTCF_gdprApplies", 1)
                .putInt("IABTCF_PolicyVersion", 4)
                .putString("IABTCF_PurposeConsents", "1111111111")
                .commit();
            info.updated();
        }
        listener.onConsentFormDismissed(null);
    }

    /** Shows the privacy options form when it is required, else answers with an error. */
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (info.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            listener.onConsentFormDismissed(new FormError(3, "Privacy options form is not required."));
            return;
        }
        listener.onConsentFormDismissed(null);
    }
}
