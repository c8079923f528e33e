/*
 * Lets the user switch individual vehicle warnings on or off, saving each checkbox under its view
 * tag, with a master ON/OFF setting that enables or disables all seven boxes together. The screen
 * also receives vehicle frames: onDataReceived moves each buffer to the UI thread, and processData
 * turns it into a bit string and passes it to handleVehicleStatus, handleFrame and dispatchFrame.
 * Those methods save recognized frames to preferences by header byte and length and, once
 * verifyChecksum passes, track connect and disconnect statuses. The Bluetooth button either sends
 * a disconnect request frame or offers a return home. Many paths finish with RESULT_OK, and
 * onActivityResult passes a child's RESULT_OK on the same way.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BinaryConverter;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask.ResponseListener;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

import java.util.ArrayList;

public class WarningSettings extends Activity implements OnClickListener,
        OnCheckedChangeListener, ResponseListener {
    /**
     * Rebuilt by recreateConnection on create, on resume and after a disconnect request is sent,
     * each time around the manager's current connectedThread with this activity as listener.
     */
    private VehicleDataTask btConnection;
    VehicleWarningHandler parser = new VehicleWarningHandler();
    /**
     * Holds the seven warning checkboxes in the order restoreCheckStates walks them; each box's
     * view tag doubles as its preference key.
     */
    ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
    /**
     * Set when a checksum-valid connect status arrives, or when the user opens the disconnect
     * dialog while the manager is connected; cleared on a handled disconnect. It decides whether
     * handleStatusFrame looks for a connect or a disconnect status.
     */
    protected boolean connected = false;
    private Handler handler;
    private String vehicleConfig;
    /**
     * DTE_FRAME_LENGTH, FM_FRAME_BYTE_COUNT and SECOND_VOLUME_STATUS_LENGTH are compared with
     * bytes.length, which counts received nibble bytes of 4 bits each. The other lengths are
     * compared with the bit string, so they are 8 times the byte count. For example,
     * FM_FRAME_LENGTH 136 is a 17-byte frame.
     */
    int checksum, DATA_TIMEOUT = 700, CHECK_STATUS_INTERVAL = 3 * 1000,
            DTE_FRAME_LENGTH = 20, XM_FAV = 128, DISCONNECT_ADDRESS = 0, XM_LATEST = 128,
            DISCONNECT_COMMAND = 1, DISCONNECT_DATA = 1, SIX_FRAME_LENGTH = 80, lenmin = 0,
            lenpow = 3, len = 0, FM_FRAME_BYTE_COUNT = 24, FM_FRAME_LENGTH = 136,
            ncount = 1, SECOND_VOLUME_STATUS_LENGTH = 18,
            FIRST_VOLUME_STATUS_LENGTH = 120, MEDIA_STATUS_LENGTH = 120,
            CLIMATE_STATUS_LENGTH = 192, STATION_LIST_LENGTH = 504,
            HEAD_TEMP_LENGTH = 11, HEAD_TEMP_MULT = 1000,
            THIRTEEN_FRAME_LENGTH = 512, LAMP_FRAME_LENGTH = 112,
            STATUS_RESPONSE_LENGTH = 32;
    protected ArrayList<String> items;
    /**
     * frameData and crcText, like checksum, are written both by verifyChecksum on the receive path
     * and by the disconnect request builder, so each overwrites what the other left.
     */
    private String frameData, crcText, mStrFinalaverageFuelEconomy, fuelData,
            fuelWholeBits, fuelFractionBits, settingValue, iPodData,
            iUsbData, iBTData, iAUXData, iTunerData, iCdData;
    protected ArrayAdapter<String> listAdapter;
    Vibrator vibrator;
    private byte[] requestBytes;
    CheckBox door, tiretempstatus, tpressstatus, dtestatus, parklampstatus,
            servicestatus, brakepadstatus;
    Button info, settings, settingsAlt;
    public static Button bluetooth;
    private RadioButton ONRD, OFFRD;
    private TextView status;
    RadioGroup group;
    private RelativeLayout wtSettingLayout, settingWarning;
    private ResponseListener listener;
    /**
     * Numeric copy of the stored "setting" preference, read each time the dialog opens; 0 selects
     * ON and any other number OFF.
     */
    int setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.warningsettings);
        items = new ArrayList<String>();
        vibrator = (Vibrator) getApplicationContext().getSystemService(
                Context.VIBRATOR_SERVICE);
        // Assigned before recreateConnection because the new VehicleDataTask is built from this
        // field; in the opposite order it would receive null.
        listener = this;
        recreateConnection();
        // Read once here; openMenu compares it against "00000000".
        vehicleConfig = VehicleHelper.getPreference(WarningSettings.this,
                "vehicleconfiguration", "0");
        handler = new Handler();
        wtSettingLayout = (RelativeLayout) findViewById(R.id.wtSetting);
        status = (TextView) findViewById(R.id.settingstatus);
        info = (Button) findViewById(R.id.info);
        info.setOnClickListener(this);
        settings = (Button) findViewById(R.id.settings);
        settings.setOnClickListener(this);
        door = (CheckBox) findViewById(R.id.doorstatus);
        settingWarning = (RelativeLayout) findViewById(R.id.settingWarning);
        settingWarning.setOnClickListener(this);
        door.setOnCheckedChangeListener(this);
        tiretempstatus = (CheckBox) findViewById(R.id.tiretempstatus);
        tiretempstatus.setOnCheckedChangeListener(this);
        tpressstatus = (CheckBox) findViewById(R.id.tpressstatus);
        tpressstatus.setOnCheckedChangeListener(this);
        dtestatus = (CheckBox) findViewById(R.id.dtestatus);
        dtestatus.setOnCheckedChangeListener(this);
        parklampstatus = (CheckBox) findViewById(R.id.parklampstatus);
        parklampstatus.setOnCheckedChangeListener(this);
        servicestatus = (CheckBox) findViewById(R.id.servicestatus);
        settingsAlt = (Button) findViewById(R.id.settings);
        // settingsAlt and settings refer to the same view, so this dims that button's background
        // to alpha 200 of 255; onResume repeats it.
        settingsAlt.getBackground().setAlpha(200);
        servicestatus.setOnCheckedChangeListener(this);
        brakepadstatus = (CheckBox) findViewById(R.id.brakepadstatus);
        bluetooth = (Button) findViewById(R.id.bluetooth_settings);
        bluetooth.setOnClickListener(new BluetoothClickListener());
        brakepadstatus.setOnCheckedChangeListener(this);
        checkBoxes.add(door);
        checkBoxes.add(tiretempstatus);
        checkBoxes.add(tpressstatus);
        checkBoxes.add(dtestatus);
        checkBoxes.add(parklampstatus);
        checkBoxes.add(servicestatus);
        checkBoxes.add(brakepadstatus);
        // The checked-change listeners are already attached, so whenever a restored value differs
        // from a box's current state, onCheckedChanged fires and writes that value back under the
        // box's tag.
        restoreCheckStates(checkBoxes);
        listAdapter = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.coustomalert, R.id.text1, items);
        // Must follow the findViewById calls, since it sets the status label and the enabled state
        // of every checkbox.
        refreshSettingState();
        String tiretronicsData = VehicleHelper.getPreference(WarningSettings.this,
                "tiretronics", "0");
        // The tyre settings block is shown only when "tiretronics" holds something other than "0",
        // and "0" is also the default when the key is absent.
        if ("0".equals(tiretronicsData)) {
            wtSettingLayout.setVisibility(View.GONE);
        } else {
            wtSettingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each box reads the preference named by its tag: brake pad and DTE default to unchecked,
     * every other tag to checked. Only a stored "true", in any case, checks the box; any other
     * text unchecks it. A box without a tag makes getTag().toString() throw.
     */
    public void restoreCheckStates(ArrayList<CheckBox> checkeBoxes) {
        for (int index = 0; index < checkeBoxes.size(); index++) {
            CheckBox checkBox = checkeBoxes.get(index);
            String preference;
            if ("brakepadstatus".equalsIgnoreCase(checkBox.getTag().toString())
                    || "dtestatus".equalsIgnoreCase(checkBox.getTag()
                    .toString())) {
                preference = VehicleHelper.getPreference(WarningSettings.this,
                        checkBox.getTag() + "", "false");
            } else {
                preference = VehicleHelper.getPreference(WarningSettings.this,
                        checkBox.getTag() + "", "true");
            }
            if ("true".equalsIgnoreCase(preference)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores "true" or "false" under the box's tag, the same key restoreCheckStates reads; it
        // also runs for programmatic setChecked calls that change the state.
        VehicleHelper.putPreference(WarningSettings.this,
                buttonView.getTag() + "", String.valueOf(isChecked));
    }

    @Override
    public void onClick(View v) {
        VehicleHelper.throttle();
        switch (v.getId()) {
            case R.id.info:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.settings:
                openMenu();
                break;
            case R.id.settingWarning:
                showSettingDialog();
                break;
        }
    }

    private void showSettingDialog() {
        // The stored value must be an integer string; the default "1" means OFF.
        setting = Integer.parseInt((VehicleHelper.getPreference(
                WarningSettings.this, "setting", "1")));
        // settingValue starts as the stored value, so pressing OK without touching the radios
        // writes the same value back.
        settingValue = String.valueOf(setting);
        final Dialog dialog = new Dialog(WarningSettings.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.coustomradio);
        TextView temp = (TextView) dialog.findViewById(R.id.alertheader);
        temp.setText("Warning Settings");
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        group = (RadioGroup) dialog.findViewById(R.id.group);
        ONRD = (RadioButton) group.findViewById(R.id.ONRD);
        OFFRD = (RadioButton) group.findViewById(R.id.OFFRD);
        // The status label follows the stored value as soon as the dialog opens, before any choice
        // is made.
        if (setting == 0) {
            ONRD.setChecked(true);
            status.setText("ON");
        } else {
            OFFRD.setChecked(true);
            status.setText("OFF");
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // settingValue starts as the stored setting and follows the selection; OK stores
                // whatever it holds at that moment.
                switch (checkedId) {
                    case R.id.ONRD:
                        if (ONRD.isChecked()) {
                            settingValue = "0";
                        }
                        break;
                    case R.id.OFFRD:
                        if (OFFRD.isChecked()) {
                            settingValue = "1";
                        }
                        break;
                }
            }
        });
        ImageView dialogButton = (ImageView) dialog.findViewById(R.id.ok);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only OK writes the preference and refreshes the screen; closing the dialog any
                // other way leaves both as they were.
                VehicleHelper.putPreference(WarningSettings.this, "setting",
                        settingValue);
                refreshSettingState();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows ON only when the stored "setting" (default "1") equals the zeroClimateInfo string,
     * ignoring case. In that case all seven warning checkboxes are enabled; otherwise they are all
     * disabled but keep their checked state and stored preferences.
     */
    public void refreshSettingState() {
        String value = VehicleHelper.getPreference(WarningSettings.this,
                "setting", "1");
        boolean enabled = false;
        if (value.equalsIgnoreCase(getResources().getString(
                R.string.zeroClimateInfo))) {
            status.setText("ON");
            enabled = true;
        } else {
            status.setText("OFF");
            enabled = false;
        }
        parklampstatus.setEnabled(enabled);
        door.setEnabled(enabled);
        tiretempstatus.setEnabled(enabled);
        tpressstatus.setEnabled(enabled);
        dtestatus.setEnabled(enabled);
        parklampstatus.setEnabled(enabled);
        servicestatus.setEnabled(enabled);
        brakepadstatus.setEnabled(enabled);
    }

    @Override
    public void onDataReceived(final byte[] bytes) {
        // The runnable runs on the UI thread, where processData's view changes, toasts and
        // finish() calls take place.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processData(bytes);
            }
        });
    }

    private void processData(byte[] bytes) {
        try {
            // An empty buffer is ignored. Any exception from the steps below, such as substring on
            // a frame too short for an offset, is printed and dropped, so the next frame is still
            // handled.
            if (bytes.length > 0) {
                bluetooth.setClickable(true);
                // The bit string is cut into 8-character groups; binaryArray[0] is the header byte
                // the checks compare, and verifyChecksum reads the whole array.
                String binaryString = VehicleHelper.bytesToBinary(bytes);
                String[] binaryArray = new String[binaryString.length() / 8];
                int j = 0;
                for (int i = 0; i < binaryString.length(); i = i + 8) {
                    binaryArray[j] = binaryString.substring(i, i + 8);
                    j++;
                }
                // handleVehicleStatus may call finish(), but finish() does not return early, so
                // the remaining checks on the same frame still run.
                handleVehicleStatus(binaryString, bytes);
                // A frame with header R.string.six and exactly 80 bits goes to the warning parser;
                // the header is always the first 8 bits.
                if (binaryString
                        .substring(0, 8)
                        .equalsIgnoreCase(
                                getResources().getString(R.string.six))
                        && binaryString.length() == SIX_FRAME_LENGTH) {
                    parser.parseVehicleData(binaryString,
                            WarningSettings.this);
                }
                // A 24-nibble frame is 96 bits; either this byte count or a 136-bit frame is
                // stored under "fmfreq".
                if (bytes.length == FM_FRAME_BYTE_COUNT
                        || binaryString.length() == FM_FRAME_LENGTH) {
                    VehicleHelper.putPreference(WarningSettings.this,
                            "fmfreq", binaryString);
                }
                handleFrame(binaryString, bytes);
                dispatchFrame(binaryString, binaryArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleFrame(String binaryString, byte[] bytes) {

        // Each check keys on header byte, length or both, and they are independent ifs, so one
        // frame can be stored under several keys; for example, a 120-bit frame with header
        // nineteen writes firststatusmedia twice.
        if (binaryString.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.thirteen))
                && binaryString.length() == THIRTEEN_FRAME_LENGTH) {
            parser.parseVehicleData(binaryString, this);
        }
        if (binaryString.length() == CLIMATE_STATUS_LENGTH) {
            VehicleHelper.putPreference(WarningSettings.this, "climate",
                    binaryString);
        }
        // Keyed on the received byte count rather than bit length; bytesToBinary runs again on the
        // same bytes, so binaryString keeps the value the later checks compare.
        if (bytes.length == SECOND_VOLUME_STATUS_LENGTH) {
            binaryString = VehicleHelper.bytesToBinary(bytes);
            VehicleHelper.putPreference(WarningSettings.this,
                    "secondplayvolumestatusmedia", binaryString);

        }
        if (binaryString.length() == FIRST_VOLUME_STATUS_LENGTH) {
            VehicleHelper.putPreference(WarningSettings.this,
                    "firststatusmedia", binaryString);
        }
        if (binaryString.length() == STATION_LIST_LENGTH) {
            VehicleHelper.putPreference(WarningSettings.this, "ststionlist",
                    binaryString);
        }
        if (binaryString.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.nineteen))
                && binaryString.length() == MEDIA_STATUS_LENGTH) {
            // Source fields come from every other byte starting at byte 4: bits 32-40 iPod, 48-56
            // USB, 64-72 AUX, 80-88 Bluetooth audio, 96-104 tuner and 112-120 CD. Bytes 5, 7, 9,
            // 11 and 13 are not read here.
            iPodData = binaryString.substring(32, 40);
            iUsbData = binaryString.substring(48, 56);
            iAUXData = binaryString.substring(64, 72);
            iBTData = binaryString.substring(80, 88);
            iTunerData = binaryString.substring(96, 104);
            iCdData = binaryString.substring(112, 120);
            VehicleHelper
                    .putPreference(WarningSettings.this, "IpodData", iPodData);
            VehicleHelper
                    .putPreference(WarningSettings.this, "UsbData", iUsbData);
            VehicleHelper
                    .putPreference(WarningSettings.this, "AuxData", iAUXData);
            VehicleHelper.putPreference(WarningSettings.this, "btAudioData",
                    iBTData);
            VehicleHelper.putPreference(WarningSettings.this, "TunerData",
                    iTunerData);
            VehicleHelper.putPreference(WarningSettings.this, "CdData",
                    iCdData);
            VehicleHelper.putPreference(WarningSettings.this,
                    "firststatusmedia", binaryString);
        }
    }

    private void dispatchFrame(String binaryString, String[] binaryArray) {
        // A 32-bit frame whose header and fourth byte both equal R.string.four ends the Bluetooth
        // session at once, without the checksum test that guards the connect and disconnect
        // statuses below.
        if (binaryString
                .substring(0, 8)
                .equalsIgnoreCase(getResources().getString(R.string.four))
                && binaryString.substring(24, 32).equalsIgnoreCase(
                getResources().getString(R.string.four))
                && binaryString.length() == STATUS_RESPONSE_LENGTH) {
            disconnectBluetooth();
        }
        if (verifyChecksum(binaryArray)) {
            handleStatusFrame(binaryString);
        }
    }

    /**
     * Adds the header byte and every byte from index 2 on, skipping byte 1, which carries the
     * received check value. Text longer than 8 characters is cut to its last 8, so the sum is
     * taken modulo 256: a sum of 300, binary 100101100, becomes 00101100, which is 44. A frame
     * shorter than two bytes throws on binaryArray[1], and processData catches it.
     */
    private boolean verifyChecksum(String[] binaryArray) {
        frameData = binaryArray[0];
        crcText = binaryArray[1];
        checksum = 0;
        String result = "";
        for (int i = 2; i < binaryArray.length; i++) {
            checksum = checksum + Integer.parseInt(binaryArray[i], 2);
            AppLogger.logDebug("Result Value:::::" + checksum);
        }
        checksum = checksum + Integer.parseInt(frameData, 2);
        result = VehicleHelper.padBinary(checksum);
        AppLogger.logDebug("REceived CRC length::::::" + crcText.length());
        // Only text longer than 8 characters is trimmed; a shorter result is compared exactly as
        // padBinary returned it, so the received value must match that width.
        if (result.length() > 8) {
            result = result.substring(result.length() - 8, result.length());
            AppLogger.logDebug("REceived CRC String::::::" + crcText
                    + "Calculated CRC String::" + result);
        }
        return crcText.equalsIgnoreCase(result);
    }

    private void handleVehicleStatus(String binaryString, byte[] bytes) {
        if (bytes.length == DTE_FRAME_LENGTH
                && binaryString.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.ten))) {
            // Used for a frame with header R.string.ten and 20 received bytes. Bits 32-40 give the
            // whole part and bits 48-56 the fraction, joined with a dot, so 00001100 and 00000101
            // give "12.5". The fraction is printed as a plain integer, so 5 and 50 read as .5 and
            // .50. Bits 64-80 go to iDecimalDTE as one decimal number, and the whole frame to
            // "fuel".
            fuelData = binaryString.substring(32, 56);
            fuelWholeBits = fuelData.substring(0, 8);
            fuelFractionBits = fuelData.substring(16, 24);
            mStrFinalaverageFuelEconomy = BinaryConverter.binaryToDecimal(fuelWholeBits) + "."
                    + BinaryConverter.binaryToDecimal(fuelFractionBits);
            VehicleHelper.putPreference(
                    WarningSettings.this,
                    "iDecimalDTE",
                    String.valueOf(BinaryConverter.binaryToDecimal(binaryString.substring(64,
                            80))));
            VehicleHelper.putPreference(WarningSettings.this,
                    "mStrFinalaverageFuelEconomy",
                    mStrFinalaverageFuelEconomy);
            VehicleHelper.putPreference(WarningSettings.this, "fuel",
                    binaryString);
        }
        if (binaryString.length() == LAMP_FRAME_LENGTH) {
            VehicleHelper.putPreference(WarningSettings.this, "lamp", binaryString);
        }
        // A 32-bit status with header seven and a fourth byte equal to R.string.two stores
        // Accessmode "1" and closes the screen. onResume then closes it on every return until a
        // fourth byte equal to R.string.one stores "0".
        if (binaryString.length() == STATUS_RESPONSE_LENGTH
                && binaryString
                .substring(0, 8)
                .equalsIgnoreCase(getResources().getString(R.string.seven))
                && binaryString.substring(24, 32).equalsIgnoreCase(
                getResources().getString(R.string.two))) {
            AppLogger.showToast(WarningSettings.this, "Accessory mode");
            VehicleHelper.putPreference(WarningSettings.this, "Accessmode", "1");
            setResult(RESULT_OK);
            finish();

        }
        // Key Mode
        if (binaryString.length() == STATUS_RESPONSE_LENGTH
                && binaryString
                .substring(0, 8)
                .equalsIgnoreCase(getResources().getString(R.string.seven))
                && binaryString.substring(24, 32).equalsIgnoreCase(
                getResources().getString(R.string.one))) {
            VehicleHelper.putPreference(WarningSettings.this, "Accessmode",
                    "0");
        }
    }

    /**
     * Only reached after verifyChecksum passes. The connected flag decides which status is looked
     * for, and the return ends handling once a connect status has been processed.
     */
    private void handleStatusFrame(String binaryString) {
        // connecting
        if (!connected
                && binaryString
                .substring(0, 8)
                .equalsIgnoreCase(getResources().getString(R.string.two))
                && binaryString.length() == STATUS_RESPONSE_LENGTH
                && binaryString.substring(24, 32).equals(
                getResources().getString(R.string.zero))) {
            handleConnected(binaryString);
            return;
        }
        // disconnecting
        if (connected
                && binaryString
                .substring(0, 8)
                .equalsIgnoreCase(getResources().getString(R.string.two))
                && binaryString.substring(24, 32).equals(
                getResources().getString(R.string.two))) {
            handleDisconnect(binaryString);
        }
    }

    /**
     * Needs a 32-bit frame whose third byte equals R.string.one. connectionState and the button
     * tag are reset in that case, but the manager disconnect, icon reset, flag clear and finish
     * happen only while the manager reports state 3.
     */
    private void handleDisconnect(String binaryString) {
        if (binaryString.length() == STATUS_RESPONSE_LENGTH
                && binaryString.substring(16, 24).equals(
                getResources().getString(R.string.one))) {
            AppLogger.showToast(WarningSettings.this,
                    getString(R.string.disconnestedscorpio));
            BluetoothConnectionManager.connectionState = -1;
            bluetooth.setTag("Not Connected");
            // state 3 is the connected state
            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                BluetoothConnectionManager.getInstance().disconnect();
                bluetooth
                        .setBackgroundResource(R.drawable.bluetooth);
                connected = false;
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * The third byte must equal R.string.one; otherwise the frame is ignored and connected stays
     * false, so the next valid connect status is tried again.
     */
    private void handleConnected(String binaryString) {
        if (binaryString.substring(16, 24).equals(
                getResources().getString(R.string.one))) {
            bluetooth
                    .setBackgroundResource(R.drawable.bluetooth_connected);
            bluetooth.setTag("Connected");
            connected = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-created on every resume so the task picks up whatever connectedThread the manager
        // holds at that moment.
        listener = this;
        recreateConnection();
        // An Accessmode of "1" left by an earlier accessory status closes the screen with
        // RESULT_OK.
        if ("1".equalsIgnoreCase(VehicleHelper.getPreference(
                WarningSettings.this, "Accessmode", "0"))) {
            AppLogger.showToast(WarningSettings.this, "Accessory mode");
            setResult(RESULT_OK);
            finish();
        }
        settingsAlt.getBackground().setAlpha(200);
        // The icon follows the manager's live state; the tag is set to "Connected" here but not
        // changed in the else branch.
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            bluetooth
                    .setBackgroundResource(R.drawable.bluetooth_connected);
            bluetooth.setTag("Connected");
        } else {
            bluetooth.setBackgroundResource(R.drawable.bluetooth);
        }
    }

    /**
     * Both branches do the same thing: a fresh VehicleDataTask is built around the manager's
     * current connectedThread, the listener field and this context, whether or not one existed.
     */
    private void recreateConnection() {
        if (btConnection == null) {
            btConnection = new VehicleDataTask(
                    BluetoothConnectionManager.connectedThread, listener,
                    this);
        } else {
            btConnection = new VehicleDataTask(
                    BluetoothConnectionManager.connectedThread, listener,
                    this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK from a started screen, whatever the request code, closes this one with
        // RESULT_OK too, so the closing passes back through each screen that waits on a result.
        if (resultCode == RESULT_OK) {
            try {
                setResult(RESULT_OK);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openMenu() {
        // The second test compares references and is true for any value equal to "00000000", so
        // only that exact stored configuration blocks the menu; the default "0" opens it.
        if ("00000000".equalsIgnoreCase(vehicleConfig)
                && vehicleConfig != "0") {
            VehicleDataTask.showToast("Feature Not Available");
        } else {
            Intent intent = new Intent(this, Menu.class);
            // Started for a result so onActivityResult can finish this screen when the menu
            // returns RESULT_OK.
            startActivityForResult(intent, 111);
        }
    }

    /**
     * When the manager reports state 3 it asks the user to confirm a disconnect; otherwise it
     * offers to go back home, which it does by finishing with RESULT_OK.
     */
    public class BluetoothClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View button) {
            if (button.getId() == R.id.bluetooth_settings) {
                button.startAnimation(AnimationUtils.loadAnimation(
                        WarningSettings.this, R.anim.slidew));
                if (BluetoothConnectionManager.getInstance().getState() == 3) {
                    connected = true;
                    final Dialog dialog = new Dialog(WarningSettings.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    dialog.setContentView(R.layout.coustomalertdialog);
                    TextView temp = (TextView) dialog.findViewById(R.id.alertheader);
                    temp.setText("Proceed to Disconnect?");
                    temp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                    Window window = dialog.getWindow();
                    window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);
                    Button dialogok = (Button) dialog
                            .findViewById(R.id.ok);
                    Button dialogcancel = (Button) dialog
                            .findViewById(R.id.cancel);
                    dialogok.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppState.pendingCommand = 3;
                            // The request is four bytes in the order address, check value,
                            // command, data, the layout verifyChecksum expects. The check value is
                            // the sum of the other three, so address 0, command 1 and data 1 give
                            // 2.
                            checksum = Integer.parseInt(
                                    VehicleHelper.padBinary(DISCONNECT_ADDRESS), 2)
                                    + Integer.parseInt(
                                    VehicleHelper.padBinary(DISCONNECT_COMMAND), 2)
                                    + Integer.parseInt(
                                    VehicleHelper.padBinary(DISCONNECT_DATA),
                                    2);
                            crcText = VehicleHelper.padBinary(checksum);

                            frameData = VehicleHelper.padBinary(DISCONNECT_ADDRESS)
                                    + crcText
                                    + VehicleHelper.padBinary(DISCONNECT_COMMAND)
                                    + VehicleHelper.padBinary(DISCONNECT_DATA);

                            requestBytes = VehicleHelper
                                    .binaryToBytes(frameData);

                            // A null result from binaryToBytes means nothing is sent, but the
                            // connection task is still re-created and the dialog closed.
                            if (requestBytes != null) {
                                VehicleHelper.sendRequest(
                                        requestBytes,
                                        getApplicationContext());

                            }
                            recreateConnection();
                            dialog.dismiss();
                        }
                    });
                    dialogcancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    final Dialog dialog = new Dialog(WarningSettings.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    dialog.setContentView(R.layout.coustomalertdialog);
                    TextView temp = (TextView) dialog.findViewById(R.id.alertheader);
                    temp.setText("Please click the bluetooth button from home page. Redirect to home page?");
                    temp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    Window window = dialog.getWindow();
                    window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);
                    Button dialogok = (Button) dialog
                            .findViewById(R.id.ok);
                    Button dialogcancel = (Button) dialog
                            .findViewById(R.id.cancel);
                    dialogok.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Finishing with RESULT_OK is how the home screen is reached; the
                            // dialog is dismissed after finish() has been requested.
                            setResult(RESULT_OK);
                            finish();
                            dialog.dismiss();
                        }
                    });
                    dialogcancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    /**
     * connectionState becomes -1 on both branches, while disconnect() is called only when the
     * manager reports state 3. The statements after finish() still run, so
     * AppState.bluetoothConnected is cleared as well.
     */
    private void disconnectBluetooth() {
        BluetoothConnectionManager.connectionState = -1;
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            BluetoothConnectionManager.getInstance().disconnect();
        } else {
            BluetoothConnectionManager.connectionState = -1;
        }
        AppLogger.showToast(WarningSettings.this,
                getString(R.string.disconnestedscorpio));
        bluetooth.setBackgroundResource(R.drawable.bluetooth);
        setResult(RESULT_OK);
        finish();
        AppState.bluetoothConnected = false;
    }
}
