package com.zalderio.mahindra.xuv500.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages to the user as toasts.
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    /**
     * Shows the message as a short toast.
     *
     * @param context the context the toast is shown from
     * @param message the text to show
     */
    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
