/*
 * Singleton that drives the consent flow: it builds the AndroidX or framework dialog pair and then
 * shows the consent dialog on the main thread. Agreeing calls the native OnConsentGranted.
 * Disagreeing calls OnConsentDeclined and shows the decline notice, whose button calls
 * requestConsent again, so the flow repeats until the user agrees. When no live activity is
 * available, or showing throws IllegalStateException, requestConsent retries every 2000 ms with no
 * limit.
 */
package com.bradero.ghsdk.gdpr;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bradero.ghsdk.Logger;
import com.bradero.ghsdk.Util;

public class GDPRConsent {
    /**
     * Created eagerly when the class loads, so Util.setMainActivity must already have been called
     * before the first getInstance.
     */
    private static final GDPRConsent instance = new GDPRConsent();
    private static final String TAG = GDPRConsent.class.getSimpleName();

    private IConsentDialog consentDialog;
    private IDeclineDialog declineDialog;

    /**
     * Declared native, so their bodies come from a loaded native library; they receive the user's
     * choice.
     */
    public static native void OnConsentDeclined();
    public static native void OnConsentGranted();

    protected GDPRConsent () {
        Activity activity = Util.getMainActivity();
        // The dialogs are built in a posted task, not here. Because requestConsent posts to the
        // same main looper, a show posted after construction runs after the dialogs exist.
        Handler handler = new Handler(activity.getMainLooper());

        // Android dialog MUST be called in UI thread
        handler.post(() -> {
            // The dialog variant is fixed by the activity type at construction. requestConsent and
            // showDeclinedDialog cast on the activity type they find at call time, so both checks
            // must agree.
            if (activity instanceof FragmentActivity) {
                consentDialog = new ConsentDialog();
                declineDialog = new DeclineDialog();
            } else {
                consentDialog = new ConsentDialogLegacy();
                declineDialog = new DeclineDialogLegacy();
            }

            consentDialog.setOnUserOptionListener(agree -> {
                if (!agree) {
                    OnConsentDeclined();
                    showDeclinedDialog();
                } else {
                    OnConsentGranted();
                }
            });

            declineDialog.setOnDialogDismissedListener(this::requestConsent);
        });

    }

    public static GDPRConsent getInstance() { return instance; }

    /**
     * Each call, including every retry and each time the decline notice is dismissed, shows the
     * consent dialog under the same "gdprConsentDialog" tag.
     */
    public void requestConsent() {
        Activity activity = Util.getMainActivity();
        Handler handler = new Handler(Looper.getMainLooper());

        if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            handler.post(() -> {
                try {
                    if (activity instanceof FragmentActivity) {
                        ((DialogFragment) consentDialog).show(
                                ((FragmentActivity) activity).getSupportFragmentManager(), "gdprConsentDialog"
                        );
                    } else {
                        ((android.app.DialogFragment) consentDialog).show(
                                activity.getFragmentManager(), "gdprConsentDialog"
                        );
                    }
                } catch (IllegalStateException e) {
                    Logger.error(TAG, "requestConsent: Failed to show consent dialog");
                    Logger.error(TAG, e);

                    // show throws IllegalStateException, for example after the activity has saved
                    // its state; the whole request is tried again 2000 ms later.
                    handler.postDelayed(() -> {
                        requestConsent();
                    }, 2000);
                }

            });
        } else {
            Logger.error(TAG, "requestConsent: Activity is not available, cannot show dialog");

            handler.postDelayed(() -> {
                requestConsent();
            }, 2000);
        }
    }

    /**
     * Called from the consent dialog's button callback, so it already runs on the UI thread, and
     * it does not check whether the activity is still usable.
     */
    private void showDeclinedDialog() {
        Activity activity = Util.getMainActivity();
        if (activity instanceof FragmentActivity) {
            ((DialogFragment) declineDialog).show(
                    ((FragmentActivity) activity).getSupportFragmentManager(), "gdprDeclineDialog"
            );
        } else {
            ((android.app.DialogFragment) declineDialog).show(
                    activity.getFragmentManager(), "gdprDeclineDialog"
            );
        }
    }
}
