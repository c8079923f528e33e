/*
 * Displays a fuel log from a local SQLite table, with economy per fill, total cost, cost per km
 * and an overall average, and also listens for binary frames that arrive over Bluetooth and stores
 * parts of them in preferences. onCreate wires the views, opens FuelDb and, after startDelayMs,
 * sends a first request frame. onResume sets the Bluetooth icon and calls loadFuelLog, which reads
 * the rows in odometer order and hands them to populateLogList to build the row views and running
 * totals. Incoming bytes arrive through onDataReceived, move to the UI thread and reach
 * processResponse, which converts them to a bit string and passes it to handlers that each match
 * on length and first byte. The fields frameBody, receivedCrc and checksumSum are shared by the
 * outgoing frame builders and verifyChecksum, and the static bluetoothButton is shared by every
 * instance.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import java.util.HashMap;

/**
 * Handles the header button clicks itself and implements ResponseListener, so VehicleDataTask
 * delivers raw frames to onDataReceived.
 */
public class DigitalFuelLog2 extends Activity implements View.OnClickListener, VehicleDataTask.ResponseListener {

    /**
     * Static, so it can point at another instance's button. onCreate and onResume assign it from
     * this layout, and onDestroy clears it only while it still belongs to this instance.
     */
    public static Button bluetoothButton;
    public static Integer clickCounter = 0;
    /**
     * The lengths are compared with binaryResponse.length(), in bits, except ackLength,
     * fmFreqLength and fuelDataLength, which are compared with the byte array's length. For
     * example, frameLength 32 is a 4-byte frame. addressBits, offsetValue, sourceBits, checkBits,
     * commandBits, modeBits and volumeBits are byte values packed into outgoing frames, and
     * startDelayMs delays the first request.
     */
    protected int frameLength = 32, fuelStatusLength = 128, mediaDelay = 700,
            scanTimeout = 3000, addressBits = 3, offsetValue = 0,
            fuelBlockLength = 80, commandBits = 0, modeBits = 1, ackLength = 18,
            firstStatusLength = 120, stationListLength = 504,
            fmFreqLength = 24, fmFreqAltLength = 136, volumeBits = 1,
            zeroFlag = 0, fuelDataLength = 20, sourceBits = 1,
            climateLength = 192, mediaLength = 512, lampLength = 112,
            checkBits = 11, startDelayMs = 1000, mediaStatusLength = 120;
    /**
     * Selects which status frame handleStatusFrame looks for. handleConnectFrame and the Bluetooth
     * button (when the manager state is 3) set it to true, and handleDisconnectFrame sets it to
     * false.
     */
    protected boolean connectedFlag = false;
    TextView averageAfeView;
    TextView totalCostView;
    TextView costPerKmView;
    Button infoButton;
    Button infoHeaderButton;
    Button settingsButton;
    LinearLayout addFuelLogLayout;
    ListView fuelLogList;
    /**
     * Holds one map per table row, keyed by column name with string values, in ascending odometer
     * order. populateLogList treats index 0 as the baseline fill.
     */
    ArrayList<HashMap<String, String>> fuelLogRows;
    HashMap<String, String> currentRow;
    SQLiteDatabase database;
    FuelDb fuelLogDatabase;
    /**
     * Container for the inflated row views. Each row is inserted at index 0, so the row with the
     * highest odometer reading ends up on top.
     */
    LinearLayout logItemsLayout;
    ArrayList<String> pendingFrames;
    VehicleWarningHandler frameParser = new VehicleWarningHandler();
    /**
     * Running state for populateLogList. lastOdometer is the first row's reading. previousOdometer
     * is the reading at the last full fill. partialLiters collects litres since that fill, and
     * totalLiters is the sum of all litres. firstOdometer holds the first row's litres, not a
     * reading, and is subtracted from totalLiters in the overall average.
     */
    float lastOdometer = 0f, firstOdometer = 0f, previousOdometer = 0f, partialLiters = 0f, totalLiters = 0f;
    Vibrator vibrator;
    /**
     * Replaced by every refreshBluetoothConnection call and set to null by clearDeviceReference.
     */
    private VehicleDataTask serialReader;
    /**
     * dataFrame, frameBody and receivedCrc are rewritten by each outgoing frame build and by each
     * incoming checksum check, so they only hold the latest value.
     */
    private byte[] dataFrame;
    private String frameBody;
    private String receivedCrc;
    /**
     * Read once in onCreate with a default of "0", and checked by openMenu.
     */
    private String vehicleConfig;
    private Button settingsHeaderButton;
    private String fuelBlock;
    private String fuelDteHex;
    private String fuelPriceHex;
    private String averageFuelEconomy;
    private String ipodData;
    private String usbData;
    private String auxData;
    private String btAudioData;
    private String tunerData;
    private String cdData;
    protected ArrayAdapter<String> logAdapter;
    protected VehicleDataTask.ResponseListener dataListener;
    protected ArrayList<String> logItems;
    protected int stateCode;
    /**
     * Sum used as the frame checksum, both when verifying incoming frames and when building
     * outgoing ones.
     */
    protected int checksumSum;
    private Handler handler;

    /**
     * Waits 300 ms, which gives the slide animation started in onClick time to run before the
     * entry screen opens.
     */
    private void openLogEntry(View v) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent newEntryActivityIntent = new Intent(DigitalFuelLog2.this, DigitalFuelLogNewEntry.class);
                // An id of -1 with edit false opens the entry screen for a new record. Row clicks
                // instead pass the row's _id with edit true.
                newEntryActivityIntent.putExtra("id", -1);
                newEntryActivityIntent.putExtra("edit", false);
                startActivity(newEntryActivityIntent);
            }
        }, 300);
    }

    /**
     * Only 32-bit frames whose first byte matches the string resource two get through, and only
     * after verifyChecksum has passed. The last byte then picks the handler: it must match zero
     * while not connected, or two while connected.
     */
    private void handleStatusFrame(String binaryResponse) {
        // While not connected, only a connect frame is looked for.
        if (!connectedFlag && binaryResponse.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two)) && binaryResponse.length() == frameLength) {
            if (binaryResponse.substring(24, 32).equals(getResources().getString(R.string.zero))) {
                this.handleConnectFrame(binaryResponse);
            }
        } else if (connectedFlag && binaryResponse.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two)) && binaryResponse.length() == frameLength) {
            if (binaryResponse.substring(24, 32).equals(getResources().getString(R.string.two))) {
                this.handleDisconnectFrame(binaryResponse);
            }
        }
    }

    /**
     * Stores raw status frames under preference keys chosen by size. Every check runs, so one
     * frame can be stored under more than one key.
     */
    private void handleStatusPayload(String binaryResponse, byte[] response) {
        // An 18-byte response is converted to bits again and stored. At 144 bits it matches none
        // of the length checks below.
        if (response.length == ackLength) {
            binaryResponse = VehicleHelper.bytesToBinary(response);
            VehicleHelper.putPreference(this, "secondplayvolumestatusmedia", binaryResponse);
        }

        if (binaryResponse.length() == firstStatusLength) {
            VehicleHelper.putPreference(this, "firststatusmedia", binaryResponse);
        }

        if (binaryResponse.length() == stationListLength) {
            VehicleHelper.putPreference(this, "ststionlist", binaryResponse);
        }

        // 32-bit frames whose first byte matches seven set Accessmode to "1" when the last byte
        // matches two, and to "0" when it matches one.
        if (binaryResponse.length() == 32) {
            if (binaryResponse.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.seven)) && binaryResponse.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.two))) {
                VehicleHelper.putPreference(this, "Accessmode", "1");
            }

            if (binaryResponse.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.seven)) && binaryResponse.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.one))) {
                VehicleHelper.putPreference(this, "Accessmode", "0");
            }
        }
    }

    /**
     * Must run last in processResponse, because a disconnect here can finish the activity.
     */
    private void handleFrameParts(String[] byteChunks, String binaryResponse) {
        // A 32-bit frame whose first and last bytes both match four disconnects before the
        // checksum is checked, so that disconnect does not depend on a valid checksum.
        if (binaryResponse.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.four)) && binaryResponse.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.four)) && binaryResponse.length() == frameLength) {
            this.disconnectBluetooth();
        }

        // Connect and disconnect status frames are acted on only when byte 1 matches the computed
        // checksum.
        if (verifyChecksum(byteChunks)) {
            this.handleStatusFrame(binaryResponse);
        }
    }

    /**
     * Treats byte 1 as the received checksum and sums byte 0 with bytes 2 onward as unsigned
     * values, keeping only the low 8 bits, which is the sum mod 256. For example, 200 + 100 = 300
     * is 100101100 in binary, so 00101100 (44) is compared. The comparison is between strings, so
     * it only succeeds when padBinary's output matches the received byte digit for digit. A frame
     * shorter than 2 bytes throws here, and the throw is caught in processResponse.
     */
    private boolean verifyChecksum(String[] byteChunks) {
        this.frameBody = byteChunks[0];
        this.receivedCrc = byteChunks[1];
        this.checksumSum = 0;
        // Starts at index 2 because byte 1 is the checksum itself.
        for (int j = 2; j < byteChunks.length; j++) {
            AppLogger.logDebug("Result Firest Value:::::" + checksumSum);
            checksumSum += Integer.parseInt(byteChunks[j], 2);
            AppLogger.logDebug("Result Value:::::" + checksumSum);
        }

        // Byte 0 is added separately, after the loop.
        checksumSum += Integer.parseInt(frameBody, 2);
        String calculatedCrcStr = VehicleHelper.padBinary(checksumSum);
        AppLogger.logDebug("REceived CRC length::::::" + receivedCrc.length());
        // Only the last 8 bits of the calculated sum are compared
        if (calculatedCrcStr.length() > 8) {
            calculatedCrcStr = calculatedCrcStr.substring(calculatedCrcStr.length() - 8, calculatedCrcStr.length());
            AppLogger.logDebug("REceived CRC String::::::" + receivedCrc + "Calculated CRC String::" + calculatedCrcStr);
        }

        // Case does not matter here, because both strings hold only binary digits.
        return receivedCrc.equalsIgnoreCase(calculatedCrcStr) ? true : false;
    }

    /**
     * Acts only when the third byte matches the string resource one. The toast and the reset of
     * the state and tag happen whatever the manager state is.
     */
    private void handleDisconnectFrame(String binaryResponse) {
        if (binaryResponse.substring(16, 24).equals(getResources().getString(R.string.one))) {
            AppLogger.showToast(this, getString(R.string.disconnestedscorpio));
            BluetoothConnectionManager.connectionState = -1;
            bluetoothButton.setTag("Not Connected");
            // The icon, connectedFlag and the RESULT_OK finish are applied only if the manager
            // still reports state 3 and is disconnected here.
            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                BluetoothConnectionManager.getInstance().disconnect();
                bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
                connectedFlag = false;
                this.setResult(Activity.RESULT_OK);
                this.finish();
            }
        }
    }

    /**
     * Matches content frames by bit length and first byte. More than one branch can fire for the
     * same frame. For example, a 24-byte response is 192 bits, so it is stored under both
     * "climate" and "fmfreq".
     */
    private void handleTypedFrame(String binaryResponse, byte[] response) {
        if (binaryResponse.length() == climateLength) {
            VehicleHelper.putPreference(this, "climate", binaryResponse);
        }

        if (binaryResponse.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.thirteen)) && binaryResponse.length() == mediaLength) {
            frameParser.parseVehicleData(binaryResponse, this);
        }

        // The 24 here is a byte count and the 136 a bit count, so the two checks measure different
        // units.
        if (response.length == fmFreqLength || binaryResponse.length() == fmFreqAltLength) {
            VehicleHelper.putPreference(this, "fmfreq", binaryResponse);
        }

        if (binaryResponse.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.six)) && binaryResponse.length() == fuelBlockLength) {
            frameParser.parseVehicleData(binaryResponse, this);
        }

        if (binaryResponse.length() == lampLength) {
            VehicleHelper.putPreference(this, "lamp", binaryResponse);
        }
    }

    /**
     * Ignores empty responses. It re-enables the Bluetooth button and splits the bit string into
     * 8-character chunks, one per byte, for verifyChecksum. It then runs every handler in a fixed
     * order, and each handler decides for itself whether the frame applies. A frame too short for
     * a handler's substring makes that handler throw, which ends processing of the frame without
     * ending the listener.
     */
    private void processResponse(byte[] response) {
        try {
            if (response.length > 0) {
                // Re-enabled on any non-empty frame.
                bluetoothButton.setClickable(true);
                int index = 0;
                String binaryResponse = VehicleHelper.bytesToBinary(response);

                // Integer division. If the bit string's length were not a multiple of 8, the last
                // substring would throw and be caught below.
                String[] byteChunks = new String[binaryResponse.length() / 8];

                for (int i = 0; i < binaryResponse.length(); i += 8) {
                    byteChunks[index++] = binaryResponse.substring(i, i + 8);
                }

                // The content handlers run before handleFrameParts, so their data is saved before
                // a disconnect frame can finish the activity.
                this.parseFuelEconomy(binaryResponse, response);
                this.handleTypedFrame(binaryResponse, response);
                this.handleStatusPayload(binaryResponse, response);
                this.parseMediaStatus(binaryResponse);

                this.handleFrameParts(byteChunks, binaryResponse);
            }
        } catch (Exception e) {
            // Any exception from the handlers is printed and swallowed, so one malformed frame
            // does not stop later frames.
            e.printStackTrace();
        }
    }

    /**
     * The third byte must match the string resource one. Otherwise connectedFlag stays false and
     * the next qualifying frame is checked again.
     */
    private void handleConnectFrame(String binaryResponse) {
        if (binaryResponse.substring(16, 24).equals(getResources().getString(R.string.one))) {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
            bluetoothButton.setTag("Connected");
            connectedFlag = true;
        }
    }

    /**
     * Handles 20-byte frames whose first byte matches ten. Byte 4 gives the whole part and byte 6
     * the fractional digits of the stored economy string. For example, byte 4 = 00001100 (12) and
     * byte 6 = 00000101 (5) give "12.5". Bytes 8 and 9, read as one 16-bit number, go to
     * iDecimalDTE.
     */
    private void parseFuelEconomy(String binaryResponse, byte[] response) {
        if (response.length == fuelDataLength && binaryResponse.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.ten))) {
            // Bits 32 to 56 are bytes 4, 5 and 6. Byte 5 is skipped below.
            fuelBlock = binaryResponse.substring(32, 56);

            fuelDteHex = fuelBlock.substring(0, 8);
            fuelPriceHex = fuelBlock.substring(16, 24);
            // The fractional byte is written as a plain decimal number with no zero padding.
            averageFuelEconomy = BinaryConverter.binaryToDecimal(fuelDteHex) + "." + BinaryConverter.binaryToDecimal(fuelPriceHex);
            // Bits 64 to 80 span two bytes, so values up to 65535 fit.
            VehicleHelper.putPreference(this, "iDecimalDTE", Integer.toString(BinaryConverter.binaryToDecimal(binaryResponse.substring(64, 80))));
            VehicleHelper.putPreference(this, "mStrFinalaverageFuelEconomy", averageFuelEconomy);
            VehicleHelper.putPreference(this, "fuel", binaryResponse);
        }
    }

    /**
     * Both branches build a fresh VehicleDataTask on the manager's current connectedThread with
     * dataListener, so each call replaces the previous reader reference.
     */
    private void refreshBluetoothConnection() {
        if (serialReader == null) {
            serialReader = new VehicleDataTask(BluetoothConnectionManager.connectedThread, dataListener, this);
        } else {
            serialReader = new VehicleDataTask(BluetoothConnectionManager.connectedThread, dataListener, this);
        }
    }

    /**
     * Handles 120-bit frames whose first byte matches nineteen. Bytes 4, 6, 8, 10, 12 and 14 are
     * each stored under their own key, and the whole frame goes under firststatusmedia. A frame of
     * that length has already been stored under the same key by handleStatusPayload.
     */
    private void parseMediaStatus(String mediaStatus) {
        if (mediaStatus.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.nineteen)) && mediaStatus.length() == mediaStatusLength) {
            // Bits 32 to 40 are byte 4. Each later field starts 16 bits further on, so the odd
            // bytes in between are skipped.
            ipodData = mediaStatus.substring(32, 40);
            VehicleHelper.putPreference(this, "IpodData", ipodData);
            usbData = mediaStatus.substring(48, 56);
            VehicleHelper.putPreference(this, "UsbData", usbData);
            auxData = mediaStatus.substring(64, 72);
            VehicleHelper.putPreference(this, "AuxData", auxData);
            btAudioData = mediaStatus.substring(80, 88);
            VehicleHelper.putPreference(this, "btAudioData", btAudioData);
            tunerData = mediaStatus.substring(96, 104);
            VehicleHelper.putPreference(this, "TunerData", tunerData);
            cdData = mediaStatus.substring(112, 120);
            VehicleHelper.putPreference(this, "CdData", cdData);
            VehicleHelper.putPreference(this, "firststatusmedia", mediaStatus);
        }
    }

    /**
     * Clears both the manager's state and AppState.bluetoothConnected, so onResume later shows the
     * disconnected icon.
     */
    private void disconnectBluetooth() {
        BluetoothConnectionManager.connectionState = -1;
        // Only state 3 triggers an active disconnect. In every case connectionState ends at -1 and
        // the icon is reset.
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            BluetoothConnectionManager.getInstance().disconnect();
        } else {
            BluetoothConnectionManager.connectionState = -1;
        }
        AppLogger.showToast(this, getString(R.string.disconnestedscorpio));
        bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        AppState.bluetoothConnected = false;
    }

    /**
     * When the stored configuration is 00000000, a toast is shown instead of opening Menu with
     * request code 111.
     */
    private void openMenu() {
        if ("00000000".equalsIgnoreCase(vehicleConfig) && vehicleConfig != "0") {
            VehicleDataTask.showToast("Feature Not Available");
        } else {
            Intent menuIntent = new Intent(this, Menu.class);
            startActivityForResult(menuIntent, 111);
        }
    }

    /**
     * Confirmation dialog for wiping the whole table. Cancel only dismisses it.
     */
    void showClearDialog() {
        final Dialog clearDialog = new Dialog(this);
        clearDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        clearDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        clearDialog.setContentView(R.layout.coustomalertdialog);

        TextView header = (TextView) clearDialog.findViewById(R.id.alertheader);
        header.setText("Are you sure want to Delete all records?");
        Window window = clearDialog.getWindow();
        window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        Button clearOk = (Button) clearDialog.findViewById(R.id.ok);
        Button clearCancel = (Button) clearDialog.findViewById(R.id.cancel);

        clearOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the activity's FuelDb, then opens a new writable one on the application
                // context to run deleteAll, and closes that one after the delete.
                fuelLogDatabase.close();
                fuelLogDatabase = new FuelDb(
                        getApplicationContext());
                fuelLogDatabase.openWritable();
                fuelLogDatabase.deleteAll();
                clearDialog.dismiss();

                fuelLogDatabase.close();
                // Reloading the now-empty table hides the header, totals and clear icon and
                // removes the old row views.
                loadFuelLog();
            }
        });
        clearCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clearDialog.dismiss();
            }
        });
        clearDialog.show();
    }

    /**
     * processResponse updates views, so it is posted to the UI thread. The array is captured as
     * final for the Runnable.
     */
    @Override
    public void onDataReceived(final byte[] response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processResponse(response);
            }
        });
    }

    /**
     * Resets the three accumulator preferences to "0" before rebuilding, because populateLogList
     * reads them and adds to them row by row. Without the reset, totals would keep growing on
     * every reload. The table is opened directly by its path, read and closed within this call.
     */
    public void loadFuelLog() {
        VehicleHelper.putPreference(this, "TotalFuelCost", "0");
        VehicleHelper.putPreference(this, "AFEvalues", "0");
        VehicleHelper.putPreference(this, "AFEcount", "0");
        database = SQLiteDatabase
                .openDatabase(
                        getDatabasePath("DATABASENEWDFL").getPath(),
                        null, SQLiteDatabase.OPEN_READWRITE);

        // The cast makes readings sort numerically rather than as text, so "900" comes before
        // "1000". That order is what populateLogList's differences depend on.
        String query = "select * from DFL order by cast(odometerreading as number) asc";
        AppLogger.log("querySTR : " + query);
        Cursor cursor = database.rawQuery(query, null);

        fuelLogRows.clear();

        // Rows exist, so the clear icon, column header and totals strip are shown before the rows
        // are collected.
        if (cursor.moveToFirst()) {
            ((ImageView) findViewById(R.id.clear)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.table_header)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.finalvalues)).setVisibility(View.VISIBLE);
            while (!cursor.isAfterLast()) {
                currentRow = new HashMap<String, String>();
                currentRow
                        .put("_id", cursor.getString(cursor.getColumnIndex("_id")));
                currentRow
                        .put("filledliters", cursor.getString(cursor.getColumnIndex("filledliters")));
                currentRow
                        .put("fuelprice",
                                cursor.getString(cursor.getColumnIndex("fuelprice")));
                currentRow
                        .put("fuelfilleddate",
                                cursor.getString(cursor.getColumnIndex("fuelfilleddate")));
                currentRow
                        .put("odometerreading",
                                cursor.getString(cursor.getColumnIndex("odometerreading")));
                currentRow
                        .put("nooflitersbeforefillng", cursor.getString(cursor
                                .getColumnIndex("nooflitersbeforefillng")));
                currentRow.put("partialFill",
                        cursor.getString(cursor.getColumnIndex("partialFill")));

                fuelLogRows.add(currentRow);
                cursor.moveToNext();
            }
        } else {
            ((LinearLayout) findViewById(R.id.table_header)).setVisibility(View.INVISIBLE);
            ((LinearLayout) findViewById(R.id.finalvalues)).setVisibility(View.INVISIBLE);
            ((ImageView) findViewById(R.id.clear)).setVisibility(View.INVISIBLE);

            // With an empty table, rows left from the previous load are removed here, because
            // populateLogList is not called.
            if (logItemsLayout.getChildCount() != 0) {
                logItemsLayout.removeAllViews();
            }
        }
        cursor.close();
        database.close();
        // populateLogList reads fuelLogRows.get(0) unconditionally, so it must not run on an empty
        // list.
        if (!fuelLogRows.isEmpty()) {
            populateLogList();
        }
    }

    /**
     * Builds one view per row in ascending odometer order. Row 0 is the baseline and shows "-". A
     * partial fill adds its litres to partialLiters and shows "-". A full fill shows (reading −
     * previousOdometer) / (partialLiters + its litres), and row 1 divides by its own litres
     * instead. Example: 1000 km with 40 L, then 1400 km with 30 L full gives 400/30 = 13.33; then
     * 1600 km with 10 L partial shows "-"; then 1900 km with 20 L full gives 500/30 = 16.67. The
     * totals views are overwritten on every row, so they end up showing the last row's values.
     */
    void populateLogList() {
        // totalLiters is reset before every rebuild of the rows.
        totalLiters = 0;
        if (logItemsLayout.getChildCount() != 0) {
            logItemsLayout.removeAllViews();
        }
        for (int i = 0; i < fuelLogRows.size(); i++) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View item = inflater.inflate(
                    R.layout.digitalfuel_loghistory,
                    null);

            float tempFuelFillAmount, odometerReading, tempFuelValue, fuelPrice;
            float totalCost;
            float averageEcoValue = 0.0f;
            int average;
            totalCost = Float.valueOf(VehicleHelper
                    .getPreference(getApplicationContext(),
                            "TotalFuelCost", "0"));
            tempFuelValue = Float.valueOf(VehicleHelper
                    .getPreference(getApplicationContext(),
                            "AFEvalues", "0"));
            average = Integer.parseInt(VehicleHelper.getPreference(
                    getApplicationContext(), "AFEcount", "0"));

            TextView ddefuelfilleddate = (TextView) item
                    .findViewById(R.id.fuelfilleddate);
            TextView ddefuelprice = (TextView) item
                    .findViewById(R.id.fuelprice);
            TextView ddeodometerreading = (TextView) item
                    .findViewById(R.id.odometerreading);
            TextView ddefilledliters = (TextView) item
                    .findViewById(R.id.filledliters);
            TextView ddeavgumperliter = (TextView) item
                    .findViewById(R.id.afevalue1);
            TextView ddenooflitersbeforefillng = (TextView) item
                    .findViewById(R.id.nooflitersbeforefillng);
            TextView ddeItemNo = (TextView) item.findViewById(R.id.itemno);
            LinearLayout rowLayout = (LinearLayout) item.findViewById(R.id.main);

            // prevRow falls back to row 0 on the first pass so that get(i - 1) never runs with -1.
            HashMap<String, String> prevRow = (i != 0) ? fuelLogRows
                    .get(i - 1) : fuelLogRows.get(i);
            HashMap<String, String> currentRow = fuelLogRows.get(i);

            ddeItemNo.setText(currentRow.get("_id"));
            item.setTag(currentRow.get("_id"));
            // The row's odometer reading. A "-" reading counts as 0 km.
            odometerReading = (currentRow.get("odometerreading")
                    .equals("-")) ? 0 : Float.valueOf(currentRow
                    .get("odometerreading"));
            tempFuelFillAmount = (currentRow.get("filledliters").equals("-")) ? 0
                    : Float.valueOf(currentRow
                    .get("filledliters"));
            fuelPrice = (currentRow.get("fuelprice").equals("-")) ? 0
                    : Float.valueOf(currentRow
                    .get("fuelprice"));
            // parsed, but the value is not used
            String litersBeforeFilling = currentRow.get("nooflitersbeforefillng");
            Float.valueOf(litersBeforeFilling.equals("-") ? "0" : litersBeforeFilling);

            SimpleDateFormat storedDateFormat;
            String displayDate = null;
            // Stored dates are yyyy-MM-dd and are shown as day, short month name and two-digit
            // year. If parsing fails, displayDate stays null and the cell is left empty.
            storedDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat format = new SimpleDateFormat("ddMMMyy");
            try {
                displayDate = format.format(storedDateFormat.parse(currentRow
                        .get("fuelfilleddate")));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            ddefuelfilleddate.setText(displayDate);
            ddefuelprice.setText((currentRow.get("fuelprice")));
            ddeodometerreading
                    .setText((currentRow.get("odometerreading")));
            ddefilledliters.setText((currentRow.get("filledliters")));
            VehicleHelper.putPreference(getApplicationContext(), "AFEcount",
                    String.valueOf(average));
            ddeavgumperliter.setText("-");

            String partialFlag = currentRow.get("partialFill");
            // Every row's litres count toward totalLiters, whether the fill was full or partial.
            totalLiters = totalLiters + tempFuelFillAmount;
            // From row 2 on, economy is measured from previousOdometer, which only moves at full
            // fills, so litres from partial fills in between are included.
            if (i > 1) {
                if (partialFlag.equals("TRUE")) {
                    ddeavgumperliter.setText("-");
                    partialLiters = partialLiters + tempFuelFillAmount;
                    averageEcoValue = 0.0f;
                } else {
                    partialLiters = partialLiters + tempFuelFillAmount;
                    averageEcoValue = ((odometerReading - previousOdometer) / partialLiters);

                    if (averageEcoValue == 0) {
                        ddeavgumperliter.setText("-");
                    } else {
                        ddeavgumperliter.setText(String.format("%.2f",
                                averageEcoValue));
                    }
                    rowLayout.setBackgroundColor(Color.TRANSPARENT);
                    partialLiters = 0;
                    previousOdometer = odometerReading;
                }
            } else if (i == 1) {
                // Row 1 computes economy from the baseline reading lastOdometer. If row 1 is a
                // partial fill, its litres carry into partialLiters for the next full fill.
                if (partialFlag.equals("TRUE")) {
                    ddeavgumperliter.setText("-");
                    partialLiters = partialLiters + tempFuelFillAmount;
                    averageEcoValue = 0.0f;
                } else {

                    // Row 1 divides by its own litres only. Zero litres here would give Infinity,
                    // and a zero distance shows "-".
                    averageEcoValue = ((odometerReading - lastOdometer) / tempFuelFillAmount);

                    if (averageEcoValue == 0) {
                        ddeavgumperliter.setText("-");
                    } else {
                        ddeavgumperliter.setText(String.format("%.2f",
                                averageEcoValue));
                    }
                    rowLayout.setBackgroundColor(Color.TRANSPARENT);
                    partialLiters = 0;
                    previousOdometer = odometerReading;
                }
            } else {
                // The first row only sets the baseline. Its litres go into firstOdometer so that
                // the overall average excludes fuel burned before the first reading.
                ddeavgumperliter.setText("-");
                lastOdometer = odometerReading;
                previousOdometer = odometerReading;
                partialLiters = 0;
                // This value is litres, not a reading; it is used in the overall average below.
                firstOdometer = tempFuelFillAmount;
                rowLayout.setBackgroundColor(Color.TRANSPARENT);
                averageEcoValue = 0.0f;
            }
            // Cost accumulates through the TotalFuelCost preference, which loadFuelLog reset to
            // "0", so the running total carries across iterations. Example: 40 L at 100 adds 4000.
            totalCost = totalCost + (tempFuelFillAmount * fuelPrice);
            VehicleHelper.putPreference(getApplicationContext(),
                    "TotalFuelCost", String.valueOf(totalCost));
            totalCostView.setText(String.valueOf(totalCost));
            if (i != 0) {
                averageEcoValue = 0.0f;
            }
            VehicleHelper.putPreference(getApplicationContext(),
                    "AFEvalues", String.valueOf(tempFuelValue + averageEcoValue));
            average = average + 1;
            VehicleHelper.putPreference(getApplicationContext(),
                    "AFEcount", String.valueOf(average));

            // Overall average = distance since the first row / litres after the first fill. With
            // the example rows, (1900 − 1000) / (100 − 40) = 15.00. On row 0 this is 0/0, which is
            // NaN, so " - " is shown.
            float averageAfe = (odometerReading - lastOdometer) / (totalLiters - firstOdometer);
            double averageAfedouble = averageAfe;
            if (!Double.isNaN(averageAfedouble) && !Double.isInfinite(averageAfedouble) && averageAfe != 0.0) {
                averageAfeView.setText(String.format("%.2f", averageAfe));

            } else {
                averageAfeView.setText(" - ");
            }

            String firstOdometerReading = fuelLogRows.get(0).get("odometerreading");
            // Cost per km = all fuel cost so far / distance since the first reading. A reading of
            // "-" counts as 0. On row 0 the distance is 0, which gives NaN or Infinity, so " - "
            // is shown. Example: 10000 / 900 = 11.11.
            float costPerKm = totalCost / (odometerReading - Float.valueOf(firstOdometerReading.equals("-") ? "0" : firstOdometerReading));
            double costPerKmDouble = costPerKm;
            if (!Double.isNaN(costPerKmDouble) && !Double.isInfinite(costPerKmDouble)) {
                costPerKmView.setText(String.format("%.2f", costPerKm));

            } else {
                costPerKmView.setText(" - ");
            }


            // The view's tag holds the row's _id, set above, so the click opens that record for
            // editing.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = v.getTag().toString()
                            .trim();
                    Intent newEntryActivityIntent = new Intent(
                            DigitalFuelLog2.this,
                            DigitalFuelLogNewEntry.class);
                    newEntryActivityIntent.putExtra(
                            "id", id);
                    newEntryActivityIntent
                            .putExtra(
                                    "edit",
                                    true);
                    startActivity(newEntryActivityIntent);
                }
            });
            // A long press asks before deleting the row whose _id is in the tag. The id is copied
            // onto the OK button so the inner listener can read it back.
            item.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    final String idedit = v.getTag()
                            .toString().trim();
                    final Dialog deleteDialog = new Dialog(
                            DigitalFuelLog2.this);
                    deleteDialog
                            .requestWindowFeature(Window.FEATURE_NO_TITLE);
                    deleteDialog
                            .getWindow()
                            .setBackgroundDrawable(
                                    new ColorDrawable(
                                            android.graphics.Color.TRANSPARENT));
                    deleteDialog
                            .setContentView(R.layout.coustomalertdialog);

                    TextView header = (TextView) deleteDialog
                            .findViewById(R.id.alertheader);
                    header.setText("Are you sure you want to delete this item?");
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                    Window window = deleteDialog.getWindow();
                    window.setLayout(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);

                    Button deleteOk = (Button) deleteDialog
                            .findViewById(R.id.ok);
                    // The OK listener reads the id from its own view rather than from the outer
                    // variable.
                    deleteOk.setTag(idedit);
                    Button deleteCancel = (Button) deleteDialog
                            .findViewById(R.id.cancel);

                    deleteOk.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final String idEdit = v.getTag()
                                    .toString().trim();
                            AppLogger.logDebug(idEdit);
                            // Uses a separate FuelDb from the activity's field, and closes it
                            // after reading.
                            FuelDb fuelLogDatabase = new FuelDb(
                                    DigitalFuelLog2.this);
                            fuelLogDatabase.openWritable();
                            fuelLogDatabase.deleteById(idEdit);
                            Cursor cursor = fuelLogDatabase.queryAll();
                            fuelLogRows
                                    .clear();
                            if (cursor
                                    .moveToFirst()) {
                                while (!cursor
                                        .isAfterLast()) {
                                    DigitalFuelLog2.this.currentRow = new HashMap<String, String>();
                                    DigitalFuelLog2.this.currentRow
                                            .put("_id",
                                                    cursor.getString(cursor
                                                            .getColumnIndex("_id")));
                                    DigitalFuelLog2.this.currentRow
                                            .put("fuelfilleddate",
                                                    cursor.getString(cursor
                                                            .getColumnIndex("fuelfilleddate")));
                                    DigitalFuelLog2.this.currentRow
                                            .put("fuelprice",
                                                    cursor.getString(cursor
                                                            .getColumnIndex("fuelprice")));
                                    DigitalFuelLog2.this.currentRow
                                            .put("odometerreading",
                                                    cursor.getString(cursor
                                                            .getColumnIndex("odometerreading")));
                                    DigitalFuelLog2.this.currentRow
                                            .put("filledliters",
                                                    cursor.getString(cursor
                                                            .getColumnIndex("filledliters")));
                                    DigitalFuelLog2.this.currentRow
                                            .put("nooflitersbeforefillng",
                                                    cursor.getString(cursor
                                                            .getColumnIndex("nooflitersbeforefillng")));
                                    DigitalFuelLog2.this.currentRow
                                            .put("partialFill",
                                                    cursor.getString(cursor
                                                            .getColumnIndex("partialFill")));
                                    fuelLogRows
                                            .add(DigitalFuelLog2.this.currentRow);
                                    cursor.moveToNext();
                                }
                            }
                            cursor.close();
                            fuelLogDatabase
                                    .close();
                            deleteDialog.dismiss();
                            // loadFuelLog clears fuelLogRows and reads it again in odometer order,
                            // replacing the rows collected just above, then rebuilds the views and
                            // totals.
                            loadFuelLog();
                        }
                    });
                    deleteCancel.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            deleteDialog.dismiss();
                        }
                    });
                    deleteDialog.show();
                    // Returning true consumes the long press, so the row's normal click does not
                    // also open the editor.
                    return true;
                }
            });
            // Index 0 puts each new row above the earlier ones.
            logItemsLayout.addView(item, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes fuelfilledlayout if it is showing, and only leaves the screen when it
        // is not.
        if (((LinearLayout) findViewById(R.id.fuelfilledlayout)).getVisibility() == View.VISIBLE) {
            ((LinearLayout) findViewById(R.id.fuelfilledlayout)).setVisibility(View.GONE);
        } else {
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();

        }
    }

    @Override
    public void onClick(View v) {
        // Every click goes through VehicleHelper.throttle before being dispatched.
        VehicleHelper.throttle();
        switch (v.getId()) {
            case R.id.info:
                // Sets the return-home flag and RESULT_OK before opening HomeActivity and
                // finishing this screen.
                AppState.setReturnHome(true);
                this.setResult(Activity.RESULT_OK);
                Intent homeCodeChosenActivityIntent = new Intent(this, HomeActivity.class);
                startActivity(homeCodeChosenActivityIntent);
                this.finish();
                break;
            case R.id.settings:
                openMenu();
                break;
            case R.id.addfuellog:
                // The animation starts now, and openLogEntry opens the entry screen 300 ms later.
                v.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.slidew));

                openLogEntry(v);
                break;
            case R.id.clear:
                showClearDialog();
            default:
                break;
        }
    }

    /**
     * Inflates the layout and binds the listeners, opens FuelDb for the activity's lifetime, and
     * creates the first reader. It then schedules a single request frame after startDelayMs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.digitalfuel_log2);
        dataListener = this;
        logItems = new ArrayList<String>();
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        handler = new Handler();
        /*
         * Find digital fuel log view Ids
         */
        infoHeaderButton = (Button) findViewById(R.id.info);
        infoHeaderButton.setOnClickListener(this);
        settingsButton = (Button) findViewById(R.id.settings);
        settingsButton.setOnClickListener(this);
        addFuelLogLayout = (LinearLayout) findViewById(R.id.addfuellog);
        addFuelLogLayout.setOnClickListener(this);
        fuelLogList = (ListView) findViewById(R.id.fuelloglist);
        fuelLogRows = new ArrayList<HashMap<String, String>>();
        pendingFrames = new ArrayList<String>();
        infoButton = (Button) findViewById(R.id.info);
        infoButton.setOnClickListener(this);
        settingsHeaderButton = (Button) findViewById(R.id.settings);
        bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
        bluetoothButton.setOnClickListener(new BluetoothClickListener());
        totalCostView = (TextView) findViewById(R.id.totalcost4fuel);
        averageAfeView = (TextView) findViewById(R.id.average_afe);
        costPerKmView = (TextView) findViewById(R.id.costperkm_txtvw);
        logItemsLayout = (LinearLayout) findViewById(R.id.dfl_item_linearlayout);
        findViewById(R.id.clear).setOnClickListener(this);
        // Opened writable here and closed in onDestroy. The clear dialog swaps this reference for
        // another helper.
        fuelLogDatabase = new FuelDb(this);
        fuelLogDatabase.openWritable();
        vehicleConfig = VehicleHelper.getPreference(this,
                "vehicleconfiguration", "0");
        dataListener = this;
        refreshBluetoothConnection();
        logAdapter = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.coustomalert, R.id.text1, logItems);
        // Runs once, startDelayMs (1000 ms) after creation. It overwrites the shared checksum
        // fields.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // Byte 1 of the outgoing frame is the sum of the other byte values, the same
                // layout verifyChecksum expects on incoming frames. With offsetValue at 0, that is
                // 3 + 1 + 11 = 15.
                checksumSum = Integer.parseInt(VehicleHelper.padBinary(addressBits),
                        2) + Integer.parseInt(VehicleHelper.padBinary(offsetValue)) + Integer.parseInt(
                        VehicleHelper.padBinary(sourceBits), 2) + Integer.parseInt(VehicleHelper.padBinary(checkBits), 2);
                receivedCrc = VehicleHelper.padBinary(checksumSum);
                // Frame layout: addressBits, checksum, sourceBits, 11, each padded to a byte.
                frameBody = VehicleHelper.padBinary(addressBits) + receivedCrc
                        + VehicleHelper.padBinary(sourceBits) + VehicleHelper.padBinary(11);
                dataFrame = VehicleHelper.binaryToBytes(frameBody);
                stateCode = 112;
                if (dataFrame != null) {
                    VehicleHelper.sendRequest(dataFrame, getApplicationContext());
                }
                refreshBluetoothConnection();
            }
        }, startDelayMs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looked up again because the static field may have been reassigned or cleared by another
        // instance while this one was paused.
        bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
        dataListener = this;
        refreshBluetoothConnection();
        // The connected icon needs both the manager state 3 and AppState.bluetoothConnected, which
        // disconnectBluetooth sets to false.
        if (BluetoothConnectionManager.getInstance().getState() == 3 && AppState.bluetoothConnected) {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
        } else {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        }
        refreshBluetoothConnection();
        // Reloading on resume shows entries added, edited or deleted on the entry screen.
        loadFuelLog();
    }

    @Override
    protected void onDestroy() {
        fuelLogDatabase.close();
        // Clears the static field only when it holds this activity's button, so a destroyed
        // activity is not kept reachable through it and a newer instance's button is left alone.
        if (bluetoothButton != null && bluetoothButton.getContext() == this) {
            bluetoothButton = null;
        }
        super.onDestroy();
    }

    /**
     * Shows a disconnect confirmation when the manager state is 3. Otherwise it offers to return
     * to the caller with RESULT_OK.
     */
    public class BluetoothClickListener implements View.OnClickListener {
        @Override
        public void onClick(View experimentView) {
            int mExperimentResourceId = experimentView.getId();

            if (mExperimentResourceId == R.id.bluetooth_settings) {
                // Drops the reader reference before either dialog. Choosing yes in the disconnect
                // dialog creates a new reader.
                clearDeviceReference();
                // Sets connectedFlag to true so that handleStatusFrame looks for a disconnect
                // frame next.
                if (BluetoothConnectionManager.getInstance().getState() == 3) {
                    connectedFlag = true;
                    final Dialog disconnectDialog = new Dialog(DigitalFuelLog2.this);
                    disconnectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    disconnectDialog.getWindow()
                            .setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    disconnectDialog.setContentView(R.layout.coustomalertdialog);

                    TextView header = (TextView) disconnectDialog
                            .findViewById(R.id.alertheader);
                    header.setText("Proceed to Disconnect?");
                    Window window = disconnectDialog.getWindow();
                    window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);

                    Button yesButton = (Button) disconnectDialog
                            .findViewById(R.id.ok);
                    Button noButton = (Button) disconnectDialog
                            .findViewById(R.id.cancel);

                    yesButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Records pending command 3 before sending. This handler changes no
                            // icon or flag itself.
                            AppState.pendingCommand = 3;
                            // Checksum 0 + 1 + 1 = 2 goes in byte 1, giving the 3-byte frame
                            // commandBits, 2, modeBits, volumeBits.
                            checksumSum = Integer.parseInt(VehicleHelper.padBinary(commandBits), 2)
                                    + Integer.parseInt(VehicleHelper.padBinary(modeBits), 2)
                                    + Integer.parseInt(VehicleHelper.padBinary(volumeBits), 2);
                            receivedCrc = VehicleHelper.padBinary(checksumSum);
                            frameBody = VehicleHelper
                                    .padBinary(commandBits)
                                    + receivedCrc
                                    + VehicleHelper.padBinary(modeBits)
                                    + VehicleHelper.padBinary(volumeBits);

                            dataFrame = VehicleHelper.binaryToBytes(frameBody);

                            // Nothing is sent when the bit string could not be converted.
                            if (dataFrame != null) {

                                VehicleHelper.sendRequest(dataFrame, getApplicationContext());
                            }
                            refreshBluetoothConnection();
                            disconnectDialog.dismiss();
                        }
                    });
                    noButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            disconnectDialog.dismiss();
                        }
                    });
                    disconnectDialog.show();
                } else {
                    final Dialog connectDialog = new Dialog(DigitalFuelLog2.this);
                    connectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    connectDialog.getWindow().
                            setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    connectDialog.setContentView(R.layout.coustomalertdialog);

                    TextView header = (TextView) connectDialog
                            .findViewById(R.id.alertheader);
                    header.setText("Please click the bluetooth button from home page. Redirect to home page?");
                    Window window = connectDialog.getWindow();
                    window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);

                    Button yesButton = (Button) connectDialog
                            .findViewById(R.id.ok);
                    Button noButton = (Button) connectDialog
                            .findViewById(R.id.cancel);

                    yesButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Finishes with RESULT_OK. The dialog is dismissed after finish has
                            // been requested.
                            setResult(Activity.RESULT_OK);
                            finish();
                            connectDialog.dismiss();
                        }
                    });
                    noButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            connectDialog.dismiss();
                        }
                    });
                    connectDialog.show();
                }
            }
        }

        /**
         * Only clears the outer activity's reader reference and does not stop any running task.
         */
        private void clearDeviceReference() {
            if (serialReader != null) {
                serialReader = null;
            }
        }
    }
}
