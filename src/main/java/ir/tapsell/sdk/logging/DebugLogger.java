/*
 * Gates debug output on a volatile flag that starts off. A setEnabled from any thread is then seen
 * by log on all threads.
 */
package ir.tapsell.sdk.logging;

import android.util.Log;

/**
 * Debug messages of the SDK. They are printed only while debug mode is on.
 */
public class DebugLogger {

    private static final String TAG = "TapsellSDK";
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        DebugLogger.enabled = enabled;
    }

    public static void log(String message) {
        if (enabled)
            Log.d(TAG, message);
    }
}
