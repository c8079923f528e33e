package com.zalderio.mahindra.xuv500.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a short message in a dialog the user closes with OK (refused input, nothing to clear).
 */
public final class AlertUtil {

    private AlertUtil() {
    }

    /**
     * Shows the message in a dialog with an OK button.
     *
     * @param context the screen showing the dialog
     * @param message the text shown
     */
    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
