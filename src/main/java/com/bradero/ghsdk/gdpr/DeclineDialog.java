/*
 * Notice shown through the AndroidX fragment manager after consent is declined. It is
 * non-cancellable, and its single button, labelled with the agree string, reports to the listener
 * through onDismiss.
 */
package com.bradero.ghsdk.gdpr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bradero.ghsdk.R;

public class DeclineDialog extends DialogFragment implements IDeclineDialog {
    private static final String TAG = "GdprDeclineDialog";

    // Static, so a dialog that the system recreates still reports to GDPRConsent.
    private static OnDialogDismissedListener listener;

    public void setOnDialogDismissedListener (OnDialogDismissedListener listener) {
        DeclineDialog.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the single button can close the dialog; back presses and outside touches do
        // nothing.
        setCancelable(false);

        AlertDialog.Builder dialogBuilder = new AlertDialog
                .Builder(requireContext())
                .setTitle(R.string.gdpr_consent_title)
                .setMessage(R.string.disagree_optIn)
                .setPositiveButton(R.string.agree,
                        (dialog, which) -> {
                            // With no listener the dialog closes silently, and nothing asks for
                            // consent again.
                            if(listener != null) {
                                listener.onDismiss();
                            }
                        });


        Dialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The message view is looked up on show, because the AlertDialog's layout only exists once
        // it is displayed.
        dialog.setOnShowListener(d -> {
            // make links in the message clickable
            TextView message = dialog.findViewById(android.R.id.message);
            message.setMovementMethod(LinkMovementMethod.getInstance());
        });

        return dialog;
    }
}
