/*
 * Consent prompt shown through the AndroidX fragment manager: a non-cancellable alert whose
 * message has clickable links, and whose agree and disagree buttons report true or false to the
 * shared listener.
 */
package com.bradero.ghsdk.gdpr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bradero.ghsdk.R;

public class ConsentDialog extends DialogFragment implements IConsentDialog {
    private static final String TAG = "GdprConsentDialog";

    // Static, so a dialog that the system recreates still reports to GDPRConsent.
    private static OnUserOptionListener listener;

    public void setOnUserOptionListener (OnUserOptionListener listener) {
        ConsentDialog.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With cancelling off, the back key cannot close the dialog, so the user can only close it
        // with one of the two buttons.
        setCancelable(false);

        SpannableString s = new SpannableString(this.getText(R.string.gdpr_consent_message));
        // Turns web addresses, emails, phone numbers and map addresses in the message into link
        // spans. They only respond to taps once the movement method is set in the show callback.
        Linkify.addLinks(s, Linkify.ALL);
        AlertDialog.Builder dialogBuilder = new AlertDialog
                .Builder(requireContext())
                .setTitle(R.string.gdpr_consent_title)
                .setMessage(s)
                .setPositiveButton(R.string.agree,
                        (dialog, which) -> {
                        // With no listener set, the button just closes the dialog and the choice
                        // is lost.
                        if(listener != null) {
                            listener.onOption(true);
                        }
                }).setNegativeButton(R.string.disagree,
                        (dialog, which) -> {
                    if(listener != null) {
                        listener.onOption(false);
                    }
                });

        Dialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Done on show because the AlertDialog installs its views only when first shown; before
        // that, looking up the message view finds nothing.
        dialog.setOnShowListener(d -> {
            // make links in the message clickable
            TextView message = dialog.findViewById(android.R.id.message);
            message.setMovementMethod(LinkMovementMethod.getInstance());
        });

        return dialog;
    }
}
