// Stand-in for Google's User Messaging Platform (a consent service, not served here): the parameters of a consent info
// update.
package com.google.android.ump;

public class ConsentRequestParameters {
    private final boolean _tagForUnderAgeOfConsent;

    private ConsentRequestParameters(boolean tagForUnderAgeOfConsent) {
        _tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }

    public static class Builder {
        private boolean _tagForUnderAgeOfConsent = false;

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            _tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(_tagForUnderAgeOfConsent);
        }
    }
}
