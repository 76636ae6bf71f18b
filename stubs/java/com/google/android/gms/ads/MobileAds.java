// Stand-in for Google Mobile Ads (an ad service, not served here): MobileAds keeps the request
// configuration and completes initialization through its listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static RequestConfiguration _requestConfiguration = new RequestConfiguration.Builder().build();

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        _requestConfiguration = requestConfiguration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return _requestConfiguration;
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    public static String getVersionString() {
        return "stand-in-1.0";
    }
}
