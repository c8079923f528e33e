package com.zalderio.mahindra.xuv500.state;

/**
 * Process-wide state of the phone program, shared by the screens and the Bluetooth helpers.
 * Every concept has one static member here; the screens read and write them directly.
 */
public final class AppState {

    /** True while the car has answered on the Bluetooth link; cleared when a screen disconnects. */
    public static boolean bluetoothConnected = false;

    /** The command a screen has just asked the car for (3 = disconnect requested from a dialog). */
    public static int pendingCommand = 0;

    /** Set when the user asked to go back to the home screen; the screens in between close on it. */
    private static boolean returnHome = false;

    /** 1 when the last connect attempt found no usable car, 0 when a connect was started. */
    public static int connectionFailed = 0;

    /** 3 when the last connect attempt found no paired car. */
    public static int pairingStatus = 0;

    /** When set, the Bluetooth connect waits 100 ms instead of 1200 ms before connecting. */
    public static boolean shortConnectDelay = false;

    /** True while the car's infotainment polling is running. */
    public static boolean pollingActive = false;

    /** Set when the link dropped while polling was running. */
    public static boolean disconnectedWhilePolling = false;

    /** When set, stopping the polling timer keeps its handler so no new timer is started. */
    public static boolean keepAlive = false;

    /** Index of the polling step; reset to 0 after a silence of the car. */
    public static int pollIndex = 0;

    /** Set once an eCall frame came from the car. */
    public static boolean ecallActive = false;

    /** True while the home screen is in the foreground. */
    public static boolean homeVisible = false;

    /** Set once a green-drive trip summary has arrived. */
    public static boolean tripSummaryReceived = false;

    /** How many times the Twitter share view was bound since the share started. */
    public static int twitterShareCount = 0;

    /** First vehicle reading shown on the screens; "0" when disconnected. */
    public static String firstReading = "0";
    /** Second vehicle reading; "0" when disconnected. */
    public static String secondReading = "0";
    /** Third vehicle reading; "0" when disconnected. */
    public static String thirdReading = "0";
    /** Fourth vehicle reading; "0" when disconnected. */
    public static String fourthReading = "0";
    /** Fifth vehicle reading; "0" when disconnected. */
    public static String fifthReading = "0";

    /** Last service-due value warned about ("0" = none). */
    public static String lastServiceDue = "0";
    /** Last door-open value warned about ("0" = none). */
    public static String lastDoorOpen = "0";
    /** Last low-tyre-pressure value warned about ("0" = none). */
    public static String lastLowTyrePressure = "0";
    /** Last high-tyre-pressure value warned about ("0" = none). */
    public static String lastHighTyrePressure = "0";
    /** Last high-tyre-temperature value warned about ("0" = none). */
    public static String lastHighTyreTemp = "0";

    private AppState() {
    }

    /**
     * Sets or clears the request to return to the home screen.
     *
     * @param value true to ask the open screens to close back to home
     */
    public static void setReturnHome(boolean value) {
        returnHome = value;
    }

    /**
     * @return whether a return to the home screen was requested
     */
    public static boolean isReturnHome() {
        return returnHome;
    }
}
