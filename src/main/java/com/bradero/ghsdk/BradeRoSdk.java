package com.bradero.ghsdk;

import android.app.Activity;
import android.content.Intent;

/**
 * The SDK's entry points for the game's activity.
 */
public class BradeRoSdk {
    /**
     * Makes the activity the SDK's main activity when none is set yet, and initializes in-app
     * billing with the Play public key.
     */
    public static void sdkInitialize(Activity activity, String publicKey) {
        if (Util.getMainActivity() == null) {
            Util.setMainActivity(activity);
        }

        InAppPurchase.instance().initialize(publicKey);
    }

    /**
     * Returns true when the SDK consumed the result. No part of the SDK starts an activity for a
     * result, so none is consumed.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
