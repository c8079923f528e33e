/*
 * Shared static counters and a connected flag with no methods; any class in this package can read
 * or change them.
 */
package com.zalderio.mahindra.xuv500.activities;

public class BluetoothConnectionState {

	static int connectionStatus;

	static int connectState = 100;

	static int lastStatus;
	static int pollCount = 1;
	static int maxRetries = 1;
	static int retryCount;

	protected static boolean connected;

}
