// Stand-in for AdColony's AdColonyAppOptions (an ad SDK, not served): keeps the privacy settings it
// is given, so a run can read them back.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    private final Map<String, Boolean> _frameworkRequired = new HashMap<>();
    private final Map<String, String> _consentStrings = new HashMap<>();

    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) {
        _frameworkRequired.put(framework, required);
        return this;
    }

    public boolean getPrivacyFrameworkRequired(String framework) {
        return Boolean.TRUE.equals(_frameworkRequired.get(framework));
    }

    public AdColonyAppOptions setPrivacyConsentString(String framework, String consent) {
        _consentStrings.put(framework, consent);
        return this;
    }

    public String getPrivacyConsentString(String framework) {
        return _consentStrings.get(framework);
    }
}
