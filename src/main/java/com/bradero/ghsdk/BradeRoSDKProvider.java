/*
 * Exposes a shared key/value store of JSON strings to other apps through a content provider,
 * letting only callers whose package names start with one of the listed prefixes read or write it.
 * onCreate sets up the SDK's contexts, native library, platform layer and activity lifecycle
 * callbacks, and its result tells Android whether the provider is usable. getType, query and
 * insert each run checkRequest first; query reads the single key named by the projection, and
 * insert writes the single pair in the content values. On any failure they log the exception and
 * return null, while delete and update change nothing and return 0.
 */
package com.bradero.ghsdk;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class BradeRoSDKProvider extends ContentProvider {
    private static final String _tag = "bradero-sdk-provider";
    public static final String AUTHORITY = "com.bradero.gca.provider.GHSDK_PROVIDER";
    public static final String SHARED_STORAGE_PATH = "sharedStorage";
    private static final int SHARED_STORAGE_CODE = 1;
    /**
     * Package names are compared with startsWith, so a package passes when its name begins with
     * any of these strings, not only on an exact match.
     */
    private static final String[] VALID_PREFIXES = {
        "com.bradero",
        "org.bradero",
        "com.realarcade",
        "com.galrevo.takeoff",
        "com.roomflip.home.design.games",
        "com.boomzap.ds1",
        "com.boomzap.ss1",
        "com.js.elevenislands2",
        "com.js.elevenislandslite"
    };
    /**
     * Only the one sharedStorage path under AUTHORITY is registered, so any other URI matches as
     * NO_MATCH and is rejected by checkRequest.
     */
    private static final UriMatcher _uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        _uriMatcher.addURI(AUTHORITY, SHARED_STORAGE_PATH, SHARED_STORAGE_CODE);
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        EarlyLogger.debug(_tag, "onCreate: called");
        Context context = getContext();
        // The raw provider context is handed to Util before the application context is looked up.
        Util.setContentProviderContext(context);
        Context appContext = context.getApplicationContext();
        // getApplicationContext can return null, so the provider's own context is used instead.
        if (appContext == null) {
            appContext = context;
        }
        // Decides the flag that Util.isGHApp later reports, both in the return value below and in
        // every checkRequest call.
        Util.checkIsGHApp(appContext);
        // Initialize the SDK lib with the application context because it's used to load the lib.
        BradeRoSdkLib.initialize(appContext);
        Platform.initialize(appContext);
        // Lifecycle callbacks can only be registered when the context really is an Application.
        if (appContext instanceof Application) {
            Application app = (Application) appContext;
            app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks());
        }
        // Returning false tells the system that the provider did not load, which is the case for
        // any app that is not recognised as a GH app.
        return Util.isGHApp();
    }

    /**
     * Checks run in order: app type, native library, URI, then calling package, so the first
     * failing condition decides which exception is thrown.
     */
    private void checkRequest(String methodName, Uri uri) throws Exception {
        // If the application is not a BradeRo app, requests are not supported.
        if (!Util.isGHApp()) {
            throw new UnsupportedOperationException(methodName + ": not supported");
        }
        // Check that the native lib has been loaded.
        if (!BradeRoSdkLib.isNativeLibLoaded()) {
            throw new IllegalStateException(methodName + ": native lib not loaded");
        }
        // Check the URI.
        if (_uriMatcher.match(uri) != SHARED_STORAGE_CODE) {
            throw new UnsupportedOperationException(methodName + ": wrong URI");
        }
        // If the calling package doesn't start with a valid prefix, throw an exception.
        String callingPackage = getCallingPackage();
        // getCallingPackage can return null, and such a caller is refused rather than matched
        // against the prefixes.
        if (callingPackage == null) {
            throw new IllegalArgumentException(methodName + ": calling package is null");
        }
        boolean validPrefix = false;
        for (String prefix : VALID_PREFIXES) {
            if (callingPackage.startsWith(prefix)) {
                validPrefix = true;
                break;
            }
        }
        if (!validPrefix) {
            throw new UnsupportedOperationException(methodName + ": calling package is not valid");
        }
    }

    @Override
    public String getType(Uri uri) {
        EarlyLogger.debug(_tag, "getType: called");
        try {
            checkRequest("getType", uri);
            return "application/json";
        } catch (IllegalStateException e) {
            EarlyLogger.error(_tag, "getType: exception caught");
            EarlyLogger.error(_tag, e);
        } catch (Exception e) {
            Logger.error(_tag, "getType: exception caught");
            Logger.error(_tag, e);
        }
        // Reached only after an exception, so a rejected request gets null instead of a MIME type.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
        EarlyLogger.debug(_tag, "query: called");
        try {
            checkRequest("query", uri);
            // Get the key from the projection to get the corresponding value from the shared
            // storage. The selection and selectionArgs parameters are not used.
            if (projection == null) {
                throw new IllegalArgumentException("query projection cannot be null");
            }
            if (projection.length != 1) {
                throw new IllegalArgumentException("query projection must include only one column");
            }
            if (projection[0] == null) {
                throw new IllegalArgumentException("query projection's column cannot be null");
            }
            if (projection[0].isEmpty()) {
                throw new IllegalArgumentException("query projection's column cannot be an empty string");
            }
            String key = projection[0];
            // The single column takes the key as its name: a projection of {"settings"} gives a
            // column named "settings" holding one row if a value is stored and no rows otherwise.
            MatrixCursor cursor = new MatrixCursor(new String[]{key});
            String jsonStr = SharedStorage.instance().getJSONObject(key);
            if (jsonStr != null) {
                Logger.debug(_tag, "query: jsonStr = " + jsonStr);
                cursor.newRow().add(jsonStr);
            } else {
                Logger.debug(_tag, "query: jsonStr is null");
            }
            return cursor;
        } catch (IllegalStateException e) {
            EarlyLogger.error(_tag, "query: exception caught");
            EarlyLogger.error(_tag, e);
        } catch (Exception e) {
            Logger.error(_tag, "query: exception caught");
            Logger.error(_tag, e);
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        EarlyLogger.debug(_tag, "insert: called");
        try {
            checkRequest("insert", uri);
            // Get the key from the content values to save the corresponding value to the shared
            // storage.
            if (values == null) {
                throw new IllegalArgumentException("content values cannot be null");
            }
            // Because exactly one pair is required, the first key from the iterator is the only
            // key.
            if (values.size() != 1) {
                throw new IllegalArgumentException("content values must include only one key-value pair");
            }
            String key = values.keySet().iterator().next();
            if (key == null) {
                throw new IllegalArgumentException("content values' key cannot be null");
            }
            if (key.isEmpty()) {
                throw new IllegalArgumentException("content values' key cannot be an empty string");
            }
            Logger.debug(_tag, "insert: key = " + key);
            // getAsString turns a non-string value into its string form, and a null value is
            // passed on to setJSONObject as null.
            String jsonStr = values.getAsString(key);
            Logger.debug(_tag, "insert: jsonStr = " + jsonStr);
            SharedStorage.instance().setJSONObject(key, jsonStr);
            // On success the request URI is returned unchanged rather than a URI for a new row.
            return uri;
        } catch (IllegalStateException e) {
            EarlyLogger.error(_tag, "insert: exception caught");
            EarlyLogger.error(_tag, e);
        } catch (Exception e) {
            Logger.error(_tag, "insert: exception caught");
            Logger.error(_tag, e);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        EarlyLogger.debug(_tag, "delete: not supported");
        // Zero rows are reported as affected, and nothing is removed from shared storage.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs) {
        EarlyLogger.debug(_tag, "update: not supported");
        return 0;
    }
}
