package com.bradero.ghsdk.gdpr;

/**
 * The notice shown after consent is declined. The listener hears when its button closes it.
 */
public interface IDeclineDialog {
    void setOnDialogDismissedListener(OnDialogDismissedListener listener);

    interface OnDialogDismissedListener {
        void onDismiss();
    }
}
