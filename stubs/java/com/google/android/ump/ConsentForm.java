// Stand-in for Google's User Messaging Platform (a consent service, not served here): the consent form's dismissed
// listener.
package com.google.android.ump;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
