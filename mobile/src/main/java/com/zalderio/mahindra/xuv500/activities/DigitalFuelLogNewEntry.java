/*
 * Provides a form screen for adding or editing one fuel fill record, and keeps listening on the
 * vehicle's Bluetooth data link while the form is open. onCreate builds the form and fills it from
 * the stored row when the intent extra "edit" is true. After delayMillis it sends one request
 * frame and recreates the VehicleDataTask, whose callback is this activity. Each received byte
 * array is turned into a bit string on the UI thread and passed through every packet handler in
 * turn; the handlers match on length and header bytes and mostly store bits as preferences. Saving
 * runs the date check, then the odometer checks against earlier and later rows, and only then
 * inserts or updates through FuelDb.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BinaryConverter;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * DigitalFuelLogNewEntry Class is Used to Add Or Edit The Fuel Consumption
 * History For Journeys.
 **/
public class DigitalFuelLogNewEntry extends Activity implements OnClickListener, VehicleDataTask.ResponseListener {
    /**
     * A new FuelDb is created for each use: readable in onCreate to load the row being edited, and
     * writable in saveEntry for the insert or update.
     */
    FuelDb fuelDb;
    DatePickerDialog datePickerDialog;
    /**
     * Set true by handleConnectResponse and false by handleDisconnectResponse.
     * handleConnectionState reads it to decide which acknowledgement it will accept.
     */
    protected boolean connected = false;
    ArrayList<HashMap<String, String>> rowList;
    ArrayList<String> stringList;
    /**
     * Reassigned by every runQuery call. The odometer validators close it after they finish with
     * the cursor, so each query opens and closes its own connection.
     */
    SQLiteDatabase sqlDB;
    private LinearLayout notesLayout;
    /**
     * Passed to each new VehicleDataTask, so it must point at this activity before startConnection
     * runs.
     */
    protected VehicleDataTask.ResponseListener listener;
    /**
     * Shared scratch value: verifyChecksum overwrites it with the received frame's sum, and the
     * delayed request in onCreate overwrites it with the outgoing checksum.
     */
    protected int crcval;
    protected ArrayList<String> listItems;
    protected ArrayAdapter<String> adapter;
    /**
     * Set to 112 when the onCreate request frame is sent.
     */
    protected int lastCommand;
    /**
     * Static, so each new instance's onCreate replaces it. The packet handlers change its
     * background, tag and clickability.
     */
    public static Button bluetoothButton;
    /**
     * Compared with bit-string lengths. At eight characters per byte, as the split in
     * processResponse assumes, 32 characters is a 4-byte frame.
     */
    protected int frameLength = 32;
    /**
     * Wait in milliseconds before the first request frame is sent from onCreate.
     */
    protected int delayMillis = 1000;
    protected int firstStatusLength = 120;
    protected int volumeStatusBytes = 18;
    protected int timeoutK = 3000;
    /**
     * 512 characters is a 64-byte frame; it goes to the warning handler when its header byte
     * matches R.string.thirteen.
     */
    protected int thirteenFrameLength = 512;
    protected int climateFrameLength = 192;
    protected int lampFrameLength = 112;
    protected int stationListLength = 504;
    protected int fmFrameLength = 136;
    protected int offsetO = 0;
    protected int requestParameter = 11;
    /**
     * Same value as firstStatusLength. A 120-character packet is therefore stored under
     * "firststatusmedia" by handleStatusPacket, and again by handleMediaPacket when its header
     * matches.
     */
    protected int mediaStatusLength = 120;
    protected int flagW = 0;
    protected int sixFrameLength = 80;
    /**
     * Raw byte count. A 20-byte fuel packet is 160 bits, enough for the substring(64, 80) read in
     * handleFuelPacket.
     */
    protected int fuelPacketBytes = 20;
    protected int lengthJ = 700;
    private VehicleDataTask connectionThread;
    private Handler handler;
    /**
     * requestHeader, requestChecksum, requestLength and requestParameter are the four byte fields
     * of the request frame built in onCreate.
     */
    protected int requestHeader = 3;
    /**
     * A 24-byte packet is 192 bits, the same as climateFrameLength. handleClimatePacket therefore
     * stores such a packet under both "climate" and "fmfreq".
     */
    protected int fmPacketBytes = 24;
    protected int lengthI = 128;
    protected int flag = 1;
    protected int requestLength = 1;
    protected int requestChecksum = 0;
    protected int codeP = 1;
    /**
     * Read from the "edit" extra. It picks updateFuel over insertFuel and relabels the save button
     * "Update".
     */
    private Boolean isedit = false;
    /**
     * Row id from the "id" extra. It is trimmed when the row is loaded and used as is when the row
     * is updated.
     */
    private String id = "";
    /**
     * Receives the frames whose headers match R.string.thirteen and R.string.six.
     */
    VehicleWarningHandler vehicleWarningHandler = new VehicleWarningHandler();
    Vibrator vibrator;
    /**
     * Scratch fields for handleFuelPacket. Only decimalStringpart leaves the method, as the stored
     * economy preference.
     */
    private String averageEconomy;
    private String decimalString;
    private String decimalStringWhole;
    private String decimalStringpart;

    /**
     * Reused in both directions: verifyChecksum puts the received header and checksum bytes here,
     * and onCreate's request builder puts the outgoing frame bits here.
     */
    private String frameData;
    private String checksumBits;
    private TextView fuelDateView;
    /**
     * Byte form of the outgoing request frame; it is sent only when it is not null.
     */
    private byte[] frame;
    /**
     * Each media source field holds one 8-bit slice of the media status packet and is mirrored
     * into a preference.
     */
    private String ipodData;
    private String usbData;
    private String auxData;
    private String btAudioData;
    private String tunerData;
    private String cdData;
    /**
     * Read in onCreate from the "vehicleconfiguration" preference, with "0" as the default.
     */
    private String variant;

    /**
     * Called with the bytes received from the vehicle connection
     */
    @Override
    public void onDataReceived(final byte[] data) {
        // The handlers change bluetoothButton and show toasts, so processing is moved onto the UI
        // thread whatever thread VehicleDataTask calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processResponse(data);
            }
        });
    }

    /**
     * Splits the received bytes into 8-bit frames and dispatches them to the packet handlers
     */
    private void processResponse(final byte[] data) {
        try {
            // An empty array is ignored completely; the button's clickable state stays as it was.
            if (data.length > 0) {
                bluetoothButton.setClickable(true);
                String response = VehicleHelper.bytesToBinary(data);

                // Each 8-character slice is one byte. A 4-byte response gives frameArray four
                // entries, with index 0 as the header and index 1 as the checksum byte.
                String[] frameArray = new String[response.length() / 8];
                int index = 0;
                for (int i = 0; i < response.length(); i += 8) {
                    String temp = response.substring(i, i + 8);
                    frameArray[index] = temp;
                    index++;
                }
                // The handlers do not exclude each other, so one packet can be stored or acted on
                // by several of them. The order decides which runs first.
                handleFuelPacket(response, data);
                handleClimatePacket(response, data);
                handleStatusPacket(response, data);
                handleMediaPacket(response);
                handleFrame(frameArray, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * (Re)creates the vehicle data connection
     */
    private void startConnection() {
        // Every call builds a new VehicleDataTask from the manager's current connectedThread and
        // listener and replaces the earlier reference. It is called from onCreate, from the
        // delayed request and from onResume.
        if (connectionThread == null) {
            connectionThread = new VehicleDataTask(
                    BluetoothConnectionManager.connectedThread, listener, this);
        } else {
            connectionThread = new VehicleDataTask(
                    BluetoothConnectionManager.connectedThread, listener, this);
        }
    }

    /**
     * Handling digital fuel log
     *
     * @param binaryData datamonitoring with binary format
     */
    private void handleFuelPacket(String binaryData, byte[] data2) {
        // Bits 32 to 56 are bytes 4 to 6. Byte 4 is the whole part and byte 6 is appended after
        // the dot as plain decimal digits; byte 5 is not used. For example, values 12 and 5 store
        // "12.5", while 12 and 50 store "12.50". Bytes 8 and 9 form the 16-bit "iDecimalDTE"
        // value.
        if ((data2.length == fuelPacketBytes)
                && binaryData.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.ten))) {
            averageEconomy = binaryData.substring(32, 56);
            decimalString = averageEconomy.substring(0, 8);
            decimalStringWhole = averageEconomy.substring(16, 24);

            decimalStringpart = BinaryConverter.binaryToDecimal(decimalString) + "." + BinaryConverter.binaryToDecimal(decimalStringWhole);
            String iDecimalDTE = binaryData.substring(64, 80);
            iDecimalDTE = Integer.toString(BinaryConverter.binaryToDecimal(iDecimalDTE));
            VehicleHelper.putPreference(this, "iDecimalDTE", iDecimalDTE);
            VehicleHelper.putPreference(this, "mStrFinalaverageFuelEconomy", decimalStringpart);
            VehicleHelper.putPreference(this, "fuel", binaryData);
        }
    }

    /**
     * Handling digital Climate control
     *
     * @param binaryData datamonitoring with binary format
     */
    private void handleClimatePacket(String binaryData, byte[] data2) {
        // 192 characters is a 24-byte packet; it is stored whole under "climate".
        if ((binaryData.length() == climateFrameLength)) {
            VehicleHelper.putPreference(this, "climate", binaryData);
        }
        // A 64-byte frame with the thirteen header is handed to the warning handler, with this
        // activity as context.
        if ((binaryData.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.thirteen)))
                && (binaryData.length() == thirteenFrameLength)) {
            vehicleWarningHandler.parseVehicleData(binaryData, this);
        }
        // fmPacketBytes is compared with the raw byte count, while the other checks here use the
        // length of the binary string in characters.
        if ((data2.length == fmPacketBytes) || (binaryData.length() == fmFrameLength)) {
            VehicleHelper.putPreference(this, "fmfreq", binaryData);
        }

        // A 10-byte frame (80 characters) with the six header is also handed to the warning
        // handler.
        if ((binaryData.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.six)))
                && (binaryData.length() == sixFrameLength)) {
            vehicleWarningHandler.parseVehicleData(binaryData, this);
        }
        // A 14-byte frame (112 characters) is stored whole under "lamp".
        if ((binaryData.length() == lampFrameLength)) {
            VehicleHelper.putPreference(this, "lamp", binaryData);
        }
    }

    /**
     * Handling digital media status
     *
     * @param binaryData datamonitoring with binary format
     * @param data2      raw received bytes
     */
    private void handleStatusPacket(String binaryData, byte[] data2) {
        // volumeStatusBytes (18) counts raw bytes. The stored value is rebuilt from the raw bytes
        // rather than taken from binaryData.
        if (data2.length == volumeStatusBytes) {
            String binaryValue = VehicleHelper.bytesToBinary(data2);
            VehicleHelper.putPreference(DigitalFuelLogNewEntry.this,
                    "secondplayvolumestatusmedia", binaryValue);
        }
        // A 15-byte packet is stored whole, whatever its header.
        if (binaryData.length() == firstStatusLength) {
            VehicleHelper.putPreference(DigitalFuelLogNewEntry.this,
                    "firststatusmedia", binaryData);
        }
        // A 63-byte packet (504 characters) is stored whole under the "ststionlist" key.
        if ((binaryData.length() == stationListLength)) {
            VehicleHelper.putPreference(DigitalFuelLogNewEntry.this,
                    "ststionlist", binaryData);
        }
        // For a 4-byte frame with the seven header, byte 3 selects the access mode. The
        // R.string.two value stores "1", and the next block stores "0" for the R.string.one value.
        if (binaryData.length() == frameLength) {
            if (binaryData.substring(0, 8).equalsIgnoreCase(
                    getResources().getString(R.string.seven))
                    && binaryData.substring(24, 32).equalsIgnoreCase(
                    getResources().getString(R.string.two))) {
                VehicleHelper.putPreference(DigitalFuelLogNewEntry.this,
                        "Accessmode", "1");
            }
        }
        if (binaryData.length() == frameLength) {
            if (binaryData.substring(0, 8).equalsIgnoreCase(
                    getResources().getString(R.string.seven))
                    && binaryData.substring(24, 32).equalsIgnoreCase(
                    getResources().getString(R.string.one))) {
                VehicleHelper.putPreference(DigitalFuelLogNewEntry.this,
                        "Accessmode", "0");
            }
        }

    }

    /**
     * Stores the media source states of a media status packet
     *
     * @param binaryData datamonitoring with binary format
     */
    private void handleMediaPacket(String binaryData) {
        // The six source fields sit in bytes 4, 6, 8, 10, 12 and 14, and the odd bytes between
        // them are skipped. Byte 14 ends at character 120, which is exactly mediaStatusLength.
        if (binaryData.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.nineteen))
                && binaryData.length() == mediaStatusLength) {
            ipodData = binaryData.substring(32, 40);
            VehicleHelper.putPreference(this, "IpodData", ipodData);
            usbData = binaryData.substring(48, 56);
            VehicleHelper.putPreference(this, "UsbData", usbData);
            auxData = binaryData.substring(64, 72);
            VehicleHelper.putPreference(this, "AuxData", auxData);
            btAudioData = binaryData.substring(80, 88);
            VehicleHelper.putPreference(this, "btAudioData", btAudioData);
            tunerData = binaryData.substring(96, 104);
            VehicleHelper.putPreference(this, "TunerData", tunerData);
            cdData = binaryData.substring(112, 120);
            VehicleHelper.putPreference(this, "CdData", cdData);
            VehicleHelper.putPreference(this, "firststatusmedia", binaryData);
        }
    }

    /**
     * Reading the Bluetooth frame data
     *
     * @param frameArray datamonitoring with binary format
     */
    private void handleFrame(String[] frameArray, String binaryData) {
        // The disconnect report is checked before the checksum, so a 4-byte frame whose header and
        // byte 3 both match R.string.four disconnects even when its checksum does not verify.
        if ((binaryData.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.four)))
                && (binaryData.substring(24, 32).equalsIgnoreCase(
                getResources().getString(R.string.four)))
                && (binaryData.length() == frameLength)) {
            handleDisconnect();
        }
        // Connect and disconnect acknowledgements are acted on only when the checksum byte
        // matches.
        if (verifyChecksum(frameArray)) {
            handleConnectionState(binaryData);
        }
    }

    /**
     * Checking the Bluetooth Check sum data
     *
     * @param frameArray datamonitoring with binary format
     */
    private boolean verifyChecksum(String[] frameArray) {
        // The frame layout is header byte, checksum byte, then payload. The checksum is the sum of
        // the header and all payload bytes, and only the low eight bits are compared. For the
        // request frame 3, 15, 1, 11: 3 + 1 + 11 = 15, which matches byte 1. A one-byte response
        // makes frameArray[1] throw, and processResponse's catch absorbs it.
        boolean isMatching;
        frameData = frameArray[0];
        checksumBits = frameArray[1];
        crcval = 0;
        for (int i = 2; i < frameArray.length; i++) {
            AppLogger.logDebug("Result Firest Value:::::" + crcval);
            int byteValue = Integer.parseInt(frameArray[i], 2);
            crcval = crcval + byteValue;
            AppLogger.logDebug("Result Value:::::" + crcval);
        }
        // The header is added after the payload loop. The checksum byte itself, index 1, is never
        // part of the sum.
        int headerValue = Integer.parseInt(frameData, 2);
        crcval = crcval + headerValue;
        String checksumBin = VehicleHelper.padBinary(crcval);
        AppLogger.logDebug("REceived CRC length::::::"
                + checksumBits.length());
        // Only the last eight binary digits are kept. A sum of 300 has nine digits and keeps
        // 00101100, which is 300 mod 256 = 44.
        if (checksumBin.length() > 8) {
            checksumBin = checksumBin.substring(
                    checksumBin.length() - 8, checksumBin.length());
            AppLogger.logDebug("REceived CRC String::::::" + checksumBits
                    + "Calculated CRC String::" + checksumBin);
        }
        if (checksumBits.equalsIgnoreCase(checksumBin)) {
            isMatching = true;
        } else {
            isMatching = false;
        }
        return isMatching;
    }

    /**
     * Stops the Bluetooth connection after the vehicle reported a disconnect
     */
    private void handleDisconnect() {
        // connectionState ends at -1 on both branches. disconnect() is called only when the manager
        // state is 3.
        BluetoothConnectionManager.connectionState = -1;
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            BluetoothConnectionManager.getInstance().disconnect();
        } else {
            BluetoothConnectionManager.connectionState = -1;
        }
        // The toast, the button image and the shared AppState flag are reset whatever the manager
        // state was.
        AppLogger.showToast(this, getString(R.string.disconnestedscorpio));
        bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        AppState.bluetoothConnected = false;
    }

    /**
     * Handles connect and disconnect acknowledgements of a verified frame
     *
     * @param binaryData datamonitoring with binary format
     */
    private void handleConnectionState(String binaryData) {
        // connected is the state gate. A connect acknowledgement is only handled while it is
        // false, and a disconnect acknowledgement only while it is true.
        if (!connected && binaryData.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))
                && binaryData.length() == frameLength
                && binaryData.substring(24, 32).equals(getResources().getString(R.string.zero))) {
            handleConnectResponse(binaryData);
            return;
        }
        if (connected && binaryData.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))
                && binaryData.length() == frameLength
                && binaryData.substring(24, 32).equals(getResources().getString(R.string.two))) {
            handleDisconnectResponse(binaryData);
        }
    }

    /**
     * Byte 2 equal to R.string.one confirms the disconnect. The screen closes only when the
     * manager state is 3; otherwise it stays open with connectionState -1 and the tag "Not
     * Connected".
     */
    private void handleDisconnectResponse(String binaryData) {
        if (binaryData.substring(16, 24).equals(getResources().getString(R.string.one))) {
            AppLogger.showToast(this, getString(R.string.disconnestedscorpio));
            BluetoothConnectionManager.connectionState = -1;
            bluetoothButton.setTag("Not Connected");
            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                BluetoothConnectionManager.getInstance().disconnect();
                bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
                connected = false;
                // The result is set before finish so the caller receives RESULT_OK for this close.
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Byte 2 equal to R.string.one confirms the connection. Any other value leaves connected
     * false, so a later connect acknowledgement is still accepted.
     */
    private void handleConnectResponse(String binaryData) {
        if (binaryData.substring(16, 24).equals(getResources().getString(R.string.one))) {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
            bluetoothButton.setTag("Connected");
            connected = true;
        }
    }

    /**
     * This function Clicked for saving the Digital Fuel Log(DFL) Data
     */
    private void saveEntry() {
        // Reads the six form fields, converts the display date to yyyy-MM-dd and validates it. It
        // then validates the odometer against earlier and later rows, and writes only when every
        // check returns "ok" (the date check may also return "sameDate").
        EditText noOfFuelLtrs = (EditText) findViewById(R.id.nooffuelfilled);
        EditText noOfPricePerLeters = (EditText) findViewById(R.id.fuelpriceperltrs);
        TextView dateFuelFilled = (TextView) findViewById(R.id.fuelfilleddate2);
        EditText currentOdometerValue = (EditText) findViewById(R.id.currentodometervalue);
        EditText noOfLitrsBfreFilled = (EditText) findViewById(R.id.nooflitrs_bfrefilling);
        CheckBox partialFillStatus = (CheckBox) findViewById(R.id.partialfill);

        String filledLiters = noOfFuelLtrs.getText().toString();
        String fuelPrice = noOfPricePerLeters.getText().toString();
        String fueldate = dateFuelFilled.getText().toString();
        String currentodometer = currentOdometerValue.getText().toString();
        String litersBeforeFilling = noOfLitrsBfreFilled.getText().toString();
        // Any empty field stops the save with a toast. Nothing is validated or written and no
        // database is opened.
        if (filledLiters.isEmpty() || fuelPrice.isEmpty() || fueldate.isEmpty() || currentodometer.isEmpty() || litersBeforeFilling.isEmpty()) {
            AppLogger.showToast(this, "All Fields are Mandatory");
        } else {


        if (filledLiters.equals("")) {
            filledLiters = "-";
        }
        if (fuelPrice.equals("")) {
            fuelPrice = "-";
        }
        // The view shows dates as ddMMMyy, but storage and the SQL date() comparisons use
        // yyyy-MM-dd. The month abbreviation follows the default locale, so display and parsing
        // must use the same locale. If parsing fails, selectedDate stays null.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyy");
        SimpleDateFormat storedDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String selectedDate = null;
        try {
            selectedDate = storedDateFormat.format(sdf.parse(fueldate));
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        if (currentodometer.equals("")) {
            currentodometer = "-";
        }
        if (litersBeforeFilling.equals("")) {
            litersBeforeFilling = "-";
        }
        // Stored as the text "TRUE" or "FALSE"; onCreate checks the box only on an exact "TRUE".
        String isPartialFilled;
        if (partialFillStatus.isChecked()) {
            isPartialFilled = "TRUE";
        } else {
            isPartialFilled = "FALSE";
        }
        // Opened before validation. The validators use their own connection through runQuery, so
        // this one stays open until a close below.
        fuelDb = new FuelDb(getApplicationContext());
        fuelDb.openWritable();
        // validateDate returns "ok" for a past day, "sameDate" for today, "largeDate" for a future
        // day, and an error string if parsing fails.
        String isDateOk = validateDate(selectedDate);

        // Past and same-day dates go on to the odometer checks: earlier rows first, then later
        // rows. The first message that is not "ok" is shown as it is.
        if (isDateOk.equals("ok") || isDateOk.equals("sameDate")) {
            String isOdometerValueOk = validateOdometerBefore(selectedDate,
                    currentodometer);

            if (isOdometerValueOk.equals("ok")) {
                isOdometerValueOk = validateOdometerAfter(selectedDate,
                        currentodometer);

                if (isOdometerValueOk.equals("ok")) {
                    // In edit mode the row named by id is overwritten; otherwise a new row is
                    // added.
                    if (isedit) {
                        fuelDb.updateFuel(id, filledLiters,
                                fuelPrice, selectedDate, currentodometer,
                                litersBeforeFilling, isPartialFilled);

                    } else {
                        fuelDb.insertFuel(filledLiters,
                                fuelPrice, selectedDate, currentodometer,
                                litersBeforeFilling, isPartialFilled);
                    }

                    // The screen closes only after a successful write. A failed check leaves the
                    // form open with the entered values so they can be corrected.
                    fuelDb.close();
                    finish();
                } else {
                    showAlert(isOdometerValueOk);
                }
            } else {
                showAlert(isOdometerValueOk);
            }
        } else if (isDateOk.equals("largeDate")) {
            String dateErrorMessage = "Please enter date less than current date";
            showAlert(dateErrorMessage);
        } else {
            String diffrentDateError = "Error converting date, please try again.";
            showAlert(diffrentDateError);
        }
        // Reached on every path after the empty check, so the writable database is closed even
        // when validation fails.
        fuelDb.close();
        }
    }

    /**
     * This function Finishing activity of Digital Fuel Log(DFL)
     */
    @Override
    public void onBackPressed() {
        // No result is set here, so the caller gets the default RESULT_CANCELED.
        finish();
    }

    /**
     * This function Executing Digital Fuel Log(DFL) Details
     *
     * @param v - View reference
     */
    @Override
    public void onClick(View v) {
        VehicleHelper.throttle();
        // Cancel closes without saving; OK runs the full save and validation path.
        switch (v.getId())

        {

            case R.id.cancel: {
                finish();
            }

            break;

            case R.id.ok: {
                saveEntry();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digitalfuel_log_newentry);
        // The soft keyboard is hidden at start only when no input mode is already set for the
        // window.
        if (this.getWindow().getAttributes().softInputMode ==
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // Must be assigned before startConnection below, which hands it to the new
        // VehicleDataTask.
        listener = this;
        listItems = new ArrayList<>();
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        handler = new Handler();
        rowList = new ArrayList<>();
        stringList = new ArrayList<>();

        fuelDateView = (TextView) findViewById(R.id.fuelfilleddate2);
        bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
        RelativeLayout btnOk = (RelativeLayout) findViewById(R.id.ok);
        btnOk.setOnClickListener(this);

        RelativeLayout btnCancel = (RelativeLayout) findViewById(R.id.cancel);
        btnCancel.setOnClickListener(this);

        // The date defaults to today in ddMMMyy, the same pattern that saveEntry and the date
        // picker parse.
        fuelDateView.setText(currentDateString());

        notesLayout = (LinearLayout) findViewById(R.id.notes_ll);
        variant = VehicleHelper.getPreference(this, "vehicleconfiguration", "0");
        this.listener = this;
        startConnection();
        adapter = new ArrayAdapter<>(getApplicationContext(),
                R.layout.coustomalert, R.id.text1,
                listItems);
        // A local Handler shadows the field; only the delayed request below uses it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The request uses the same layout verifyChecksum checks. With requestHeader 3,
                // requestChecksum 0, requestLength 1 and requestParameter 11 the checksum is
                // 3 + 0 + 1 + 11 = 15. The frame is header, checksum, length, then parameter.
                crcval = Integer.parseInt(VehicleHelper.padBinary(requestHeader), 2)
                        + Integer.parseInt(VehicleHelper.padBinary(requestChecksum))
                        + Integer.parseInt(VehicleHelper.padBinary(requestLength), 2)
                        + Integer.parseInt(VehicleHelper.padBinary(requestParameter), 2);
                checksumBits = VehicleHelper.padBinary(crcval);
                frameData = VehicleHelper.padBinary(requestHeader) + checksumBits + VehicleHelper.padBinary(requestLength) + VehicleHelper.padBinary(requestParameter);
                // The request is sent only when binaryToBytes returns an array. The connection is
                // recreated after the send either way.
                frame = VehicleHelper.binaryToBytes(frameData);
                lastCommand = 112;
                if (frame != null) {
                    VehicleHelper.sendRequest(frame, getApplicationContext());
                }
                startConnection();
            }
        }, delayMillis);
        // The starting intent must carry extras. A missing "edit" reads as false, and id is used
        // only for loading and updating the edited row.
        Bundle extras = getIntent().getExtras();
        isedit = extras.getBoolean("edit");
        id = extras.getString("id");
        if (isedit) {
            TextView saveLabel = (TextView) findViewById(R.id.popup_oktxtvw);
            saveLabel.setText("Update");

            fuelDb = new FuelDb(this);
            fuelDb.openReadable();
            // Only the first matching row is used. If none matches, the fields keep their
            // defaults, including today's date.
            Cursor cursor = fuelDb.queryById("" + id.trim());
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                {
                    //noOfLiters
                    EditText noOfLiters = (EditText) findViewById(R.id.nooffuelfilled);
                    noOfLiters.setText(cursor.getString(cursor.getColumnIndex("filledliters")));

                    //noOfPricePerLiters
                    EditText noOfPricePerLtrs = (EditText) findViewById(R.id.fuelpriceperltrs);
                    noOfPricePerLtrs.setText(cursor.getString(cursor.getColumnIndex("fuelprice")));
                    //fuelDate
                    String datestrng = cursor.getString(cursor.getColumnIndex("fuelfilleddate"));

                    // The stored yyyy-MM-dd date is reformatted for display. If parsing fails, the
                    // view gets null text and stays blank, and saveEntry then rejects the form as
                    // incomplete.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat displayDateFormat = new SimpleDateFormat("ddMMMyy");
                    String displayDate = null;
                    try {
                        displayDate = displayDateFormat.format(sdf.parse(datestrng));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    TextView fuelDate = (TextView) findViewById(R.id.fuelfilleddate2);
                    fuelDate.setText(displayDate);
                    //odometer reading
                    EditText odometerInput = (EditText) findViewById(R.id.currentodometervalue);
                    odometerInput.setText(cursor.getString(cursor.getColumnIndex("odometerreading")));

                    //no of litres before filling
                    EditText litersBeforeInput = (EditText) findViewById(R.id.nooflitrs_bfrefilling);
                    litersBeforeInput.setText(cursor.getString(cursor.getColumnIndex("nooflitersbeforefillng")));

                    // The comparison is case-sensitive, so only the exact stored text "TRUE"
                    // checks the box.
                    boolean partialFillStatus = cursor.getString(cursor.getColumnIndex("partialFill")).equals("TRUE") ? true : false;
                    CheckBox partialFill = (CheckBox) findViewById(R.id.partialfill);
                    partialFill.setChecked(partialFillStatus);
                }
            }

            // The cursor and database are closed whether or not a row was found.
            cursor.close();
            fuelDb.close();

        }

        // Tapping the notes area opens an information dialog that explains partial fills; its OK
        // button dismisses it.
        notesLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(DigitalFuelLogNewEntry.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.custom_cfpopup);
                TextView alertHeader = (TextView) dialog
                        .findViewById(R.id.alertheader);
                alertHeader
                        .setText("INFO\n\nCheck this box, if you do not fill the tank completely.\n\nFuel mileage will not get calculated for partial fills. However, the overall fuel mileage calculations will take in to account all fuel fills - Partial & Full tank.");
                Window window = dialog.getWindow();
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
                Button btnOk = (Button) dialog.findViewById(R.id.ok);
                Button btnCancel = (Button) dialog.findViewById(R.id.cancel);

                btnOk.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        /**
         * When calendar text view is pressed, Date picker is activated
         */
        fuelDateView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The ddMMMyy text holds a month name, so it is converted to yyyy-MM-dd to read
                // the year, month and day as numbers for the picker.
                String dayfromdb = fuelDateView.getText().toString();
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyy");
                SimpleDateFormat storedDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String storedDate = null;
                try {
                    storedDate = storedDateFormat.format(sdf.parse(dayfromdb));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                int dateYear = Integer.valueOf(storedDate.substring(0, 4));

                // DatePickerDialog counts months from zero, so a stored month "03" becomes 2.
                int dateMonth = Integer.valueOf(storedDate.substring(5, 7)) - 1;

                int dateDay = Integer.valueOf(storedDate.substring(8, 10));

                datePickerDialog = new DatePickerDialog(
                        DigitalFuelLogNewEntry.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view,
                                                  int year, int monthOfYear,
                                                  int dayOfMonth) {
                                // The picker's zero-based month is raised back by one. The
                                // d/M/yyyy string is parsed with dd/MM/yyyy, which also accepts
                                // single-digit day and month, and is shown again as ddMMMyy.
                                String date = String.valueOf(dayOfMonth)
                                        + "/"
                                        + String.valueOf(monthOfYear + 1)
                                        + "/" + String.valueOf(year);
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                SimpleDateFormat displayDateFormat = new SimpleDateFormat("ddMMMyy");
                                String displayDate = null;
                                try {
                                    displayDate = displayDateFormat.format(sdf.parse(date));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                fuelDateView.setText(displayDate);
                            }
                        },
                        dateYear, dateMonth,dateDay);
                datePickerDialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume recreates the connection, so responses reach this screen again after it
        // returns to the foreground.
        this.listener = this;
        startConnection();
    }

    /**
     * Each call opens a new read-write connection to the "DATABASENEWDFL" file and keeps it in
     * sqlDB. The caller must close sqlDB after it has finished with the returned cursor.
     */
    Cursor runQuery(String query) {

        AppLogger.log("quertToRun : " + query);
        sqlDB = SQLiteDatabase
                .openDatabase(
                        getDatabasePath("DATABASENEWDFL").getPath(),
                        null, SQLiteDatabase.OPEN_READWRITE);


        return sqlDB.rawQuery(query, null);

    }

    /**
     * Today's date in ddMMMyy, with month names in the default locale.
     */
    String currentDateString() {

        Calendar calendar = Calendar
                .getInstance();

        System.out.println("Current time => "
                + calendar.getTime());

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "ddMMMyy");

        return simpleDateFormat.format(calendar.getTime());

    }

    /**
     * To validate fuel Details
     *
     * @param selectedDate selected date in yyyy-MM-dd format
     */
    String validateDate(String selectedDate) {
        // The current time is formatted to yyyy-MM-dd and parsed back, so both dates are midnight
        // values and the time of day cannot affect the result. Equal dates mean the same day.
        String isDateOk;
        Calendar calendar = Calendar.getInstance();
        System.out.println("Current time => " + calendar.getTime());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDateString = simpleDateFormat.format(calendar.getTime());

        try {

            if (simpleDateFormat.parse(selectedDate).before(simpleDateFormat.parse(currentDateString))) {
                isDateOk = "ok";
            } else if (simpleDateFormat.parse(selectedDate).equals(simpleDateFormat.parse(currentDateString))) {
                isDateOk = "sameDate";
            } else {
                isDateOk = "largeDate";
            }
        } catch (ParseException e) {
            e.printStackTrace();
            isDateOk = "Error in date";
        }
        return isDateOk;
    }

    /**
     * To validate odometer reading against earlier entries
     *
     * @param selectedDate selected date in yyyy-MM-dd format
     */
    String validateOdometerBefore(String selectedDate, String currentOdometer) {

        String isOdometerValueOk;

        Cursor cursor;
        // Returns the highest odometer among rows dated strictly before the entry; the cast makes
        // "10000" sort above "9000". The entered value must be strictly greater, so with an
        // earlier maximum of 12000, an entry of 12000 is rejected. Rows on the same date fall in
        // neither this query nor the later one.
        cursor = runQuery("select * from DFL where " + "fuelfilleddate" + " < date" + "('" + selectedDate +
                "') order by cast(odometerreading as number) desc");

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                String odometervalueDb = cursor
                        .getString(cursor.getColumnIndex("odometerreading"));

                // Both readings must be whole numbers for Integer.valueOf.
                int storedOdometer = Integer.valueOf(odometervalueDb);
                int enteredOdometer = Integer.valueOf(currentOdometer);
                if (enteredOdometer > storedOdometer) {

                    isOdometerValueOk = "ok";

                } else {

                    isOdometerValueOk = "Please enter Odometer value greater than " + storedOdometer;
                }
            } else {
                isOdometerValueOk = "ok";
            }
            cursor.close();
        } else {
            isOdometerValueOk = "ok";
        }
        // The cursor is closed first, then the connection that runQuery opened.
        sqlDB.close();


        return isOdometerValueOk;
    }


    /**
     * To validate odometer reading against later entries
     *
     * @param selectedDate selected date in yyyy-MM-dd format
     */
    String validateOdometerAfter(String selectedDate, String currentOdometer) {

        String isOdometerValueOk;

        Cursor cursor;
        // Returns the lowest odometer among rows dated strictly after the entry. Only a strictly
        // greater entry is rejected: with a later minimum of 15000, an entry of 15000 passes and
        // 15001 fails.
        cursor = runQuery("select * from DFL where " + "fuelfilleddate" + " > date" + "('" + selectedDate +
                "') order by cast(odometerreading as number) asc");

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                String odometervalueDb = cursor
                        .getString(cursor.getColumnIndex("odometerreading"));

                int storedOdometer = Integer.valueOf(odometervalueDb);
                int enteredOdometer = Integer.valueOf(currentOdometer);
                if (enteredOdometer > storedOdometer) {
                    isOdometerValueOk = "Please enter Odometer value less than " + storedOdometer;
                } else {
                    isOdometerValueOk = "ok";
                }
            } else {
                isOdometerValueOk = "ok";
            }
            cursor.close();
        } else {
            isOdometerValueOk = "ok";
        }
        sqlDB.close();


        return isOdometerValueOk;
    }


    // Show the Alert Messages
    void showAlert(String errorMessage) {

        // Uses the same custom_cfpopup layout as the partial-fill info dialog, with the message in
        // the header text. OK only dismisses the dialog, so the form stays open for correction.
        final Dialog dialog = new Dialog(DigitalFuelLogNewEntry.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_cfpopup);
        TextView headerText = (TextView) dialog
                .findViewById(R.id.alertheader);
        headerText.setText(errorMessage);
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        Button btnOk = (Button) dialog.findViewById(R.id.ok);
        Button btnCancel = (Button) dialog.findViewById(R.id.cancel);

        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

}
