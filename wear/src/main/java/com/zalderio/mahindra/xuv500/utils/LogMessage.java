package com.zalderio.mahindra.xuv500.utils;

import android.util.Log;

/**
 * Writes the watch program's caught exceptions to the Android log.
 */
public class LogMessage {

    /**
     * Tag of the watch program's error log lines.
     */
    private static final String TAG = "XUV500Wear";

    private LogMessage() {
    }

    /**
     * Logs a caught exception with its stack trace at error level.
     *
     * @param e the exception
     */
    public static void e(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
