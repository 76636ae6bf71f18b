/*
 * Same consent prompt as ConsentDialog, but built on the framework android.app.DialogFragment, for
 * activities that are not an AndroidX FragmentActivity. It takes its context from getActivity().
 * It is non-cancellable, links in its message are made clickable on show, and agree and disagree
 * report true or false to the static listener.
 */
package com.bradero.ghsdk.gdpr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.bradero.ghsdk.R;

public class ConsentDialogLegacy extends DialogFragment implements IConsentDialog {
    private static final String TAG = "GdprConsentDialog";

    // Static, so a dialog that the system recreates still reports to GDPRConsent.
    private static OnUserOptionListener listener;

    public void setOnUserOptionListener (OnUserOptionListener listener) {
        ConsentDialogLegacy.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back-key and outside-touch dismissal are both disabled, so only the buttons can close
        // the dialog and report a choice.
        setCancelable(false);

        SpannableString s = new SpannableString(this.getText(R.string.gdpr_consent_message));
        Linkify.addLinks(s, Linkify.ALL);
        AlertDialog.Builder dialogBuilder = new AlertDialog
                .Builder(getActivity())
                .setTitle(R.string.gdpr_consent_title)
                .setMessage(s)
                .setPositiveButton(R.string.agree,
                        (dialog, which) -> {
                            // Without a listener the tap only closes the dialog, and no consent
                            // result is delivered.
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
        // The message view is looked up on show, because the AlertDialog's layout does not exist
        // before it is first displayed.
        dialog.setOnShowListener(d -> {
            // make links in the message clickable
            TextView message = dialog.findViewById(android.R.id.message);
            message.setMovementMethod(LinkMovementMethod.getInstance());
        });

        return dialog;
    }
}
