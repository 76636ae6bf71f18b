/*
 * Keeps three developer flags (WebView debugging, forced verbose logging and staging environment)
 * in static fields. Each flag is mirrored to the main activity's default SharedPreferences, and
 * stored true values are restored once when the class loads. Native code calls _initializeFromJni
 * to store a callback handle and wrap the main view's touch handling in GestureDetectorMulti. The
 * main view is either the one given to enable or a GLSurfaceView found in the window. The detector
 * classifies each touch sequence as a tap or a swipe and records gestures that follow each other
 * within 600 ms. Five multi-finger taps in a row trigger DevModeOnGestureRecognized with the
 * stored handle. Any touch listener already on the view still receives every event.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

class DevMode {

    private static final String _tag = "dev-mode-java";

    private static boolean _webViewDebuggingEnabled = false;
    private static boolean _stagingEnvironmentEnabled = false;
    private static boolean _forceVerboseLogging = false;

    private static final String WEBVIEW_DEBUGGING_KEY = "ghsdk_webViewDebugging";
    private static final String VERBOSE_LOGGING_KEY = "ghsdk_forceVerboseLogging";
    private static final String STAGING_ENVIRONMENT_KEY = "ghsdk_useStagingEnvironment";

    static {
        Activity activity = Util.getMainActivity();
        if (activity != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            try {
                if (prefs.getBoolean(WEBVIEW_DEBUGGING_KEY, false)) {
                    // Going through the setter also applies the WebView setting and writes the
                    // same value back.
                    setWebViewDebuggingEnabled(true);
                }
            } catch (Exception ex) {
                EarlyLogger.error(_tag, "Ignoring invalid value for the key `" + WEBVIEW_DEBUGGING_KEY + "` in the `SharedPreferences` storage");
                EarlyLogger.error(_tag, ex);
            }
            try {
                if (prefs.getBoolean(VERBOSE_LOGGING_KEY, false)) {
                    setForceVerboseLogging(true);
                }
            } catch (Exception ex) {
                EarlyLogger.error(_tag, "Ignoring invalid value for the key `" + VERBOSE_LOGGING_KEY + "` in the `SharedPreferences` storage");
                EarlyLogger.error(_tag, ex);
            }
            try {
                if (prefs.getBoolean(STAGING_ENVIRONMENT_KEY, false)) {
                    setStagingEnvironmentEnabled(true);
                }
            } catch (Exception ex) {
                EarlyLogger.error(_tag, "Ignoring invalid value for the key `" + STAGING_ENVIRONMENT_KEY + "` in the `SharedPreferences` storage");
                EarlyLogger.error(_tag, ex);
            }
        } else {

            EarlyLogger.warn(_tag, "Could not retrieve main activity to check verbose logging and web view debugging preferences");
        }
    }

    /**
     * The stored view replaces the hierarchy search in the next _initializeFromJni.
     */
    public static void enable(View mainView) {
        _mainView = mainView;
        BradeRoSdkLib.DevModeEnable();
    }

    public static void setForceVerboseLogging(boolean value) {
        // The field is set before persisting, so the in-memory value holds even when no activity
        // exists or the write fails; apply() writes asynchronously.
        _forceVerboseLogging = value;
        Activity activity = Util.getMainActivity();
        if (activity != null) {
            try{
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                prefs.edit().putBoolean(VERBOSE_LOGGING_KEY, value).apply();
            } catch (Exception ex){
                EarlyLogger.error(_tag, "Failed to persist value for '" + VERBOSE_LOGGING_KEY + "': " + ex.getMessage());
                EarlyLogger.error(_tag, ex);
            }
        } else {
            EarlyLogger.warn(_tag, "Could not persist value for `" + VERBOSE_LOGGING_KEY + "`: activity is null");
        }
    }

    public static boolean getForceVerboseLogging() {
        return _forceVerboseLogging;
    }

    public static void setWebViewDebuggingEnabled(boolean value) {
        _webViewDebuggingEnabled = value;
        // The WebView setting is applied at once, in addition to being stored.
        WebView.setWebContentsDebuggingEnabled(_webViewDebuggingEnabled);
        Activity activity = Util.getMainActivity();
        if (activity != null) {
            try{
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                prefs.edit().putBoolean(WEBVIEW_DEBUGGING_KEY, value).apply();
            } catch (Exception ex){
                EarlyLogger.error(_tag, "Failed to persist value for '" + WEBVIEW_DEBUGGING_KEY + "': " + ex.getMessage());
                EarlyLogger.error(_tag, ex);
            }
        } else {
            EarlyLogger.warn(_tag, "Could not persist value for `" + WEBVIEW_DEBUGGING_KEY + "`: activity is null");
        }
    }

    public static boolean getWebViewDebuggingEnabled() {
        return _webViewDebuggingEnabled;
    }

    public static void setStagingEnvironmentEnabled(boolean value) {
        _stagingEnvironmentEnabled = value;
        Activity activity = Util.getMainActivity();
        if (activity != null) {
            try{
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                prefs.edit().putBoolean(STAGING_ENVIRONMENT_KEY, value).apply();
            } catch (Exception ex){
                EarlyLogger.error(_tag, "Failed to persist value for '" + STAGING_ENVIRONMENT_KEY + "': " + ex.getMessage());
                EarlyLogger.error(_tag, ex);
            }
        } else {
            EarlyLogger.warn(_tag, "Could not persist value for `" + STAGING_ENVIRONMENT_KEY + "`: activity is null");
        }
    }

    public static boolean getStagingEnvironmentEnabled() {
        return _stagingEnvironmentEnabled;
    }


    /* JNI Methods*/
    private static void _initializeFromJni(long callback) {
        // The handle is kept even when there is no activity, so a gesture recognized later reports
        // to the latest handle.
        _callback = callback;
        final Activity activity = Util.getMainActivity();
        if (activity == null) {
            EarlyLogger.warn(_tag, "_initializeFromJni: main activity is null");
            return;
        }
        // View lookup and listener installation run on the UI thread, so the caller gets no result
        // and this returns before they finish.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View mainView = _mainView;
                if (mainView == null) {
                    // Search the view hierarchy for the first GLSurfaceView
                    View vwroot = activity.getWindow().getDecorView().getRootView();
                    // Iterative depth-first search. Children are pushed in index order, so the
                    // last child is examined first, and the loop stops at the first GLSurfaceView
                    // it pops.
                    Deque<View> stack = new ArrayDeque<>();
                    stack.push(vwroot);
                    while (!stack.isEmpty() && mainView == null) {
                        View vw = stack.pop();
                        if (vw instanceof ViewGroup) {
                            ViewGroup vwgroup = (ViewGroup) vw;
                            for (int i = 0; i < vwgroup.getChildCount(); i++) {
                                stack.push(vwgroup.getChildAt(i));
                            }
                        } else if (vw instanceof GLSurfaceView) {
                            mainView = vw;
                        }
                    }
                }

                if (mainView != null) {
                    // The detector is built only once; later calls reuse it with the view and
                    // listener it first captured and only reinstall the touch listener.
                    if (_gestureDetector == null) {
                        // The existing listener must be read before setOnTouchListener below
                        // replaces it, otherwise it could no longer be forwarded to.
                        final View.OnTouchListener onTouchListener = _getOnTouchListener(mainView);
                        _gestureDetector = new GestureDetectorMulti(mainView, onTouchListener);
                    }

                    mainView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            // The detector returns whatever the original listener returns, or
                            // false if there was none.
                            return _gestureDetector.onTouchEvent(event);
                        }
                    });
                }

                // WebView debugging follows the stored setting
                WebView.setWebContentsDebuggingEnabled(_webViewDebuggingEnabled);
            }
        });
    }

    private static View.OnTouchListener _getOnTouchListener(View view) {
        View.OnTouchListener onTouchListener = null;
        try {
            // Reads View's internal listener fields by reflection. Any failure, such as a missing
            // field, is logged and gives null, so events are then not forwarded. Each field's
            // accessibility is restored after reading.
            Field fListenerInfo = View.class.getDeclaredField("mListenerInfo");
            boolean isFListenerInfoAccessible = fListenerInfo.isAccessible();
            fListenerInfo.setAccessible(true);
            Object listenerInfo = fListenerInfo.get(view);
            fListenerInfo.setAccessible(isFListenerInfoAccessible);

            if (listenerInfo != null) {
                Field fOnTouchListener = listenerInfo.getClass().getDeclaredField("mOnTouchListener");
                boolean isFOnTouchListenerAccessible = fOnTouchListener.isAccessible();
                fOnTouchListener.setAccessible(true);
                onTouchListener = (View.OnTouchListener) fOnTouchListener.get(listenerInfo);
                fOnTouchListener.setAccessible(isFOnTouchListenerAccessible);

                if (onTouchListener != null) {
                    EarlyLogger.info(_tag, "_getOnTouchListener: Found View.OnTouchListener '" + onTouchListener + "' for View '" + view + "'. Touch events will be forwarded to it");
                }
            }
        } catch (Exception ex) {
            EarlyLogger.error(_tag, "_getOnTouchListener: exception caught");
            EarlyLogger.error(_tag, ex);
        }

        return onTouchListener;
    }

    /**
     * Set by enable; when null, _initializeFromJni searches the window for a GLSurfaceView.
     */
    private static View _mainView = null;
    static GestureDetectorMulti _gestureDetector = null;
    /**
     * Native handle passed back when the gesture is recognized; it stays 0 until
     * _initializeFromJni runs.
     */
    private static long _callback = 0;

    /**
     * Per-sequence state is reset on each ACTION_DOWN, and the gesture history spans sequences.
     */
    static class GestureDetectorMulti {
        public enum GestureType {
            kUnknown(-1),
            kDoubleTap(0),
            kSwipeLeft(1),
            kSwipeRight(2),
            kSwipeUp(3),
            kSwipeDown(4),
            kSingleTap(5),
            kSingleTapMulti(6),
            kDoubleTapMulti(7);

            private int _type;
            GestureType(int t) {
                _type = t;
            }
        }

        // permitted ms between actions in time if they are to count as one (double tap vs. two single taps)
        private static long _timeBetweenActionsMs = 600;

        // minimum distance required for a swipe
        private static long _minSwipeDistance = 100;

        // state
        private double _totalDist;
        /**
         * Largest number of pointers seen in the current sequence: 1 makes a tap kSingleTap, more
         * makes it kSingleTapMulti.
         */
        private int _pointerCount;
        /**
         * ID of the finger that started the sequence; movement is counted only while it is still
         * down.
         */
        private int _activePointerId;
        private MotionEvent _firstEvent; // event sequence started with a touch (start) & ended with a touch release (end)
        private MotionEvent _lastEvent;

        private List<GestureType> _gestureHistory = new ArrayList<GestureType>();
        private List<GestureType> _gestureRef = Arrays.asList( // to set up the test gesture
                GestureType.kSingleTapMulti,
                GestureType.kSingleTapMulti,
                GestureType.kSingleTapMulti,
                GestureType.kSingleTapMulti,
                GestureType.kSingleTapMulti
        );

        /**
         * Time in ms of the last recorded gesture. It starts at 0, so the first gesture is
         * measured against 0.
         */
        private long _lastTimeMs;
        private final View.OnTouchListener _onTouchListener;
        private final View _view;

        public GestureDetectorMulti(View view, View.OnTouchListener onTouchListener) {
            super();
            _view = view;
            _onTouchListener = onTouchListener;
        }

        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {
                // Copies are taken with obtain because the framework may reuse the event object
                // after this call.
                _firstEvent = MotionEvent.obtain(event);
                _lastEvent = MotionEvent.obtain(event);
                _activePointerId = event.getPointerId(0);
                _totalDist = 0;
                _pointerCount = 0;
            }

            // Taking the maximum means a second finger added mid-sequence still marks the sequence
            // multi-finger.
            _pointerCount = Math.max(_pointerCount, event.getPointerCount());

            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    int id = event.findPointerIndex(_activePointerId);
                    if (id >= 0) {
                        // The index check only requires the starting finger to still be down. The
                        // delta itself uses pointer index 0 against the previous event.
                        double dX = event.getX() - _lastEvent.getX();
                        double dY = event.getY() - _lastEvent.getY();
                        // Adds the path length: a move from (0,0) to (30,40) adds 50.
                        _totalDist += Math.sqrt(dX * dX + dY * dY);
                    }
                        break;
                        case MotionEvent.ACTION_UP:
                            GestureType gestureType = GestureType.kUnknown;
                            // A path under 50 px counts as a tap: a 49 px path with two fingers
                            // gives kSingleTapMulti.
                            if(_totalDist < 50) {
                                if (_pointerCount == 1) {
                                    gestureType = GestureType.kSingleTap;
                                }
                                else {
                                    gestureType = GestureType.kSingleTapMulti;
                                }
                            } else {
                                // A swipe is judged by the straight line from the first event to
                                // the release, not by the path length.
                                gestureType = _evaluateSwipe(_firstEvent, event);
                            }
                            _addHistory(gestureType);
                            break;
            }
            // Every event, including ACTION_DOWN, becomes the reference for the next move delta.
            _lastEvent = MotionEvent.obtain(event);

            // The view consumes the event only if the original listener does; without one, false
            // lets default handling run.
            if (_onTouchListener != null) {
                return _onTouchListener.onTouch(_view, event);
            } else {
                return false;
            }
        }

        /**
         * An axis dominates when the other axis is under half of it, and then the distance must
         * exceed 100. For example, dx=-150 and dy=40 give 40/150≈0.27 and -150 < -100, so
         * kSwipeLeft. dx=120 and dy=80 give ratios 0.67 and 1.5, so kUnknown. dx=0 and dy=200 give
         * 0/200=0, so kSwipeDown. With no movement at all, 0/0 is NaN, both tests fail, and the
         * result is kUnknown.
         */
        private static GestureType _evaluateSwipe(MotionEvent e1, MotionEvent e2) {
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            float distanceXabs = Math.abs(distanceX);
            float distanceYabs = Math.abs(distanceY);

            // Swipe mostly along one axis
            if (distanceYabs / distanceXabs < 0.5 || distanceXabs / distanceYabs < 0.5) {
                // Horizontal Swipe
                if (distanceXabs > distanceYabs) {
                    // Swipe Left
                    if (distanceX < -_minSwipeDistance) {
                        return GestureType.kSwipeLeft;
                    }
                    // Swipe Right
                    else if (distanceX > _minSwipeDistance) {
                        return GestureType.kSwipeRight;
                    }
                    // Vertical Swipe
                } else if (distanceYabs > distanceXabs) {
                    // Swipe Up
                    if (distanceY < -_minSwipeDistance) {
                        return GestureType.kSwipeUp;
                    }
                    // Swipe Down
                    else if (distanceY > _minSwipeDistance) {
                        return GestureType.kSwipeDown;
                    }
                }
            }
            return GestureType.kUnknown;
        }

        private boolean _isActionOnTime() {

            boolean ret = false;

            // nanoTime is monotonic; dividing by 1000000 gives milliseconds.
            long curTime = System.nanoTime() / 1000000;
            // 400 ms since the last gesture counts as on time and 700 ms does not. The time is
            // updated on every call, so each gesture is measured against the one before it.
            if (curTime - _lastTimeMs < _timeBetweenActionsMs) {
                ret = true;
            }

            _lastTimeMs = curTime;
            return ret;
        }

        private boolean _addHistory(GestureType type) {
            // A late gesture clears the history first, so it starts a new run instead of breaking
            // the pattern.
            if (!_isActionOnTime()) {
                _resetHistory();
            }
            _gestureHistory.add(type);

            if (_gestureDetected()) {
                return true;
            } else {
                return false;
            }
        }

        private void _resetHistory() {
            _gestureHistory.clear();
        }

        private boolean _gestureDetected() {

            // Fewer than five entries can never match.
            if (_gestureHistory.size() < _gestureRef.size()) {
                return false;
            }

            // Only the last five entries are compared: a history of [kSingleTap, then five
            // kSingleTapMulti] matches.
            List<GestureType> history =
                    _gestureHistory.subList(_gestureHistory.size() - _gestureRef.size(), _gestureHistory.size());
            boolean ret = history.equals(_gestureRef);
            if (ret) {
                // Clearing on a match means the next trigger needs five new taps; the handle is
                // the one stored by _initializeFromJni.
                _resetHistory();
                BradeRoSdkLib.DevModeOnGestureRecognized(_callback);
            }

            return ret;
        }
    }
}
