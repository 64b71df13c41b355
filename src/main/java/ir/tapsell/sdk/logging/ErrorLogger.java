/*
 * Logs a throwable at error level, using its String.valueOf as the message.
 */
package ir.tapsell.sdk.logging;

import android.util.Log;

/**
 * Errors are always logged, whatever the debug mode.
 */
public class ErrorLogger {

    private static final String TAG = "TapsellSDK";

    public static void report(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
