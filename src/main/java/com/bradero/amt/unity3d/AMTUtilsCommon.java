/*
 * Static helpers that act on UnityPlayer.currentActivity, using its package manager to look up
 * launch intents for other installed apps and forwarding the post-consent init to that activity
 * when it is a UnityPlayerActivityAMT.
 */
package com.bradero.amt.unity3d;

import android.app.Activity;
import android.content.Intent;

import com.bradero.ghsdk.Util;
import com.unity3d.player.UnityPlayer;

public class AMTUtilsCommon
{
    public static boolean tryOpenGHOSApp() {
        Activity mActivity = UnityPlayer.currentActivity;
        Intent lIntent = mActivity.getPackageManager().getLaunchIntentForPackage(Util.GH_APP_ID);

        // A null launch intent means the package is not installed or has no launchable activity,
        // so there is nothing to start.
        if (lIntent == null)
            return false;

        try {
            // NEW_TASK starts the other app in its own task.
            lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(lIntent);
        }
        catch(Exception exception) {
            return false;
        }

        return true;
    }

    public static boolean canOpenPackage(String packageName) {
        return UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    public static void nativeInitAfterGDPR() {
        // Any other activity type has no such method, so the call is silently skipped.
        if (UnityPlayer.currentActivity instanceof UnityPlayerActivityAMT) {
            UnityPlayerActivityAMT pActivity = (UnityPlayerActivityAMT) UnityPlayer.currentActivity;
            pActivity.nativeInitAfterGDPR();
        }

    }
}
