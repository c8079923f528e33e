/*
 * Stand-in for com.google.android.gms.wearable.Wearable (Google Play services Wearable API, not
 * served by any registry): the entry point to the clients, over the in-process WearableNetwork.
 */
package com.google.android.gms.wearable;

import android.content.Context;

/**
 * Entry point of the Wearable API.
 */
public class Wearable {

    private Wearable() {
    }

    /**
     * @param context any context of this program
     * @return the client that sends messages to other nodes
     */
    public static MessageClient getMessageClient(Context context) {
        WearableNetwork.useContext(context);
        return new MessageClient();
    }

    /**
     * @param context any context of this program
     * @return the client that lists the connected nodes
     */
    public static NodeClient getNodeClient(Context context) {
        WearableNetwork.useContext(context);
        return new NodeClient();
    }
}
