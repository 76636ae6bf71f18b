// The start: plays the device's and the Unity game's part, no more. It runs the game in Robolectric
// from its manifest: creates the SDK's content provider, launches the launcher activity, asks for
// GDPR consent as the game does, prints what the screen shows, taps Agree and, as the game does on
// that event, calls nativeInitAfterGDPR.
package com.galrevo.takeoff.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bradero.amt.unity3d.AMTUtilsCommon;
import com.bradero.amt.unity3d.UnityPlayerActivityAMT;
import com.bradero.ghsdk.BradeRoSDKProvider;
import com.bradero.ghsdk.gdpr.GDPRConsent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameStart {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(GameStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Robolectric.setupContentProvider(BradeRoSDKProvider.class, "com.galrevo.takeoff.provider.GHSDK_PROVIDER");

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("launching " + launch.getComponent().getClassName());
        Robolectric.buildActivity(UnityPlayerActivityAMT.class, launch).setup();

        GDPRConsent.getInstance().requestConsent();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("dialog title: " + shadowOf(dialog).getTitle());
        System.out.println("dialog message: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        System.out.println("buttons: [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
            + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");

        System.out.println("tapping " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("calling nativeInitAfterGDPR");
        AMTUtilsCommon.nativeInitAfterGDPR();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("done");
    }
}
