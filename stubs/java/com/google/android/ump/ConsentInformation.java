// Stand-in for Google's User Messaging Platform (a consent service, not served here): the consent status, which is
// obtained once the IABTCF_ preferences hold the consent, else required, and unknown before an update.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

public class ConsentInformation {
    public static class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    final Context context;
    private int _consentStatus = ConsentStatus.UNKNOWN;

    ConsentInformation(Context context) {
        this.context = context;
    }

    void updated() {
        boolean obtained = PreferenceManager.getDefaultSharedPreferences(context).contains("IABTCF_gdprApplies");
        _consentStatus = obtained ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    /**
     * Unlike the real SDK, which asks a server for the consent status, this stub ignores the
     * activity and parameters, never calls the failure listener and sets the status only by
     * whether IABTCF_gdprApplies is stored.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        updated();
        successListener.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        return _consentStatus;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        switch (_consentStatus) {
            case ConsentStatus.UNKNOWN: return PrivacyOptionsRequirementStatus.UNKNOWN;
            case ConsentStatus.OBTAINED: return PrivacyOptionsRequirementStatus.REQUIRED;
            default: return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }
    }
}
