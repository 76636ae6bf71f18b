/*
 * Checks that shared storage reaches only the genuine GH app. From a game, a provider under the GH
 * authority that fails the signature check is ignored. Inside the GH app, the content provider
 * accepts only listed calling packages and exactly one key per request. newStorage clears the
 * SharedStorage singleton so that each phase rebuilds it against the current package state.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.util.Collections;

public class SharedStorageTest extends AppTestBase {
    /**
     * The URI the provider serves; other paths are refused.
     */
    private static final Uri URI = Uri.parse("content://" + BradeRoSDKProvider.AUTHORITY + "/sharedStorage");

    private static void newStorage() throws Exception {
        Field instance = SharedStorage.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void aGameReachesOnlyTheGenuineGHApp() throws Exception {
        // With no GH app installed, writes are dropped and reads give null.
        newStorage();
        Jni.call(SharedStorage.class, "_setJSONObjectFromJNI", "progress", "{\"level\":3}");
        assertNull(Jni.call(SharedStorage.class, "_getJSONObjectFromJNI", "progress"));

        // A provider under the GH app's authority, from a package that is not signed as the GH app.
        PackageInfo impostor = new PackageInfo();
        impostor.packageName = Util.GH_APP_ID;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = BradeRoSDKProvider.AUTHORITY;
        provider.packageName = Util.GH_APP_ID;
        provider.name = BradeRoSDKProvider.class.getName();
        impostor.providers = new ProviderInfo[] {provider};
        // A package with the right name and authority but no matching signature must still be
        // rejected, so the second round also reads null and logs no SharedStorage call.
        shadowOf(activity.getPackageManager()).installPackage(impostor);
        assertNotNull(activity.getPackageManager().resolveContentProvider(BradeRoSDKProvider.AUTHORITY, 0));

        newStorage();
        Jni.call(SharedStorage.class, "_setJSONObjectFromJNI", "progress", "{\"level\":3}");
        assertNull(Jni.call(SharedStorage.class, "_getJSONObjectFromJNI", "progress"));
        assertEquals(Collections.emptyList(), nativeLog.calls("SharedStorage"));
        newStorage();
    }

    @Test
    public void theGHAppServesOnlyListedCallersOneKeyAtATime() throws Exception {
        BradeRoSDKProvider provider = Robolectric.setupContentProvider(BradeRoSDKProvider.class, BradeRoSDKProvider.AUTHORITY);
        Util.checkIsGHApp(new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return Util.GH_APP_ID;
            }
        });
        newStorage();
        // The shadow lets the test set the calling package that the provider sees.
        ShadowContentProvider caller = Shadow.extract(provider);
        try {
            ContentValues values = new ContentValues();
            values.put("progress", "{\"level\":4}");

            // An unlisted caller gets null from both insert and query.
            caller.setCallingPackage("com.evil.game");
            assertNull(provider.insert(URI, values));
            assertNull(provider.query(URI, new String[] {"progress"}, null, null, null));

            caller.setCallingPackage("com.galrevo.takeoff2");
            assertEquals(URI, provider.insert(URI, values));
            try (Cursor cursor = provider.query(URI, new String[] {"progress"}, null, null, null)) {
                cursor.moveToFirst();
                assertEquals("{\"level\":4}", cursor.getString(0));
            }
            assertNull(provider.query(Uri.parse("content://" + BradeRoSDKProvider.AUTHORITY + "/other"),
                new String[] {"progress"}, null, null, null));
            // A query with two keys and an insert with two values are refused. Only the first
            // listed insert reached the native store, hence one SharedStorageSetJSONObject line.
            assertNull(provider.query(URI, new String[] {"progress", "coins"}, null, null, null));
            values.put("coins", "{}");
            assertNull(provider.insert(URI, values));
            assertEquals(1, nativeLog.calls("SharedStorageSetJSONObject").size());
        } finally {
            // Restores the singleton and the real GH app check, even if an assertion fails, so
            // later tests run as a game again.
            newStorage();
            Util.checkIsGHApp(activity);
        }
    }
}
