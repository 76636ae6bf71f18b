/*
 * Checks what the SDK sends to native code, reading the call lines back from nativeLog. It covers
 * the main activity's lifecycle, an executor completion, reachability updates, forced verbose
 * logging and shared storage inside the GH app. Private JNI entry points are reached through
 * Jni.call. Tests that change static state restore it before they end.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Collections;

public class NativeJobsTest extends AppTestBase {
    @Test
    public void lifecycleOfTheMainActivityReachesNative() {
        // The launch resumed the activity with no pause before: nothing was sent.
        assertEquals(Collections.emptyList(), nativeLog.calls("AppLifecycle"));

        // A whole lifecycle of an unrelated activity must add no AppLifecycle line.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        other.pause().resume().pause().stop().destroy();
        assertEquals(Collections.emptyList(), nativeLog.calls("AppLifecycle"));

        // Destroy sends nothing, so four lines are expected.
        controller.pause().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("AppLifecyclePause()", "AppLifecycleResume()", "AppLifecyclePause()",
            "AppLifecycleStop()"), nativeLog.calls("AppLifecycle"));
    }

    @Test
    public void aRecreatedMainActivityTakesOverTheLifecycle() {
        // Recreation pauses and stops the old instance and resumes the new one, and later calls on
        // the controller still report.
        controller.recreate();
        controller.pause().resume();
        assertEquals(Arrays.asList("AppLifecyclePause()", "AppLifecycleStop()", "AppLifecycleResume()",
            "AppLifecyclePause()", "AppLifecycleResume()"), nativeLog.calls("AppLifecycle"));
    }

    @Test
    public void executorCompletesOnTheMainThreadWithTheId() {
        Object executor = Jni.call(Executor.class, "_jniCreate");
        // With the main looper paused, the completion stays queued until idle, so it runs on the
        // main thread and not inside the enqueue call.
        shadowOf(Looper.getMainLooper()).pause();
        Jni.call(executor, "_jniEnqueue", 11L, 22L, 33L);
        assertTrue(nativeLog.calls("JNIOnCompleted").isEmpty());
        idle();
        assertEquals(Collections.singletonList("JNIOnCompleted(11, 22, 1, 1, \"33\")"), nativeLog.calls("JNIOnCompleted"));
    }

    @Test
    public void reachabilityReportsTheStatusAtInitializeThenOnlyChanges() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        Object reachability = Jni.call(Reachability.class, "_jniCreate", 7L);
        // Initialize returns true and reports the current status at once: 2 for the connected
        // mobile network.
        assertEquals(true, Jni.call(reachability, "_jniInitialize"));
        assertEquals(Collections.singletonList("_cxxUpdateStatus(2)"), nativeLog.calls("_cxxUpdateStatus"));

        // Waiting 1.5 s with no network change must bring no second update.
        Thread.sleep(1500);
        assertEquals(1, nativeLog.calls("_cxxUpdateStatus").size());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The Wi-Fi change is reported off the test thread, so the log is polled for up to 3 s,
        // and it reports 1.
        long end = System.currentTimeMillis() + 3000;
        while (nativeLog.calls("_cxxUpdateStatus").size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList("_cxxUpdateStatus(2)", "_cxxUpdateStatus(1)"), nativeLog.calls("_cxxUpdateStatus"));
    }

    @Test
    public void loggerSendsOnlyWhenVerboseIsForced() {
        Logger.info("tag", "at 50%");
        assertTrue(nativeLog.calls("LoggerLog").isEmpty());

        // Only with verbose forced does a log line reach native, here the debug one at level 5,
        // and the flag is reset at once.
        DevMode.setForceVerboseLogging(true);
        Logger.debug("tag", "at 50%");
        DevMode.setForceVerboseLogging(false);
        // The native call's message doubles the percent sign, while LoggerGetLogs returns the
        // stored entry with the single sign.
        assertEquals(Collections.singletonList("LoggerLog(5, \"tag\", \"at 50%%\")"), nativeLog.calls("LoggerLog"));
        assertTrue(BradeRoSdkLib.LoggerGetLogs("{}").endsWith("{\"level\":5,\"group\":\"tag\",\"message\":\"at 50%\"}]}"));
    }

    @Test
    public void sharedStorageOfTheGHAppUsesTheNativeStore() throws Exception {
        // A wrapper whose package name is GH_APP_ID makes the check treat this process as the GH
        // app.
        Util.checkIsGHApp(new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return Util.GH_APP_ID;
            }
        });
        // Clearing _instance makes SharedStorage rebuild under the GH app state, and the finally
        // block clears it again and restores the real check.
        java.lang.reflect.Field instance = SharedStorage.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        try {
            Jni.call(SharedStorage.class, "_setJSONObjectFromJNI", "progress", "{\"level\":3}");
            assertEquals("{\"level\":3}", Jni.call(SharedStorage.class, "_getJSONObjectFromJNI", "progress"));
            assertEquals(null, Jni.call(SharedStorage.class, "_getJSONObjectFromJNI", "missing"));
            assertEquals(Arrays.asList("SharedStorageSetJSONObject(\"progress\", \"{\\\"level\\\":3}\")"),
                nativeLog.calls("SharedStorageSetJSONObject"));
        } finally {
            instance.set(null, null);
            Util.checkIsGHApp(activity);
        }
    }
}
