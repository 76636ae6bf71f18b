/*
 * Checks the consent dialogs and what they report to native code. It reads each dialog as the
 * latest one Robolectric has shown, after calling idle(). The first test declines, is asked again
 * and then agrees. The second test recreates the activity while a dialog is open and checks that
 * the choices still reach native code.
 */
package com.bradero.ghsdk.gdpr;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

import com.bradero.ghsdk.AppTestBase;
import com.bradero.ghsdk.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

public class GDPRConsentTest extends AppTestBase {
    /**
     * Calls idle() first, so a dialog posted by the previous click is up before the latest dialog
     * is read.
     */
    private static AlertDialog shownDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * AlertDialog puts its message text in the framework view android.R.id.message, so the body is
     * read from there.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void disagreeDeclinesAndAsksAgainUntilAgreeGrants() {
        GDPRConsent.getInstance().requestConsent();
        AlertDialog consent = shownDialog();
        assertEquals(activity.getString(R.string.gdpr_consent_message), message(consent));

        // The negative button declines. The decline is asserted after the next dialog is read, and
        // before any grant.
        consent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog decline = shownDialog();
        assertEquals(Collections.singletonList("OnConsentDeclined()"), nativeLog.calls("OnConsent"));
        assertEquals(activity.getString(R.string.disagree_optIn), message(decline));

        // The decline dialog's positive button does not grant anything: it brings the consent
        // question back.
        decline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog again = shownDialog();
        assertEquals(activity.getString(R.string.gdpr_consent_message), message(again));

        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("OnConsentDeclined()", "OnConsentGranted()"), nativeLog.calls("OnConsent"));
    }

    @Test
    public void dialogsRecreatedWithTheActivityStillReportTheChoice() {
        GDPRConsent.getInstance().requestConsent();
        shownDialog();
        // The activity is recreated under the open consent dialog. The click that follows goes to
        // the dialog shown after recreation, and it must still report.
        controller.recreate();
        shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shownDialog();
        controller.recreate();
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("OnConsentDeclined()", "OnConsentGranted()"), nativeLog.calls("OnConsent"));
    }
}
