/*
 * Routes JSON reads and writes by key through one lazily built SharedStorage. Its constructor
 * picks a backend once from Util.isGHApp() and keeps it in _impl. The Java methods and the static
 * JNI bridges both go through instance(), so every caller shares that choice. GameImpl resolves
 * the content provider again and checks its signature on every call, logging and returning early
 * or returning null rather than throwing.
 */
package com.bradero.ghsdk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads and writes JSON strings by key. When Util.isGHApp() is true, calls go to BradeRoSdkLib.
 * Otherwise they go through the GHSDK_PROVIDER content provider, which must be installed and must
 * pass the GH_APP_SIGNATURE check.
 */
public class SharedStorage {
  public static SharedStorage instance() {
    // Built on first use, so the backend choice is fixed by Util.isGHApp() at that moment.
    if (_instance == null) {
      _instance = new SharedStorage();
    }

    return _instance;
  }

  public SharedStorage() {
    boolean isGHApp = Util.isGHApp();

    _impl = isGHApp ? new GHAppImpl() : new GameImpl();

    if (!isGHApp) {
      // This lookup only logs; GameImpl resolves the provider again on each call, so a provider
      // installed later is still found.
      ProviderInfo info = Util.getMainActivity().getPackageManager().resolveContentProvider(BradeRoSDKProvider.AUTHORITY, 0);

      if (info != null) {
        Logger.debug(_tag, "SharedStorage: content provider found");
      } else {
        Logger.debug(_tag, "SharedStorage: content provider not found");
      }
    }
  }

  public void setJSONObject(String key, String jsonObject) {
    Logger.debug(_tag, "setJSONObject: called");
    _impl.setJSONObject(key, jsonObject);
  }

  public String getJSONObject(String key) {
    Logger.debug(_tag, "getJSONObject: called");
    return _impl.getJSONObject(key);
  }

  private final Impl _impl;
  private static final String _tag = "shared-storage-java";

  private interface Impl {
    void setJSONObject(String key, String jsonObject);
    String getJSONObject(String key);
  }

  private static class GHAppImpl implements Impl {
    @Override
    public void setJSONObject(String key, String jsonObject) {
      Logger.debug(_tag, "setJSONObject: called");
      // Forwards straight to the library with no provider lookup or signature check.
      BradeRoSdkLib.SharedStorageSetJSONObject(key, jsonObject);
    }

    @Override
    public String getJSONObject(String key) {
      Logger.debug(_tag, "getJSONObject: called");
      return BradeRoSdkLib.SharedStorageGetJSONObject(key);
    }

    private static final String _tag = "shared-storage-gh-app-impl-java";
  }

  private static class GameImpl implements Impl {
    @Override
    public void setJSONObject(String key, String jsonObject) {
      Logger.debug(_tag, "setJSONObject: called");

      ProviderInfo info = Util.getMainActivity().getPackageManager().resolveContentProvider(BradeRoSDKProvider.AUTHORITY, 0);

      // Without a provider the write is dropped with no error log.
      if (info == null)
        return;

      // The signature is checked before any data is sent; a mismatch logs an error and drops the
      // write.
      if (!Util.validatePackageSignature(info.packageName, GH_APP_SIGNATURE)) {
        Logger.error(_tag, "setJSONObject: content provider signature validation failed");
        return;
      }

      try {
        ContentValues values = new ContentValues();
        // The key serves as the column name, and the JSON string is its one value.
        values.put(key, jsonObject);

        Util.getMainActivity().getContentResolver().insert(_getURI(), values);

        Logger.debug(_tag, "setJSONObject: success");
      } catch (Exception e) {
        Logger.error(_tag, "setJSONObject: exception caught");
        Logger.error(_tag, e);
      }
    }

    @Override
    public String getJSONObject(String key) {
      Logger.debug(_tag, "getJSONObject: called");

      ProviderInfo info = Util.getMainActivity().getPackageManager().resolveContentProvider(BradeRoSDKProvider.AUTHORITY, 0);

      if (info == null)
        return null;

      if (!Util.validatePackageSignature(info.packageName, GH_APP_SIGNATURE)) {
        Logger.error(_tag, "getJSONObject: content provider signature validation failed");
        return null;
      }

      try {
        String[] projection = {key};

        // Try-with-resources closes the cursor on each return, including the early one inside the
        // loop.
        try (Cursor cursor = Util.getMainActivity().getContentResolver().query(_getURI(), projection, null, null, null)) {
          if (cursor == null) {
            Logger.error(_tag, "content provider response is null");
            return null;
          }

          // Only the first row counts: the loop returns on its first pass, so it acts as an if. A
          // missing column makes getColumnIndexOrThrow throw, and the outer catch turns that into
          // null.
          while (cursor.moveToNext()) {
            return cursor.getString(cursor.getColumnIndexOrThrow(key));
          }

          Logger.info(_tag, "getJSONObject: content provider returned no data for '" + key + "' key");
          return null;
        }
      } catch (Exception e) {
        Logger.error(_tag, "getJSONObject: exception caught");
        Logger.error(_tag, e);
        return null;
      }
    }

    private Uri _getURI() {
      return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
        .authority(BradeRoSDKProvider.AUTHORITY)
        .appendPath(BradeRoSDKProvider.SHARED_STORAGE_PATH)
        .build();
    }

    private static final String _tag = "shared-storage-game-impl-java";
    /**
     * Expected signature of the provider's package, passed to Util.validatePackageSignature; both
     * GameImpl methods reject a provider whose package does not match it.
     */
    private static final String GH_APP_SIGNATURE = "8F:4E:14:96:63:CC:64:3E:AC:F0:D4:57:1C:BC:4E:AA:7A:31:77:A2:55:A9:77:D0:78:C0:02:69:FC:9A:63:35";
  }

  private static SharedStorage _instance = null;

  /**
   * These static bridges share the singleton with Java callers, so JNI and Java see the same
   * backend.
   */
  private static void _setJSONObjectFromJNI(String key, String jsonObject) {
    Logger.debug(_tag, "_setJSONObjectFromJNI: called");
    instance().setJSONObject(key, jsonObject);
  }

  private static String _getJSONObjectFromJNI(String key) {
    Logger.debug(_tag, "_getJSONObjectFromJNI: called");
    return instance().getJSONObject(key);
  }
}
