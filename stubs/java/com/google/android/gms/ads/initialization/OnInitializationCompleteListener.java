// Stand-in for Google Mobile Ads (an ad service, not served here): the listener of initialization.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
