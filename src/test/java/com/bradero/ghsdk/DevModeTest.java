/*
 * Checks developer-mode gesture recognition and the web debugging setting. After the native init
 * call passes a handle, touch events are dispatched through the activity onto the game's GL view.
 * Five two-finger taps must report the gesture to native code once, with that handle. One-finger
 * taps report nothing, and slow taps never add up to five. A Robolectric shadow records what init
 * sets WebView debugging to.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

public class DevModeTest extends AppTestBase {
    /** Records what web contents debugging was last set to. */
    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * The field is static because the shadowed method is static. It stays null until init
         * calls that method, so "never called" can be told apart from false.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    /**
     * Builds an event with the given number of finger pointers. Pointer i sits at x = 100 + 50i,
     * so two fingers are at 100 and 150.
     */
    private static MotionEvent event(int action, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 50 * i;
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /** Taps through the activity's window, as the device delivers them. */
    private void taps(int fingers, int count) {
        // ACTION_POINTER_INDEX_SHIFT is 8, so second is 256. ORed into an action, it names pointer
        // index 1.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int i = 0; i < count; i++) {
            // One tap is: first finger down, then the second finger down and up when fingers is 2,
            // then the first finger up.
            activity.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1));
            if (fingers == 2) {
                activity.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, 2));
                activity.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, 2));
            }
            activity.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1));
        }
    }

    @Test
    public void fiveMultiFingerTapsOnTheGameViewAreRecognized() throws Exception {
        // 99 is the handle the native side passes in; it comes back as the argument of the
        // recognized-gesture call.
        Jni.call(DevMode.class, "_initializeFromJni", 99L);
        View gameView = activity.findViewById(android.R.id.content);
        // The first child of the content frame is the game's view, and the test requires it to be
        // a GLSurfaceView.
        gameView = ((android.view.ViewGroup) gameView).getChildAt(0);
        assertEquals(GLSurfaceView.class, gameView.getClass());

        taps(1, 5);
        assertEquals(Collections.emptyList(), nativeLog.calls("DevModeOnGestureRecognized"));
        taps(2, 5);
        assertEquals(Collections.singletonList("DevModeOnGestureRecognized(99)"),
            nativeLog.calls("DevModeOnGestureRecognized"));

        // A pause longer than 600 ms between taps starts the count again.
        Thread.sleep(700);
        // Four taps, a pause, then one tap: neither run reaches five, so the count of recognitions
        // stays at one.
        taps(2, 4);
        Thread.sleep(700);
        taps(2, 1);
        assertEquals(1, nativeLog.calls("DevModeOnGestureRecognized").size());

        // enable reaches native code as a call with no arguments.
        DevMode.enable(gameView);
        assertEquals(Collections.singletonList("DevModeEnable()"), nativeLog.calls("DevModeEnable"));
    }

    @Test
    @Config(shadows = DebuggingShadow.class)
    public void webContentsDebuggingFollowsTheStoredSetting() {
        // Debugging is stored as off before init, so init must apply false rather than leave the
        // method uncalled.
        DevMode.setWebViewDebuggingEnabled(false);
        Jni.call(DevMode.class, "_initializeFromJni", 99L);
        assertEquals(Boolean.FALSE, DebuggingShadow.debugging);
    }
}
