/*
 * Runs the vehicle controls screen and turns each frame received over Bluetooth into stored
 * preferences and screen state. Frames come in through onDataReceived, which moves to the UI
 * thread and calls parsePacket. parsePacket converts the bytes to binary text, splits it into
 * 8-bit chunks, and passes the text to handlers that match on bit length, received byte count and
 * header chunk, each saving a match under its own preference key. processFrame runs last and
 * handles disconnect and connect status frames. Outgoing frames are built as header, checksum,
 * then payload, and the receiver is recreated after each send. Any child screen that returns
 * RESULT_OK closes this screen too.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BinaryConverter;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;

import java.util.ArrayList;

/**
 * Screen with the audio, climate and settings options. It also parses the frames
 * received over Bluetooth and stores the vehicle data in the preferences.
 */
public class VehicleControls extends Activity implements View.OnClickListener, VehicleDataTask.ResponseListener {

    /**
     * Receives frames for this screen. refreshDataReceiver replaces it with a new VehicleDataTask,
     * and stopDataReceiver only sets it to null.
     */
    private VehicleDataTask dataReceiver;

    protected int retryDelay = 700;

    protected int timeout = 4000;

    /**
     * Static, so it holds the text view from the most recently created instance, which is the one
     * dimClimateText and the frame handlers recolour.
     */
    private static TextView climateStatusText;

    Vibrator vibrator;

    private String vehicleConfiguration;

    private LinearLayout audioControlsLayout;

    protected Button bluetoothButton;

    protected LinearLayout climateStatusLayout;

    /**
     * Chooses which status frame handleBluetoothStatus acts on. A connect frame is only accepted
     * while this is false, and a disconnect frame only while it is true.
     */
    protected boolean connected = false;

    protected Button settingsBackgroundButton;

    /**
     * Passed to every new VehicleDataTask. onCreate and onResume set it to this screen before
     * recreating the receiver.
     */
    protected VehicleDataTask.ResponseListener callbackListener;

    private Handler handler;

    /**
     * Running sum shared by verifyChecksum and the disconnect request. Each one resets or
     * reassigns it before use.
     */
    int checksum;
    int fuelFrameNibbles = 20;
    int disconnectAddress = 0;
    int disconnectCommand = 1;
    int disconnectData = 1;
    int no = 0;
    int i = 3;
    int b1 = 0;
    int version = 1;
    int start = 11;
    int statusRequestDelayMs = 1000;
    /**
     * Every field named FrameBits is compared with the length of the binary text, which is in
     * bits. Every field named FrameNibbles is compared with the received byte count.
     */
    int climateFrameBits = 192;
    int thirteenFrameBits = 512;
    int sixFrameBits = 80;
    int shortFmFrameNibbles = 24;
    int fmFrameBits = 136;
    int volumeFrameNibbles = 18;
    int mediaStatusFrameBits = 120;
    int stationListFrameBits = 504;
    int tireFrameBits = 424;
    int statusFrameBits = 32;
    int songNameFrameBits = 512;
    int fmFreqFrameBits = 136;
    int stationPositionFrameBits = 32;
    int fmFreqFrameNibbles = 34;
    int lampFrameBits = 112;
    int mediaSourcesFrameBits = 120;
    /**
     * Scratch fields shared by verifyChecksum and the outgoing request builders. Each one
     * overwrites them, so their values only hold within a single call.
     */
    private String binaryText;
    private String checksumBits;
    private String ipodData;
    private String usbData;
    private String auxData;
    private String btAudioData;
    private String tunerData;
    private String cdData;
    /**
     * Gets the full frames whose header chunk matches the thirteen resource (512 bits) or the six
     * resource (80 bits).
     */
    VehicleWarningHandler messageParser = new VehicleWarningHandler();

    /**
     * Uses the same half-transparent white that onResume and enableAccessoryMode apply when
     * climate control is unavailable.
     */
    private static void dimClimateText() {
        VehicleControls.climateStatusText.setTextColor(Color.parseColor("#80FFFFFF"));
    }

    /**
     * Opens the audio screen only when the connection manager reports state 3. Otherwise it shows
     * a toast asking the user to pair a device.
     */
    private void openAudioControls(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(VehicleControls.this, R.anim.slidew));
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            startActivityForResult(new Intent(this, AudioControl.class), 111);
        } else {
            AppLogger.showToast(VehicleControls.this, getString(R.string.pair_device_warning));
        }
    }

    /**
     * A 32-bit status frame has four chunks: the header, the checksum, byte 2 (bits 16 to 24) and
     * byte 3 (bits 24 to 32). Byte 3 matching the zero resource means connect, and matching the
     * two resource means disconnect. The connected flag stops the same event from being handled
     * twice in a row.
     */
    private void handleBluetoothStatus(String binaryString) {
        if (!connected
                && binaryString.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))
                && binaryString.length() == statusFrameBits
                && binaryString.substring(24, 32).equals(getResources().getString(R.string.zero))) {
            handleConnect(binaryString);
        } else if(connected
                && binaryString.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))
                && binaryString.length() == statusFrameBits
                && binaryString.substring(24, 32).equals(getResources().getString(R.string.two))) {
            handleDisconnect(binaryString);
        }
    }

    /**
     * Each check below runs on its own, so one frame can match more than one of them.
     */
    private void handleMediaFrame(String binaryString, byte[] data) {
        // A 504-bit frame is stored without any header check.
        if (binaryString.length() == stationListFrameBits) {
            VehicleHelper.putPreference(VehicleControls.this, "ststionlist", binaryString);
        }
        if (binaryString.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.thirteen))
                && binaryString.length() == thirteenFrameBits) {
            messageParser.parseVehicleData(binaryString, this);
        }
        if (binaryString.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.six))
                && binaryString.length() == sixFrameBits) {
            messageParser.parseVehicleData(binaryString, this);
        }

        // shortFmFrameNibbles counts received nibble bytes (24, a 96-bit frame) and fmFrameBits
        // counts bits (136, or 17 bytes). Either one is stored as fmfreq.
        if (data.length == shortFmFrameNibbles || binaryString.length() == fmFrameBits) {
            VehicleHelper.putPreference(VehicleControls.this, "fmfreq", binaryString);
        }
        // updateStationInfo writes the same SongName value for the same frame before this method
        // runs.
        if (binaryString.length() == songNameFrameBits
                && binaryString.substring(0, 8)
                .equals(getResources().getString(R.string.twentythree))) {
            VehicleHelper.putPreference(VehicleControls.this, "SongName", AudioControl.decodeTextBytes(data));
        }
    }

    /**
     * The disconnect check below runs before the checksum is verified. A 32-bit frame whose header
     * and byte 3 both match the four resource therefore ends the session even if its checksum is
     * wrong.
     */
    private void processFrame(String[] chunks, String binaryString) {
        if (binaryString.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.four))
                && binaryString.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.four))
                && binaryString.length() == statusFrameBits) {
            disconnectAndFinish();
        }
        if (verifyChecksum(chunks)) {
            handleBluetoothStatus(binaryString);
        }
    }

    // The first chunk is the header and the second the received checksum; the checksum is
    // the low 8 bits of the sum of the header and all following chunks.
    private boolean verifyChecksum(String[] chunks) {

        // The header and received checksum are stored in the shared fields, not in locals.
        binaryText = chunks[0];
        checksumBits = chunks[1];
        checksum = 0;
        // Starts at index 2 because index 1 is the received checksum, which must not be part of
        // its own sum.
        for (int index = 2; index < chunks.length; index++) {
            checksum = checksum + Integer.parseInt(chunks[index], 2);
        }

        checksum = checksum + Integer.parseInt(binaryText, 2);

        // Example: a header of 3 followed by payload chunks 1 and 31 sums to 35, which is
        // 00100011. A sum of 300 gives nine bits, 100101100, and keeping the last 8 gives
        // 00101100, which is 44, or 300 minus 256.
        String calculatedChecksum = VehicleHelper.padBinary(checksum);
        if(calculatedChecksum.length()>8)
        {
            calculatedChecksum = calculatedChecksum.substring(calculatedChecksum.length() - 8, calculatedChecksum.length());
            AppLogger.log("REceived CRC String::::::"+checksumBits+"Calculated CRC String::"+calculatedChecksum);
        }
        if (checksumBits.equalsIgnoreCase(calculatedChecksum)) {
            return true;
        }
        return false;
    }

    private void openClimateControl() {
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            // Climate control needs three things: connection state 3, a stored vehicle
            // configuration other than all zero bits, and an Accessmode preference other than "1".
            // enableAccessoryMode and enableClimateControls set that preference from status
            // frames.
            if ("00000000".equalsIgnoreCase(vehicleConfiguration) && vehicleConfiguration != "0") {
                VehicleDataTask.showToast("Feature Not Available");
            } else {
                if (!"1".equalsIgnoreCase(VehicleHelper.getPreference(VehicleControls.this, "Accessmode", "0"))) {
                    startActivityForResult(new Intent(VehicleControls.this, ClimateControl.class), 111);
                } else {
                    AppLogger.showToast(VehicleControls.this, "Accessory mode");
                }
            }
        } else {
            AppLogger.showToast(VehicleControls.this, getString(R.string.pair_device_warning));
        }
    }

    /**
     * Runs only when byte 2 matches the one resource. The screen finishes only if a live
     * connection was actually closed.
     */
    private void handleDisconnect(String binaryString) {
        if (binaryString.substring(16, 24).equals(getResources().getString(R.string.one))) {
            bluetoothButton.setTag("Not Connected");
            AppLogger.showToast(VehicleControls.this, getString(R.string.disconnestedscorpio));
            // connectionState is set to 2 first. It becomes -1 only after the connection manager
            // reports state 3 and disconnect is called.
            BluetoothConnectionManager.connectionState = 2;
            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                BluetoothConnectionManager.getInstance().disconnect();
                BluetoothConnectionManager.connectionState = -1;
                bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
                connected = false;
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * A 120-bit frame whose header matches the nineteen resource holds one source byte at each of
     * bytes 4, 6, 8, 10, 12 and 14. Each byte is saved under its own key.
     */
    private void updateMediaStatus(String binaryString, byte[] data) {
        if (binaryString.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.nineteen))
                && binaryString.length() == mediaSourcesFrameBits) {

            ipodData = binaryString.substring(32, 40);
            VehicleHelper.putPreference(VehicleControls.this, "IpodData", ipodData);

            usbData = binaryString.substring(48, 56);
            VehicleHelper.putPreference(VehicleControls.this, "UsbData", usbData);

            auxData = binaryString.substring(64, 72);
            VehicleHelper.putPreference(VehicleControls.this, "AuxData", auxData);

            btAudioData = binaryString.substring(80, 88);
            VehicleHelper.putPreference(VehicleControls.this, "btAudioData", btAudioData);

            tunerData = binaryString.substring(96, 104);
            VehicleHelper.putPreference(VehicleControls.this, "TunerData", tunerData);

            cdData = binaryString.substring(112, 120);
            VehicleHelper.putPreference(VehicleControls.this, "CdData", cdData);

            VehicleHelper.putPreference(VehicleControls.this, "firststatusmedia", binaryString);
        }
        // Compares the received byte count, not the bit length. An 18-byte frame is converted
        // again from the raw bytes and stored as volume status.
        if (data.length == volumeFrameNibbles) {
            final String val = VehicleHelper.bytesToBinary(data);
            VehicleHelper.putPreference(VehicleControls.this, "secondplayvolumestatusmedia", val);

        }
        // mediaStatusFrameBits is also 120, so every 120-bit frame is stored as firststatusmedia,
        // whatever its header.
        if (binaryString.length() == mediaStatusFrameBits) {
            VehicleHelper.putPreference(VehicleControls.this, "firststatusmedia", binaryString);
        }
        if (binaryString.length() == climateFrameBits) {
            VehicleHelper.putPreference(VehicleControls.this, "climate", binaryString);
        }
    }

    /**
     * Every handler runs inside one try block. An exception in one of them, such as substring on a
     * frame shorter than 8 bits, skips the handlers after it and drops the rest of the frame.
     */
    private void parsePacket(byte[] data) {
        try {
            // An empty array is ignored. A length that is not a multiple of 8 makes substring
            // throw in the loop below, and the catch drops that frame.
            if (0 < data.length) {
                String binaryString = VehicleHelper.bytesToBinary(data);

                // split the frame into 8-bit chunks
                String[] chunks = new String[binaryString.length() / 8];
                int index = 0;
                for (int i = 0; i < binaryString.length(); i += 8) {
                    chunks[index] = binaryString.substring(i, i + 8);
                    index++;
                }
                // tireFrameBits is 424 bits, a 53-byte frame, stored whole with no header check.
                if (binaryString.length() == tireFrameBits) {
                    VehicleHelper.putPreference(VehicleControls.this, "tiretronics", binaryString);
                }
                // fuelFrameNibbles counts received nibble bytes (20), while the size fields compared
                // with binaryString count bits, at 4 per nibble byte.
                if (data.length == fuelFrameNibbles
                        && binaryString.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.ten))) {

                    // These are bytes 4 to 6 of the 10-byte frame. The first byte is the whole
                    // part and the third the fraction, joined as decimal text. Example: 12 and 5
                    // give "12.5", and 12 and 50 give "12.50".
                    String economyBits = binaryString.substring(32, 56);

                    String wholePartBits = economyBits.substring(0, 8);
                    String fractionBits = economyBits.substring(16, 24);

                    // Example for the next line: a whole byte of 00001100 and a fraction byte of
                    // 00000101 give 12 and 5, joined as "12.5".
                    int wholeValue = BinaryConverter.binaryToDecimal(wholePartBits);
                    int fractionValue = BinaryConverter.binaryToDecimal(fractionBits);

                    String averageFuelEconomy = wholeValue + "." + fractionValue;

                    // Distance to empty is the unsigned 16-bit value in bytes 8 and 9. Example:
                    // 0000000100100011 is 291.
                    String distanceToEmptyBits = binaryString.substring(64, 80);
                    int distanceToEmpty = BinaryConverter.binaryToDecimal(distanceToEmptyBits);
                    VehicleHelper.putPreference(VehicleControls.this, "iDecimalDTE", Integer.toString(distanceToEmpty));
                    VehicleHelper.putPreference(VehicleControls.this,
                            "mStrFinalaverageFuelEconomy", averageFuelEconomy);
                    VehicleHelper.putPreference(VehicleControls.this, "fuel", binaryString);
                }
                if (binaryString.length() == lampFrameBits) {
                    VehicleHelper.putPreference(VehicleControls.this, "lamp", binaryString);
                }

                // The accessory and climate handlers both read 32-bit frames whose header matches
                // the seven resource, and only one of them matches for a given byte 3.
                // processFrame runs last, so all the data is stored before a disconnect can finish
                // the screen.
                enableAccessoryMode(binaryString);
                enableClimateControls(binaryString);
                updateStationInfo(binaryString, data);
                updateMediaStatus(binaryString, data);
                handleMediaFrame(binaryString, data);
                processFrame(chunks, binaryString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The receiver calls this off the UI thread. Parsing updates views, so it is posted to the UI
     * thread, and frames are handled in the order they arrive.
     */
    @Override
    public void onDataReceived(final byte[] packet) {
        runOnUiThread(new Runnable() {
            public void run() {
                parsePacket(packet);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every child started with request code 111 that returns RESULT_OK closes this screen as
        // well, passing the close back toward the home screen.
        if (resultCode == Activity.RESULT_OK) {
            try {
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onBackPressed() {
        // The receiver field is cleared before the default back handling finishes the activity.
        stopDataReceiver();
        super.onBackPressed();
    }

    public void onClick(View view) {
        // Called before any action, so every click through this listener is passed to
        // VehicleHelper.throttle.
        VehicleHelper.throttle();
        switch (view.getId()) {
            case R.id.settings:
                openSettings();
                break;
            case R.id.climate_status:
                openClimateControl();
                break;
            case R.id.audio_controls:
                openAudioControls(view);
                break;
            case R.id.bluetooth_settings:
                stopDataReceiver();
                // falls through
            case R.id.info:
                // RESULT_OK makes the calling screen's result handling close it too, if it follows
                // the same pattern as onActivityResult here.
                setResult(RESULT_OK);
                VehicleControls.this.finish();
                break;

            default:
                break;
        }
    }

    protected ArrayAdapter<String> listAdapter;

    protected ArrayList<String> listItems;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.vehicle_controls);

        listItems = new ArrayList<String>();
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        Button infoButton = (Button) findViewById(R.id.info);
        infoButton.setOnClickListener(this);

        Button settingsButton = (Button) findViewById(R.id.settings);
        settingsButton.setOnClickListener(this);

        climateStatusLayout = (LinearLayout) findViewById(R.id.climate_status);
        climateStatusLayout.setOnClickListener(this);

        audioControlsLayout = (LinearLayout) findViewById(R.id.audio_controls);
        climateStatusText = (TextView) findViewById(R.id.climate_status_text);
        audioControlsLayout.setOnClickListener(this);

        settingsBackgroundButton = (Button) findViewById(R.id.settings);
        // Alpha 200 out of 255 dims the settings background. onResume applies it again each time
        // the screen returns.
        settingsBackgroundButton.getBackground().setAlpha(200);
        callbackListener = this;
        // The receiver is created before the status request is scheduled, so frames can arrive
        // before that request is sent.
        refreshDataReceiver();
        handler = new Handler();
        infoButton = (Button) findViewById(R.id.info);
        infoButton.setOnClickListener(this);

        bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
        // Gives the Bluetooth button its own listener, replacing this activity as its handler.
        bluetoothButton.setOnClickListener(new BluetoothButtonListener());

        // Read once here and kept for openSettings, openClimateControl and onResume, so later
        // changes to the preference are not seen until the screen is recreated.
        vehicleConfiguration = VehicleHelper.getPreference(VehicleControls.this, "vehicleconfiguration", "0");

        if (vehicleConfiguration != "0") {
            if (vehicleConfiguration.equalsIgnoreCase(getString(R.string.zero))
                    && Integer.parseInt(vehicleConfiguration) == 0) {
                dimClimateText();
            }
        }
        listAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.coustomalert, R.id.text1, listItems);
        // The status request goes out statusRequestDelayMs (1000) ms after creation, and the receiver
        // is recreated after sending.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] packet;

                // With these values the sum is 3 + 0 + 1 + 31 = 35. The frame sent is 3, 35, 1,
                // 31. The 0 appears only in the sum, so verifyChecksum over the sent chunks (3 + 1
                // + 31) gets the same 35.
                int sum = Integer.parseInt(VehicleHelper.padBinary(3), 2)
                        + Integer.parseInt(VehicleHelper.padBinary(0), 2)
                        + Integer.parseInt(VehicleHelper.padBinary(1), 2)
                        + Integer.parseInt(VehicleHelper.padBinary(31), 2);
                checksumBits = VehicleHelper.padBinary(sum);
                binaryText = VehicleHelper.padBinary(3) + checksumBits + VehicleHelper.padBinary(1) + VehicleHelper.padBinary(31);

                // The request is sent only when binaryToBytes returns a packet, and it is skipped
                // when that call returns null.
                packet = VehicleHelper.binaryToBytes(binaryText);
                if (packet != null) {
                    VehicleHelper.sendRequest(packet, getApplicationContext());
                }

                refreshDataReceiver();
            }
        }, statusRequestDelayMs);

    }

    private void openSettings() {
        // Blocks the settings screen when the stored vehicle configuration is all zero bits.
        // Otherwise it opens the menu with the request code that onActivityResult responds to.
        if ("00000000".equalsIgnoreCase(vehicleConfiguration) && vehicleConfiguration != "0") {
            VehicleDataTask.showToast("Feature Not Available");
        } else {
            Intent i = new Intent(this, Menu.class);
            startActivityForResult(i, 111);
        }
    }

    private void disconnectAndFinish() {

        // Sets connectionState to 2 on both branches. The connection manager is only asked to
        // disconnect when it reports state 3.
        BluetoothConnectionManager.connectionState = 2;
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            BluetoothConnectionManager.getInstance().disconnect();
        } else {
            BluetoothConnectionManager.connectionState = 2;
        }

        AppLogger.showToast(VehicleControls.this, getString(R.string.disconnestedscorpio));
        bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        setResult(RESULT_OK);
        VehicleControls.this.finish();
        // The global flag is cleared after finish is requested, so other screens see this session
        // as disconnected.
        AppState.bluetoothConnected = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        settingsBackgroundButton.getBackground().setAlpha(200);
        callbackListener = this;
        refreshDataReceiver();
        // Climate text is dimmed in accessory mode or with an all-zero configuration. Otherwise
        // the layout is enabled and the text shown in the active colour.
        if ("1".equalsIgnoreCase(VehicleHelper.getPreference(VehicleControls.this, "Accessmode", "0"))
                || "00000000".equalsIgnoreCase(vehicleConfiguration)) {
            climateStatusText.setTextColor(Color.parseColor("#80FFFFFF"));
        } else {
            climateStatusLayout.setEnabled(true);
            climateStatusText.setTextColor(Color.parseColor("#32cadb"));
        }
        // The button's look and tag follow the connection manager's state each time the screen
        // resumes, not the connected flag.
        try{
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
            bluetoothButton.setTag("Connected");
        } else {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void handleConnect(String binaryString) {
        if (binaryString.substring(16, 24).equals(getResources().getString(R.string.one))) {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
            bluetoothButton.setTag("Connected");
            connected = true;
        }
    }

    /**
     * Station data. A 136-bit frame is stored as fmfreq here only when exactly 34 bytes were
     * received. handleMediaFrame stores 136-bit frames under the same key without that byte check.
     */
    private void updateStationInfo(String binaryString, byte[] data) {
        if (binaryString.length() == songNameFrameBits
                && binaryString.substring(0, 8)
                .equals(getResources().getString(R.string.twentythree))) {
            VehicleHelper.putPreference(VehicleControls.this, "SongName", AudioControl.decodeTextBytes(data));
        }
        if (binaryString.length() == fmFreqFrameBits && data.length == fmFreqFrameNibbles) {
            VehicleHelper.putPreference(VehicleControls.this, "fmfreq", binaryString);
        }
        if (binaryString.length() == stationPositionFrameBits
                && binaryString.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.twentyone))) {

            // The binary text is rebuilt from the raw bytes, and byte 3 is kept as the station
            // position.
            String val = VehicleHelper.bytesToBinary(data);
            val = val.substring(24, 32);
            VehicleHelper.putPreference(VehicleControls.this, "StationPosition", val);
        }
    }

    // A new receiver is created whether or not one already exists.
    private void refreshDataReceiver() {
        dataReceiver = dataReceiver == null
                ? new VehicleDataTask(BluetoothConnectionManager.connectedThread, callbackListener, this)
                : new VehicleDataTask(BluetoothConnectionManager.connectedThread, callbackListener, this);
    }

    private void stopDataReceiver() {
        if (dataReceiver != null) {
            dataReceiver = null;
        }
    }

    /**
     * A 32-bit status frame whose header matches the seven resource and whose byte 3 matches the
     * one resource leaves accessory mode and enables climate controls.
     */
    private void enableClimateControls(String binaryString) {
        if (binaryString.length() == statusFrameBits && binaryString.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.seven))
                && binaryString.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.one))) {
            climateStatusLayout.setEnabled(true);
            climateStatusText.setTextColor(Color.parseColor("#32cadb"));
            VehicleHelper.putPreference(VehicleControls.this, "Accessmode", "0");
        }
    }

    /**
     * The same status frame with byte 3 matching the two resource turns on accessory mode. The "1"
     * stored here makes openClimateControl refuse to open and onResume dim the climate text.
     */
    private void enableAccessoryMode(String binaryString) {
        if (binaryString.length() == statusFrameBits && binaryString.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.seven))
                && binaryString.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.two))) {
            AppLogger.showToast(VehicleControls.this, "Accessory mode");
            VehicleHelper.putPreference(VehicleControls.this, "Accessmode", "1");
            climateStatusText.setTextColor(Color.parseColor("#80FFFFFF"));
        }

    }

    /**
     * Handles the Bluetooth button. The receiver field is cleared first. If the manager reports
     * state 3, a dialog asks whether to disconnect. Otherwise a dialog offers to go back to the
     * home screen.
     */
    public class BluetoothButtonListener implements View.OnClickListener {
        public void onClick(View view) {
            if (view.getId() == R.id.bluetooth_settings) {
                view.startAnimation(AnimationUtils.loadAnimation(VehicleControls.this, R.anim.slidew));
                stopDataReceiver();
                if (BluetoothConnectionManager.getInstance().getState() == 3) {
                    connected = true;
                    final Dialog alertDialog = new Dialog(VehicleControls.this);
                    // Feature 1 is Window.FEATURE_NO_TITLE, and color 0 makes the dialog window
                    // background transparent.
                    alertDialog.requestWindowFeature(1);
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    alertDialog.setContentView(R.layout.coustomalertdialog);
                    TextView header = (TextView) alertDialog.findViewById(R.id.alertheader);
                    header.setText("Proceed to Disconnect?");
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

                    Window window = alertDialog.getWindow();
                    window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);

                    Button ok = (Button) alertDialog.findViewById(R.id.ok);
                    Button cancel = (Button) alertDialog.findViewById(R.id.cancel);

                    ok.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The connection is not closed here. The device's reply is expected to
                            // come in as a status frame, which handleBluetoothStatus then handles.
                            AppState.pendingCommand = 3;
                            // The disconnect request uses the same layout: disconnectAddress,
                            // checksum, then disconnectCommand and disconnectData. With the field
                            // values the sum is 0 + 1 + 1 = 2, so the frame is 0, 2, 1, 1.
                            checksum = Integer
                                    .parseInt(VehicleHelper.padBinary(disconnectAddress), 2)
                                    + Integer.parseInt(VehicleHelper.padBinary(disconnectCommand), 2)
                                    + Integer
                                    .parseInt(VehicleHelper.padBinary(disconnectData), 2);
                            checksumBits = VehicleHelper.padBinary(checksum);
                            binaryText = VehicleHelper.padBinary(disconnectAddress) + checksumBits
                                    + VehicleHelper.padBinary(disconnectCommand)
                                    + VehicleHelper.padBinary(disconnectData);

                            byte[] packet = VehicleHelper.binaryToBytes(binaryText);
                            if (packet != null) {
                                VehicleHelper.sendRequest(packet, getApplicationContext());
                            }
                            // Only the OK path recreates the receiver. Cancel just closes the
                            // dialog.
                            refreshDataReceiver();
                            alertDialog.dismiss();
                        }
                    });

                    cancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();

                } else {
                    final Dialog alertDialog1 = new Dialog(VehicleControls.this);
                    alertDialog1.requestWindowFeature(1);
                    alertDialog1.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    alertDialog1.setContentView(R.layout.coustomalertdialog);

                    TextView header = (TextView) alertDialog1.findViewById(R.id.alertheader);
                    header.setText("Please click the bluetooth button from home page. Redirect to home page?");
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

                    Window window = alertDialog1.getWindow();
                    window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);

                    Button ok = (Button) alertDialog1.findViewById(R.id.ok);
                    Button cancel = (Button) alertDialog1.findViewById(R.id.cancel);

                    // Finishes with RESULT_OK so the calling screen, which handles results the way
                    // onActivityResult does here, closes too and the user lands on the home
                    // screen.
                    ok.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            setResult(RESULT_OK);
                            VehicleControls.this.finish();
                            alertDialog1.dismiss();
                        }
                    });

                    cancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alertDialog1.dismiss();
                        }
                    });

                    alertDialog1.show();
                }
            }
        }
    }

}
