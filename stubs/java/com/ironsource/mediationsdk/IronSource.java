// Stand-in for IronSource (an ad SDK, not served): keeps the consent it is given and the activity
// that last resumed (null once paused), so a run can read them back.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    private static Boolean _consent;
    private static Activity _resumedActivity;

    public static void setConsent(boolean consent) {
        _consent = consent;
    }

    public static Boolean getConsent() {
        return _consent;
    }

    public static void onResume(Activity activity) {
        _resumedActivity = activity;
    }

    public static void onPause(Activity activity) {
        _resumedActivity = null;
    }

    public static Activity getResumedActivity() {
        return _resumedActivity;
    }
}
