package com.bradero.ghsdk;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

/**
 * The "EarlyLogger" class is used to log messages before the logging system is initialized. All
 * messages are logged to the Android log and, if available, to Crashlytics.
 */
public class EarlyLogger {
    private static final String _tag = "GHSDK";

    /**
     * Logs a debug message.
     *
     * @param tag The tag.
     * @param message The message.
     */
    public static void debug(String tag, String message) {
        Log.d(_tag, String.format("[early-logger:%s] %s", tag, message));
        logToCrashlytics(String.format("%s: {%s:D} [early-logger:%s] %s",
            _tag, Thread.currentThread().getId(), tag, message));
    }

    /**
     * Logs an info message.
     *
     * @param tag The tag.
     * @param message The message.
     */
    public static void info(String tag, String message) {
        Log.i(_tag, String.format("[early-logger:%s] %s", tag, message));
        logToCrashlytics(String.format("%s: {%s:I} [early-logger:%s] %s",
            _tag, Thread.currentThread().getId(), tag, message));
    }

    /**
     * Logs a warning message.
     *
     * @param tag The tag.
     * @param message The message.
     */
    public static void warn(String tag, String message) {
        Log.w(_tag, String.format("[early-logger:%s] %s", tag, message));
        logToCrashlytics(String.format("%s: {%s:W} [early-logger:%s] %s",
            _tag, Thread.currentThread().getId(), tag, message));
    }

    /**
     * Logs an error message.
     *
     * @param tag The tag.
     * @param message The message.
     */
    public static void error(String tag, String message) {
        Log.e(_tag, String.format("[early-logger:%s] %s", tag, message));
        logToCrashlytics(String.format("%s: {%s:E} [early-logger:%s] %s",
            _tag, Thread.currentThread().getId(), tag, message));
    }

    /**
     * Logs an error message from an exception.
     *
     * @param tag The tag.
     * @param e The exception.
     */
    public static void error(String tag, Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        error(tag, sw.toString());
    }

    private static void logToCrashlytics(String formattedMessage) {
        try {
            Class<?> clsCrashlytics = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
            Method mGetInstance = clsCrashlytics.getMethod("getInstance");
            Object crashlytics = mGetInstance.invoke(null);
            Method mLog = clsCrashlytics.getMethod("log", String.class);
            mLog.invoke(crashlytics, formattedMessage);
        } catch (Exception e) {
            // Ignore silently.
        }
    }
}
