/*
 * Shows the vehicle's warning tiles (door, tyre pressure and temperature, distance to empty,
 * speed, service) and parses the raw packets the vehicle sends while this page is open. Each
 * packet arrives through onDataReceived and is turned into a binary string on the UI thread.
 * processData then hands that string to every handler. Each handler checks the frame's length and
 * leading byte field, stores the fields it recognises in preferences and redraws tile images. A
 * checksum check gates only the connect and disconnect status frames. Preferences are the shared
 * store: frame handlers and VehicleWarningHandler write warning flags, and refreshWarningIcons,
 * updateTyreWarnings and updateSpeedIcon read them back. Several paths close the page with
 * RESULT_OK after AppState.setReturnHome(true), and a child page returning RESULT_OK closes this
 * one too.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask.ResponseListener;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;

import java.util.ArrayList;

/**
 * The class <code>Warninginfo</code> shows the vehicle warning status (door, tyres, distance to empty, speed,
 * service) and parses the packets received from the vehicle.
 */

public class Warninginfo extends Activity implements OnClickListener, ResponseListener {

    /**
     * Replaced by a new task on every reconnect call; the previous reference is simply
     * overwritten.
     */
    private VehicleDataTask connection;

    /**
     * Set to this activity in onCreate before the first reconnect, so every task built afterwards
     * reports packets back here.
     */
    private VehicleDataTask.ResponseListener packetListener;

    /**
     * Chooses which branch of handleStatusFrame can run: false lets a connect frame through, true
     * lets a disconnect frame through. handleConnectedFrame and the Bluetooth dialog set it true;
     * handleDisconnectFrame sets it false.
     */
    protected boolean connected = false;

    protected ArrayList<String> messages;

    protected ArrayAdapter<String> messageAdapter;

    private Button infoButton;

    private Button settingsButton;

    private Button settingsButtonView;

    Handler handler;

    /**
     * Filled in onCreate with the seven status views in a fixed order: door, tyre temperature,
     * tyre pressure, distance to empty, park lamp, service, brake pad.
     */
    ArrayList<TextView> statusViews = new ArrayList<TextView>();

    /**
     * This is static, so it refers to the button of the most recently created Warninginfo. It is
     * cleared when that activity is destroyed.
     */
    public static Button bluetoothButton;

    RelativeLayout doorLayout;

    RelativeLayout tireTempLayout;

    RelativeLayout tirePressLayout;

    RelativeLayout dteLayout;

    RelativeLayout parkLampLayout;

    RelativeLayout tireDamLayout;

    RelativeLayout serviceLayout;

    TextView doorStatusView;

    TextView pressureText;

    TextView doorText;

    TextView dteText;

    TextView tireText;

    TextView tireTempStatus;

    TextView tirePressStatus;

    TextView dteStatus;

    TextView parkLampStatus;

    TextView serviceStatus;

    TextView brakePadStatus;

    Vibrator mVibrator;

    int shortDelayMs = 700;

    int longDelayMs = 3000;

	/**
	 * This counts received nibble bytes. Most lengths below count characters of the binary
	 * string, eight per byte.
	 */
	int fuelFrameBytes = 20;
	
	/**
	 * These three values make up the disconnect request that the Bluetooth dialog's OK button
	 * builds and sends.
	 */
	int disconnectAddress = 0;
	
	int disconnectCommand = 1;
	
	int disconnectData = 1;
    
    
    /**
     * Used as the start index of the first 8-character field in substring calls, so it must stay
     * 0.
     */
    int offState = 0;

    /**
     * Compared with BluetoothConnectionManager.getInstance().getState(); only that value counts as
     * a live connection throughout this class.
     */
    int connectedState = 3;

    int highTyrePressure;

    int lowTyrePressure;

    int highTyreTemp;

    int idleState = 0;

    /**
     * An 80-character binary string is a 10-byte frame; with the R.string.six type field it is
     * treated as the speed frame.
     */
    int sixFrameLength = 80;

    int volumeFrameBytes = 18;
    
    int mediaFrameLength = 120;

    int tunerFrameBytes = 24;
    
    /**
     * A 424-character frame is 53 bytes and is stored whole under "tiretronics".
     */
    int tiretronicsFrameLength = 424;
    
    int  fmFrameLength = 136;
    
    int climateFrameLength = 192;
    
    int stationListLength = 504;
    
    int statusFrameLength = 120;
    
    int lampFrameLength = 112;
    
    /**
     * A stored flag at or above this value shows the warning image, so 0 means normal and any
     * positive number means warning.
     */
    int warningOn = 1;
    
    int frameFieldCount = 11;

    /**
     * Delay before the one-off request that onCreate posts.
     */
    int postDelayMs = 1000;
    
    /**
     * 512 characters is a 64-byte frame, the length the tyre and service frame must have.
     */
    int thirteenFrameBits = 512;
    
    /**
     * Short control frames (connect, disconnect, accessory mode) are exactly four 8-bit fields, 32
     * characters.
     */
    int frameBits = 32;
    
    /**
     * These six fields each hold one 8-character byte cut from the 120-character status frame in
     * storeFrameData.
     */
    private String ipodData;

    private String usbData;

    private String auxData;

    private String btAudioData;

    private String tunerData;

    private String cdData;

    Intent launchIntent;

    /**
     * Scratch fields shared by checkCrc for received frames and by the two request builders for
     * outgoing ones. Each caller overwrites them, so their values are only meaningful inside the
     * method that just set them.
     */
    private String payloadString;

    private String checksumString;

    private byte [ ] payloadBytes;

    int checksumSum;

    /**
     * Raw preference text of the tyre flags; it is parsed into the int fields below before it is
     * compared.
     */
    private String highTyrePressureText;

    private String lowTyrePressureText;

    private String highTyreTempText;

    /**
     * Read once in onCreate, so a configuration stored later is only seen by a new instance of
     * this page.
     */
    private String vehicleConfig;

    /**
     * The current speed value and the alert threshold, both kept as preference text; the threshold
     * defaults to "60".
     */
    private String overSpeedInt;

    private String overSpeed;

    private String serviceDue;

    private String accessMode;

    /**
     * The fuel frame slices: the 24-character field and its first and third bytes, joined as
     * "integer.decimal".
     */
    private String fuelEconomyBits;

    private String fuelIntegerBits;

    private String fuelDecimalBits;

    private String averageFuelEconomy;

    int doorWarning;

    int tirePressureWarning;
    
    /**
     * Decodes the type-thirteen and type-six frames and writes its results into preferences, which
     * this class then reads back.
     */
    VehicleWarningHandler ecuDecoder = new VehicleWarningHandler();
    
    
/**
 * Method <code>refreshWarningIcons</code> refreshes the warning icons from the stored preferences.
 */
	private void refreshWarningIcons()
    {
        // Nothing on the page changes unless "setting" is stored as "0"; with the default "1"
        // every tile keeps the image from its layout.
        if (Integer.parseInt(VehicleHelper.getPreference(this, "setting", "1")) == 0)
        {
            // With the defaults the speed is 0 against a threshold of 60, so the normal speed
            // image is chosen.
            overSpeedInt = VehicleHelper.getPreference(this, "OverSpeedint", "0");
            overSpeed = VehicleHelper.getPreference(this, "OverSpeed", "60");
            serviceDue = VehicleHelper.getPreference(this, "ServiceDue", "0");
            highTyrePressureText = VehicleHelper.getPreference(this, "hightyrepress", "0");
            lowTyrePressureText = VehicleHelper.getPreference(this, "lowtyrepress", "0");
            highTyreTempText = VehicleHelper.getPreference(this, "HighTyreTemp", "0");

            if (Integer.parseInt(overSpeedInt) >= Integer.parseInt(overSpeed))
            {
                tireDamLayout.setBackgroundResource(R.drawable.speedalert);
            }
            else
            {
                tireDamLayout.setBackgroundResource(R.drawable.speednormal);
            }
            // serviceDue holds binary text, so only the exact 8-character string "00000001" counts
            // as due; any other value, including the default "0", shows the normal image.
            if ("00000001".equalsIgnoreCase(serviceDue))
            {
                serviceLayout.setBackgroundResource(R.drawable.serviceduewarning);
            }
            else
            {
                serviceLayout.setBackgroundResource(R.drawable.newservicedue);
            }
            
            highTyrePressure = Integer.parseInt(highTyrePressureText);
            lowTyrePressure = Integer.parseInt(lowTyrePressureText);
            highTyreTemp = Integer.parseInt(highTyreTempText);
            doorWarning = Integer.parseInt(VehicleHelper.getPreference(this, "warningdoor", "0"));
            if (doorWarning >= warningOn)
            {
                doorLayout.setBackgroundResource(R.drawable.dooropen);
            }
            else
            {
                doorLayout.setBackgroundResource(R.drawable.door);
            }
            // The high-pressure flag is tested first, but both flags lead to the same tirepressure
            // image, so a single set flag is enough to show it.
            if (highTyrePressure >= warningOn)
            {
                tirePressLayout.setBackgroundResource(R.drawable.tirepressure);
            }
            else if (lowTyrePressure >= warningOn)
            {
                tirePressureWarning = Integer.parseInt(lowTyrePressureText);
                tirePressLayout.setBackgroundResource(R.drawable.tirepressure);
            }
            else
            {
                tirePressLayout.setBackgroundResource(R.drawable.pressurenormal);
            }
            if (highTyreTemp >= warningOn)
            {
                tireTempLayout.setBackgroundResource(R.drawable.tiretemperature);
            }
            else
            {
                tireTempLayout.setBackgroundResource(R.drawable.tirenorm);
            }

            // The DTE image shows when the value decoded from the fuel frame is at or below the
            // stored "DTE" limit. For example, 40 against 50 shows dte, while 60 against 50 shows
            // units; with both at the default 0, dte shows.
            String dteValue = VehicleHelper.getPreference(this, "iDecimalDTE", "0");
            int dte = Integer.parseInt(VehicleHelper.getPreference(this, "DTE", "0"));

            if (Integer.parseInt(dteValue) <= dte)
            {
                dteLayout.setBackgroundResource(R.drawable.dte);
            }
            else
            {
                dteLayout.setBackgroundResource(R.drawable.units);
            }
        }
    }
    /**
     * Method <code>updateSpeedIcon</code> updates the over-speed icon.
     * 
     * @param warningSetting stored setting value.
     */
    private void updateSpeedIcon(int warningSetting)
    {
        // overSpeedInt and overSpeed are read fresh from the preferences. The alert image shows
        // when the first is at or above the second, e.g. 120 against 100.
        if (warningSetting == 0)
        {
            overSpeedInt = VehicleHelper.getPreference(this, "OverSpeedint", "0");
            overSpeed = VehicleHelper.getPreference(this, "OverSpeed", "60");
            if (Integer.parseInt(overSpeedInt) >= Integer.parseInt(overSpeed))
            {
                tireDamLayout.setBackgroundResource(R.drawable.speedalert);
            }
            else
            {
                tireDamLayout.setBackgroundResource(R.drawable.speednormal);
            }
        }
    }
    /**
     * Method <code>handleStatusFrame</code> handles the status frames packets.
     * 
     * @param binaryString String value .
     */
    private void handleStatusFrame(String binaryString)
    {

        // Two mutually exclusive cases, both with the R.string.two type field. When not yet
        // connected, a frame whose third field is R.string.one and fourth is R.string.zero goes to
        // handleConnectedFrame, which also requires 32 characters. When connected, a 32-character
        // frame whose fourth field is R.string.two goes to handleDisconnectFrame, which also
        // requires the third field to be R.string.one.
        if (connected == false
                && binaryString.substring(offState, 8).equalsIgnoreCase(getResources().getString(R.string.two))
                && binaryString.substring(16, 24).equals(getResources().getString(R.string.one))
                && binaryString.substring(24, 32).equals(getResources().getString(R.string.zero)))
        {
            handleConnectedFrame(binaryString);
        }
        else if (connected == true
                && binaryString.substring(offState, 8).equalsIgnoreCase(getResources().getString(R.string.two))
                && binaryString.length() == frameBits
                && binaryString.substring(24, 32).equals(getResources().getString(R.string.two)))
        {
            handleDisconnectFrame(binaryString);
        }

    }
    
    /**
     * Method <code>storeFrameData</code> stores individual states into separate Shared Preferences.
     * 
     * @param result String value .
     * @param binarydata byte value.
     */
    private void storeFrameData(String result, byte[] binarydata)
    { 
        // Lengths here count bits, eight per byte, except the two checks on binarydata.length,
        // which count received nibble bytes of 4 bits each. The checks are independent. A
        // 24-nibble frame is 96 bits; either it or a 136-bit frame is stored as "fmfreq".
        if (result.length() == climateFrameLength)
        {
                // Each frame type is kept whole under its own key so that other pages can read it
                // back later.
                VehicleHelper.putPreference(this, "climate", result);
        }

        if (result.length() == lampFrameLength)
        {
                VehicleHelper.putPreference(this, "lamp", result);
        } 
        
        if (binarydata.length == tunerFrameBytes || result.length() == fmFrameLength)
        {
                VehicleHelper.putPreference(this, "fmfreq", result);
        }
        
        // Re-encodes the same buffer processData already converted, so the stored string equals
        // result.
        if (binarydata.length == volumeFrameBytes)
        {
            String secondplayvolumestatus = VehicleHelper.bytesToBinary(binarydata);
            VehicleHelper.putPreference(this, "secondplayvolumestatusmedia", secondplayvolumestatus);
        }
        
        // Every 120-character frame is stored here; the status frame below also matches this
        // length and writes the same key again.
        if (result.length() == mediaFrameLength)
        {
            VehicleHelper.putPreference(this, "firststatusmedia", result);
        } 
        
        if (result.length() == stationListLength)
        {
            VehicleHelper.putPreference(this, "ststionlist", result);
        }
                           
            // The 120-character frame with the R.string.nineteen type field is 15 bytes. Its
            // source fields sit in bytes 4, 6, 8, 10, 12 and 14 (bit offsets 32, 48, 64, 80, 96
            // and 112), and each is stored under its own key.
            if (result.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.nineteen))
                    && result.length() == statusFrameLength)
            {
                ipodData = result.substring(32, 40);
                VehicleHelper.putPreference(this, "IpodData", ipodData);

                usbData = result.substring(48, 56);
                VehicleHelper.putPreference(this, "UsbData", usbData);
                auxData = result.substring(64, 72);

                VehicleHelper.putPreference(this, "AuxData", auxData);
                btAudioData = result.substring(80, 88);

                VehicleHelper.putPreference(this, "btAudioData", btAudioData);
                tunerData = result.substring(96, 104);

                VehicleHelper.putPreference(this, "TunerData", tunerData);
                cdData = result.substring(112, 120);

                VehicleHelper.putPreference(this, "CdData", cdData);

                VehicleHelper.putPreference(this, "firststatusmedia", result);
            }
    }
    
    /**
     * Method <code>validateFrame</code> validates the packet with given CRC value.
     * 
     * @param splitCRC String value.
     * @param binaryString String value.
     */
    private void validateFrame(String[] splitCRC, String binaryString)
    {

        // The R.string.four control frame drops the link before, and independently of, the
        // checksum test, so a frame with a bad checksum still disconnects. The status check below
        // then runs on the same frame.
        if (binaryString.substring(offState, 8).equalsIgnoreCase(getResources().getString(R.string.four))
                && binaryString.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.four))
                && binaryString.length() == frameBits)
        {
            disconnectBluetooth();
         }
        // Only frames whose checksum matches reach the connect and disconnect handling.
        if (checkCrc(splitCRC))
        {
            handleStatusFrame(binaryString);
        }
    }
    /**
     * Method <code>checkCrc</code> checks for the CRC.
     * 
     * @param splitCRC String value.
     * @return true or false.
     */

    private boolean checkCrc(String[] splitCRC)
    {
        // Received frames are read as byte 0 a type byte, byte 1 the checksum and bytes 2 onward
        // data. The checksum is the sum of every byte except byte 1. For example, bytes 0, 2, 1, 1
        // sum to 0 + 1 + 1 = 2, which matches byte 1. A packet of one byte has no index 1 and ends
        // in the catch of processData.
        payloadString = splitCRC[0];
        checksumString = splitCRC[1];
        checksumSum = 0;
        for (int loopIndex = 2; loopIndex < splitCRC.length; loopIndex++)
        {
            AppLogger.logDebug("Result Firest Value:::::" + checksumSum);
            checksumSum = checksumSum + Integer.parseInt(splitCRC[loopIndex], 2);
            AppLogger.logDebug("Result Value:::::" + checksumSum);            
        }
        // The type field is added after the loop; together with the data fields that makes every
        // field except the checksum.
        checksumSum += Integer.parseInt(payloadString, 2);
        String txStr = VehicleHelper.padBinary(checksumSum);
        AppLogger.logDebug("REceived CRC length::::::" + checksumString.length());
        // A sum of more than eight binary digits is cut to its last eight, which keeps the low
        // byte. A sum of 300 (100101100) is compared as 00101100, that is 44.
        if (txStr.length() > 8)
        {
            txStr = txStr.substring(txStr.length() - 8, txStr.length());
            AppLogger.logDebug("REceived CRC String::::::" + checksumString + "Calculated CRC String::"+ txStr);
        }
        // The digits are only 0 and 1, so ignoring case makes no difference to the match.
        if (checksumString.equalsIgnoreCase(txStr))
        {
            return true;
        }
        return false;
    }
 /**
  * Method <code>reconnect</code> creates a new data task on the current connection.
  */
    private void reconnect()
    {
        // Both branches build the same task, so every call replaces the task with a new one on the
        // shared connected thread, with packetListener as its listener. It is called from
        // onCreate, onResume, the delayed request and after the disconnect request is sent.
        connection = connection == null ? new VehicleDataTask(BluetoothConnectionManager.connectedThread,
                packetListener,this) : new VehicleDataTask(BluetoothConnectionManager.connectedThread, packetListener,
                this);
    }
    /**
     * Method <code>handleDisconnectFrame</code> disconnects Bluetooth.
     * 
     * @param binaryString String value .
     */
    private void handleDisconnectFrame(String binaryString)
    {
        // The tag and connectionState are changed whenever the third field matches. The link is
        // dropped and the page closed only when the manager also reports a live connection.
        if (binaryString.substring(16, 24).equals(getResources().getString(R.string.one)))
        {
            bluetoothButton.setTag("Not Connected");
            AppLogger.showToast(Warninginfo.this, getString(R.string.disconnestedscorpio));
            BluetoothConnectionManager.connectionState = -1;
            if (BluetoothConnectionManager.getInstance().getState() == connectedState)
            {
                BluetoothConnectionManager.getInstance().disconnect();
                bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
                connected = false;
                AppState.setReturnHome(true);
                Warninginfo.this.setResult(Activity.RESULT_OK);
                Warninginfo.this.finish();
            }
        }
    }
/**
 * Method <code>processData</code> parses the packets.
 * 
 * @param buffer byte value.
 */
    private void processData(byte[] buffer)
    {
        // Any exception in the parse, for example a substring past the end of a short frame or a
        // one-field frame reaching checkCrc, is printed, and the handlers after the failing step
        // are skipped for that packet.
        try
        {
            if (buffer.length > 0)
            {
                String binaryData = VehicleHelper.bytesToBinary(buffer);
                // Each 8-character group becomes one field, so splitCRC[0] is the type field and
                // splitCRC[1] is the checksum that checkCrc compares against.
                String splitCRC[] = new String[binaryData.length() / 8];
                int i, x = 0;
                for (i = 0; i < binaryData.length(); i = i + 8)
                {
                    splitCRC[x] = binaryData.substring(i, i + 8);
                    x = x + 1;
                }
                // Storing this frame is what makes onCreate show the tyre-pressure tile on later
                // visits.
                if (binaryData.length() == tiretronicsFrameLength)
                {
                    VehicleHelper.putPreference(this, "tiretronics", binaryData);
                }
                // Fuel frame: the buffer must be 20 bytes and start with the R.string.ten type
                // field. The integer part is byte 4 and the decimal part is byte 6. For example,
                // 00001100 and 00000101 give "12.5".
                if (buffer.length == fuelFrameBytes && binaryData.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.ten)))    
                {
                    fuelEconomyBits = binaryData.substring(32, 56);
                    fuelIntegerBits = fuelEconomyBits.substring(0, 8);
                    fuelDecimalBits = fuelEconomyBits.substring(16, 24);
                    averageFuelEconomy = Integer.parseInt(fuelIntegerBits, 2) + "." + Integer.parseInt(fuelDecimalBits,2);
                    VehicleHelper.putPreference(this, "mStrFinalaverageFuelEconomy", averageFuelEconomy);
                    // Bytes 8 and 9 are read as one 16-bit number; 0000000100101100 is stored as
                    // "300". refreshWarningIcons and updateTyreWarnings compare this value with
                    // "DTE".
                    VehicleHelper.putPreference(this, "iDecimalDTE", Integer.toString(Integer.parseInt(binaryData.substring(64, 80), 2)));
                    VehicleHelper.putPreference(this, "fuel", binaryData);
                }
            
                // Every frame passes through all handlers, and each one tests its own length and
                // type. Even if the accessory handler finishes the page, the rest still run on the
                // same frame. validateFrame runs last, so the checksum gates only the status
                // handling.
                handleAccessoryFrame(binaryData);

                handleDteFrame(binaryData);

                updateTyreWarnings(binaryData);

                storeFrameData(binaryData, buffer);
                
                validateFrame(splitCRC, binaryData);

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
 
    /**
     * Method <code>disconnectBluetooth</code> disconnects from Bluetooth.
     */
    private void disconnectBluetooth()
    {
        // connectionState is set to -1 in both branches; the manager's disconnect is called only
        // while its state is the connected value.
        BluetoothConnectionManager.connectionState = -1;
        if (BluetoothConnectionManager.getInstance().getState() == connectedState)
        {
            BluetoothConnectionManager.getInstance().disconnect();
        }
        else
        {
            BluetoothConnectionManager.connectionState = -1;
        }
        // finish() only schedules the close, so the lines after it still run, including clearing
        // AppState.bluetoothConnected.
        AppLogger.showToast(Warninginfo.this, getString(R.string.disconnestedscorpio));
        bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        AppState.setReturnHome(true);
        Warninginfo.this.setResult(Activity.RESULT_OK);
        Warninginfo.this.finish();
        AppState.bluetoothConnected = false;
    }
    /**
     * Method <code>handleConnectedFrame</code> handles the Connected frames packet.
     * 
     * @param binaryString String value .
     */
    private void handleConnectedFrame(String binaryString)
    {

        // Only a 32-character frame counts. Setting connected true switches handleStatusFrame to
        // watch for the disconnect frame.
        if (binaryString.length() == frameBits)
        {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
            bluetoothButton.setTag("Connected");    
            connected = true;
        }
    }
    /**
     * Method <code>openSettings</code> opens the menu page, or shows a message when the vehicle configuration
     * doesn't support it.
     */
    private void openSettings()
    {
        // The menu is refused only when the stored configuration is exactly "00000000". The
        // default "0" and any other value open Menu with request code 111, whose RESULT_OK then
        // closes this page through onActivityResult.
        if ("00000000".equalsIgnoreCase(vehicleConfig) && vehicleConfig != "0")
        {
            VehicleDataTask.showToast("Feature Not Available");
        }
        else
        {
            startActivityForResult(new Intent(this, Menu.class), 111);
        }
    }
 /**
  * Method <code>updateTyreWarnings</code> updates tyre warnings.
  * 
  * @param binaryData String value .
  */
    private void updateTyreWarnings(String binaryData)
    {
        // Only a 512-character frame with the R.string.thirteen type field is decoded; ecuDecoder
        // writes its results to preferences, which are read back straight away.
        if (binaryData.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.thirteen))
                && binaryData.length() == thirteenFrameBits)
        {
            
            ecuDecoder.parseVehicleData(binaryData, this);
            highTyrePressureText = VehicleHelper.getPreference(this, "hightyrepress", "0");
            lowTyrePressureText = VehicleHelper.getPreference(this, "lowtyrepress", "0");
            highTyreTempText = VehicleHelper.getPreference(this, "HighTyreTemp", "0");
            serviceDue = VehicleHelper.getPreference(this, "ServiceDue", "0");
            // The int tyre flags are refreshed even when the setting check below skips redrawing,
            // so they always reflect the latest decoded frame.
            highTyrePressure = Integer.parseInt(highTyrePressureText);
            lowTyrePressure = Integer.parseInt(lowTyrePressureText);
            highTyreTemp = Integer.parseInt(highTyreTempText);
            // Same rule as refreshWarningIcons: with "setting" absent (default "1") no tile is
            // redrawn. The speed tile is not handled here; handleDteFrame updates it.
            if (Integer.parseInt(VehicleHelper.getPreference(this, "setting", "1")) == 0)
            {
                doorWarning = Integer.parseInt(VehicleHelper.getPreference(this, "warningdoor", "0"));
                if (doorWarning >= warningOn)
                {
                    doorLayout.setBackgroundResource(R.drawable.dooropen);
                }
                else
                {
                    doorLayout.setBackgroundResource(R.drawable.door);
                }
                if ("00000001".equalsIgnoreCase(serviceDue))
                {
                    serviceLayout.setBackgroundResource(R.drawable.serviceduewarning);
                }
                else
                {
                    serviceLayout.setBackgroundResource(R.drawable.newservicedue);
                }
                if (highTyrePressure >= warningOn)
                {
                    tirePressLayout.setBackgroundResource(R.drawable.tirepressure);
                }
                else if (lowTyrePressure >= warningOn)
                {
                    tirePressureWarning = Integer.parseInt(lowTyrePressureText);
                    tirePressLayout.setBackgroundResource(R.drawable.tirepressure);
                }
                else
                {
                    tirePressLayout.setBackgroundResource(R.drawable.pressurenormal);
                }
                if (highTyreTemp >= warningOn)
                {
                    tireTempLayout.setBackgroundResource(R.drawable.tiretemperature);
                }
                else
                {
                    tireTempLayout.setBackgroundResource(R.drawable.tirenorm);
                }

                // Uses the same DTE comparison as refreshWarningIcons, e.g. 60 against a limit of
                // 50 shows units.
                String dteValue = VehicleHelper.getPreference(this, "iDecimalDTE", "0");
                int dte = Integer.parseInt(VehicleHelper.getPreference(this, "DTE", "0"));

                if (Integer.parseInt(dteValue) <= dte)
                {
                    dteLayout.setBackgroundResource(R.drawable.dte);
                }
                else
                {
                    dteLayout.setBackgroundResource(R.drawable.units);
                }  
            }
        }  
    }
   
    /**
     * Method <code>handleDteFrame</code> handles the frame that leaves accessory mode and the speed frame.
     * 
     * @param binaryString String value .
     */
    private void handleDteFrame(String binaryString)
    {
        // A frame whose byte 3 matches R.string.one leaves accessory mode: it enables the tiles,
        // restores the #32cadb text colour and stores Accessmode as "0". The same type byte with
        // R.string.two in byte 3 is handled by handleAccessoryFrame.
        if (binaryString.length() == frameBits
                && binaryString.substring(offState, 8).equalsIgnoreCase(getResources().getString(R.string.seven))
                && binaryString.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.one)))
        {
            // Undoes handleAccessoryFrame: the tiles are clickable again, and Accessmode "0" lets
            // onResume keep the page open.
            dteLayout.setEnabled(true);
            doorLayout.setEnabled(true);
            tirePressLayout.setEnabled(true);
            tireTempLayout.setEnabled(true);
            doorText.setTextColor(Color.parseColor("#32cadb"));
            tireText.setTextColor(Color.parseColor("#32cadb"));
            pressureText.setTextColor(Color.parseColor("#32cadb"));
            dteText.setTextColor(Color.parseColor("#32cadb"));
            VehicleHelper.putPreference(this, "Accessmode", "0");
        }
        // The speed frame is a 10-byte frame with the R.string.six type field. After decoding, the
        // speed icon is redrawn with "setting" defaulting to "0" here. So when nothing is stored,
        // the speed icon updates while refreshWarningIcons leaves the other tiles alone.
        if (binaryString.substring(offState, 8).equalsIgnoreCase(getResources().getString(R.string.six))
                && binaryString.length() == sixFrameLength)
        {
            ecuDecoder.parseVehicleData(binaryString, this);
            updateSpeedIcon(Integer.parseInt(VehicleHelper.getPreference(this, "setting", "0")));
        }
    }
    /**
     * Method <code>handleAccessoryFrame</code> handles the Accessory frame packets.
     * 
     * @param binaryString String value .
     */
    private void handleAccessoryFrame(String binaryString)
    {
        // The accessory frame has the same type field as the frame in handleDteFrame but
        // R.string.two in the fourth field. The 0x80 alpha in #80FFFFFF draws the labels as
        // half-transparent white.
        if (binaryString.length() == frameBits
                && binaryString.substring(offState, 8).equalsIgnoreCase(getResources().getString(R.string.seven))
                && binaryString.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.two)))
        {

            doorText.setTextColor(Color.parseColor("#80FFFFFF"));
            tireText.setTextColor(Color.parseColor("#80FFFFFF"));
            pressureText.setTextColor(Color.parseColor("#80FFFFFF"));
            dteText.setTextColor(Color.parseColor("#80FFFFFF"));
            dteLayout.setEnabled(false);
            doorLayout.setEnabled(false);
            tirePressLayout.setEnabled(false);
            tireTempLayout.setEnabled(false);
            AppLogger.showToast(Warninginfo.this, "Accessory mode");
            // Storing "1" makes onResume of any later instance close straight away until a frame
            // resets it to "0".
            VehicleHelper.putPreference(this, "Accessmode", "1");
            AppState.setReturnHome(true);
            Warninginfo.this.setResult(Activity.RESULT_OK);
            Warninginfo.this.finish();
        }
    }
    /**
     * Method <code>onDataReceived</code> receives a packet and parses it on the UI thread.
     * 
     * @param buffer byte value.
     */
    @Override
    public void onDataReceived(final byte[] buffer)
    {
        // processData changes views, so each packet is posted to the UI thread. Packets are
        // handled in the order they were posted, one at a time.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                processData(buffer);
            }
        });
    }
    /**
     * Method <code>onActivityResult</code> finishes this page when the started page returns RESULT_OK.
     * 
     * @param requestCode Integer value.
     * @param resultCode Integer value.
     * @param data Intent value.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // Every child page is started with request code 111 and the code isn't checked. Any child
        // that returns RESULT_OK closes this page and passes RESULT_OK on to the caller.
        if (resultCode == Activity.RESULT_OK)
        {
            try
            {

                Warninginfo.this.setResult(Activity.RESULT_OK);
                Warninginfo.this.finish();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }
    /**
     * Method <code>onBackPressed</code> returns to Main Activity page when user presses back key from device.
     * 
     */
    @Override
    public void onBackPressed()
    {
        // RESULT_CANCELED tells the caller the user left by the back key, unlike the RESULT_OK
        // exits that also set the return-home flag.
        Warninginfo.this.setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
    /**
     * Method <code>onClick</code> used to perform click events.
     * 
     * @param v View value.
     */
    @Override
    public void onClick(View v)
    {
        // Called first for every click, including clicks that match no case.
        VehicleHelper.throttle();
        Intent i;
        switch (v.getId())
        {
            // The info button closes the page the same way the accessory and disconnect paths do.
            case R.id.info:
                AppState.setReturnHome(true);
                Warninginfo.this.setResult(Activity.RESULT_OK);
                Warninginfo.this.finish();
                break;
            case R.id.wdooropen:
                i = new Intent(this, DoorOpenWarnings.class);
                startActivityForResult(i, 111);
                break;
            case R.id.wtpressure:
                i = new Intent(this, TirePressure.class);
                startActivityForResult(i, 111);
                break;
            case R.id.wdte:
                i = new Intent(this, FuelLevelStatistics.class);
                startActivityForResult(i, 111);
                break;
            // The tiretemp, parklamp, tiredam and service tiles also use this listener but have no
            // case, so clicking them does nothing here.
            case R.id.settings:
                openSettings();
                break;
            default:
        }

    }
    /**
     * Method <code>onCreate</code> used to initial declarations.
     * 
     * @param icicle Bundle value .
     */
    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        this.setContentView(R.layout.warninginfo);
        messages = new ArrayList<String>();
        mVibrator = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        infoButton = (Button)findViewById(R.id.info);
        infoButton.setOnClickListener(this);
        settingsButton = (Button)findViewById(R.id.settings);
        settingsButton.setOnClickListener(this);
        // Must be set before reconnect(), otherwise the first task would be built with a null
        // listener.
        packetListener = this;
        reconnect();
        settingsButtonView = (Button)findViewById(R.id.settings);
        // Alpha 200 of 255 draws the settings button slightly transparent; onResume applies it
        // again.
        settingsButtonView.getBackground().setAlpha(200);
        vehicleConfig = VehicleHelper.getPreference(this, "vehicleconfiguration", "0");
        // The static field now points to this instance's button, replacing one from any earlier
        // instance.
        bluetoothButton = (Button)findViewById(R.id.bluetooth_settings);
        bluetoothButton.setOnClickListener(new BluetoothClickListener());
        handler = new Handler();
        launchIntent = this.getIntent();

        doorLayout = (RelativeLayout)findViewById(R.id.wdooropen);
        doorLayout.setOnClickListener(this);
        tireTempLayout = (RelativeLayout)findViewById(R.id.wtiretemp);
        tireTempLayout.setOnClickListener(this);
        tirePressLayout = (RelativeLayout)findViewById(R.id.wtpressure);
        tirePressLayout.setOnClickListener(this);
        dteLayout = (RelativeLayout)findViewById(R.id.wdte);
        dteLayout.setOnClickListener(this);
        parkLampLayout = (RelativeLayout)findViewById(R.id.wparklamp);
        parkLampLayout.setOnClickListener(this);
        tireDamLayout = (RelativeLayout)findViewById(R.id.tiredam);
        tireDamLayout.setOnClickListener(this);
        serviceLayout = (RelativeLayout)findViewById(R.id.wservice);
        serviceLayout.setOnClickListener(this);

        doorStatusView = (TextView)findViewById(R.id.doorstatus);

        doorText = (TextView)findViewById(R.id.doortext);
        tireText = (TextView)findViewById(R.id.tiretext);
        pressureText = (TextView)findViewById(R.id.pressuretext);
        dteText = (TextView)findViewById(R.id.dtetext);

        TextView parkLamp = (TextView)findViewById(R.id.wpark);
        parkLamp.setTextColor(Color.parseColor("#80FFFFFF"));
        TextView serviceText = (TextView)findViewById(R.id.servicetitle);
        serviceText.setTextColor(Color.parseColor("#80FFFFFF"));
        tireTempStatus = (TextView)findViewById(R.id.tiretempstatus);
        TextView tireTitle = (TextView)findViewById(R.id.tiretitle);
        tireTitle.setTextColor(Color.parseColor("#80FFFFFF"));
        tirePressStatus = (TextView)findViewById(R.id.tpressstatus);

        dteStatus = (TextView)findViewById(R.id.dtestatus);

        parkLampStatus = (TextView)findViewById(R.id.parklampstatus);
        serviceStatus = (TextView)findViewById(R.id.servicestatus);
        brakePadStatus = (TextView)findViewById(R.id.brakepadstatus);

        statusViews.add(doorStatusView);
        statusViews.add(tireTempStatus);
        statusViews.add(tirePressStatus);
        statusViews.add(dteStatus);
        statusViews.add(parkLampStatus);
        statusViews.add(serviceStatus);
        statusViews.add(brakePadStatus);

        messageAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.coustomalert, R.id.text1, messages);

        // This local Handler shadows the field; the task it posts runs once, postDelayMs after
        // creation, and is not repeated.
        final Handler handler = new Handler();

        Runnable mHandlerTask = new Runnable()
        {
            @Override
            public void run()
            {
                // The request is 3, checksum, 1, 31. The checksum is 3 + 0 + 1 + 31 = 35 and is
                // sent as the second byte. The 0 term adds nothing, so the checksum matches the
                // rule checkCrc applies: the sum of every other byte.
                int result = Integer.parseInt(VehicleHelper.padBinary(3), 2) + Integer.parseInt(VehicleHelper.padBinary(0), 2) + Integer.parseInt(VehicleHelper.padBinary(1), 2) + Integer.parseInt(VehicleHelper.padBinary(31), 2);
                checksumString = VehicleHelper.padBinary(result);
                payloadString = VehicleHelper.padBinary(3) + checksumString + VehicleHelper.padBinary(1) + VehicleHelper.padBinary(31);
                payloadBytes = VehicleHelper.binaryToBytes(payloadString);

                // A null byte array means nothing is sent, but the task is still rebuilt.
                if (null != payloadBytes)
                {
                    VehicleHelper.sendRequest(payloadBytes, getApplicationContext());
                }
                reconnect();
            }
        };
        
        handler.postDelayed(mHandlerTask, postDelayMs);

        // Runs after every tile view is bound, because it sets their backgrounds.
        refreshWarningIcons();

        // The pressure tile stays hidden until a 424-character frame has been stored under
        // "tiretronics".
        if ("0".equals(VehicleHelper.getPreference(this, "tiretronics", "0")))
        {
            tirePressLayout.setVisibility(View.GONE);
        }
        else
        {
            tirePressLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Method <code>onResume</code> used to set values when activity on resume state.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-binds the static button so that it belongs to the page being resumed, even if another
        // instance replaced it.
        bluetoothButton = (Button)findViewById(R.id.bluetooth_settings);

        accessMode = VehicleHelper.getPreference(this, "Accessmode", "0");
        // finish() does not return early, so the tiles are still dimmed and the code below still
        // runs before the page closes.
        if ("1".equalsIgnoreCase(accessMode))
        {
            AppLogger.showToast(Warninginfo.this, "Accessory mode");
            AppState.setReturnHome(true);
            Warninginfo.this.setResult(Activity.RESULT_OK);
            Warninginfo.this.finish();

            doorText.setTextColor(Color.parseColor("#80FFFFFF"));
            tireText.setTextColor(Color.parseColor("#80FFFFFF"));
            pressureText.setTextColor(Color.parseColor("#80FFFFFF"));
            dteText.setTextColor(Color.parseColor("#80FFFFFF"));
            dteLayout.setEnabled(false);
            doorLayout.setEnabled(false);
            tirePressLayout.setEnabled(false);
            tireTempLayout.setEnabled(false);
        }
        else
        {
            dteLayout.setEnabled(true);
            doorLayout.setEnabled(true);
            tirePressLayout.setEnabled(true);
            tireTempLayout.setEnabled(true);
            doorText.setTextColor(Color.parseColor("#32cadb"));
            tireText.setTextColor(Color.parseColor("#32cadb"));
            pressureText.setTextColor(Color.parseColor("#32cadb"));
            dteText.setTextColor(Color.parseColor("#32cadb"));
        }

        settingsButtonView.getBackground().setAlpha(200);

        refreshWarningIcons();
        // The icon follows the manager's state on every resume. Only the connected branch sets the
        // tag.
        if (BluetoothConnectionManager.getInstance().getState() == connectedState)
        {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
            bluetoothButton.setTag("Connected");
        }
        else
        {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        }
        // Builds a fresh data task each time the page comes back to the front.
        reconnect();

    }
    /**
     * Method <code>onDestroy</code> clears the shared button when it belongs to this page.
     */
    @Override
    protected void onDestroy()
    {
        // Compares references, so the field is cleared only if it still points to this page's
        // button and a newer instance's button is left alone.
        if (bluetoothButton == findViewById(R.id.bluetooth_settings))
        {
            bluetoothButton = null;
        }
        super.onDestroy();
    }
    /**
     * <code>BluetoothClickListener</code> used to perform click event for Bluetooth.
     */
    public class BluetoothClickListener implements OnClickListener
    {
        /**
         * Method <code>onClick</code> performs actions on Bluetooth button.
         * 
         * @param v View value.
         */
        @Override
        public void onClick(View v)
        {
            // The animation plays before either dialog opens. Which dialog opens depends on the
            // manager's live state, not on the connected field.
            if (v.getId() == R.id.bluetooth_settings)
            {
                Animation animSlide = AnimationUtils.loadAnimation(Warninginfo.this, R.anim.slidew);
                v.startAnimation(animSlide);
                if (BluetoothConnectionManager.getInstance().getState() == connectedState)
                {
                    // Brings the local flag in line with the manager before offering to
                    // disconnect.
                    connected = true;
                    final Dialog dialogConnection = new Dialog(Warninginfo.this);
                    dialogConnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // A ColorDrawable of 0 is fully transparent, so only the custom layout shows.
                    dialogConnection.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    dialogConnection.setContentView(R.layout.coustomalertdialog);

                    TextView txt = (TextView)dialogConnection.findViewById(R.id.alertheader);
                    txt.setText("Proceed to Disconnect?");
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.0f);

                    Window window = dialogConnection.getWindow();
                    window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);

                    Button ok = (Button)dialogConnection.findViewById(R.id.ok);

                    Button cancel = (Button)dialogConnection.findViewById(R.id.cancel);

                    ok.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Recorded in AppState before the disconnect request goes out.
                            AppState.pendingCommand = 3;
                            // With disconnectAddress 0 and disconnectCommand and disconnectData
                            // both 1, the checksum is 0 + 1 + 1 = 2. The frame sent is 0, 2, 1, 1, the same layout
                            // checkCrc expects on received frames.
                            checksumSum = Integer.parseInt(VehicleHelper.padBinary(disconnectAddress), 2)
                                    + Integer.parseInt(VehicleHelper.padBinary(disconnectCommand), 2) + Integer.parseInt(VehicleHelper.padBinary(disconnectData), 2);
                            checksumString = VehicleHelper.padBinary(checksumSum);
                            payloadString = VehicleHelper.padBinary(disconnectAddress)
                                    + checksumString + VehicleHelper.padBinary(disconnectCommand) + VehicleHelper.padBinary(disconnectData);

                            payloadBytes = VehicleHelper.binaryToBytes(payloadString);
                            if (null != payloadBytes)
                            {

                                VehicleHelper.sendRequest(payloadBytes, getApplicationContext());
                            }
                            // The task is rebuilt whether or not the request bytes were produced,
                            // and then the dialog closes.
                            reconnect();

                            dialogConnection.dismiss();
                        }
                    });

                    cancel.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialogConnection.dismiss();

                        }
                    });
                    dialogConnection.show();
                }
                else
                {
                    // Without a live link this page cannot connect; the dialog offers to go back
                    // to the home page instead.
                    final Dialog dialogRedirect = new Dialog(Warninginfo.this);
                    dialogRedirect.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogRedirect.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    dialogRedirect.setContentView(R.layout.coustomalertdialog);

                    TextView txt = (TextView)dialogRedirect.findViewById(R.id.alertheader);
                    txt.setText("Please click the bluetooth button from home page. Redirect to home page?");
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);

                    Window window = dialogRedirect.getWindow();
                    window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);

                    Button ok = (Button)dialogRedirect.findViewById(R.id.ok);

                    Button cancel = (Button)dialogRedirect.findViewById(R.id.cancel);

                    ok.setOnClickListener(new OnClickListener()
                    {

                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(View v)
                        {
                            // The same close sequence as the other exits: set the return-home
                            // flag, return RESULT_OK and finish; the dialog is dismissed after
                            // finish() is called.
                            AppState.setReturnHome(true);
                            Warninginfo.this.setResult(Activity.RESULT_OK);
                            Warninginfo.this.finish();
                            dialogRedirect.dismiss();

                        }
                    });

                    cancel.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialogRedirect.dismiss();
                        }
                    });

                    dialogRedirect.show();
                }

            }
        }

    }

}
