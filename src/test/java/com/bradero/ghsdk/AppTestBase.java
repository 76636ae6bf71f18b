/*
 * Gives every Robolectric test a freshly started app. Before each test it clears the main activity
 * and the verbose flag, marks the native call log, registers the SDK's content provider and builds
 * the launcher activity through its full start-up. Subclasses may override launchIntent to add
 * extras, and idle drains work posted to the main looper.
 */
package com.bradero.ghsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bradero.amt.unity3d.UnityPlayerActivityAMT;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a device does: the SDK's provider first, then the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final NativeLog nativeLog = new NativeLog();
    protected ActivityController<UnityPlayerActivityAMT> controller;
    protected UnityPlayerActivityAMT activity;

    @Before
    public void startApp() {
        // Static SDK state can outlive a test in the same JVM, so it is reset before the provider
        // and the activity run.
        Util.setMainActivity(null);
        DevMode.setForceVerboseLogging(false);
        // Marking the log first means later checks see only native calls made during this test.
        nativeLog.mark();
        Robolectric.setupContentProvider(BradeRoSDKProvider.class, "com.galrevo.takeoff.provider.GHSDK_PROVIDER");
        // setup drives the activity through create, start, resume and visible, and the controller
        // is kept for later pause and resume.
        controller = Robolectric.buildActivity(UnityPlayerActivityAMT.class, launchIntent()).setup();
        activity = controller.get();
    }

    protected Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    protected static void idle() {
        // Robolectric's main looper holds posted runnables until it is idled, so tests call this
        // after actions that post work.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
