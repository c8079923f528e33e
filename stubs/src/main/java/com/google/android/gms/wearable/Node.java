/*
 * Stand-in for com.google.android.gms.wearable.Node (Google Play services Wearable API, not served
 * by any registry). Only the members the phone and watch programs call.
 */
package com.google.android.gms.wearable;

/**
 * A device of the Wear network, as seen from this program.
 */
public interface Node {

    /**
     * @return the node's id, used as the target of {@link MessageClient#sendMessage}
     */
    String getId();

    /**
     * @return true when the node is directly connected (not reached through the cloud)
     */
    boolean isNearby();
}
