/*
 * Shows per-tyre pressure and temperature readings on one screen and keeps them current from
 * packets that arrive over the Bluetooth link. On start it fills the views from bit strings cached
 * through VehicleHelper preferences and starts a VehicleDataTask. Its onDataReceived callback
 * hands each packet to processPacket on the main thread. processPacket turns the bytes into a
 * string of '0' and '1' characters and offers it to a chain of handlers, which pick packets by bit
 * length, byte count and leading byte, cache some of them in preferences and repaint the tyre
 * views. The parse methods fill shared string fields that the view-update methods read afterwards,
 * so a parse must run before its matching update, and a RESULT_OK from a child screen closes this
 * one as well.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BinaryConverter;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;
import com.zalderio.mahindra.xuv500.views.PopupView;

import java.util.ArrayList;

public class TirePressure extends Activity implements OnClickListener,
        VehicleDataTask.ResponseListener {
    Vibrator vibrator;
    int frameLength;
    /**
     * Tyre status icons that refreshTireIndicators, checkTireWarnings and updateTireWarnings
     * switch between the tick drawable and the warning drawable.
     */
    ImageView frontLeftTick;
    ImageView rearLeftTick;
    ImageView rearRightTick;
    ImageView frontRightTick;
    ImageView spareTick;
    /**
     * Listener given to every new VehicleDataTask; it is set to this activity in onCreate before
     * the first startDataTask, and again in onResume before the task is rebuilt.
     */
    private VehicleDataTask.ResponseListener resultListener;
    protected Button bluetoothButton;
    private Button settingsButton, settingsButtonView, infoButton;
    private LinearLayout optimumFrontLayout;
    private TextView frontLeftPressureView, frontLeftTempView,
            frontRightPressureView, frontRightTempView, rearLeftPressureView,
            rearLeftTempView, rearRightPressureView, rearRightTempView,
            sparePressureView, spareTempView;
    /**
     * Raw 32-bit slots cut from a tyre frame, their 15-bit integer fields, and the dotted readings
     * built from them; parseTireData and parseClimatePayload write these, and the update methods
     * read them to fill the views.
     */
    private String tireFrame, rearLeftStatus, spareFlagData, rearRightStatus,
            frontLeftData, frontLeftPressure, frontRightData,
            frontRightPressure, rearLeftReading, rearLeftPressureText,
            rearRightData, rearRightPressureText, spareData, rearRightPacket,
            rearRightFlagData, backRightData, backRightPressureText,
            spareData2, spareAltPressure, tempPacket, tempPacketSub,
            rearLeftReading2, rearRightReading, backRightReading,
            spareTempText;
    /**
     * Each of these holds bits 24 to 31 of a slot, the part written after the dot in a reading.
     */
    private String frontLeftStatus, rearLeftStatusText, rearRightStatusText,
            spareStatusText, rearRightStatusFlag, backRightStatusText,
            spareAltStatus;
    /**
     * Bit 0 of a slot, apart from rearLeftTempText, which is the dotted reading of the slot at
     * offset 232.
     */
    private String frontLeftFlag, rearLeftFlag, frontRightUnitFlag,
            rearRightUnitFlag, backRightUnitFlag, spareUnitFlag,
            rearLeftTempText;
    private String frontRightStatus, frontLeftReading, frontRightReading;
    /**
     * Receiver that closes this screen on a "finish_activity" broadcast; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver finishReceiver;
    /**
     * Replaced by a fresh VehicleDataTask on every startDataTask call.
     */
    private VehicleDataTask dataTask;
    private Handler uiHandler;
    /**
     * Chooses which branch handleConnectionPacket takes. It is set true by a connect packet, or by
     * the Bluetooth button when the manager reports state 3, and set false by a disconnect packet.
     */
    protected boolean connected = false;
    /**
     * Decimal parses of the three tyre preference strings in onCreate, used only to decide whether
     * checkTireWarnings runs.
     */
    protected int lowPressure, highPressure, highTemp;
    /**
     * First and third bytes of the four-byte field at bit 32 in a 20-byte packet; they become the
     * two halves of a dotted value.
     */
    private String dteByteA, dteByteB;
    protected ArrayAdapter<String> listAdapter;
    protected ArrayList<String> dataList;
    private ImageView frontLeftImage, frontRightImage, rearLeftImage,
            rearRightImage, backImage;
    /**
     * highTyrePressure and lowTyrePressure are read one character per tyre by
     * refreshTireIndicators and checkTireWarnings, vehicleConfig is checked by openMenu, and
     * checksumValue is the checksum byte of the delayed start-up request.
     */
    private String highTyrePressure, lowTyrePressure, highTyreTemp,
            vehicleConfig, checksumValue;
    /**
     * Bit 0 of the second slot, taken by parseClimatePayload. It stays null until such a frame
     * arrives; showCelsiusTemps and handleUnitPacket test it with "1".equalsIgnoreCase, which
     * accepts null.
     */
    private String unitFlag;
    /**
     * Bytes of the most recently built outgoing frame; it stays null when binaryToBytes returns
     * null, and the send is then skipped.
     */
    private byte[] outgoingBytes;
    /**
     * Single bytes cut from a 120-bit media packet by handleMediaPacket and mirrored into
     * preferences.
     */
    private String tunerData, cdData, usbData, btAudioData;
    /**
     * Bit string of the delayed start-up request; menuPayload and menuPayloadCrc are the frame and
     * checksum byte sent after the disconnect dialog is confirmed.
     */
    private String checksumPayload;
    private String menuPayloadCrc, menuPayload;
    private String ipodData;
    private String btAudioSrc;

    /**
     * Receives 80-bit frames with the R.string.six header and 512-bit frames with the
     * R.string.thirteen header; handleTyrePacket rereads the tyre preferences right after calling
     * it.
     */
    VehicleWarningHandler packetParser = new VehicleWarningHandler();

    /**
     * tenPacketLength, statusPacketLength, unitPacketLength and eighteenValue are compared with
     * packetData.length, a byte count. The other lengths below are compared with
     * frameBits.length(), a bit count, so a 10-byte packet matches unitPacketLength while a 40-bit
     * string matches accessPacketLength.
     */
    int tenPacketLength = 20;
    /**
     * zeroValue, oneValue and twoValue are the non-checksum bytes of the frame sent after the
     * disconnect dialog; threeValue, zeroAlt, oneValue and the literal 8 are those of the start-up
     * request.
     */
    int zeroValue = 0;
    int oneValue = 1;
    int twoValue = 1;
    /**
     * Checksum sums for the two outgoing frames: the first byte plus every byte after the checksum
     * position.
     */
    int accumulatedSum, menuSum;
    int zeroAlt = 0;
    int threeValue = 3;
    int zeroSpare = 0;
    int statusPacketLength = 24;
    int framePacketLength = 136;
    int climatePacketLength = 80;
    int accessPacketLength = 40;
    int unitPacketLength = 10;
    int oneSpare = 1;
    int climateFrameLength = 192;
    int elevenValue = 11;
    int eighteenValue = 18;
    int listPacketLength = 120;
    int stationListLength = 504;
    int mediaPacketLength = 120;
    int lampPacketLength = 112;
    /**
     * Multiplier for the start-up delay, so postDelayed waits 1 * 1000 = 1000 ms.
     */
    int thousandValue = 1000;
    int tireFrameLength = 424;
    int highFrameLength = 512;
    int hexPacketLength = 32;

    /**
     * Handles the Bluetooth button. When the connection manager reports state 3, it asks before
     * sending a frame and restarting the data task; otherwise it offers to close this screen and
     * return home.
     */
    public class BluetoothButtonListener implements OnClickListener {
        /**
         * Only clears the field; startDataTask builds a new task whether or not the field is null.
         */
        private void resetTask() {
            if (dataTask != null) {
                dataTask = null;
            }
        }

        @Override
        public void onClick(View v) {
            // Only the bluetooth_settings id is handled, so a click on any other view does nothing
            // here.
            switch (v.getId()) {
                case R.id.bluetooth_settings:
                    Animation animation = AnimationUtils.loadAnimation(
                            TirePressure.this, R.anim.slidew);
                    v.startAnimation(animation);
                    resetTask();
                    // Setting connected here, before the dialog, sends later connection packets
                    // down the disconnect path of handleConnectionPacket even if the dialog is
                    // cancelled.
                    if (BluetoothConnectionManager.getInstance().getState() == 3) {
                        connected = true;
                        final Dialog alert = new Dialog(TirePressure.this);
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alert.getWindow().setBackgroundDrawable(
                                new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        alert.setContentView(R.layout.coustomalertdialog);
                        TextView alertHeader = (TextView) alert.findViewById(R.id.alertheader);
                        alertHeader.setText("Proceed to Disconnect?");
                        alertHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                        Window dialogWindow = alert.getWindow();
                        dialogWindow.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        dialogWindow.setGravity(Gravity.CENTER);

                        Button okBtn = (Button) alert.findViewById(R.id.ok);
                        Button cancelBtn = (Button) alert.findViewById(R.id.cancel);
                        okBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The shared pendingCommand is set before the frame goes out, so
                                // other code reading it sees the new value while the reply is
                                // awaited.
                                AppState.pendingCommand = 3;

                                // Worked numbers: zeroValue 0 + oneValue 1 + twoValue 1 gives 2.
                                // The frame is then bytes 0, 2, 1, 1, with the checksum second,
                                // which is the layout isValidChecksum expects on incoming packets.
                                menuSum = Integer.parseInt(VehicleHelper.padBinary(zeroValue),2) + Integer.parseInt(VehicleHelper.padBinary(oneValue),2) + Integer.parseInt(VehicleHelper.padBinary(twoValue),2);
                                menuPayloadCrc = VehicleHelper.padBinary(menuSum);
                                menuPayload = VehicleHelper.padBinary(zeroValue)+menuPayloadCrc+VehicleHelper.padBinary(oneValue)+VehicleHelper.padBinary(twoValue);
                                // binaryToBytes may return null, and then nothing is sent,
                                // although the data task is still restarted.
                                outgoingBytes =  VehicleHelper.binaryToBytes(menuPayload);
                                if(outgoingBytes!=null)
                                    VehicleHelper.sendRequest(outgoingBytes, getApplicationContext());
                                // A fresh task is started after the send so that a listener is
                                // running for the reply.
                                startDataTask();
                                alert.dismiss();

                            }
                        });
                        cancelBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });

                        alert.show();
                        break;
                    } else {
                        final Dialog alert = new Dialog(TirePressure.this);
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alert.getWindow().setBackgroundDrawable(
                                new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        alert.setContentView(R.layout.coustomalertdialog);
                        TextView alertHeader = (TextView) alert.findViewById(R.id.alertheader);
                        alertHeader.setText(
                                "Please click the bluetooth button from home page. Redirect to home page?");
                        alertHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                        Window dialogWindow = alert.getWindow();
                        dialogWindow.setLayout(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        dialogWindow.setGravity(Gravity.CENTER);

                        Button okBtn = (Button) alert.findViewById(R.id.ok);
                        Button cancelBtn = (Button) alert.findViewById(R.id.cancel);
                        okBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same exit sequence used elsewhere in this class: flag a return
                                // home, report RESULT_OK, then finish.
                                AppState.setReturnHome(true);
                                setResult(RESULT_OK);
                                finish();
                                alert.dismiss();

                            }
                        });
                        cancelBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });

                        alert.show();
                        break;
                    }
            }

        }
    }

    /**
     * Splits the cached tyre frame into eight 32-bit slots that start 40 bits apart at offsets 32
     * to 312, plus one at 392. The frame must be at least 424 characters long or substring throws.
     * Within a slot, bit 0 is a flag, bits 1 to 15 are the integer part and bits 24 to 31 are the
     * part after the dot.
     */
    private void parseTireData() {

        frontLeftData = tireFrame.substring(32, 64);
        frontLeftPressure = frontLeftData.substring(1, 16);
        frontLeftFlag = frontLeftData.substring(0, 1);
        frontLeftStatus = frontLeftData.substring(24, 32);
        frontRightData = tireFrame.substring(72, 104);
        frontRightPressure = frontRightData.substring(1, 16);
        frontRightUnitFlag = frontRightData.substring(0, 1);
        frontRightStatus = frontRightData.substring(24, 32);
        // rearLeftReading2 first holds the raw slot and is overwritten with the formatted reading
        // below. Its two fields must be cut out before that overwrite.
        rearLeftReading2 = tireFrame.substring(112, 144);
        rearLeftPressureText = rearLeftReading2.substring(1, 16);
        rearLeftFlag = rearLeftReading2.substring(0, 1);
        rearLeftStatusText = rearLeftReading2.substring(24, 32);
        rearRightData = tireFrame.substring(152, 184);
        rearRightPressureText = rearRightData.substring(1, 16);
        rearRightUnitFlag = rearRightData.substring(0, 1);
        rearRightStatusText = rearRightData.substring(24, 32);
        spareData = tireFrame.substring(192, 224);
        spareFlagData = spareData.substring(1, 16);
        rearLeftStatus = spareData.substring(0, 1);
        spareStatusText = spareData.substring(24, 32);
        rearRightPacket = tireFrame.substring(232, 264);
        rearRightFlagData = rearRightPacket.substring(1, 16);
        rearRightStatus = rearRightPacket.substring(0, 1);
        rearRightStatusFlag = rearRightPacket.substring(24, 32);
        backRightData = tireFrame.substring(272, 304);
        backRightPressureText = backRightData.substring(1, 16);
        backRightUnitFlag = backRightData.substring(0, 1);
        backRightStatusText = backRightData.substring(24, 32);
        spareData2 = tireFrame.substring(312, 344);
        spareAltPressure = spareData2.substring(1, 16);
        spareUnitFlag = spareData2.substring(0, 1);
        spareAltStatus = spareData2.substring(24, 32);
        tempPacket = tireFrame.substring(392, 424);
        tempPacketSub = tempPacket.substring(1, 16);

        // The decimal values are joined with a dot, so an integer field that converts to 30 and a
        // fraction byte that converts to 5 show as "30.5".
        frontLeftReading = BinaryConverter.binaryToDecimal(frontLeftPressure) + "."
                + BinaryConverter.binaryToDecimal(frontLeftStatus);
        frontRightReading = BinaryConverter.binaryToDecimal(frontRightPressure) + "."
                + BinaryConverter.binaryToDecimal(frontRightStatus);
        rearLeftReading2 = BinaryConverter.binaryToDecimal(rearLeftPressureText) + "."
                + BinaryConverter.binaryToDecimal(rearLeftStatusText);
        rearRightReading = BinaryConverter.binaryToDecimal(rearRightPressureText) + "."
                + BinaryConverter.binaryToDecimal(rearRightStatusText);
        rearLeftReading = BinaryConverter.binaryToDecimal(spareFlagData) + "."
                + BinaryConverter.binaryToDecimal(spareStatusText);
        rearLeftTempText = BinaryConverter.binaryToDecimal(rearRightFlagData) + "."
                + BinaryConverter.binaryToDecimal(rearRightStatusFlag);
        backRightReading = BinaryConverter.binaryToDecimal(backRightPressureText) + "."
                + BinaryConverter.binaryToDecimal(backRightStatusText);
        spareTempText = BinaryConverter.binaryToDecimal(spareAltPressure) + "."
                + BinaryConverter.binaryToDecimal(spareAltStatus);
        // Must follow the parse, because the update reads the flag bits and readings set above.
        updateTirePressureViews();
    }

    /**
     * The slots at offsets 32, 112, 192 and 272 feed the front-left, front-right, rear-left and
     * rear-right pressure views in that order. The flag fields it tests are set only by
     * parseTireData, so this must not run before that method.
     */
    private void updateTirePressureViews() {
        if (frontLeftFlag.equals(getResources().getString(R.string.oneClimateInfo))) {
            frontLeftPressureView
                    .setText("" + frontLeftReading + "");
        } else {
            frontLeftPressureView.setText(""	  + frontLeftReading + "");
        }
        if (rearLeftFlag.equals(getResources().getString(R.string.oneClimateInfo))) {

            frontRightPressureView.setText(""
                    + rearLeftReading2 + "");
        } else {

            frontRightPressureView
                    .setText("" + rearLeftReading2 + "");
        }
        if (rearLeftStatus.equals(getResources().getString(R.string.oneClimateInfo))) {
            rearLeftPressureView
                    .setText("" + rearLeftReading + "");
        } else {
            rearLeftPressureView
                    .setText("" + rearLeftReading + "");
        }
        if (backRightUnitFlag.equals(getResources().getString(R.string.oneClimateInfo))) {

            rearRightPressureView.setText(""
                    + backRightReading + "");
        } else {
            rearRightPressureView.setText(""
                    + backRightReading + "");
        }
        // Temperatures come from the remaining slots and are written after the pressures.
        updateTempViews();
    }

    /**
     * rearLeftTempView gets the reading from the slot at offset 232 and rearRightTempView the one
     * at offset 312. The suffix depends only on the stored unit value: anything other than the
     * zeroClimateInfo string, compared without case, gives the Fahrenheit suffix.
     */
    private void updateRearTempViews(String tyre) {

        if (rearRightStatus.equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {
            if (!tyre.equalsIgnoreCase(getString(R.string.zeroClimateInfo))) {
                rearLeftTempView.setText("" + rearLeftTempText
                        + "" + getResources().getString(R.string.degree_faren));
            } else {
                rearLeftTempView.setText("" + rearLeftTempText
                        + "" + getResources().getString(R.string.degree_celcius));

            }
        } else {
            if (!tyre.equalsIgnoreCase(getString(R.string.zeroClimateInfo))) {
                rearLeftTempView.setText("" + rearLeftTempText
                        + "" + getResources().getString(R.string.degree_faren));
            } else {
                rearLeftTempView.setText("" + rearLeftTempText
                        + "" + getResources().getString(R.string.degree_celcius));

            }

        }

        if (spareUnitFlag.equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {

            if (!tyre.equalsIgnoreCase(getString(R.string.zeroClimateInfo))) {
                rearRightTempView.setText("" + spareTempText
                        + "" + getResources().getString(R.string.degree_faren));
            } else {
                rearRightTempView.setText("" + spareTempText
                        + "" + getResources().getString(R.string.degree_celcius));
            }
        } else {
            if (!tyre.equalsIgnoreCase(getString(R.string.zeroClimateInfo))) {
                rearRightTempView.setText("" + spareTempText
                        + "" + getResources().getString(R.string.degree_faren));
            } else {
                rearRightTempView.setText("" + spareTempText
                        + "" + getResources().getString(R.string.degree_celcius));
            }
        }
    }

    /**
     * Receives single characters from checkTireWarnings in high/low pairs: character 1 for rear
     * left, character 2 for rear right and character 0 for the spare. A tyre shows the tick only
     * when neither character of its pair matches oneClimateInfo.
     */
    private void updateTireWarnings(String rearLeftPressureTxt,
                                    String rearLeftStatusFlag, String rearRightPressureTxt,
                                    String rearRightStatusFlag, String spareTyrePressure,
                                    String spareTyreStatus) {
        if (!rearLeftPressureTxt.equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))
                && !rearLeftStatusFlag.equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {
            rearLeftTick
                    .setImageResource(R.drawable.tiretonics_tick);
            rearLeftImage.setImageResource(R.drawable.leftpressurenormal);
        } else {
            rearLeftTick
                    .setImageResource(R.drawable.tyretronicswarning);
            rearLeftImage
                    .setImageResource(R.drawable.leftpressurewarning);
            // Each flagged tyre sends its own payload to the wearable through AppController, so
            // every call with a flagged tyre sends it again.
            AppController.getAppInstance().sendPayloadToWear("/xuv_500_wear_tire_pressure_warning", "back_left_door_open_tire_pressure".getBytes());
        }

        if (!rearRightPressureTxt.equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))
                && !rearRightStatusFlag.equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {
            rearRightTick
                    .setImageResource(R.drawable.tiretonics_tick);
            rearRightImage
                    .setImageResource(R.drawable.rightpressurenormal);
        } else {
            rearRightTick.setImageResource(R.drawable.tyretronicswarning);
            rearRightImage
                    .setImageResource(R.drawable.rightpressurewarning);
            AppController.getAppInstance().sendPayloadToWear("/xuv_500_wear_tire_pressure_warning", "back_right_tire_pressure".getBytes());
        }

        if (!spareTyrePressure.equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))
                && !spareTyreStatus.equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {
            spareTick.setImageResource(R.drawable.tiretonics_tick);
            backImage.setImageResource(R.drawable.backpressurenormal);
        } else {
            spareTick.setImageResource(R.drawable.tyretronicswarning);
            backImage.setImageResource(R.drawable.backpressurewarning);
            AppController.getAppInstance().sendPayloadToWear("/xuv_500_wear_tire_pressure_warning", "spare_tire_pressure".getBytes());

        }
    }

    /**
     * Handles several packet kinds independently, so one packet can match more than one of these
     * checks.
     */
    private void handleMediaPacket(String frameBits, byte[] packetData) {

        if (frameBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.six)) && frameBits.length() == climatePacketLength) {
            packetParser.parseVehicleData(frameBits, this);
        }
        // A 24-byte packet or a 136-bit string is stored whole as a preference.
        if (packetData.length == statusPacketLength || frameBits.length() == framePacketLength) {

            VehicleHelper
                    .putPreference(this, "", frameBits);
        }
        // For a 120-bit packet with the R.string.nineteen header, every other byte from bit 32 to
        // 112 is stored under its own preference key, and then the whole string is stored too.
        if (frameBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.nineteen)) && frameBits.length() == mediaPacketLength) {
            ipodData = frameBits.substring(32, 40);
            VehicleHelper.putPreference(this,
                    "IpodData", ipodData);
            usbData = frameBits.substring(48, 56);
            VehicleHelper.putPreference(this,
                    "UsbData", usbData);
            btAudioSrc = frameBits.substring(64, 72);
            VehicleHelper.putPreference(this,
                    "", btAudioSrc);
            btAudioData = frameBits.substring(80, 88);
            VehicleHelper.putPreference(this, "btAudioData",
                    btAudioData);
            tunerData = frameBits.substring(96, 104);
            VehicleHelper.putPreference(this,
                    "TunerData", tunerData);
            cdData = frameBits.substring(112, 120);
            VehicleHelper
                    .putPreference(this, "CdData", cdData);
            VehicleHelper.putPreference(this,
                    "firststatusmedia", frameBits);

        }
        // A 112-bit packet is cached whole under "lamp".
        if (frameBits.length() == lampPacketLength) {
            VehicleHelper.putPreference(this, "lamp",
                    frameBits);
        }
    }

    /**
     * A 10-byte packet or a 40-bit string carries a unit byte at bits 32 to 39. Matching
     * R.string.zero stores "unitt" as "0" and shows Celsius; any other byte stores "1", shows
     * Fahrenheit and also sets "unitk" to "1". The stored "unitt" value later chooses the suffix
     * in the temperature update methods.
     */
    private void handleUnitPacket(byte[] packetData, String frameBits) {

        if (packetData.length == unitPacketLength || frameBits.length() == accessPacketLength) {
            String unitFlagPayload = frameBits.substring(32, 40);
            if (unitFlagPayload.equals(getString(R.string.zero))) {
                if (unitFlagPayload.equalsIgnoreCase(getString(R.string.zero))) {
                    VehicleHelper.putPreference(this, "unitt", "0");
                    showCelsiusTemps();
                }
            } else {
                VehicleHelper.putPreference(this, "unitt", "1");
                if ("1".equalsIgnoreCase(unitFlag)) {
                    rearLeftTempView.setText(""
                            + rearLeftTempText
                            + ""
                            + getResources().getString(
                            R.string.degree_faren));
                    frontLeftTempView.setText(""
                            + frontRightReading
                            + ""
                            + getResources().getString(
                            R.string.degree_faren));
                    rearRightTempView.setText(""
                            + spareTempText
                            + ""
                            + getResources().getString(
                            R.string.degree_faren));
                    frontRightTempView.setText(""
                            + rearRightReading
                            + ""
                            + getResources().getString(
                            R.string.degree_faren));
                } else {
                    frontLeftTempView.setText(""
                            + frontRightReading
                            + ""
                            + getResources().getString(
                            R.string.degree_faren));
                    rearRightTempView.setText(""
                            + spareTempText
                            + ""
                            + getResources().getString(
                            R.string.degree_faren));
                    rearLeftTempView.setText(""
                            + rearLeftTempText
                            + ""
                            + getResources().getString(
                            R.string.degree_faren));
                    frontRightTempView.setText(""
                            + rearRightReading
                            + ""
                            + getResources().getString(
                            R.string.degree_faren));
                }
                // "unitk" is written only on this branch; the Celsius branch leaves it unchanged.
                VehicleHelper.putPreference(this, "unitk", "1");
            }
        }
    }

    /**
     * Runs last in processPacket. The disconnect check calls finish() but does not return, so the
     * checksum test still runs on the same packet.
     */
    private void handleStatusPacket(String[] packetParts, String frameBits) {

        // A 32-bit packet whose first and fourth bytes both match R.string.four ends the
        // connection and leaves the screen.
        if (frameBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.four)) && frameBits.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.four)) && frameBits.length() == hexPacketLength) {
            disconnectDevice();
        }
        // Every packet reaches the checksum test. A packet shorter than two bytes makes
        // packetParts[1] throw, which the catch in processPacket absorbs.
        if (isValidChecksum(packetParts)) {
            handleConnectionPacket(frameBits);
        }
    }

    /**
     * Writes the current readings into the four temperature views with the Celsius suffix. The
     * front-left view gets the slot at offset 72, front right offset 152, rear left offset 232 and
     * rear right offset 312.
     */
    private void showCelsiusTemps() {
        if ("1".equalsIgnoreCase(unitFlag)) {
            frontLeftTempView.setText("" + frontRightReading + ""
                    + getResources().getString(R.string.degree_celcius));
            rearRightTempView.setText("" + spareTempText + ""
                    + getResources().getString(R.string.degree_celcius));
            rearLeftTempView.setText("" + rearLeftTempText + ""
                    + getResources().getString(R.string.degree_celcius));
            frontRightTempView.setText(""
                    + rearRightReading + ""
                    + getResources().getString(R.string.degree_celcius));
        } else {
            frontLeftTempView.setText("" + frontRightReading + ""
                    + getResources().getString(R.string.degree_celcius));
            rearRightTempView.setText("" + spareTempText + ""
                    + getResources().getString(R.string.degree_celcius));
            rearLeftTempView.setText("" + rearLeftTempText + ""
                    + getResources().getString(R.string.degree_celcius));
            frontRightTempView.setText(""
                    + rearRightReading + ""
                    + getResources().getString(R.string.degree_celcius));
        }
    }

    /**
     * Entry point for every received packet. It builds the bit string and byte groups once and
     * passes them through the handlers in a fixed order.
     */
    private void processPacket(byte[] packetData) {
        try {
            // An empty packet is ignored.
            if (packetData.length > 0) {

                String frameBits = VehicleHelper
                        .bytesToBinary(packetData);
                // Split the bit string into 8-bit groups
                String[] packetParts = new String[frameBits
                        .length() / 8];
                int j = 0;
                // With eight characters per byte from bytesToBinary, a 4-byte packet gives 32 bits
                // and four groups.
                for (int i = 0; i < frameBits.length(); i = i + 8) {
                    packetParts[j] = frameBits.substring(i, i + 8);
                    j++;
                }

                // A 20-byte packet whose first byte matches R.string.ten carries a dotted value
                // built from the first and third bytes at bit 32, and a 16-bit value at bits 64 to
                // 79.
                if (packetData.length == tenPacketLength && frameBits
                        .substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.ten))) {
                    String primaryPacket = frameBits.substring(32, 56);
                    dteByteA = primaryPacket.substring(0, 8);
                    dteByteB = primaryPacket.substring(16, 24);
                    // For example, bytes that convert to 12 and 4 are stored as "12.4".
                    String mStrFinalaverageFuelEconomy = BinaryConverter
                            .binaryToDecimal(dteByteA)
                            + "."
                            + BinaryConverter.binaryToDecimal(dteByteB);
                    String iDecimalDTE = frameBits.substring(64,
                            80);
                    VehicleHelper.putPreference(this, "iDecimalDTE",
                            Integer.toString((BinaryConverter.binaryToDecimal(iDecimalDTE))));
                    VehicleHelper.putPreference(this, "mStrFinalaverageFuelEconomy",
                            mStrFinalaverageFuelEconomy);
                    // The "fuel" preference is written with null each time this packet arrives.
                    VehicleHelper.putPreference(this, "fuel", null);
                }

                // finish() called by a handler only schedules the close, so the handlers after it
                // still run on the same packet.
                handleAccessModeOn(frameBits);
                handleAccessModeOff(frameBits);
                handleTyrePacket(frameBits);
                handleClimatePacket(frameBits, packetData);
                handleUnitPacket(packetData, frameBits);
                handleMediaPacket(frameBits, packetData);
                handleStatusPacket(packetParts, frameBits);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite its name, this handler takes 424-bit tyre frames and repaints pressures and
     * temperatures from them, and it also caches several other packet sizes.
     */
    private void handleClimatePacket(String frameBits, byte[] packetData) {
        // A 424-bit frame is parsed unless the whole string equals the zeroClimateInfo string.
        if (!frameBits.equals(getResources().getString(R.string.zeroClimateInfo))) {
            if (frameBits.length() == tireFrameLength) {
                parseClimatePayload(frameBits);
                updateClimateTempViews();
            }
        }

        // A 192-bit packet is cached whole under "climate".
        if (frameBits.length() == climateFrameLength) {
            VehicleHelper.putPreference(this, "climate",
                    frameBits);
        }

        // An 18-byte packet is converted to bits again and cached for the media screens.
        if (packetData.length == eighteenValue) {
            String volumeFrameBits = VehicleHelper
                    .bytesToBinary(packetData);
            VehicleHelper
                    .putPreference(this, "secondplayvolumestatusmedia", volumeFrameBits);
        }
        // Every 120-bit packet is cached here whatever its header. handleMediaPacket runs
        // afterwards and writes the same key for 120-bit packets with the R.string.nineteen
        // header.
        if (frameBits.length() == listPacketLength) {
            VehicleHelper.putPreference(this, "firststatusmedia",
                    frameBits);
        }
        // A 504-bit packet is cached whole as the station list.
        if (frameBits.length() == stationListLength) {
            VehicleHelper.putPreference(this, "ststionlist",
                    frameBits);
        }
    }

    /**
     * A 32-bit packet with a R.string.seven first byte and a R.string.one fourth byte clears the
     * stored accessory-mode flag.
     */
    private void handleAccessModeOff(String frameBits) {
        if (frameBits.length() == 32 && frameBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.seven)) && frameBits.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.one))) {
            VehicleHelper
                    .putPreference(this, "Accessmode", "0");
        }
    }

    /**
     * A 512-bit frame with the R.string.thirteen header is parsed, and then the three tyre
     * preferences are reread so that the icons reflect what the parser stored. Unlike
     * checkTireWarnings, this path sends nothing to the wearable.
     */
    private void handleTyrePacket(String frameBits) {
        if (frameBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.thirteen)) && frameBits.length() == highFrameLength) {
            packetParser.parseVehicleData(frameBits, this);
            highTyrePressure = VehicleHelper.getPreference(this, "hightyrepress", "0");
            highTyreTemp = VehicleHelper.getPreference(this, "HighTyreTemp", "0");
            lowTyrePressure = VehicleHelper.getPreference(this, "lowtyrepress", "0");
            refreshTireIndicators();
        }
    }

    /**
     * The same header with a R.string.two fourth byte stores accessory mode as "1" and leaves the
     * screen. onResume checks that flag again, so this screen closes on return while it stays "1".
     */
    private void handleAccessModeOn(String frameBits) {
        if (frameBits.length() == 32 && frameBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.seven)) && frameBits.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.two))) {
            AppLogger.showToast(this, "Accessory mode");
            VehicleHelper.putPreference(this, "Accessmode", "1");
            AppState.setReturnHome(true);
            setResult(RESULT_OK);
            finish();


        }
    }

    /**
     * Reads one character per tyre from both preference strings: 4 for front left, 3 for front
     * right, 1 for rear left, 2 for rear right and 0 for the spare. Both strings need at least
     * five characters or charAt throws. A tyre shows a warning when either its high or its low
     * character matches oneClimateInfo, so a match at index 3 of the high string alone flags only
     * front right.
     */
    private void refreshTireIndicators() {
        String tyrePressure1 = String.valueOf(highTyrePressure.charAt(4));
        String tyrePressure2 = String.valueOf(lowTyrePressure.charAt(4));

        String tyrePressure3 = String.valueOf(highTyrePressure.charAt(3));
        String tyrePressure4 = String.valueOf(lowTyrePressure.charAt(3));

        String tyrePressure5 = String.valueOf(highTyrePressure.charAt(1));
        String tyrePressure6 = String.valueOf(lowTyrePressure.charAt(1));

        String tyrePressure7 = String.valueOf(highTyrePressure.charAt(2));
        String tyrePressure8 = String.valueOf(lowTyrePressure.charAt(2));

        String tyrePressure9 = String.valueOf(highTyrePressure.charAt(0));
        String tyrePressure10 = String.valueOf(lowTyrePressure.charAt(0));

        if (tyrePressure1
                .equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))
                || tyrePressure2
                .equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {
            frontLeftTick
                    .setImageResource(R.drawable.tyretronicswarning);
            frontLeftImage
                    .setImageResource(R.drawable.leftpressurewarning);
        } else {
            frontLeftTick.setImageResource(R.drawable.tiretonics_tick);

            frontLeftImage.setImageResource(R.drawable.leftpressurenormal);

        }
        if (tyrePressure3
                .equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))
                || tyrePressure4
                .equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {

            frontRightTick
                    .setImageResource(R.drawable.tyretronicswarning);
            frontRightImage
                    .setImageResource(R.drawable.rightpressurewarning);
        } else {
            frontRightTick.setImageResource(R.drawable.tiretonics_tick);
            frontRightImage
                    .setImageResource(R.drawable.rightpressurenormal);
        }

        if (tyrePressure5
                .equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))
                || tyrePressure6
                .equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {

            rearLeftTick
                    .setImageResource(R.drawable.tyretronicswarning);
            rearLeftImage
                    .setImageResource(R.drawable.leftpressurewarning);
        } else {
            rearLeftTick.setImageResource(R.drawable.tiretonics_tick);
            rearLeftImage.setImageResource(R.drawable.leftpressurenormal);
        }

        if (tyrePressure7
                .equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))
                || tyrePressure8
                .equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {

            rearRightTick
                    .setImageResource(R.drawable.tyretronicswarning);
            rearRightImage
                    .setImageResource(R.drawable.rightpressurewarning);
        } else {
            rearRightTick.setImageResource(R.drawable.tiretonics_tick);
            rearRightImage
                    .setImageResource(R.drawable.rightpressurenormal);
        }

        if (tyrePressure9
                .equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))
                || tyrePressure10
                .equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {
            spareTick.setImageResource(R.drawable.tyretronicswarning);
            backImage.setImageResource(R.drawable.backpressurewarning);
        } else {
            spareTick.setImageResource(R.drawable.tiretonics_tick);
            backImage.setImageResource(R.drawable.backpressurenormal);
        }

    }

    /**
     * Uses the same character-to-tyre mapping and five-character precondition as
     * refreshTireIndicators. It handles the two front tyres itself and also sends a wearable
     * payload for each flagged one. The rear and spare pairs go to updateTireWarnings, which sends
     * its own payloads.
     */
    private void checkTireWarnings() {
        String tyrePressure1 = String.valueOf(highTyrePressure.charAt(4));
        String tyrePressure2 = String.valueOf(lowTyrePressure.charAt(4));

        String tyrePressure3 = String.valueOf(highTyrePressure.charAt(3));
        String tyrePressure4 = String.valueOf(lowTyrePressure.charAt(3));

        String tyrePressure5 = String.valueOf(highTyrePressure.charAt(1));
        String tyrePressure6 = String.valueOf(lowTyrePressure.charAt(1));

        String tyrePressure7 = String.valueOf(highTyrePressure.charAt(2));
        String tyrePressure8 = String.valueOf(lowTyrePressure.charAt(2));

        String tyrePressure9 = String.valueOf(highTyrePressure.charAt(0));
        String tyrePressure10 = String.valueOf(lowTyrePressure.charAt(0));

        if (tyrePressure1
                .equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))
                || tyrePressure2
                .equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {

            frontLeftTick
                    .setImageResource(R.drawable.tyretronicswarning);
            frontLeftImage
                    .setImageResource(R.drawable.leftpressurewarning);
            AppController.getAppInstance().sendPayloadToWear("/xuv_500_wear_tire_pressure_warning", "front_left_tire_pressure".getBytes());
        } else {
            frontLeftTick.setImageResource(R.drawable.tiretonics_tick);
            frontLeftImage.setImageResource(R.drawable.leftpressurenormal);

        }
        if (tyrePressure3
                .equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))
                || tyrePressure4
                .equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {

            frontRightTick
                    .setImageResource(R.drawable.tyretronicswarning);
            frontRightImage
                    .setImageResource(R.drawable.rightpressurewarning);
            AppController.getAppInstance().sendPayloadToWear("/xuv_500_wear_tire_pressure_warning", "front_right_tire_pressure".getBytes());
        } else {
            frontRightTick.setImageResource(R.drawable.tiretonics_tick);
            frontRightImage
                    .setImageResource(R.drawable.rightpressurenormal);
        }

        updateTireWarnings(tyrePressure5, tyrePressure6, tyrePressure7,
                tyrePressure8, tyrePressure9, tyrePressure10);

    }

    /**
     * Sets up the views and listeners, registers the finish receiver, starts the first data task,
     * and shows cached warnings and readings. It then schedules the start-up request for one
     * second later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tirepressure);
        dataList = new ArrayList<String>();
        vibrator = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        vehicleConfig = VehicleHelper.getPreference(this,
                "vehicleconfiguration", "0");

        settingsButtonView = (Button) findViewById(R.id.settings);
        settingsButtonView.setOnClickListener(this);

        uiHandler = new Handler();
        bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
        frontLeftTick = (ImageView) findViewById(R.id.front_left_tick);
        frontRightTick = (ImageView) findViewById(R.id.front_right_tick);
        rearLeftTick = (ImageView) findViewById(R.id.rear_left_tick);
        rearRightTick = (ImageView) findViewById(R.id.rear_right_tick);
        spareTick = (ImageView) findViewById(R.id.spare_tick);
        frontLeftImage = (ImageView) findViewById(R.id.frontleft);
        frontRightImage = (ImageView) findViewById(R.id.frontright);
        rearLeftImage = (ImageView) findViewById(R.id.backleft);
        rearRightImage = (ImageView) findViewById(R.id.backright);
        backImage = (ImageView) findViewById(R.id.backdoor);
        optimumFrontLayout = (LinearLayout) findViewById(R.id.optimum_front_tire_pressure);
        optimumFrontLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				new PopupView(
						getApplicationContext(), R.layout.popup_photo_full,
						optimumFrontLayout, "", null);
            }
        });
        settingsButton = (Button) findViewById(R.id.settings);
        // Alpha 200 out of 255 makes the settings background slightly transparent; onResume
        // applies it again.
        settingsButton.getBackground().setAlpha(200);
        bluetoothButton.setOnClickListener(new BluetoothButtonListener());
        infoButton = (Button) findViewById(R.id.info);
        infoButton.setOnClickListener(this);
        uiHandler = new Handler();
        bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
        bluetoothButton.setOnClickListener(new BluetoothButtonListener());
        resultListener = this;
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(
                        "finish_activity")) {
                    TirePressure.this.finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter("finish_activity");
        // Must stay paired with the unregisterReceiver call in onDestroy. Unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        registerReceiver(finishReceiver, filter);
        startDataTask();
        listAdapter = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.coustomalert, R.id.text1, dataList);

        frontLeftPressureView = (TextView) findViewById(R.id.front_left_pressure);
        frontLeftTempView = (TextView) findViewById(R.id.front_left_temp);
        frontRightPressureView = (TextView) findViewById(R.id.front_right_pressure);
        frontRightTempView = (TextView) findViewById(R.id.front_right_temp);
        rearLeftPressureView = (TextView) findViewById(R.id.rear_left_pressure);
        rearLeftTempView = (TextView) findViewById(R.id.rear_left_temp);
        rearRightPressureView = (TextView) findViewById(R.id.rear_right_pressure);
        rearRightTempView = (TextView) findViewById(R.id.rear_right_temp);
        sparePressureView = (TextView) findViewById(R.id.spare_pressure);
        spareTempView = (TextView) findViewById(R.id.spare_temp);
        highTyrePressure = VehicleHelper.getPreference(this,
                "hightyrepress", "0");
        lowTyrePressure = VehicleHelper.getPreference(this,
                "lowtyrepress", "0");
        highTyreTemp = VehicleHelper.getPreference(this, "HighTyreTemp",
                "0");

        // These parse as decimal integers, so a stored "00010" becomes 10, and a non-numeric
        // string throws NumberFormatException here. Any string with a digit other than 0 gives at
        // least 1 and triggers the warning pass, while the default "0" skips it.
        highPressure = Integer.parseInt(highTyrePressure);
        lowPressure = Integer.parseInt(lowTyrePressure);
        highTemp = Integer.parseInt(highTyreTemp);

        if (highPressure >= 1 || lowPressure >= 1 || highTemp >= 1) {
            checkTireWarnings();
        }
        // The cached 424-bit tyre frame lets readings appear before any packet arrives. Without
        // one, every reading shows "--".
        tireFrame = VehicleHelper.getPreference(this, "tiretronics", null);
        if (tireFrame != null) {
            parseTireData();
        } else {
            frontLeftPressureView.setText("--");
            frontRightPressureView.setText("--");
            rearLeftPressureView.setText("--");
            rearRightPressureView.setText("--");

            frontLeftTempView.setText("--");
            frontRightTempView.setText("--");
            rearLeftTempView.setText("--");
            rearRightTempView.setText("--");
            sparePressureView.setText("--");
            spareTempView.setText("--");
        }

        // Sends the initial request packet one second after start
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Worked numbers: 3 + 0 + 1 + 8 gives 12, so the request bytes are 3, 12, 1, 8 in
                // the same checksum-second layout that isValidChecksum checks.
                accumulatedSum = Integer.parseInt(VehicleHelper.padBinary(threeValue), 2) + Integer.parseInt(VehicleHelper.padBinary(zeroAlt)) + Integer.parseInt(VehicleHelper.padBinary(oneValue), 2) + Integer.parseInt(VehicleHelper.padBinary(8), 2);
                checksumValue = VehicleHelper.padBinary(accumulatedSum);
                checksumPayload = VehicleHelper.padBinary(threeValue) + checksumValue + VehicleHelper.padBinary(oneValue) + VehicleHelper.padBinary(8);
                outgoingBytes = VehicleHelper.binaryToBytes(checksumPayload);
                // Records the 424-bit tyre frame size as the expected frame length before the
                // request goes out.
                frameLength = tireFrameLength;
                if (outgoingBytes != null) {
                    VehicleHelper.sendRequest(outgoingBytes, getApplicationContext());
                }
                // A fresh data task is started after the request so that the response is received.
                startDataTask();
            }
        }, 1 * thousandValue);
    }

    /**
     * Any child returning RESULT_OK, whatever its requestCode, closes this screen with RESULT_OK
     * too, so a return home passes back through each screen in turn.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                setResult(RESULT_OK);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports a cancel, so the caller can tell a back press apart from the RESULT_OK exits used
     * for going home.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
    }

    /**
     * The info button leaves with RESULT_OK after flagging a return home, and the settings button
     * opens the menu.
     */
    @Override
    public void onClick(View v) {
        VehicleHelper.throttle();
        switch (v.getId()) {
            case R.id.info:
                AppState.setReturnHome(true);
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.settings:
                openMenu();

                break;
        }

    }

    /**
     * A vehicle configuration of "00000000" blocks the menu with a toast. Otherwise Menu opens
     * with request code 111, and its result comes back through onActivityResult.
     */
    private void openMenu() {
        if ("00000000".equalsIgnoreCase(vehicleConfig) && vehicleConfig != "0") {
            VehicleDataTask.showToast("Feature Not Available");
        } else {
            Intent m = new Intent(TirePressure.this, Menu.class);
            startActivityForResult(m, 111);
        }
    }

    /**
     * Restores the listener and starts a new data task each time the screen comes forward. It then
     * applies the stored accessory-mode flag and sets the Bluetooth icon from the manager's state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resultListener = this;
        startDataTask();
        settingsButton.getBackground().setAlpha(200);
        if ("1".equalsIgnoreCase(VehicleHelper.getPreference(this, "Accessmode",
                "0"))) {
            AppLogger.showToast(this, "Accessory mode");
            AppState.setReturnHome(true);
            setResult(RESULT_OK);
            finish();

        }
        // Only state 3 shows the connected icon and sets the "Connected" tag; any other state
        // shows the plain icon and leaves the tag unchanged.
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
            bluetoothButton.setTag("Connected");
        } else {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        }
    }

    /**
     * processPacket updates views, so runOnUiThread makes it run on the main thread whatever
     * thread delivers the packet.
     */
    @Override
    public void onDataReceived(final byte[] packetData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processPacket(packetData);
            }
        });
    }

    /**
     * Each call builds a new VehicleDataTask over the shared connected thread and replaces the
     * field; the previous task is not stopped here. Both branches do the same thing, so the null
     * check does not change the result.
     */
    private void startDataTask() {
        if (dataTask == null) {
            dataTask = new VehicleDataTask(
                    BluetoothConnectionManager.connectedThread,
                    resultListener, this);
        } else {
            dataTask = new VehicleDataTask(
                    BluetoothConnectionManager.connectedThread,
                    resultListener, this);
        }
        dataTask.execute();
    }

    /**
     * Reads the stored "unitt" value, with "0" when missing. The front-left view shows the slot at
     * offset 72 and the front-right view the slot at offset 152, with the same suffix rule as
     * updateRearTempViews. frontRightUnitFlag and rearRightUnitFlag must already be set by
     * parseTireData.
     */
    private void updateTempViews() {
        String tyre = VehicleHelper.getPreference(this, "unitt", "0");
        if (frontRightUnitFlag.equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {
            if (!tyre.equalsIgnoreCase(getString(R.string.zeroClimateInfo))) {
                frontLeftTempView.setText("" + frontRightReading
                        + "" + getResources().getString(R.string.degree_faren));
            } else {
                frontLeftTempView.setText("" + frontRightReading
                        + "" + getResources().getString(R.string.degree_celcius));

            }
        } else {
            if (!tyre.equalsIgnoreCase(getString(R.string.zeroClimateInfo))) {
                frontLeftTempView.setText("" + frontRightReading
                        + "" + getResources().getString(R.string.degree_faren));
            } else {
                frontLeftTempView.setText("" + frontRightReading
                        + "" + getResources().getString(R.string.degree_celcius));

            }

        }

        if (rearRightUnitFlag.equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {

            if (!tyre.equalsIgnoreCase(getString(R.string.zeroClimateInfo))) {
                frontRightTempView.setText("" + rearRightReading
                        + "" + getResources().getString(R.string.degree_faren));
            } else {
                frontRightTempView.setText("" + rearRightReading
                        + "" + getResources().getString(R.string.degree_celcius));
            }
        } else {
            if (!tyre.equalsIgnoreCase(getString(R.string.zeroClimateInfo))) {
                frontRightTempView.setText("" + rearRightReading
                        + "" + getResources().getString(R.string.degree_faren));
            } else {
                frontRightTempView.setText("" + rearRightReading
                        + "" + getResources().getString(R.string.degree_celcius));
            }
        }

        updateRearTempViews(tyre);
    }

    /**
     * Same view pairing and suffix rule as updateTempViews, but it tests unitFlag, so it must
     * follow parseClimatePayload, which sets unitFlag and rearRightUnitFlag.
     */
    private void updateClimateTempViews() {
        String tyre = VehicleHelper.getPreference(this, "unitt", "0");
        if (unitFlag.equalsIgnoreCase(getString(R.string.oneClimateInfo))) {
            if (!tyre.equalsIgnoreCase(getString(R.string.zeroClimateInfo))) {
                frontLeftTempView.setText("" + frontRightReading
                        + "" + getResources().getString(R.string.degree_faren));
            } else {
                frontLeftTempView.setText("" + frontRightReading
                        + "" + getResources().getString(R.string.degree_celcius));

            }
        } else {
            if (!tyre.equalsIgnoreCase(getString(R.string.zeroClimateInfo))) {
                frontLeftTempView.setText("" + frontRightReading
                        + "" + getResources().getString(R.string.degree_faren));
            } else {
                frontLeftTempView.setText("" + frontRightReading
                        + "" + getResources().getString(R.string.degree_celcius));

            }

        }

        if (rearRightUnitFlag.equalsIgnoreCase(getString(R.string.oneClimateInfo))) {

            if (!tyre.equalsIgnoreCase(getString(R.string.zeroClimateInfo))) {
                frontRightTempView.setText("" + rearRightReading
                        + "" + getResources().getString(R.string.degree_faren));
            } else {
                frontRightTempView.setText("" + rearRightReading
                        + "" + getResources().getString(R.string.degree_celcius));
            }
        } else {
            if (!tyre.equalsIgnoreCase(getString(R.string.zeroClimateInfo))) {
                frontRightTempView.setText("" + rearRightReading
                        + "" + getResources().getString(R.string.degree_faren));
            } else {
                frontRightTempView.setText("" + rearRightReading
                        + "" + getResources().getString(R.string.degree_celcius));
            }
        }

        refreshRearTempViews(tyre);
    }

    /**
     * Fills the two rear temperature views from the slots at offsets 232 and 312. It needs
     * rearRightStatus and spareUnitFlag, which both parse methods set.
     */
    private void refreshRearTempViews(String tyre) {

        if (rearRightStatus.equalsIgnoreCase(getString(R.string.oneClimateInfo))) {
            if (!tyre.equalsIgnoreCase(getString(R.string.zeroClimateInfo))) {
                rearLeftTempView.setText("" + rearLeftTempText
                        + "" + getResources().getString(R.string.degree_faren));
            } else {
                rearLeftTempView.setText("" + rearLeftTempText
                        + "" + getResources().getString(R.string.degree_celcius));
            }
        } else {
            if (!tyre.equalsIgnoreCase(getString(R.string.zeroClimateInfo))) {
                rearLeftTempView.setText("" + rearLeftTempText
                        + "" + getResources().getString(R.string.degree_faren));
            } else {
                rearLeftTempView.setText("" + rearLeftTempText
                        + "" + getResources().getString(R.string.degree_celcius));
            }
        }

        if (spareUnitFlag.equalsIgnoreCase(getString(R.string.oneClimateInfo))) {
            if (!tyre.equalsIgnoreCase(getString(R.string.zeroClimateInfo))) {
                rearRightTempView.setText("" + spareTempText
                        + "" + getResources().getString(R.string.degree_faren));
            } else {
                rearRightTempView.setText("" + spareTempText
                        + "" + getResources().getString(R.string.degree_celcius));
            }
        } else {
            if (!tyre.equalsIgnoreCase(getString(R.string.zeroClimateInfo))) {
                rearRightTempView.setText("" + spareTempText
                        + "" + getResources().getString(R.string.degree_faren));
            } else {
                rearRightTempView.setText("" + spareTempText
                        + "" + getResources().getString(R.string.degree_celcius));
            }
        }
    }

    /**
     * Only packets that pass the checksum arrive here. While not connected, a 32-bit packet with a
     * R.string.two first byte and a R.string.zero fourth byte is a connect candidate; while
     * connected, the same first byte with a R.string.two fourth byte is a disconnect candidate.
     */
    private void handleConnectionPacket(String payload13) {
        if (!connected) {
            if (payload13.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two)) && payload13.length() == hexPacketLength
                    && payload13.substring(24, 32).equals(getResources().getString(R.string.zero))) {
                handleConnectPacket(payload13);
            }
        } else {
            if (payload13.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two)) && payload13.substring(24, 32).equals(getResources().getString(R.string.two))) {
                handleDisconnectPacket(payload13);
            }
        }
    }

    /**
     * Needs 32 bits and a R.string.one third byte. The tag, toast and connectionState change
     * happen for every such packet, but the disconnect and the exit happen only while the manager
     * reports state 3.
     */
    private void handleDisconnectPacket(String payload13) {
        if (payload13.length() == hexPacketLength && payload13.substring(16, 24).equals(getResources().getString(R.string.one))) {
            bluetoothButton.setTag("Not Connected");
            AppLogger.showToast(this, getString(R.string.disconnestedscorpio));
            BluetoothConnectionManager.connectionState = -1;
            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                BluetoothConnectionManager.getInstance().disconnect();
                bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
                connected = false;
                AppState.setReturnHome(true);
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * A R.string.one third byte marks the link as up. Later status packets then go down the
     * disconnect branch of handleConnectionPacket.
     */
    private void handleConnectPacket(String payload13) {
        if (payload13.substring(16, 24).equals(getResources().getString(R.string.one))) {
            bluetoothButton
                    .setBackgroundResource(R.drawable.bluetooth_connected);
            bluetoothButton.setTag("Connected");
            connected = true;
        }
    }

    /**
     * Both branches leave connectionState at -1. finish() returns at once, so the
     * bluetoothConnected reset after it still runs.
     */
    private void disconnectDevice() {
        BluetoothConnectionManager.connectionState = -1;
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            BluetoothConnectionManager.getInstance().disconnect();
        } else {
            BluetoothConnectionManager.connectionState = -1;
        }
        AppLogger.showToast(this, getString(R.string.disconnestedscorpio));
        bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        AppState.setReturnHome(true);
        setResult(RESULT_OK);
        finish();
        AppState.bluetoothConnected = false;
    }

    /**
     * Uses the same slot layout as parseTireData. It differs in taking bit 0 of the second slot
     * into unitFlag and in writing the pressure views directly. frontLeftFlag, rearLeftFlag,
     * rearLeftStatus, frontRightUnitFlag and backRightUnitFlag keep the values they had before.
     */
    private void parseClimatePayload(String tireFrameBits) {

        frontLeftData = tireFrameBits.substring(32, 64);
        frontLeftPressure = frontLeftData.substring(1, 16);
        // The first character of the 15-bit integer field, which is bit 1 of the slot, not the
        // flag in bit 0.
        String frontLeftSign = frontLeftPressure.substring(0, 1);
        frontLeftStatus = frontLeftData.substring(24, 32);
        frontRightData = tireFrameBits.substring(72, 104);
        frontRightPressure = frontRightData.substring(1, 16);
        unitFlag = frontRightData.substring(0, 1);
        frontRightStatus = frontRightData.substring(24, 32);
        frontRightStatus = frontRightData.substring(24, 32);
        rearLeftReading2 = tireFrameBits.substring(112, 144);
        rearLeftPressureText = rearLeftReading2.substring(1, 16);
        String rearLeftSign = rearLeftPressureText.substring(0, 1);
        rearLeftStatusText = rearLeftReading2.substring(24, 32);
        rearRightData = tireFrameBits.substring(152, 184);
        rearRightPressureText = rearRightData.substring(1, 16);
        rearRightUnitFlag = rearRightData.substring(0, 1);
        rearRightStatusText = rearRightData.substring(24, 32);
        spareData = tireFrameBits.substring(192, 224);
        spareFlagData = spareData.substring(1, 16);
        String spareSign = spareFlagData.substring(0, 1);
        spareStatusText = spareData.substring(24, 32);
        rearRightPacket = tireFrameBits.substring(232, 264);
        rearRightFlagData = rearRightPacket.substring(1, 16);
        rearRightStatus = rearRightPacket.substring(0, 1);
        rearRightStatusFlag = rearRightPacket.substring(24, 32);
        backRightData = tireFrameBits.substring(272, 304);
        backRightPressureText = backRightData.substring(1, 16);
        String backRightSign = backRightPressureText.substring(0, 1);
        backRightStatusText = backRightData.substring(24, 32);
        spareData2 = tireFrameBits.substring(312, 344);
        spareAltPressure = spareData2.substring(1, 16);
        spareUnitFlag = spareData2.substring(0, 1);
        spareAltStatus = spareData2.substring(24, 32);
        tempPacket = tireFrameBits.substring(392, 424);
        tempPacketSub = tempPacket.substring(1, 16);
        tempPacketSub.substring(0, 1);

        // Readings use the same dot format as parseTireData, so the pressure and temperature views
        // use the same pairing whichever parse filled them.
        frontLeftReading = BinaryConverter.binaryToDecimal(frontLeftPressure) + "."
                + BinaryConverter.binaryToDecimal(frontLeftStatus);
         frontRightReading = BinaryConverter.binaryToDecimal(frontRightPressure) + "."
                + BinaryConverter.binaryToDecimal(frontRightStatus);
         rearLeftReading2 = BinaryConverter.binaryToDecimal(rearLeftPressureText) + "."
                + BinaryConverter.binaryToDecimal(rearLeftStatusText);
         rearRightReading = BinaryConverter.binaryToDecimal(rearRightPressureText) + "."
                + BinaryConverter.binaryToDecimal(rearRightStatusText);
         rearLeftReading = BinaryConverter.binaryToDecimal(spareFlagData) + "."
                + BinaryConverter.binaryToDecimal(spareStatusText);
         rearLeftTempText = BinaryConverter.binaryToDecimal(rearRightFlagData) + "."
                + BinaryConverter.binaryToDecimal(rearRightStatusFlag);
         backRightReading = BinaryConverter.binaryToDecimal(backRightPressureText) + "."
                + BinaryConverter.binaryToDecimal(backRightStatusText);
        spareTempText = BinaryConverter.binaryToDecimal(spareAltPressure) + "."
                + BinaryConverter.binaryToDecimal(spareAltStatus);
        if (frontLeftSign == getString(R.string.oneClimateInfo)) {
            frontLeftPressureView
                    .setText("" + frontLeftReading + "");
        } else {

            frontLeftPressureView
                    .setText("" + frontLeftReading + "");
        }
        if (rearLeftSign == getString(R.string.oneClimateInfo)) {

            frontRightPressureView.setText(""
                    + rearLeftReading2 + "");
        } else {

            frontRightPressureView.setText(""
                    + rearLeftReading2 + "");
        }
        if (spareSign == getString(R.string.oneClimateInfo)) {
            rearLeftPressureView
                    .setText("" +rearLeftReading  + "");
        } else {

            rearLeftPressureView
                    .setText("" + rearLeftReading + "");
        }
        if (backRightSign == getString(R.string.oneClimateInfo)) {

            rearRightPressureView.setText(""
                    + backRightReading + "");
        } else {
            rearRightPressureView.setText(""
                    + backRightReading + "");
        }
    }

    // Adds the first group to the sum of all groups after the second and
    // compares the low 8 bits with the second group
    private boolean isValidChecksum(String packetParts[]) {

        // The packet must have at least two groups: group 0 is the header and group 1 is the
        // received checksum.
        boolean isValid = false;
        String header = packetParts[0];

        String receivedChecksum = packetParts[1];
        int sum = 0, byteValue = 0, result = 0;
        // With exactly two groups the loop does not run, and the expected checksum is the header
        // alone.
        for (int i = 2; i < packetParts.length; i++) {
            AppLogger.logDebug("Result Firest Value:::::" + sum);
            byteValue = Integer.parseInt(packetParts[i], 2);

            sum = sum + byteValue;

            AppLogger.logDebug("Result Value:::::" + sum);
        }
        // Adding the header last gives the same total as adding it first; for the start-up request
        // this is 1 + 8 + 3 = 12.
        result = sum + Integer.parseInt(header, 2);
        String calculatedChecksum = VehicleHelper.padBinary(result);

        AppLogger.logDebug("REceived CRC length::::::" + receivedChecksum.length());
        // Keeping the last eight characters drops the higher bits. If padBinary returns the nine
        // digits 100101100 for a sum of 300, the comparison uses 00101100, which is 44.
        if (calculatedChecksum.length() > 8) {
            calculatedChecksum = calculatedChecksum.substring(calculatedChecksum.length() - 8, calculatedChecksum.length());
            AppLogger.logDebug("REceived CRC String::::::" + receivedChecksum + "Calculated CRC String::" + calculatedChecksum);
        }
        // Both sides are strings of '0' and '1', so ignoring case has no effect on the result.
        if (receivedChecksum.equalsIgnoreCase(calculatedChecksum)) {
            isValid = true;
        }

        return isValid;
    }

}
