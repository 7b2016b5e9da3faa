package com.renratia;

import android.util.Log;

/**
 * Logging for the app: debug logs show once enableDebugging() has been called,
 * warnings and errors are always logged.
 */
public final class Logging {
    private static boolean debuggingEnabled = false;

    private Logging() {
    }

    public static void enableDebugging() {
        debuggingEnabled = true;
    }

    public static boolean isDebuggingEnabled() {
        return debuggingEnabled;
    }

    public static void log(String tag, String message) {
        if (debuggingEnabled) {
            Log.d(tag, message);
        }
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logErrorWithException(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
