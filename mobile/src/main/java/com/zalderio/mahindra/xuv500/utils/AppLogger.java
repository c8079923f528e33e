package com.zalderio.mahindra.xuv500.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Logging and short user messages for the phone program: one member per kind of output.
 */
public final class AppLogger {

    /** Tag of every log line the program writes. */
    public static final String TAG = "XUV500";

    private AppLogger() {
    }

    /**
     * Writes an information line to the log.
     *
     * @param message the text to log
     */
    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /**
     * Writes a debug line to the log.
     *
     * @param message the text to log
     */
    public static void logDebug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * Writes an error line to the log.
     *
     * @param message the error text
     */
    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * Writes an exception with its stack trace to the log.
     *
     * @param exception the exception caught
     */
    public static void logException(Exception exception) {
        Log.e(TAG, String.valueOf(exception), exception);
    }

    /**
     * Shows a short toast to the user.
     *
     * @param context the context to show it from
     * @param message the text shown
     */
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
