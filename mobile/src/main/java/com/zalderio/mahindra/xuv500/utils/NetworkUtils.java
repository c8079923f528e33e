package com.zalderio.mahindra.xuv500.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks used before a screen opens a web page (the disclaimer's terms and privacy links).
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Tells whether the device has a network connection it can use now.
     *
     * @param context any context
     * @return true when the active network is connected
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo active = manager.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }
}
