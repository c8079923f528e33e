/*
 * Stand-in for com.google.android.gms.wearable.MessageEvent (Google Play services Wearable API, not
 * served by any registry). Only the members the phone and watch programs call.
 */
package com.google.android.gms.wearable;

/**
 * A message received from another node of the Wear network.
 */
public interface MessageEvent {

    /**
     * @return the path the sender gave the message
     */
    String getPath();

    /**
     * @return the message payload (may be empty, never null)
     */
    byte[] getData();
}
