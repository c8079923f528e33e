/*
 * Shows the vehicle information menu, opens the detail screens, and turns the binary Bluetooth
 * messages it receives into stored preferences and connection changes. onDataReceived hands each
 * payload to processPayload on the UI thread. processPayload converts it to a binary string and
 * splits it into 8-digit groups. By length and leading group it saves the fuel, lamp, tire,
 * climate and media sections and applies accessory or normal mode, then checks for a disconnect
 * frame and verifies the checksum before acting on connect or disconnect replies. Outgoing
 * requests are built as a header group, a checksum group and two value groups, and sent through
 * VehicleHelper.sendRequest. A VehicleDataTask with this activity as listener is rebuilt in
 * onCreate, in onResume and after each request, and it is dropped before the tire, lamp and fuel
 * statistics screens open.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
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
 * The Activity shows the vehicle information screens and handles Bluetooth data.
 *
 */
public class VehicleInformation extends Activity implements View.OnClickListener, VehicleDataTask.ResponseListener {

    /**
     * These layouts act as buttons. The tire and lamp layouts are hidden in accessory mode and
     * shown again when a normal-mode message arrives.
     */
    private LinearLayout tiretronicsLayout, climateLayout, lampLayout, fuelStatisticsLayout;
    private Button infoButton, settingsButton;
    protected ArrayList<String> items;
    /**
     * Task that delivers received bytes to connectionListener. createConnectionHandler always
     * replaces it with a new object, and releaseConnectionHandler sets it to null.
     */
    private VehicleDataTask connectionHandler;
    protected Button settingsView;
    protected ArrayAdapter<String> listAdapter;
    protected VehicleDataTask.ResponseListener connectionListener;
    /**
     * Becomes true when the device confirms a connection, or as soon as the disconnect dialog
     * opens while the state is 3. While false, handleStatusMessage accepts only a connect reply;
     * while true, only a disconnect reply.
     */
    protected boolean connected = false;
    /**
     * frameData and crcValue are scratch values shared by the outgoing request builders and
     * verifyChecksum. verifyChecksum overwrites them with the first two groups of every received
     * message.
     */
    private String fuelSegment, vehicleConfiguration, frameData, crcValue;
    /**
     * Most lengths below are counted in bits of the binary body, 8 per byte. fuelMessageLength,
     * fmFreqByteLength and secondVolumeLength are compared with the raw byte count instead, one
     * nibble (4 bits) per received byte.
     */
    int fuelMessageLength = 20;
    /**
     * headerValue, secondValue and thirdValue make up the disconnect request. With a checksum of
     * 0+1+1 = 2 between them, the frame reads header 0, checksum 2, then 1, 1.
     */
    int headerValue = 0;
    int secondValue = 1;
    int thirdValue = 1;
    int zeroValue = 0;
    int sixMessageLength = 80;
    int defaultIndex = 3;
    int spareValue = 0;
    int secondVolumeLength = 18;
    int firstStatusLength = 120;
    int fmFreqByteLength = 24;
    int fmFreqLength = 136;
    int stationListLength = 504;
    int climateLength = 192;
    int spareLength = 700;
    int spareTimeout = 4000;
    int spareFlag = 1;
    int spareCount = 11;
    int delayMillis = 1000;
    int tiretronicsLength = 424;
    int thirteenMessageLength = 512;
    int frameLength = 32;
    int lampLength = 112;
    int mediaStatusLength = 120;

    private String ipodData, usbData, auxData, btAudioData, tunerData, cdData;
    private String fuelByteA, fuelByteB, averageFuelEconomy;
    private Handler handler;
    private LinearLayout dflLayout;
    /**
     * Static, so it refers to the button of the most recently created instance of this screen.
     */
    public static Button bluetoothButton;
    private byte[] payloadBytes;
    /**
     * Holds the most recent sum, from either the disconnect request or verifyChecksum, whichever
     * ran last.
     */
    int checksum;
    Vibrator vibrator;

    /**
     * Creates connection handler.
     */
    private void createConnectionHandler() {

        // Both branches build a new VehicleDataTask from the current connectedThread and
        // connectionListener, so connectionListener must be set first, as onCreate and onResume
        // do.
        if (connectionHandler == null) {
            connectionHandler = new VehicleDataTask(BluetoothConnectionManager.connectedThread, connectionListener,
                    this);
        } else {
            connectionHandler = new VehicleDataTask(BluetoothConnectionManager.connectedThread, connectionListener,
                    this);
        }
    }

    @Override
    public void onClick(View v) {
        // Throttle runs before dispatch for every id, including ids that match no case.
        VehicleHelper.throttle();
        switch (v.getId()) {
        case R.id.dfl_button:
            openDigitalFuelLog(v);
            break;
        case R.id.lamp_button:
            openLampStatus(v);
            break;
        case R.id.tiretronics_button:
            openTiretronics(v);
            break;
        case R.id.fuel_statistics:
            openFuelStatistics(v);
            break;
        case R.id.warnings:
            // The warnings id only drops the connection handler here.
            releaseConnectionHandler();
            break;
        case R.id.settings:
            openMenu();
            break;
        case R.id.info:
            // Goes to HomeActivity and finishes without calling setResult, so the caller gets the
            // default result rather than RESULT_OK.
            startActivity(new Intent(VehicleInformation.this, HomeActivity.class));
            finish();
            break;
        case R.id.bluetooth_settings:
            // Hands RESULT_OK to whichever activity started this one before closing.
            releaseConnectionHandler();
            setResult(RESULT_OK);
            finish();
            break;
        }
    }

    /**
     * Open fuel statistics
     * 
     * @param token
     *            the view
     */
    private void openFuelStatistics(final View token) {
        // The handler is dropped first so that this screen stops being the listener before the
        // next screen starts. The launch runs 300 ms later on the main thread, and unlike tire and
        // lamp it has no state check.
        releaseConnectionHandler();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                token.startAnimation(AnimationUtils.loadAnimation(VehicleInformation.this, R.anim.slidew));
                Intent iFuelStatistics = new Intent(VehicleInformation.this, FuelLevelStatistics.class);
                // Every child uses request code 111. onActivityResult ignores the code and looks
                // only at the result code.
                startActivityForResult(iFuelStatistics, 111);

            }
        }, 300);
    }

    /**
     * Open Tiretronics
     * 
     * @param token
     *            the view
     */
    private void openTiretronics(final View token) {
        releaseConnectionHandler();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Opens TirePressure only while the manager reports state 3, the value onResume
                // shows with the connected icon. Otherwise a toast asks to pair, and the handler
                // stays released until onResume or a new request rebuilds it.
                if (BluetoothConnectionManager.getInstance().getState() == 3) {

                    token.startAnimation(AnimationUtils.loadAnimation(VehicleInformation.this, R.anim.slidew));
                    Intent iTiretronics = new Intent(VehicleInformation.this, TirePressure.class);
                    startActivityForResult(iTiretronics, 111);
                } else {
                    AppLogger.showToast(VehicleInformation.this, getString(R.string.pair_device_warning));

                }
            }
        }, 300);

    }

    /**
     * Open digital fuel log
     * 
     * @param token
     *            the view
     */
    private void openDigitalFuelLog(View token) {
        // Unlike the other screens, the connection handler is kept and the launch is not for a
        // result. DigitalFuelLog2 finishing therefore cannot close this screen through
        // onActivityResult.
        token.startAnimation(AnimationUtils.loadAnimation(VehicleInformation.this, R.anim.slidew));
        Intent iDigitalFuelLog = new Intent(VehicleInformation.this, DigitalFuelLog2.class);
        startActivity(iDigitalFuelLog);
    }

    /**
     * Open lamp status
     * 
     * @param token
     *            the view
     */
    private void openLampStatus(final View token) {
        releaseConnectionHandler();
        new Handler().postDelayed(new Runnable() {

            public void run() {
                // Uses the same state 3 gate as openTiretronics, with the same toast when the gate
                // is not met.
                if (BluetoothConnectionManager.getInstance().getState() == 3) {

                    token.startAnimation(AnimationUtils.loadAnimation(VehicleInformation.this, R.anim.slidew));
                    Intent iAutoWiperAlamp = new Intent(VehicleInformation.this, AutoWiperLampStatus.class);
                    startActivityForResult(iAutoWiperAlamp, 111);
                } else {
                    AppLogger.showToast(VehicleInformation.this, getString(R.string.pair_device_warning));

                }
            }
        }, 300);

    }

    /**
     * Parser that handleVehicleModes uses for the 512-digit type thirteen messages and the
     * 80-digit type six messages, always passing it the whole body.
     */
    VehicleWarningHandler messageParser = new VehicleWarningHandler();

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Any child started for a result that returns RESULT_OK makes this screen finish too, so
        // the closure passes down the stack. returnHome is cleared first.
        if (resultCode == RESULT_OK) {
            try {
                AppState.setReturnHome(false);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Drops the handler before the default back handling closes the screen.
        releaseConnectionHandler();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_info);
        items = new ArrayList<String>();
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        settingsButton = (Button) findViewById(R.id.settings);
        settingsButton.setOnClickListener(this);
        tiretronicsLayout = (LinearLayout) findViewById(R.id.tiretronics_button);
        climateLayout = (LinearLayout) findViewById(R.id.climate_info);
        tiretronicsLayout.setOnClickListener(this);
        climateLayout.setOnClickListener(this);
        lampLayout = (LinearLayout) findViewById(R.id.lamp_button);
        lampLayout.setOnClickListener(this);
        fuelStatisticsLayout = (LinearLayout) findViewById(R.id.fuel_statistics);
        infoButton = (Button) findViewById(R.id.info);
        settingsView = (Button) findViewById(R.id.settings);
        settingsView.getBackground().setAlpha(200);
        dflLayout = (LinearLayout) findViewById(R.id.dfl_button);

        infoButton.setOnClickListener(this);
        fuelStatisticsLayout.setOnClickListener(this);
        dflLayout.setOnClickListener(this);
        // The listener must be set before createConnectionHandler, because the task is built with
        // it.
        connectionListener = this;
        createConnectionHandler();
        handler = new Handler();
        bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
        bluetoothButton.setOnClickListener(new BluetoothButtonListener());
        listAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.coustomalert, R.id.text1, items);
        // Read once here. openMenu compares it with "00000000" to decide whether the menu opens.
        vehicleConfiguration = VehicleHelper.getPreference(VehicleInformation.this, "vehicleconfiguration",
                "0");
        // One second after creation, this sends a request built as group 3, checksum, 1, 31. If
        // padBinary writes the binary digits of its argument, the checksum is 3+0+1+31 = 35. The 0
        // term adds nothing, so this matches what verifyChecksum computes for such a frame: 1+31+3
        // = 35.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                int sum = Integer.parseInt(VehicleHelper.padBinary(3), 2) + Integer.parseInt(VehicleHelper.padBinary(0), 2)
                        + Integer.parseInt(VehicleHelper.padBinary(1), 2) + Integer.parseInt(VehicleHelper.padBinary(31), 2);
                crcValue = VehicleHelper.padBinary(sum);
                frameData = VehicleHelper.padBinary(3) + crcValue + VehicleHelper.padBinary(1) + VehicleHelper.padBinary(31);
                payloadBytes = VehicleHelper.binaryToBytes(frameData);
                // binaryToBytes may return null, in which case nothing is sent, but the handler is
                // still rebuilt.
                if (payloadBytes != null) {
                    VehicleHelper.sendRequest(payloadBytes, getApplicationContext());
                }
                createConnectionHandler();

            }
        }, delayMillis);

        // The tiretronics preference holds the last 424-digit body. Any value other than the
        // default "0" shows the tire button.
        if (!"0".equals(VehicleHelper.getPreference(this, "tiretronics", "0"))) {

            tiretronicsLayout.setVisibility(View.VISIBLE);
        } else {

            tiretronicsLayout.setVisibility(View.GONE);
        }
        // Accessory mode, saved as "1" by handleAccessoryMode, overrides the tire check and hides
        // both the tire and lamp buttons.
        if (VehicleHelper.getPreference(this, "Accessmode", "0").equalsIgnoreCase("1")) {
            tiretronicsLayout.setVisibility(View.GONE);
            lampLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, because the button handlers and child launches set it to null.
        connectionListener = this;
        createConnectionHandler();
        settingsView.getBackground().setAlpha(200);
        try {
            // State 3 sets both the connected icon and the tag. Any other state changes only the
            // icon, so a tag set earlier stays as it was.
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

    /**
     * Open menu screen.
     */
    private void openMenu() {

        // A configuration of eight zero digits blocks the menu with a toast. Any other value,
        // including the default "0", opens Menu for a result.
        if ("00000000".equalsIgnoreCase(vehicleConfiguration) && vehicleConfiguration!="0") {

            VehicleDataTask.showToast("Feature Not Available");

        } else {
            Intent open = new Intent(VehicleInformation.this, Menu.class);
            startActivityForResult(open, 111);

        }
    }

    /**
     * Handles the Bluetooth button. When the state is 3 it asks to confirm a disconnect and sends
     * the request; otherwise it offers to go back to the home page.
     */
    public class BluetoothButtonListener implements View.OnClickListener {

        public void onClick(final View v) {
            switch (v.getId()) {
            case R.id.bluetooth_settings:
                v.startAnimation(AnimationUtils.loadAnimation(VehicleInformation.this, R.anim.slidew));
                // The handler is dropped first, and only the OK path of the disconnect dialog
                // rebuilds it. Cancelling therefore leaves no handler until onResume.
                releaseConnectionHandler();
                final Dialog alertDialog;
                if (BluetoothConnectionManager.getInstance().getState() == 3) {
                    // connected is set when the dialog opens, before the user chooses. From then
                    // on handleStatusMessage takes a disconnect reply instead of a connect reply.
                    connected = true;
                    alertDialog = new Dialog(VehicleInformation.this);
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    alertDialog.setContentView(R.layout.coustomalertdialog);
                    final TextView alertTextHeader = (TextView) alertDialog.findViewById(R.id.alertheader);
                    alertTextHeader.setText("Proceed to Disconnect?");
                    alertTextHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
                    Window window = alertDialog.getWindow();
                    window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);
                    Button ok = (Button) alertDialog.findViewById(R.id.ok);
                    Button no = (Button) alertDialog.findViewById(R.id.cancel);
                    ok.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // pendingCommand is set to 3 before the request 0, checksum, 1, 1 is
                            // built from headerValue, secondValue and thirdValue.
                            AppState.pendingCommand = 3;
                            checksum = Integer.parseInt(VehicleHelper.padBinary(headerValue), 2)
                                    + Integer.parseInt(VehicleHelper.padBinary(secondValue), 2)
                                    + Integer.parseInt(VehicleHelper.padBinary(thirdValue), 2);
                            crcValue = VehicleHelper.padBinary(checksum);
                            frameData = VehicleHelper.padBinary(headerValue) + crcValue + VehicleHelper.padBinary(secondValue)
                                    + VehicleHelper.padBinary(thirdValue);
                            payloadBytes = VehicleHelper.binaryToBytes(frameData);
                            if (payloadBytes != null) {
                                VehicleHelper.sendRequest(payloadBytes, getApplicationContext());
                            }
                            // A fresh handler lets the device's reply reach onDataReceived. There,
                            // handleDisconnect finishes the screen if the reply's third group
                            // equals the resource named one.
                            createConnectionHandler();
                            alertDialog.dismiss();
                        }
                    });
                    no.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else {
                    alertDialog = new Dialog(VehicleInformation.this);
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    alertDialog.setContentView(R.layout.coustomalertdialog);
                    final TextView alertTextHeader = (TextView) alertDialog.findViewById(R.id.alertheader);
                    alertTextHeader.setText("Please click the bluetooth button from home page. Redirect to home page?");
                    alertTextHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
                    Window window = alertDialog.getWindow();
                    window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);
                    Button ok = (Button) alertDialog.findViewById(R.id.ok);
                    Button no = (Button) alertDialog.findViewById(R.id.cancel);
                    ok.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // RESULT_OK is set for the caller before finish; the dialog is
                            // dismissed after the finish request.
                            setResult(RESULT_OK);
                            finish();
                            alertDialog.dismiss();
                        }
                    });
                    no.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }

                break;
            }
        }
    }

    /**
     * Handles Bluetooth Messages.
     * 
     * @param checksumArray
     *            The String array containing Bluetooth data dissected into
     *            parts.
     * @param status
     *            The String received as Bluetooth data.
     */
    private void processFrame(final String[] checksumArray, final String status) {

        // A 32-digit frame whose first and fourth groups both equal the resource named four forces
        // a disconnect, whatever its checksum. connectionState becomes -1; the link is closed if
        // the state is 3, otherwise the screen only closes. This check runs before verifyChecksum.
        if (status.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.four))
                && status.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.four)) && status.length() == frameLength) {
            BluetoothConnectionManager.connectionState = -1;
            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                disconnectBluetooth();
            } else {
                disconnectAndClose();
            }
        }

        // Of all the handling, only connect and disconnect replies depend on a matching checksum.
        if (verifyChecksum(checksumArray)) {

            handleStatusMessage(status);
        }
    }

    /**
     * Handles Bluetooth Messages based on the payload received.
     * 
     * @param bytesReceived
     *            The byte[] received from the device.
     */
    private void processPayload(final byte[] bytesReceived) {

        // Any exception while parsing is printed and the message is dropped. Examples are a body
        // shorter than a substring range or a group that is not binary.
        try {
            if (bytesReceived.length > 0) {

                String body = VehicleHelper.bytesToBinary(bytesReceived);
                // Splits the body into 8-digit groups. A 32-digit body gives four groups: index 0
                // is the type, 1 the checksum, and 2 and 3 the values.
                String[] checksumArray = new String[body.length() / 8];

                int j = 0;
                for (int i = 0; i < body.length(); i = i + 8) {

                    checksumArray[j] = body.substring(i, i + 8);
                    j++;
                }

                // Messages are recognised by length, often together with their first group. One
                // message can match several checks, and each store replaces the previous value
                // under its key.
                if (body.length() == tiretronicsLength) {

                    VehicleHelper.putPreference(this, "tiretronics", body);
                }
                // A fuel message is 20 received bytes with a first group equal to the resource
                // named ten.
                if (bytesReceived.length == fuelMessageLength
                        && body.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.ten))) {

                    // Digits 32 to 56 hold groups 4 to 6. Group 4 gives the whole part of the
                    // average economy and group 6 the part after the point. If binaryToDecimal
                    // reads plain binary, 00001100 and 00000101 give "12.5", while a group 6 value
                    // of 15 would give "12.15".
                    fuelSegment = body.substring(4 * 8, 7 * 8);
                    fuelByteA = fuelSegment.substring(0, 8);
                    fuelByteB = fuelSegment.substring(16, 24);

                    averageFuelEconomy = BinaryConverter.binaryToDecimal(fuelByteA) + "." + BinaryConverter.binaryToDecimal(fuelByteB);
                    // Digits 64 to 80, groups 8 and 9, are read as one 16-digit number. Under the
                    // same reading, 0000000100101100 gives 300.
                    VehicleHelper.putPreference(this, "iDecimalDTE", Integer.toString(BinaryConverter.binaryToDecimal(body.substring(8 * 8, 10 * 8))));
                    VehicleHelper.putPreference(this, "mStrFinalaverageFuelEconomy", averageFuelEconomy);

                    VehicleHelper.putPreference(this, "fuel", body);

                }

                if (body.length() == lampLength) {
                    VehicleHelper.putPreference(this, "lamp", body);
                }

                // Both the accessory and the normal-mode checks look for type seven frames; the
                // fourth group picks the mode, two for accessory and one for normal.
                handleAccessoryMode(body);
                handleVehicleModes(body);

                // These stores run before processFrame, so they happen whether or not the checksum
                // matches.
                storeClimateData(body, bytesReceived);
                storeStatusData(body, bytesReceived);
                processFrame(checksumArray, body);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored Climate section data.
     * 
     * @param body
     *            The String received from the device.
     * @param bytesReceived
     *            The byte[] received from the device.
     */
    private void storeClimateData(final String body, final byte[] bytesReceived) {

        // Starts as the body but is replaced below when the byte count equals secondVolumeLength.
        String binaryBodyInfo = body;

        if (binaryBodyInfo.length() == climateLength) {
            VehicleHelper.putPreference(this, "climate", binaryBodyInfo);

        }
        // A 24-nibble message is 96 bits long; either this byte count or a 136-bit body is stored
        // as fmfreq.
        if (bytesReceived.length == fmFreqByteLength || binaryBodyInfo.length() == fmFreqLength) {

            VehicleHelper.putPreference(this, "fmfreq", binaryBodyInfo);
        }

        // Stores the message converted again from the raw bytes under the
        // secondplayvolumestatusmedia key.
        if (bytesReceived.length == secondVolumeLength) {

            binaryBodyInfo = VehicleHelper.bytesToBinary(bytesReceived);
            VehicleHelper.putPreference(this, "secondplayvolumestatusmedia", binaryBodyInfo);

        }
        // An 18-nibble message is 72 bits long, so the reassignment above cannot make it match 120
        // or 504.
        if (binaryBodyInfo.length() == firstStatusLength) {
            VehicleHelper.putPreference(this, "firststatusmedia", binaryBodyInfo);
        }
        if (binaryBodyInfo.length() == stationListLength) {
            VehicleHelper.putPreference(this, "ststionlist", binaryBodyInfo);
        }
    }

    /**
     * Stored Media section data.
     * 
     * @param body
     *            The String received from the device.
     * @param bytesReceived
     *            The byte[] received from the device.
     */
    private void storeStatusData(final String body, final byte[] bytesReceived) {

        // A media status message has a first group equal to the resource named nineteen and is 120
        // digits long. Groups 4, 6, 8, 10, 12 and 14 each hold one source's status.
        if (body.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.nineteen))
                && body.length() == mediaStatusLength) {

            ipodData = body.substring(4 * 8, 5 * 8);
            VehicleHelper.putPreference(VehicleInformation.this, "IpodData", ipodData);

            usbData = body.substring(6 * 8, 7 * 8);
            VehicleHelper.putPreference(VehicleInformation.this, "UsbData", usbData);

            auxData = body.substring(8 * 8, 9 * 8);
            VehicleHelper.putPreference(VehicleInformation.this, "AuxData", auxData);

            btAudioData = body.substring(10 * 8, 11 * 8);
            VehicleHelper.putPreference(VehicleInformation.this, "btAudioData", btAudioData);

            tunerData = body.substring(12 * 8, 13 * 8);
            VehicleHelper.putPreference(VehicleInformation.this, "TunerData", tunerData);

            cdData = body.substring(14 * 8, 15 * 8);
            VehicleHelper.putPreference(VehicleInformation.this, "CdData", cdData);

            // Also stores the whole body under firststatusmedia, the same key storeClimateData
            // writes for any 120-digit body.
            VehicleHelper.putPreference(this, "firststatusmedia", body);
        }
        // Writes the same value under the same key as storeClimateData for this byte count.
        if (bytesReceived.length == secondVolumeLength) {

            VehicleHelper.putPreference(this, "secondplayvolumestatusmedia", VehicleHelper.bytesToBinary(bytesReceived));
        }
    }

    /**
     * Handles Bluetooth Messages.
     * 
     * @param status
     *            The String received as Bluetooth data.
     */
    private void handleStatusMessage(final String status) {

        // A connect reply is a 32-digit type two frame with a fourth group of zero, and counts
        // only while not connected. A disconnect reply has a fourth group of two and counts only
        // while connected. The handlers then check the third group.
        if (!connected && status.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))
                && status.length() == frameLength
                && status.substring(24, 32).equals(getResources().getString(R.string.zero))) {
            handleConnected(status);
        }

        else if (connected && status.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))
                && status.length() == frameLength
                && status.substring(24, 32).equals(getResources().getString(R.string.two))) {
            
            handleDisconnect(status);

        }
    }

    /**
     * Handles messages received based on Vehicle modes.
     * 
     * @param body
     *            The string received as Bluetooth data.
     */
    private void handleVehicleModes(final String body) {

        // Normal mode is a 32-digit type seven frame with a fourth group equal to the resource
        // named one. It clears Accessmode and shows the tire and lamp buttons again.
        if (body.length() == frameLength && body.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.seven))
                && body.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.one))) {

            VehicleHelper.putPreference(this, "Accessmode", "0");
            tiretronicsLayout.setVisibility(View.VISIBLE);
            lampLayout.setVisibility(View.VISIBLE);
        }
        // Type thirteen messages of 512 digits and type six messages of 80 digits both go to
        // messageParser, with this activity as context.
        if (body.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.thirteen))
                && body.length() == thirteenMessageLength) {

            messageParser.parseVehicleData(body, this);

        }
        if (body.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.six))
                && body.length() == sixMessageLength) {

            messageParser.parseVehicleData(body, this);

        }

    }

    /**
     * Handles messages received based on Accessory mode.
     * 
     * @param body
     *            The string received as Bluetooth data.
     */
    private void handleAccessoryMode(final String body) {

        // setResult is called here without finish, so the caller receives RESULT_OK whenever this
        // screen later closes, unless the result is set again.
        if (body.length() == frameLength && body.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.seven))
                && body.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.two))) {

            setResult(RESULT_OK);
            AppLogger.showToast(VehicleInformation.this, "Accessory mode");
            VehicleHelper.putPreference(this, "Accessmode", "1");
            tiretronicsLayout.setVisibility(View.GONE);
            lampLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Verify CRC received as Bluetooth data received.
     * 
     * @param stringValue
     *            The String array containing Bluetooth data dissected into
     *            parts.
     * @return true if the CRC received match the calculated CRC.
     */
    private boolean verifyChecksum(final String[] stringValue) {

        String calculatedCrc;
        // The type group and the received checksum are taken into the shared fields. The sum
        // covers group 0 and groups 2 onward, skipping the checksum group itself.
        frameData = stringValue[0];
        crcValue = stringValue[1];
        checksum = 0;
        for (int i = 2; i < stringValue.length; i++) {

            AppLogger.log("Result Firest Value:::::" + checksum);
            // parseInt throws on a group that is not binary; processPayload catches the exception
            // and drops the message.
            checksum += Integer.parseInt(stringValue[i], 2);
            AppLogger.log("Result Value:::::" + checksum);

        }
        checksum = checksum + Integer.parseInt(frameData, 2);
        calculatedCrc = VehicleHelper.padBinary(checksum);

        AppLogger.log("REceived CRC length::::::" + crcValue.length());

        // Keeps the low 8 digits, which is the sum modulo 256. A sum of 300 gives 100101100 and is
        // cut to 00101100 (44). Shorter results are compared as padBinary returns them.
        if (calculatedCrc.length() > 8) {
            calculatedCrc = calculatedCrc.substring(calculatedCrc.length() - 8, calculatedCrc.length());
            AppLogger.log("REceived CRC String::::::" + crcValue + "Calculated CRC String::" + calculatedCrc);
        }
        if (crcValue.equalsIgnoreCase(calculatedCrc)) {
            return true;
        }
        return false;
    }

    /**
     * Marks the Bluetooth button as connected when the device confirms the connection.
     */
    private void handleConnected(String data) {
        // Only a third group equal to the resource named one counts as confirmation. Any other
        // value leaves the button and the flag unchanged.
        if (data.substring(16, 24).equals(getResources().getString(R.string.one))) {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
            bluetoothButton.setTag("Connected");
            connected = true;

        }
    }

    /**
     * Notifies the user of the lost connection and closes the screen.
     */
    private void disconnectAndClose() {
        // Used when the state is not 3, so no disconnect call is made. It only marks the state,
        // notifies the user and closes with RESULT_OK.
        BluetoothConnectionManager.connectionState = -1;
        AppLogger.showToast(this, getString(R.string.disconnestedscorpio));
        bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        setResult(RESULT_OK);
        finish();
        // finish only schedules the closing, so this flag is still cleared.
        AppState.bluetoothConnected = false;
    }

    /**
     * Disconnects the Bluetooth connection and closes the screen.
     */
    private void disconnectBluetooth() {
        // Asks the manager to disconnect first, then does the same notify and close steps as
        // disconnectAndClose.
        BluetoothConnectionManager.getInstance().disconnect();
        AppLogger.showToast(this, getString(R.string.disconnestedscorpio));
        bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        setResult(RESULT_OK);
        finish();
        AppState.bluetoothConnected = false;
    }

    /**
     * Handles the disconnect confirmation sent by the device.
     */
    private void handleDisconnect(String data) {
        // Applies the same third-group rule. When the state is not 3, only the tag, the toast and
        // connectionState change, and the screen stays open.
        if (data.substring(16, 24).equals(getResources().getString(R.string.one))) {
            bluetoothButton.setTag("Not Connected");
            AppLogger.showToast(this, getString(R.string.disconnestedscorpio));
            BluetoothConnectionManager.connectionState = -1;
            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                BluetoothConnectionManager.getInstance().disconnect();
                bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
                connected = false;
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Handles Bluetooth Connection Messages.
     * 
     * @param bytes
     *            The byte[] received from the device.
     */
    @Override
    public void onDataReceived(final byte[] bytes) {
       
        // Parsing changes views, so it runs on the UI thread. runOnUiThread runs it at once when
        // already on that thread and posts it otherwise.
        runOnUiThread(new Runnable() {
            public void run() {

                processPayload(bytes);
                
            }
        });
    }

    /**
     * Releases the connection handler.
     */
    private void releaseConnectionHandler() {

        // Only clears this reference; nothing is called on the task here. onResume or the next
        // request builds a new one.
        if (connectionHandler != null) {
            connectionHandler = null;
        }
    }

}
