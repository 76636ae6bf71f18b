package com.bradero.ghsdk.gdpr;

/**
 * A consent prompt. The listener hears the player's choice: true for agree, false for disagree.
 */
public interface IConsentDialog {
    void setOnUserOptionListener(OnUserOptionListener listener);

    interface OnUserOptionListener {
        void onOption(boolean agree);
    }
}
