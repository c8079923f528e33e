package com.zalderio.mahindra.xuv500.bluetooth;

/**
 * Shared state of the trip-history exchange with the car. GreenDriveReceiver resets both fields
 * when a trip header arrives, and, while isViaAlone is set, clears the stored history before the
 * first history payload and counts the payloads after it.
 */
public class BluetoothMessage {

    /**
     * True while history payloads arrive on their own (not after a trip header).
     */
    public static boolean isViaAlone;

    /**
     * Number of history payloads received since isViaAlone was set.
     */
    public static int count;
}
