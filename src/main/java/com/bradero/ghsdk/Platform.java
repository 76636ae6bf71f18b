/*
 * Gives the rest of the SDK its platform name, the advertising and app set ids, and a way to open
 * an app's store page. The first initialize call starts one background thread; later calls return
 * at once. The thread first asks Google Play services for the advertising id, then waits for the
 * app set id. Each failed lookup only logs a warning and leaves that id unset, so the getters may
 * be read before, or without, a value ever arriving.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

/**
 * Android specifics: the advertising id and the app set id, fetched once off the main thread
 * (both stay "" where Google Play services is absent), and the store page.
 */
class Platform {
    private static final String _tag = "platform-java";

    /**
     * Both ids are volatile so that getters on other threads see the values the background thread
     * writes.
     */
    private static volatile String _adId = "";
    private static volatile String _appSetId = "";
    /**
     * This flag is read and written only inside synchronized initialize, so exactly one thread is
     * ever started.
     */
    private static boolean _initialized = false;

    static synchronized void initialize(Context context) {
        if (_initialized)
            return;

        _initialized = true;

        new Thread(() -> {
            try {
                // getAdvertisingIdInfo blocks and may not run on the main thread, which is why
                // both lookups run on their own thread.
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (info != null && info.getId() != null)
                    _adId = info.getId();
            } catch (Exception e) {
                EarlyLogger.warn(_tag, "initialize: advertising id not available: " + e);
            }

            try {
                // Tasks.await blocks this thread for up to 10 seconds. On timeout it throws, the
                // catch below logs it, and the id keeps its previous value.
                AppSetIdInfo info = Tasks.await(AppSet.getClient(context).getAppSetIdInfo(), 10, TimeUnit.SECONDS);
                if (info != null && info.getId() != null)
                    _appSetId = info.getId();
            } catch (Exception e) {
                EarlyLogger.warn(_tag, "initialize: app set id not available: " + e);
            }
        }, "ghsdk-platform-ids").start();
    }

    static String getPlatform() {
        return "android";
    }

    static String getAdId() {
        return _adId;
    }

    static String getAppSetId() {
        return _appSetId;
    }

    /**
     * Opens the store app on appId's page, or the store's web page when no store app handles it.
     */
    static void showAppInStore(String appId) {
        // Without a main activity there is nothing to start the store from, so the call does
        // nothing.
        Activity activity = Util.getMainActivity();
        if (activity == null)
            return;

        try {
            // The market URI is meant for the store app. When nothing resolves it, startActivity
            // throws ActivityNotFoundException and the https page is opened instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
        }
    }
}
