/*
 * Talks to the vehicle over a Bluetooth link. It builds checksummed command frames and sends them
 * through BluetoothConnectionManager, and it splits each incoming byte buffer into frames that go
 * to handlers chosen mainly by the frame's bit length and its first 8-bit group. The handlers
 * store decoded values such as the VIN, fuel, media, climate, units, tyre, warnings, access mode
 * and eCall position in preferences, drive Green Drive broadcasts and wear messages, and send
 * emergency SMS. Almost all state is static and shared, so the most recent constructor call sets
 * the context, data source and listener that every static method relies on. A Handler timer checks
 * every 11 seconds how long the link has been silent, and after more than 20 seconds it hands the
 * listener a placeholder frame.
 */
package com.zalderio.mahindra.xuv500.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.AudioControl;
import com.zalderio.mahindra.xuv500.activities.HomeActivity;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.database.DbHelper;
import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;
import com.zalderio.mahindra.xuv500.greendreiveutils.DeviceUtils;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * To fetch vehicle data info in Asynchronous mode.
 */
public class VehicleDataTask extends AsyncTask<Void, Void, byte[]> implements LocationFetcher.Callback {
    /*
     * Response data binary string format
     */
    public static String responseBinary;
    /*
     * Bluetooth communication interface
     */
    public static DataSource dataSource;
    /*
     * Polling request related
     */
    public static boolean pollingEnabled = true;
    public static boolean busy;
    /*
     * Response data received as bytes
     */
    public static byte[] responseBytes;
    /*
     * Current timestamp
     */
    static long pollingTime;
    /**
     * Whole seconds between now and the stored PollingTime, recomputed on each timeout check; a
     * value above 20 counts as a silent link.
     */
    static long timeSeconds;
    /*
     * Application context
     */
    static Context context;
    /*
     * Parameter string values
     */
    static String checksumBits, commandPayload;
    /*
     * Vehicle response handling related
     */
    static String lastResponseText;
    /**
     * Set to "values" once a buffer has been shifted successfully. checkPollingTimeout compares it
     * by reference with the same literal, so the placeholder frame is only sent after at least one
     * buffer has decoded.
     */
    static String lastStatus = "";
    /**
     * Last checksum built by the delayed status reply or by setResetFlag; each build overwrites
     * it.
     */
    static int checksum;
    /*
     * Timer to fetch continious data request
     */
    static Handler timeoutHandler;
    /*
     * Register listener for Bluetooth data changes
     */
    static LocationFetcher.Callback listener;
    /**
     * Encoded bytes of the most recent command. sendPollingRequest, the delayed status reply and
     * setResetFlag share this field, so each build replaces the previous one before it is sent.
     */
    private static byte[] requestBytes;
    /*
     * Vehicle response listener
     */
    private static ResponseListener responseListener;
    /**
     * Only dismissed in onFinished, and only when it is non-null and showing.
     */
    private static ProgressDialog progressDialog;
    /**
     * Raw degree-and-minute texts from the last eCall frame, stored in the lat and long
     * preferences.
     */
    private static String latitudeText, longitudeText;
    /**
     * Receives the Green Drive, history, summary and location frames; each construction replaces
     * it with a new instance bound to the new context.
     */
    private static TripDataBroadcaster tripDataBroadcaster;
    /**
     * Decimal latitude from the last eCall frame that had a nine-character latitude. It is kept
     * across frames, so an SMS sent without a new fix uses the earlier value, or 0.0 if none was
     * parsed.
     */
    private static double latitude;
    /**
     * Decimal longitude from the last eCall frame that had a ten-character longitude; it is kept
     * across frames in the same way as latitude.
     */
    private static double longitude;
    /**
     * Runs the timeout check and then always reposts through startPollingTimer. A stop made inside
     * the check is therefore followed by a fresh 11-second post, and the cycle goes on.
     */
    private static Runnable pollingRunnable = new Runnable() {
        @Override
        public void run() {
            checkPollingTimeout();
            startPollingTimer();
        }
    };
    /**
     * 1 when a reset is requested, otherwise 0; it is the last parameter of the payload built in
     * setResetFlag.
     */
    private int resetFlag;

    /**
     * Constructor
     *
     * @param dataSource
     * @param response
     * @param appContext
     */
    public VehicleDataTask(DataSource dataSource, ResponseListener response, Context appContext) {
        // dataSource and responseListener are static, so this assignment replaces the source and
        // listener that every earlier task and every static method uses.
        this.dataSource = dataSource;
        this.responseListener = response;

        // Registers this task so that LocationFetcher results come back to onDataReceived(String),
        // which sends the SMS.
        listener = this;
        context = appContext;

        /*
         * Start polling timer
         */
        if (timeoutHandler == null) {
            // Only one timer chain is started. A handler that stopPollingTimer keeps because
            // keepAlive is set also prevents a second chain.
            startPollingTimer();
        }

        // A new broadcaster is bound to the latest context, and the Green Drive cases in
        // routeByLength use it.
        tripDataBroadcaster = new TripDataBroadcaster(context);

    }

    /**
     * To send polling request to vehicle
     */
    public static void sendPollingRequest() {

        /*
         * Calculate checksum value
         */
        checksumBits = VehicleHelper.padBinary(Integer.parseInt(VehicleHelper.padBinary(46), 2) + Integer.parseInt(VehicleHelper.padBinary(0)) +
                Integer.parseInt(VehicleHelper.padBinary(6), 2) + Integer.parseInt(VehicleHelper.padBinary(0), 2) +
                Integer.parseInt(VehicleHelper.padBinary(1), 2) + Integer.parseInt(VehicleHelper.padBinary(1), 2) +
                Integer.parseInt(VehicleHelper.padBinary(1), 2) + Integer.parseInt(VehicleHelper.padBinary(2), 2) +
                Integer.parseInt(VehicleHelper.padBinary(1), 2));

        /*
         * Form payload
         */
        commandPayload = VehicleHelper.padBinary(46) + checksumBits + VehicleHelper.padBinary(6) + VehicleHelper.padBinary(0) + VehicleHelper.padBinary(1) + VehicleHelper.padBinary(1) + VehicleHelper.padBinary(1) + VehicleHelper.padBinary(2) + VehicleHelper.padBinary(1);

        // The checksum is the sum of the command value and its eight parameter values, each passed
        // through padBinary and parsed back. For 46, 0, 6, 0, 1, 1, 1, 2 and 1 that sum is 58. The
        // payload puts the command first, the checksum second and the parameters after it, the
        // same layout that setResetFlag and the status reply use.
        requestBytes = VehicleHelper.binaryToBytes(commandPayload);

        // binaryToBytes may return null, and then nothing is sent. sendToDevice also drops the
        // bytes unless the connection state is 3.
        if (requestBytes != null) {
            /*
             * Send data payload
             */
            sendToDevice(requestBytes);
        }

    }

    /**
     * Waits 5 seconds on a Handler bound to the calling thread's Looper, so the caller must be on
     * a thread that has one. The SMS goes through VehicleHelper, not through sendEmergencySms.
     */
    private static void sendDelayedSms(final Context context, final String latitude, final String longitude, final String emergencyNumbers1, final String emergencyNumbers2) {
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        VehicleHelper.sendEmergencySms(context, latitude + "", longitude + "", emergencyNumbers1, emergencyNumbers2);
                    }
                }, 5000);
    }

    /**
     * Vehicle data response parsing functions
     *
     * @param byteData
     */
    public static void processResponse(final byte[] byteData) {

        // If conversion fails, the raw array is used. A null input throws inside the try and
        // leaves shiftedBytes null, which makes the frame loop below skip while the polling time
        // is still refreshed.
        byte[] shiftedBytes = byteData;
        try {
            byte[] converted = new byte[byteData.length];
            ALog.logDebug("IS data before:", Arrays.toString(byteData));
            int j;
            for (int i = 0; i < byteData.length; i++) {
                j = Integer.parseInt(byteData[i] + "");
                // Each byte is lowered by 80 and narrowed back to a byte: 81 becomes 1, and -128
                // becomes -208, which wraps to 48.
                converted[i] = (byte) (j - 80);
            }
            // Records that a buffer was converted; checkPollingTimeout requires this before it
            // emits the placeholder frame.
            lastStatus = "values";
            shiftedBytes = converted;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        ALog.logDebug("IS data after:", Arrays.toString(shiftedBytes));
        /*
         * Update polling time
         */
        pollingTime = Calendar.getInstance().getTimeInMillis();
        AppLogger.log("Getting time values" + pollingTime);

        // Stored as text so that checkPollingTimeout can measure silence; that check treats "0" as
        // meaning no response yet.
        VehicleHelper.putPreference(context, "PollingTime", "" + pollingTime);

        lastResponseText = Arrays.toString(shiftedBytes);

        // The length test admits an empty array. An empty array, or one shorter than 6 bytes,
        // drops straight out of the loop below.
        if (shiftedBytes != null && shiftedBytes.length >= 0) {

            if (responseListener != null) {
                // Frames are only dispatched once a listener exists, and any buffer received then
                // marks Bluetooth as connected.
                AppState.bluetoothConnected = true;
                responseBytes = shiftedBytes;

                // Walks frames that sit back to back. Bytes 4 and 5 of each frame hold a pair
                // count, the frame spans 6 + 2 × count bytes, and i moves on by that length after
                // dispatch.
                for (int i = 0; i < responseBytes.length; ) {
                    if (responseBytes.length - i < 6) {
                        break;
                    }
                    // At least six bytes must remain to read the count, which is why the loop
                    // breaks above.
                    byte[] buffer = {responseBytes[i + 4], responseBytes[i + 5]};

                    int responseLength = 0;
                    String countBits = VehicleHelper.bytesToBinary(buffer);
                    AppLogger.logDebug("Length 1 " + countBits);
                    // The two count bytes are read as one unsigned binary number through
                    // VehicleHelper.bytesToBinary.
                    int pairCount = Integer.parseInt(String.valueOf(Long.parseLong(countBits, 2)));
                    // Rejects a count that the remaining bytes cannot hold. With 14 bytes left,
                    // (14 − 6) / 2 = 4 pairs at most, so a count of 4 gives a 14-byte frame while
                    // 5 stops parsing, and the rest of the buffer is dropped.
                    if (pairCount < 0 || pairCount > (responseBytes.length - i - 6) / 2) {
                        break;
                    }
                    responseLength = 6 + (2 * pairCount);
                    AppLogger.logDebug("Length 2 " + responseLength);
                    // Copies the frame into an exact-length array, because several handlers
                    // identify the frame type by the bit length of this array.
                    byte[] data = new byte[responseLength];

                    int x = 0;
                    for (int k = 0; k < responseLength; k++) {

                        data[x] = responseBytes[i + k];
                        x++;
                    }


                    // Each frame goes to the wear device unchanged before local handling.
                    AppController.getAppInstance().sendPayloadToWear("/xuv_500_wear_audio_control_response", data);

                    ALog.logDebug("IS data:", Arrays.toString(data));

                    /**
                     * Vehicle status response
                     */
                    handleStatusRequest(data);

                    /**
                     * EMERGENCY CALL
                     */
                    emergencyCall(data, context);

                    /**
                     * Green drive
                     */
                    routeByLength(data);

                    /**
                     * Ecall location
                     */
                    handleEcallLocation(data);
                    /**
                     * Handle VIN data
                     */
                    handleVinData(data);

                    // Each handler decodes the frame on its own and rewrites the shared
                    // responseBinary, so none may rely on a value left by a previous handler. The
                    // listener sees the frame after all of them.
                    handleVehicleResponse(data);
                    responseListener.onDataReceived(data);
                    // Any frame turns polling back on after a timeout has disabled it.
                    pollingEnabled = true;
                    // Move to the next response frame
                    i = i + responseLength;


                    /* Processing for access mode */
                    String frameBits = "";
                    String[] in = new String[0];
                    if (data.length > 0) {

                        // Uses this class's bytesToBinaryString, which pads each byte only to four
                        // digits, so the length depends on the byte values: eight bytes of value 5
                        // give 32 characters.
                        frameBits = bytesToBinaryString(data);
                        in = new String[(frameBits.length() / 8)];
                        int q = 0;

                        // Splitting into 8-character groups needs a length that is a multiple of
                        // eight; otherwise substring throws StringIndexOutOfBoundsException, which
                        // leaves processResponse.
                        for (int m = 0; m < frameBits.length(); m = m + 8) {
                            String byteq = frameBits.substring(m, (m + 8));
                            in[q] = byteq;
                            q++;
                        }
                    }


                    // A 32-character frame whose first and last groups match these resource
                    // strings sets access mode 1. The preference, HomeActivity and the wear device
                    // are updated, and the warnings view is dimmed to alpha 128.
                    if (frameBits.length() == 32 && frameBits.substring(0, 8).equalsIgnoreCase(context.getResources().getString(R.string.seven))
                            && frameBits.substring(24, 32).equalsIgnoreCase(context.getResources().getString(R.string.two))) {
                        VehicleHelper.putPreference(context, "Accessmode", "1");
                        logAccessMode("1");
                        HomeActivity.getInstance().setAccessMode("1");
                        HomeActivity.warningsView.setTextColor(context.getResources().getColor(R.color.vehicleconfig));
                        HomeActivity.warningsView.getBackground().setAlpha(128);
                    }
                    // The matching frame with the other last group restores mode 0, enables the
                    // warnings view again and raises its alpha to 220.
                    if (frameBits.length() == 32 && frameBits.substring(0, 8).equalsIgnoreCase(context.getResources().getString(R.string.seven))
                            && frameBits.substring(24, 32).equalsIgnoreCase(context.getResources().getString(R.string.one))) {
                        VehicleHelper.putPreference(context, "Accessmode", "0");
                        logAccessMode("0");
                        HomeActivity.getInstance().setAccessMode("0");
                        HomeActivity.warningsView.setTextColor(context.getResources().getColor(R.color.textcol));
                        HomeActivity.warningsView.setEnabled(true);
                        HomeActivity.warningsView.getBackground().setAlpha(220);
                    }
                    // The connection icon is refreshed for every frame; state 3 is the same value
                    // that sendToDevice requires before it writes.
                    if (BluetoothConnectionManager.getInstance().getState() == 3) {
                        HomeActivity.bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
                    } else {
                        HomeActivity.bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
                    }
                }


            }

        }
    }

    /**
     * Called with the latitude and longitude parts of a LocationFetcher result. Fewer than two
     * parts throws ArrayIndexOutOfBoundsException, which onDataReceived catches. Both numbers
     * default to "0" when unset, and each one receives the same map query built from the
     * coordinates.
     */
    private void sendEmergencySms(String[] input) {

        String emergencyNumbers1 = VehicleHelper.getPreference(context, "emergency", "0");
        String emergencyNumbers2 = VehicleHelper.getPreference(context, "emergency2", "0");
        String latitudeValue = input[0];
        String longitudeValue = input[1];
        AppLogger.log("latitude and lonigtude" + latitudeValue + "," + longitudeValue);
        String url = "https://maps.google.com/maps?q=loc:" + latitudeValue + "," + longitudeValue;

        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        // Both PendingIntents use request code 0, so both sends reuse the same sent and delivered
        // broadcasts.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                new Intent(SENT), PendingIntent.FLAG_IMMUTABLE);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                new Intent(DELIVERED), PendingIntent.FLAG_IMMUTABLE);
        SmsManager smsManager = SmsManager.getDefault();

        smsManager.sendTextMessage(emergencyNumbers1, null, url, sentPI,
                deliveredPI);
        smsManager.sendTextMessage(emergencyNumbers2, null, url, sentPI,
                deliveredPI);
        Toast.makeText(context, "SMS sent to " + emergencyNumbers1 + " and " + emergencyNumbers2, Toast.LENGTH_SHORT).show();
    }

    /**
     * To verify data response
     */
    public static void checkPollingTimeout() {

        try {
            // Reached through pollingRunnable every 11 seconds. Every failure, including an
            // unparsable stored time or a null listener, is logged and swallowed.
            String lastPollingTime = VehicleHelper.getPreference(context, "PollingTime", "0");

            // There is nothing to measure before the first response, or while polling is disabled
            // after a timeout.
            if (lastPollingTime.equals("0") || !pollingEnabled) {
                stopPollingTimer();
            } else {
                long currenttime = Calendar.getInstance().getTimeInMillis();
                long lastTime = Long.parseLong(lastPollingTime);
                long timeDiff = currenttime - lastTime;
                // Truncates to whole seconds: 20.9 s gives 20, so the timeout fires from 21 s
                // onward.
                timeSeconds = TimeUnit.MILLISECONDS.toSeconds(timeDiff);
                AppLogger.log("Getting timeSeconds Values" + timeSeconds);
                if (timeSeconds > 20) {
                    // After more than 20 silent seconds the poll index restarts. If data had
                    // arrived before, polling is disabled, the listener gets the placeholder frame
                    // and the tyre record is reset. Writing "0" to PollingTime then stops later
                    // checks from firing again until a new response arrives.
                    AppState.pollIndex = 0;
                    byte[] dummy = {0, 4, 0, 5, 0, 1, 0, 4};
                    if (lastStatus == "values") {
                        pollingEnabled = false;
                        responseListener.onDataReceived(dummy);
                        VehicleHelper.putPreference(context, "tiretronics", "0");
                    }
                    stopPollingTimer();
                    VehicleHelper.putPreference(context, "PollingTime", "0");
                }
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * To display data toast to user
     *
     * @param message
     */
    public static void showToast(String message) {

        try {

            // context must be an Activity for this cast. Otherwise the ClassCastException is
            // caught and logged, and no toast appears.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View toastView = inflater.inflate(R.layout.custom_toast, null);
            TextView text = (TextView) toastView.findViewById(R.id.custom_toast_message);
            text.setText(message);
            Toast toast = new Toast(context);
            // Shown at the bottom of the screen, raised 120 pixels.
            toast.setGravity(Gravity.BOTTOM, 0, 120);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastView);
            toast.show();
        } catch (Exception e) {
            AppLogger.log("Exception:::::::::" + e.toString());
        }
    }

    /**
     * To send data to device
     *
     * @param bytes
     */
    public static void sendToDevice(byte[] bytes) {

        // Bytes are dropped without notice unless the connection state is 3.
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            BluetoothConnectionManager.getInstance().write(bytes);
        }

    }

    /**
     * Conversion functions
     *
     * @param binarydata
     * @return
     */
    private static String decodeBinaryString(String binarydata) {
        // Reads the input in 8-bit groups. A group above 01111111 makes Byte.parseByte throw
        // NumberFormatException, which the caller's catch handles. Empty input returns null, and
        // input with no qualifying group returns an empty string.
        String text = "";

        if (binarydata.length() > 0) {
            String[] in = new String[(binarydata.length() / 8)];
            int q = 0;
            for (int n = 0; n < binarydata.length(); n = n + 8) {
                String b = binarydata.substring(n, (n + 8));
                String hex = VehicleHelper.toHexByte(Byte.parseByte(b, 2));
                in[q] = hex;
                // Only groups whose hex form begins with 0 contribute, and they add their second
                // character; every other group is dropped from the text.
                if (in[q].startsWith("0")) {
                    in[q] = in[q].substring(1, 2);
                    text = text + in[q];
                }
                q++;
            }
            return text;
        } else {
            return null;
        }
    }

    /**
     * To send initialization data to vehicle
     */
    public static void sendInitialRequest() {
        // Feeds the listener the same placeholder frame that the timeout check uses, without
        // touching the link; it needs a listener set by the constructor.
        byte[] dummy = {0, 4, 0, 5, 0, 1, 0, 4};
        responseListener.onDataReceived(dummy);
    }

    public static String bytesToBinaryString(byte[] bytes) {

        // Each byte's Integer.toBinaryString is left-padded only up to four digits: 5 gives 0101,
        // 40 gives 101000 and -1 gives 32 ones. The length of the result therefore depends on the
        // values, not only on how many bytes there are.
        String binary = "";
        for (int i = 0; i < bytes.length; i++) {


            String byteText = bytes[i] + "";

            int byteValue = Integer.parseInt(byteText);
            String bits = Integer.toBinaryString(byteValue);

            if (bits.length() < 4) {
                int zerosNeeded = 4 - bits.length();
                for (int k = 0; k < zerosNeeded; k++) {
                    bits = "0" + bits;
                }
            }
            binary = binary + bits;

        }

        // The grouping needs a length that is a multiple of eight or substring throws; the joined
        // string is what the method returns.
        String[] in = new String[(binary.length() / 8)];
        int q = 0;
        for (int m = 0; m < binary.length(); m = m + 8) {
            String byteq = binary.substring(m, (m + 8));
            in[q] = byteq;
            q++;
        }
        return binary;
    }

    /**
     * Polling timer
     */
    public static void startPollingTimer() {
        // Creates a new Handler on the calling thread's Looper each time, so it must run on a
        // Looper thread; the delay of 11 seconds sets the check interval.
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(pollingRunnable, 11000);
    }


    private static void logAccessMode(String s) {
        // Logs the mode digit and sends it to the wear device as bytes.
        Log.i("accval", "accval" + s);
        AppController.getApplication().sendPayloadToWear("/u321_access_mode_validation", s.getBytes());
    }

    public static void stopPollingTimer() {
        // Needs an earlier startPollingTimer, because with a null handler this call throws
        // NullPointerException. The handler is kept while keepAlive is set, which stops the
        // constructor from starting a second chain.
        timeoutHandler.removeCallbacks(pollingRunnable);
        if (!AppState.keepAlive) {
            timeoutHandler = null;
        }
    }

    /**
     * To handle vehicle response
     *
     * @param array
     */
    public static void handleVehicleResponse(byte[] array) {
        // Runs a series of independent checks, mostly on the bit length from bytesToBinaryString
        // and on the first 8-character group, so one frame can match more than one. Any exception,
        // such as substring on a string shorter than eight characters, ends the remaining checks
        // and is printed.
        try {

            if (array.length > 0) {

                // Cleared for every non-empty frame before decoding.
                AudioControl.bandSelected = false;
                responseBinary = bytesToBinaryString(array);
                AppLogger.log("response byte data received" + array);
                AppLogger.log("response byte data as string" + Arrays.toString(array));

                AppLogger.log("Step 1: Vehicle response value " + responseBinary);
                String[] in = new String[(responseBinary.length() / 8)];
                int q = 0;
                for (int n = 0; n < responseBinary.length(); n = n + 8) {
                    String b = responseBinary.substring(n, (n + 8));
                    in[q] = b;
                    q++;
                }
                // The identity frame. Bits 32–192 are decoded by decodeBinaryString and stored as
                // uuid, and bits 248–384 hold the VIN text.
                if (responseBinary.length() == 384 && (responseBinary.substring(0, 8)).equalsIgnoreCase(context.getResources().getString(R.string.five))) {

                    String uuidBits = responseBinary.substring(32, 192);
                    String vinBits = responseBinary.substring(248, 384);
                    String uuid = decodeBinaryString(uuidBits);
                    String vin = VehicleHelper.binaryToText(vinBits);

                    // A VIN that differs from the stored chassis number clears the trip tables and
                    // turns Green Drive off, both here and on the wear device. An empty VIN leaves
                    // the chassis preference unchanged but is still written to vinvalues.
                    String chassisNo = VehicleHelper.getPreference(context, "echasis", null);
                    if (!TextUtils.isEmpty(chassisNo)) {
                        if (!chassisNo.equals(vin)) {
                            AppLogger.log("Clearing database 2");
                            AppLogger.log("Green drive status false 3");
                            DbHelper.getInstance().clearTripTables();
                            AppController.setPrefBoolean("GreenDrive", false);
                            AppController.getApplication().sendPayloadToWear("/xuv_500_green_drive_status", "0".getBytes());
                        }
                    }
                    if (!vin.isEmpty()){
                        VehicleHelper.putPreference(context, "echasis", vin);
                    }

                    AppController.setPrefString("vinvalues", vin);
                    VehicleHelper.putPreference(context, "uuid", uuid);

                    // The group at 192–200 decides whether the next group, 200–208, is stored as
                    // the vehicle configuration.
                    String commandData = responseBinary.substring(192, 200);

                    AppLogger.log("Step 2: Vehicle command data " + commandData);
                    String configurationData = responseBinary.substring(200, 208);
                    AppLogger.log("Step 3: Vehicle configuration data " + configurationData);
                    if (commandData.equalsIgnoreCase(context.getResources().getString(R.string.one))) {
                        String vehicleConfig = responseBinary.substring(200, 208);
                        VehicleHelper.putPreference(context, "vehicleconfiguration", vehicleConfig);
                    }

                }
                // Tyre, station list, lamp and climate records are picked by length alone, so any
                // frame with that bit length is stored whatever its first group.
                if (responseBinary.length() == 424) {
                    AppLogger.log("Reached Tire" + Arrays.toString(array));
                    VehicleHelper.putPreference(context, "tiretronics", responseBinary);
                }
                // The warning frame needs both the matching first group and 512 characters;
                // VehicleWarningHandler parses it with the application context.
                if (responseBinary.substring(0, 8).equalsIgnoreCase(context.getResources().getString(R.string.thirteen)) && responseBinary.length() == 512) {
                    new VehicleWarningHandler().parseVehicleData(responseBinary, AppController.getAppContext());
                }
                if (responseBinary.substring(0, 8).equalsIgnoreCase(context.getResources().getString(R.string.six)) && responseBinary.length() == 80) {
                    // Over-speed limit as an unsigned 16-bit value from bits 32–48; for example,
                    // 0000000001010000 gives 80.
                    int overSpeed = Integer.parseInt(responseBinary.substring(32, 48), 2);
                    VehicleHelper.putPreference(context, "OverSpeedint", "" + overSpeed);

                }
                if (responseBinary.length() == 504) {
                    VehicleHelper.putPreference(context, "ststionlist", responseBinary);
                }

                // Song-name frames share the 512 length with the warning frame, and the first
                // group tells them apart.
                if((responseBinary.length()==512)&&(responseBinary.substring(0, 8)).equals(context.getResources().getString(R.string.twentythree))){     // song name
                String songname = AudioControl.decodeTextBytes(array);
                    VehicleHelper.putPreference(context, "SongName", songname);


                }


                // Needs both a 136-character string and a 34-byte array before storing the
                // frequency record.
                if ((responseBinary.length()) == 136 && array.length == 34 ) {   // fm frequency
                    VehicleHelper.putPreference(context, "fmfreq", responseBinary);
                }


                if (responseBinary.length() == 32 && responseBinary.substring(0, 8).equalsIgnoreCase(context.getResources().getString(R.string.twentyone))) {
                    responseBinary = bytesToBinaryString(array);

                    // The station position is the last group, bits 24–32.
                    String stationPosition=responseBinary.substring(24,32);
                    VehicleHelper.putPreference(context, "StationPosition", stationPosition);

                }


                // Media source statuses sit in every other group from bit 32: iPod, USB, AUX,
                // Bluetooth audio and tuner, and the last one is stored as CdData. The whole
                // string is also kept as firststatusmedia.
                if (responseBinary.substring(0, 8).equalsIgnoreCase(context.getResources().getString(R.string.nineteen))&&(responseBinary.length())==120 && (array.length==30)) {

                    String ipodstatus = responseBinary.substring(32, 40);
                    VehicleHelper.putPreference(context, "IpodData", ipodstatus);

                    String usbstatus = responseBinary.substring(48, 56);

                    VehicleHelper.putPreference(context, "UsbData", usbstatus);
                    String auxstatus = responseBinary.substring(64, 72);


                    VehicleHelper.putPreference(context, "AuxData", auxstatus);

                    String btaudiostatus = responseBinary.substring(80, 88);


                    VehicleHelper.putPreference(context, "btAudioData", btaudiostatus);
                    String tunerstatus = responseBinary.substring(96, 104);


                    VehicleHelper.putPreference(context, "TunerData", tunerstatus);
                    String centralstatus = responseBinary.substring(112, 120);


                    VehicleHelper.putPreference(context, "CdData", centralstatus);

                    VehicleHelper.putPreference(context, "firststatusmedia", responseBinary);
                }

                // Any 18-byte frame is stored as the second media status; the 72-character check
                // further down stores it again only when the first group matches.
                if (array.length==18){
                    responseBinary = bytesToBinaryString(array);
             VehicleHelper.putPreference(context, "secondplayvolumestatusmedia", responseBinary);

                }

                if(responseBinary.length()==120){
                    VehicleHelper.putPreference(context, "firststatusmedia", responseBinary);
                }

                if(responseBinary.length()==504){
                    VehicleHelper.putPreference(context, "ststionlist", responseBinary);
                }

                // When group 32–40 is all zeros, 0 is stored in unit, unitt and unitcheck;
                // anything else stores 1. The full string is written to unit afterwards, so only
                // unitt and unitcheck keep the flag.
                if(responseBinary.length()==40){       // metric units
                    responseBinary = bytesToBinaryString(array);
                    String unitBits = responseBinary.substring(32, 40);
                    if (unitBits.equals("00000000")) {
                        AppLogger.log("INSIDE UK" + unitBits);
                        VehicleHelper.putPreference(context, "unit", "0");
                        VehicleHelper.putPreference(context, "unitt", "0");
                        VehicleHelper.putPreference(context, "unitcheck", "0");
                    } else {
                        AppLogger.log("INSIDE US" + unitBits);
                        VehicleHelper.putPreference(context, "unit", "1");
                        VehicleHelper.putPreference(context, "unitt", "1");
                        VehicleHelper.putPreference(context, "unitcheck", "1");
                    }
                    VehicleHelper.putPreference(context, "unit", responseBinary);
                    AppLogger.log("Exact 40 unit vlaues" + responseBinary);

                }


                // Climate records are picked by a length of 192 characters; the same record is
                // stored again further down.
                if((responseBinary.equals("0")==false) && responseBinary.length()==192) {     // climate
                    AppLogger.log("inside climate");
                    VehicleHelper.putPreference(context, "climate", responseBinary);
                }


                if(responseBinary.length()==72 && array.length==18) {
                   if(responseBinary.substring(0, 8).equalsIgnoreCase(context.getResources().getString(R.string.twenty))){
                    VehicleHelper.putPreference(context, "secondplayvolumestatusmedia", responseBinary);
                    AppLogger.log("Exact 72 vlaues" + responseBinary);


                       String volume = responseBinary.substring(32, 40);
                String currentMode=responseBinary.substring(48, 56);
                       AppLogger.log("Getting current Mode" + currentMode);
              String volumeStatus=responseBinary.substring(64, 72);

                }

            }

                // Fuel frame of 20 bytes. The average economy is joined as text from the unsigned
                // groups at bits 32–40 and 48–56: 12 and 5 give "12.5", and 12 and 45 give
                // "12.45", because the fraction is not scaled.
                if (array.length == 20 && (responseBinary.substring(0, 8)).equalsIgnoreCase(context.getResources().getString(R.string.ten))) {

                    VehicleHelper.putPreference(context, "fuel", responseBinary);

                    String fuelEconomyBits = responseBinary.substring(32, 56);
                    String wholeBits = fuelEconomyBits.substring(0, 8);
                    String fractionBits = fuelEconomyBits.substring(16, 24);

                    int wholePart = Integer.parseInt(wholeBits, 2);
                    int fractionPart = Integer.parseInt(fractionBits, 2);

                    String averageFuelEconomy = wholePart + "." + fractionPart;
                    VehicleHelper.putPreference(context, "mStrFinalaverageFuelEconomy", averageFuelEconomy);


                    String distanceBits = responseBinary.substring(64, 80);
                    // Distance to empty is the unsigned 16-bit value at bits 64–80.
                    int distanceToEmpty = Integer.parseInt(distanceBits, 2);
                    VehicleHelper.putPreference(context, "iDecimalDTE", distanceToEmpty + "");

                    // A stored DTE that is not an integer throws here and skips every check after
                    // this one.
                    int DTE = Integer.parseInt(VehicleHelper.getPreference(context, "DTE", "50"));
                    VehicleHelper.putPreference(context, "fuel", responseBinary);


                }
                if (responseBinary.length() == 112) {
                    VehicleHelper.putPreference(context, "lamp", responseBinary);
                }
                if (responseBinary.length() == 192) {
                    VehicleHelper.putPreference(context, "climate", responseBinary);
                }
                // These are the same access-mode frames that processResponse handles; here only
                // the preference and the wear message are updated, with no view changes.
                if (responseBinary.length() == 32 && responseBinary.substring(0, 8).equalsIgnoreCase(context.getResources().getString(R.string.seven))
                        && responseBinary.substring(24, 32).equalsIgnoreCase(context.getResources().getString(R.string.two))) {
                    AppLogger.log("mode test in auto-connection accessory home");
                    VehicleHelper.putPreference(context, "Accessmode", "1");
                    logAccessMode("1");
                }
                if (responseBinary.length() == 32 && responseBinary.substring(0, 8).equalsIgnoreCase(context.getResources().getString(R.string.seven))
                        && responseBinary.substring(24, 32).equalsIgnoreCase(context.getResources().getString(R.string.one))) {
                    AppLogger.log("mode test in auto-connection igmition home");
                    VehicleHelper.putPreference(context, "Accessmode", "0");
                    logAccessMode("0");
                }
                // Any frame whose first group is 00111100 is kept as telematics data, whatever its
                // length.
                if (responseBinary.substring(0, 8).equalsIgnoreCase("00111100")) {
                    VehicleHelper.putPreference(context, "MobteleMatics", responseBinary);
                    AppLogger.log("MobteleMatics:" + responseBinary.length());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Emergency call
     *
     * @param array
     * @param appContext
     */
    public static void emergencyCall(byte[] array, Context appContext) {
        // Uses VehicleHelper.bytesToBinary instead of the local converter, and only a
        // 256-character result counts as an eCall frame. Such a frame first marks the eCall as
        // active and refreshes the HomeActivity status before any decoding.
        responseBinary = VehicleHelper.bytesToBinary(array);
        AppLogger.log("Length Response" + responseBinary.length());

        String emergencyNumbers1 = VehicleHelper.getPreference(appContext, "emergency", "0");
        String emergencyNumbers2 = VehicleHelper.getPreference(appContext, "emergency2", "0");

        int nLen = responseBinary.length();
        if (responseBinary.length() == 256) {
            HomeActivity.getInstance().updateEcallStatus(appContext);
            AppState.ecallActive = true;
            AppController.setPrefBoolean("ecallStatus", true);
            AppLogger.log("Reached Ecall" + Arrays.toString(array));
            // Field layout in bits: GPS enabled 32–40, latitude text 48–120, its direction
            // 128–136, longitude text 144–224, its direction 232–240, GPS status 248–256.
            String gpsEnabledBits = responseBinary.substring(32, 40);
            String latitudeBits = responseBinary.substring(48, 120);
            String latitudeDirectionBits = responseBinary.substring(128, 136);
            String longitudeBits = responseBinary.substring(144, 224);
            String longitudeDirectionBits = responseBinary.substring(232, 240);
            String gpsStatusBits = responseBinary.substring(248, 256);
            String gpsEnabled = String.valueOf(Integer.parseInt(gpsEnabledBits, 2));

            // With GPS enabled, a status other than 1 only records the position; a status of 1
            // records it and then sends the SMS after 5 seconds.
            if (gpsEnabled.equals("1")) {
                AppController.setPrefBoolean("is_gps_exist", true);

                if (!String.valueOf(Integer.parseInt(gpsStatusBits, 2)).equals("1")) {
                    latitudeText = VehicleHelper.binaryToText(latitudeBits);
                    // A nine-character latitude is two degree digits followed by seven characters
                    // of minutes: "1234.5678" gives 12 + 34.5678 / 60 ≈ 12.5761, negated for S.
                    // Any other length keeps the earlier latitude.
                    if (latitudeText.length() == 9) {

                        String latDegrees = latitudeText.substring(0, 2);
                        String latMins = latitudeText.substring(2, 9);


                        latitude = (Double.parseDouble(latMins) / 60) + Double.parseDouble(latDegrees);
                        if (VehicleHelper.binaryToText(latitudeDirectionBits).trim().equalsIgnoreCase("S")) latitude = -latitude;
                    }
                    longitudeText = VehicleHelper.binaryToText(longitudeBits);


                    // A ten-character longitude has three degree digits: "07730.0000" gives 77 +
                    // 30 / 60 = 77.5, negated for W. Any other length keeps the earlier longitude.
                    if (longitudeText.length() == 10) {

                        String lonDegrees = longitudeText.substring(0, 3);
                        String lonMins = longitudeText.substring(3, 10);
                        longitude = (Double.parseDouble(lonMins) / 60) + Double.parseDouble(lonDegrees);
                        if (VehicleHelper.binaryToText(longitudeDirectionBits).trim().equalsIgnoreCase("W")) longitude = -longitude;
                    }

                    AppLogger.log("Converted Lat" + latitude);
                    AppLogger.log("Converted Long" + longitude);
                    // The raw texts go to lat and long, and the decimal values go to currentLat
                    // and currentLong.
                    VehicleHelper.putPreference(context, "lat", latitudeText);
                    VehicleHelper.putPreference(context, "long", longitudeText);
                    VehicleHelper.putPreference(appContext, "currentLat", String.valueOf(latitude));
                    VehicleHelper.putPreference(appContext, "currentLong", String.valueOf(longitude));

                } else {
                    // Decodes the position the same way as the branch above, then schedules the
                    // delayed SMS with the decimal coordinates.
                    latitudeText = VehicleHelper.binaryToText(latitudeBits);
                    if (latitudeText.length() == 9) {

                        String latDegrees = latitudeText.substring(0, 2);
                        String latMins = latitudeText.substring(2, 9);


                        latitude = (Double.parseDouble(latMins) / 60) + Double.parseDouble(latDegrees);
                        if (VehicleHelper.binaryToText(latitudeDirectionBits).trim().equalsIgnoreCase("S")) latitude = -latitude;
                    }
                    longitudeText = VehicleHelper.binaryToText(longitudeBits);


                    if (longitudeText.length() == 10) {

                        String lonDegrees = longitudeText.substring(0, 3);
                        String lonMins = longitudeText.substring(3, 10);
                        longitude = (Double.parseDouble(lonMins) / 60) + Double.parseDouble(lonDegrees);
                        if (VehicleHelper.binaryToText(longitudeDirectionBits).trim().equalsIgnoreCase("W")) longitude = -longitude;
                    }

                    AppLogger.log("Converted Lat" + latitude);
                    AppLogger.log("Converted Long" + longitude);
                    VehicleHelper.putPreference(context, "lat", latitudeText);
                    VehicleHelper.putPreference(context, "long", longitudeText);
                    VehicleHelper.putPreference(appContext, "currentLat", String.valueOf(latitude));
                    VehicleHelper.putPreference(appContext, "currentLong", String.valueOf(longitude));
                    sendDelayedSms(appContext, latitude + "", longitude + "", emergencyNumbers1, emergencyNumbers2);
                }

            } else {
                // Without GPS the position is not decoded. A status of 1 still sends the SMS,
                // using the coordinates kept from an earlier frame, or 0.0 if none.
                AppController.setPrefBoolean("is_gps_exist", false);
                if (String.valueOf(Integer.parseInt(gpsStatusBits, 2)).equals("1")) {
                    sendDelayedSms(appContext, latitude + "", longitude + "", emergencyNumbers1, emergencyNumbers2);
                }
            }

        }
    }

    /**
     * Uses the same identity-frame test as handleVehicleResponse, but compares the VIN with
     * vinvalues instead of the chassis preference. A change clears the trip tables and turns Green
     * Drive off locally and on the wear device, and the new VIN is stored either way.
     */
    private static void handleVinData(byte[] array) {
        responseBinary = VehicleHelper.bytesToBinary(array);
        if (responseBinary.length() == 384 && (responseBinary.substring(0, 8)).equalsIgnoreCase(context.getResources().getString(R.string.five))) {
            String vinBits = responseBinary.substring(248, 384);
            String vin = VehicleHelper.binaryToText(vinBits);
            String storedVin = AppController.getPrefString("vinvalues");
            if (!TextUtils.isEmpty(storedVin)) {
                if (!storedVin.equals(vin)) {
                    AppLogger.log("Green drive status false 2");

                    AppLogger.log("Clearing database 1");
                    DbHelper.getInstance().clearTripTables();
                    AppController.setPrefBoolean("GreenDrive", false);
                    AppController.getApplication().sendPayloadToWear("/xuv_500_green_drive_status", "0".getBytes());
                }
            }

            AppController.setPrefString("vinvalues", vin);
            AppLogger.log("Receiving Vin Data" + vin);
        }

    }


    private static void handleEcallLocation(byte[] array) {
        responseBinary = VehicleHelper.bytesToBinary(array);
        AppLogger.log("Length Response" + responseBinary.length());
        // Only an 824-character frame qualifies; bits 24–824 are converted to text and stored
        // under ecallloc.
        if (responseBinary.length() == 824) {

            String ecallloc = responseBinary.substring(24, 824);

            AppLogger.log("Ecall location received from infotainment " + ecallloc);

            ecallloc = VehicleHelper.binaryToText(ecallloc);

            AppLogger.log("Ecall location received from infotainment after conversion " + ecallloc);
            VehicleHelper.putPreference(context, "ecallloc", ecallloc);
        }

    }


    /**
     * Dispatches frames by bit length alone, from VehicleHelper.bytesToBinary, and ignores other
     * lengths. Case 32 matches any 32-character frame, including the status and access-mode frames
     * that other handlers also process.
     */
    private static void routeByLength(byte[] array) {

        responseBinary = VehicleHelper.bytesToBinary(array);
        switch (responseBinary.length()) {

            case 1832:
                // The trip data payload also marks Green Drive as on, locally and on the wear
                // device, before it is broadcast.
                AppController.setPrefBoolean("GreenDrive", true);
                AppController.getApplication().sendPayloadToWear("/xuv_500_green_drive_status", "1".getBytes());

                tripDataBroadcaster.broadcastDataPayload(context, array);
                break;

            //social share
            case 888:
                tripDataBroadcaster.broadcastSocialShare(context, array);
                break;
            //broadcast greenDrive status value
            case 1392:
                // Header frame: shows the Green Drive layout and parses the header. It then posts
                // notification 4375 asking for internet when offline, or cancels that same
                // notification when online.
                AppLogger.log("Green drive status true");
                AppController.setPrefBoolean("GreenDrive", true);
                AppController.getApplication().sendPayloadToWear("/xuv_500_green_drive_status", "1".getBytes());

                HomeActivity.getInstance().showGreenDriveLayout(context);
                tripDataBroadcaster.parseHeaderPayload(array, context);

                //Internet checking
                if (!DeviceUtils.isNetworkConnected(context)) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    DeviceUtils.showNotification(AppController.getAppContext(), 4375, context.getString(R.string.notification_to_enable_internet), intent);
                } else {
                    DeviceUtils.cancelNotification(4375);
                }

                break;
            //broadcast greenDrive final payload
            case 1344:
                // History frames of 1344 characters are parsed, and those of 1368 characters are
                // broadcast.
                tripDataBroadcaster.parseHistoryPayload(array);
                break;
            case 1368:
                tripDataBroadcaster.broadcastHistoryPayload(context, array);

                break;
            //broadcast greenDrive Header payload
            case 488:
                tripDataBroadcaster.broadcastHeaderPayload(array, context);
                break;
            case 1528:
                // Trip summary frames of 1528 characters are parsed by the broadcaster.
                tripDataBroadcaster.parseTripSummary(array);
                break;


            case 32:
                tripDataBroadcaster.setLocationTracking(context, array);
                break;
            default:
                break;
        }


    }


    /**
     * A 32-character frame that starts with 00000001 stores its last group as Polling and sends
     * the polling request at once. A short reply command follows one second later on the calling
     * thread's Looper.
     */
    private static void handleStatusRequest(byte[] array) {
        responseBinary = VehicleHelper.bytesToBinary(array);

        if (responseBinary.length() == 32 && responseBinary.substring(0, 8).equalsIgnoreCase("00000001")) {
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            // Checksum for command 1 with parameters 1 and 0 is 1 + 0 + 1 + 0 = 2,
                            // placed after the command as in the other payloads. This run
                            // overwrites the shared checksum, payload and request bytes.
                            checksum = Integer.parseInt(VehicleHelper.padBinary(1), 2) + Integer.parseInt(VehicleHelper.padBinary(0)) + Integer.parseInt(VehicleHelper.padBinary(1), 2) + Integer.parseInt(VehicleHelper.padBinary(0), 2);

                            checksumBits = VehicleHelper.padBinary(checksum);

                            commandPayload = VehicleHelper.padBinary(1) + checksumBits + VehicleHelper.padBinary(1)
                                    + VehicleHelper.padBinary(0);
                            requestBytes = VehicleHelper.binaryToBytes(commandPayload);
                            if (requestBytes != null) {
                                sendToDevice(requestBytes);
                            }
                        }
                    }, 1000);

            String polling = responseBinary.substring(24, 32);
            VehicleHelper.putPreference(context, "Polling", polling);
            sendPollingRequest();

        }
    }

    /**
     * LocationFetcher result: "NoData" means no fix, and nothing is sent. Anything else is split
     * on commas into latitude and longitude. Failures, such as fewer than two parts, are printed
     * and dropped.
     */
    @Override
    public void onDataReceived(String message) {
        try {
            if (!message.equals("NoData")) {
                /* Send SMS */
                sendEmergencySms(message.split(","));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and sends the reset command, with resetFlag as its last parameter and the same
     * command, checksum and parameter order as sendPollingRequest. Nothing reaches the vehicle
     * unless the link state is 3.
     */
    public void setResetFlag(boolean reset) {
        if (reset) {
            resetFlag = 1;
        } else {
            resetFlag = 0;
        }
        // Checksum = 44 + 0 + 2 + 1 + resetFlag, so it is 48 when reset is true and 47 when it is
        // false.
        checksum = Integer.parseInt(VehicleHelper.padBinary(44), 2) + Integer.parseInt(VehicleHelper.padBinary(0)) + Integer.parseInt(VehicleHelper.padBinary(2), 2) +
                Integer.parseInt(VehicleHelper.padBinary(1), 2) + Integer.parseInt(VehicleHelper.padBinary(resetFlag), 2);

        checksumBits = VehicleHelper.padBinary(checksum);
        commandPayload = VehicleHelper.padBinary(44) + checksumBits + VehicleHelper.padBinary(2) + VehicleHelper.padBinary(1) + VehicleHelper.padBinary(resetFlag);
        requestBytes = VehicleHelper.binaryToBytes(commandPayload);

        if (requestBytes != null) {
            // Send data payload
            sendToDevice(requestBytes);
            Log.i("Send Reset Data", "Sending Request:::" + Arrays.toString(requestBytes));
        }
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    protected byte[] fetchData(Void... arg0) {
        // Runs on the background thread and waits 3 seconds; an interrupt is printed and the read
        // still happens. readData is called once for the null test and again for the returned
        // value, so the result comes from the second call.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (dataSource != null && dataSource.readData() != null) {

            return dataSource.readData();
        } else {
            return null;
        }

    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    protected void onFinished(byte[] result) {

        // Calls the AsyncTask base onPostExecute, then dismisses the shared progress dialog if one
        // is showing.
        super.onPostExecute(result);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected byte[] doInBackground(Void... voids) {

        // Delegates to fetchData; its result is handed to onPostExecute on the main thread.
        return fetchData(voids);
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(byte[] result) {

        // Delegates to onFinished, which only deals with the progress dialog; the result bytes are
        // not parsed here.
        onFinished(result);
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Handle vehicle response
     */
    public interface ResponseListener {
        /**
         * Receives each parsed frame from processResponse, and also the placeholder frame from
         * sendInitialRequest and from the timeout check.
         */
        void onDataReceived(byte[] value);
    }
}
