/*
 * Presents the app's menu page and also acts as the listener for frames arriving from the vehicle
 * link. onDataReceived moves each byte array onto the UI thread. processReceivedBytes then turns
 * it into a binary string and 8-digit chunks, and passes it to several handlers in a fixed order.
 * The handlers store recognised frames in preferences by length and header byte, and they connect
 * or disconnect the session once the checksum matches. The connected flag and the crcSum,
 * receivedCrc and commandFrame fields are shared between frame checking and building the
 * disconnect command. connectionListener must be set before initBluetoothConnection runs, because
 * the task is built with it.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask.ResponseListener;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity class load the menu page.
 */
public class Menu extends Activity implements OnClickListener, ResponseListener {
    
    /** The document wallet ll. */
    LinearLayout documentWalletLayout;
    
    /** The personal info ll. */
    LinearLayout personalInfoLayout;
    
    /** The reminders ll. */
    LinearLayout remindersLayout;
    
    /** The connection listener. */
    private ResponseListener connectionListener;
    
    /** The info button. */
    private Button infoButton;
    
    /** The settings button. */
    private Button settingsButton;
    
    /** The bluetooth button. */
    private Button bluetoothButton;
    
    /** The command bytes. */
    private byte[] commandBytes;
    
    /** The bt connection. */
    private VehicleDataTask btConnection;
    
    /** The handler. */
    private Handler handler;
    
    /** The received crc. */
    private String receivedCrc;
    
    /** The command frame: the header byte of a received frame, or a whole frame being sent. */
    private String commandFrame;
    
    /** The vehicle id. */
    private String vehicleId;
    
    /** The fuel data. */
    private String fuelData;
    
    /** The fuel economy. */
    private String fuelEconomy;
    
    /** The fuel data high. */
    private String fuelDataHigh;
    
    /** The fuel data low. */
    private String fuelDataLow;
    
    /** The ipod status. */
    private String ipodStatus;
    
    /** The usb status. */
    private String usbStatus;
    
    /** The aux status. */
    private String auxStatus;
    
    /** The bt audio status. */
    private String btAudioStatus;
    
    /** The tuner status. */
    private String tunerStatus;
    
    /** The cd status. */
    private String cdStatus;
	protected ArrayList<String> stationItems;
	/**
	 * Built in onCreate over stationItems, using the coustomalert row layout and its text1 view.
	 */
	protected ArrayAdapter<String> adapter;
    
    /** Whether a session with the vehicle is active. */
    protected boolean connected = false;
    /** The CONSTANT SHORT DELAY. */
  	int shortDelayMs = 700;
  	/** The CONSTANT LONG DELAY. */
  	int longDelayMs = 3000;
  	/** The CONSTANT FUEL FRAME LENGTH. */
  	int fuelFrameLength = 20;
  	/** The CONSTANT BITS FIRST. */
      int bitsFirst = 0;
      /** The CONSTANT CLIMATE. */
  	int climateFrameLength = 192;
      /** The CONSTANT BITS SECOND. */
  	int bitsSecond = 1;
      /** The CONSTANT BITS THIRD. */
  	int bitsThird = 1;
      /** The CONSTANT DEFAULT LEVEL. */
  	int defaultLevel = 0;
  	/** The CONSTANT SIX FRAME LENGTH. */
  	int sixFrameLength = 80;
      /** The CONSTANT SPARE COUNT. */
  	int spareCount = 3;
      /** The CONSTANT FM FREQUENCY. */
  	int fmFrameByteLength = 24;
      /** The CONSTANT FM FREQ. */
  	int fmFrameLength = 136;
      /** The CONSTANT LAMP. */
  	int lampFrameLength = 112;
      /** The CONSTANT ZERO. */
  	int zeroFlag = 0;
  	/** The CONSTANT ONE. */
  	int oneFlag = 1;
  	int channelCount = 11;
  	int retryIntervalMs = 1000;
  	/**
  	 * Frame lengths in this group are counted in binary digits, 8 per byte, so 512 is a 64-byte
  	 * frame. volumeFrameLength instead is compared with the raw (nibble) byte count.
  	 */
  	int thirteenFrameLength = 512;
  	/**
  	 * Counted in binary digits, so 120 is a 15-byte frame; storeStatusFrames needs this length
  	 * together with the nineteen header.
  	 */
  	int nineteenFrameLength = 120;
  	/**
  	 * Compared with receivedBytes.length rather than the binary string length, so 18 received
  	 * nibble bytes match.
  	 */
  	int volumeFrameLength = 18;
  	/**
  	 * Equal to nineteenFrameLength, so a 120-digit frame with the nineteen header is stored under
  	 * firststatusmedia twice.
  	 */
  	int firstStatusLength = 120;
  	/**
  	 * 504 binary digits is a 63-byte frame, stored whatever its header byte.
  	 */
  	int stationListLength = 504;
  	/** The CONSTANT FRAME LENGTH. */
  	int frameLength = 32;
      /**
       * One parser instance is shared by the thirteen-header and six-header frames in
       * dispatchMediaFrames.
       */
      VehicleWarningHandler statusParser = new VehicleWarningHandler();
    
    
    /**
     * Connect device.
     */
    private void initBluetoothConnection() {
        // Both branches build a new VehicleDataTask over the manager's shared connected thread, so
        // every call replaces btConnection; connectionListener has to be assigned before the call,
        // as onCreate and onResume do.
        if (btConnection == null) {
            btConnection = new VehicleDataTask(
                    com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager.connectedThread, connectionListener,
                    this);
        } else {
            btConnection = new VehicleDataTask(
                    com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager.connectedThread, connectionListener,
                    this);
        }
    }
    
    /**
     * Share text via apps.
     * 
     * @param d
     *            the dialog to dismiss
     */
    private void shareViaApps(Dialog d) {
        // The UUID dialog is closed before the chooser opens, so returning from the chooser lands
        // back on the menu.
        d.dismiss();
        
        // One targeted ACTION_SEND intent is built per app that accepts text/plain, so the chooser
        // offers only these packages.
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        
        share.setType("text/plain");
        
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
        
        for (ResolveInfo info : resInfo) {
            Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
            targetedShare.setType("text/plain");
            String packageName = info.activityInfo.packageName;
            // One package name is left out of the targeted list.
            if (!"com.facebook.katana".equals(packageName)) {
                // vehicleId is set in onCreate from the stored uuid, optionally with a
                // configuration-specific prefix line.
                targetedShare.putExtra(Intent.EXTRA_TEXT, "MAP UPID: "
                        + vehicleId.toUpperCase());
                targetedShare.setPackage(packageName);
                targetedShareIntents.add(targetedShare);
            }
        }
        // The first targeted intent becomes the chooser's main intent and the rest go in as
        // initial intents; at least one matching app is needed, since remove(0) throws on an empty
        // list.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
                "Share Via");
        chooserIntent
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
        startActivity(chooserIntent);
    }
    
    /**
     * Handle session frame.
     * 
     * @param frameBits
     *            -received data
     */
    private void handleSessionFrame(String frameBits) {
    	// Both branches need a 32-digit frame whose first byte matches the two resource; the
    	// connected flag picks the branch, and the fourth byte must match zero to connect or two
    	// to disconnect.
    	if (!connected
    			&& frameBits.substring(0, 8).equalsIgnoreCase(this.getResources().getString(R.string.two))
         && frameBits.length() == frameLength
         && frameBits.substring(24, 32).equals(this.getResources().getString(R.string.zero))) {
            handleConnected(frameBits);
            } else if (connected
            		&& frameBits.substring(0, 8).equalsIgnoreCase(this.getResources().getString(R.string.two))
                    && frameBits.length() == frameLength
                    && frameBits.substring(24, 32).equals(
                    		this.getResources().getString(R.string.two))) {
        	handleDisconnect(frameBits);
        }
    }
    
    /**
     * Store status frames (volume, station list, media sources)
     * 
     * @param frameBits
     *            the frame as a bit string
     * @param receivedBytes
     *            the received bytes
     */
    private void storeStatusFrames(String frameBits, byte[] receivedBytes) {
        // AudioPref Status values parsing
    	if (receivedBytes.length == volumeFrameLength) {
            // The 18-nibble volume frame is stored as its binary string of 72 characters, so none
            // of the length checks below match it. The reassignment only changes this method's
            // copy of frameBits.
            frameBits = VehicleHelper.bytesToBinary(receivedBytes);
			VehicleHelper.putPreference(this, "secondplayvolumestatusmedia",
					frameBits);
        }
        
        // Any 120-digit frame is stored whole here, whatever its header byte.
        if (frameBits.length() == firstStatusLength) {
            VehicleHelper.putPreference(this, "firststatusmedia",
						frameBits);
		}
       	if (frameBits.length() == stationListLength) {
        	VehicleHelper.putPreference(this, "ststionlist",
        			frameBits);
		}

		// For a matching frame, the bytes at 0-based indexes 4, 6, 8, 10, 12 and 14 are saved as
		// 8-digit strings, one per media source, and the bytes between them are skipped.
		if (frameBits.substring(0, 8).equalsIgnoreCase(
				this.getResources().getString(R.string.nineteen))
				&& frameBits.length() == nineteenFrameLength) {
			
			ipodStatus = frameBits.substring(32, 40);
			VehicleHelper.putPreference(this, "IpodData",
					ipodStatus);
			usbStatus = frameBits.substring(48, 56);
			VehicleHelper.putPreference(this, "UsbData",
					usbStatus);
			auxStatus = frameBits.substring(64, 72);
			VehicleHelper.putPreference(this, "AuxData",
					auxStatus);
			btAudioStatus = frameBits.substring(80, 88);
			VehicleHelper.putPreference(this, "btAudioData",
					btAudioStatus);
			tunerStatus = frameBits.substring(96, 104);
			VehicleHelper.putPreference(this, "TunerData",
					tunerStatus);
			cdStatus = frameBits.substring(112, 120);
			VehicleHelper.putPreference(this, "CdData",
					cdStatus);
			// Repeats the firstStatusLength store above, since both lengths are 120.
			VehicleHelper.putPreference(this, "firststatusmedia",
					frameBits);
			
		}

        
    }
    
    /**
     * Method used to proceed incoming frame
     * 
     * @param chunks
     *            the frame split into 8-bit chunks
     * @param frameBits
     *            the frame as a bit string
     */
    private void processFrame(String[] chunks, String frameBits) {
    	// A 32-digit frame with the four value in its first and fourth bytes closes the link
    	// without any checksum test; processing then still continues into the checksum check.
    	if (frameBits.substring(0, 8).equalsIgnoreCase(this.getResources().getString(R.string.four))
    			&& frameBits.substring(24, 32).equalsIgnoreCase(
    					this.getResources().getString(R.string.four))
                && frameBits.length() == frameLength) {
            disconnectBluetooth();
        }
        // Session frames are acted on only when the checksum byte matches, so a corrupted connect
        // or disconnect frame is ignored.
        if (verifyChecksum(chunks)) {
            handleSessionFrame(frameBits);
        }
    }
    
    /**
     * Verify checksum.
     * 
     * @param chunks
     *            the frame split into 8-bit chunks
     * @return true, if successful
     */
    private boolean verifyChecksum(String[] chunks) {
        // Frame layout: chunks[0] is the first byte, chunks[1] the received checksum, and
        // chunks[2] onward the rest. The checksum is the sum of every byte except itself, kept to
        // 8 binary digits. Example: bytes 02, chk, 01, 00 give 2 + 1 + 0 = 3, so chk must be
        // 00000011.
        commandFrame = chunks[0];
        receivedCrc = chunks[1];
        // crcSum is a field that the disconnect dialog also writes, so it is reset here rather
        // than carried over between calls.
        crcSum = 0;
        for (int i = 2; i < chunks.length; i++) {
            com.zalderio.mahindra.xuv500.utils.AppLogger.logDebug("Result Firest Value:::::" + crcSum);
            crcSum += Integer.parseInt(chunks[i], 2);
            com.zalderio.mahindra.xuv500.utils.AppLogger.logDebug("Result Value:::::" + crcSum);
        }
        // The first byte is added last; order does not change the sum, but chunks[1], the
        // checksum, is never included.
        crcSum += Integer.parseInt(commandFrame, 2);
        String calculatedCrc = VehicleHelper.padBinary(crcSum);
        com.zalderio.mahindra.xuv500.utils.AppLogger.logDebug("REceived CRC length::::::" + receivedCrc.length());
        // Keeps only the low 8 digits, i.e. the sum modulo 256. Example: a sum of 300 is
        // 100101100, which is cut to 00101100 (44).
        if (calculatedCrc.length() > 8) {

            calculatedCrc = calculatedCrc.substring(calculatedCrc.length() - 8, calculatedCrc.length());

			com.zalderio.mahindra.xuv500.utils.AppLogger.logDebug("REceived CRC String::::::"
					+ receivedCrc + "Calculated CRC String::" + calculatedCrc);
        }
        return receivedCrc.equalsIgnoreCase(calculatedCrc);
    }
    
    /**
     * Show dialog with vehicle unique ID.
     */
    private void showUuidDialog() {
        // Untitled dialog with a transparent window background, so only the uuidalertdialog layout
        // is visible.
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        d.setContentView(R.layout.uuidalertdialog);
        Window window = d.getWindow();
        window.setLayout(android.view.WindowManager.LayoutParams.WRAP_CONTENT,
                android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        
        Button dialogButton = (Button) d.findViewById(R.id.ok);
        TextView uuidText = (TextView) d.findViewById(R.id.uuid);
        // The view with the cancel id serves as the share button in this layout.
        Button shareButton = (Button) d.findViewById(R.id.cancel);
        // The first branch enables sharing, shows the upper-cased uuid and sets the background
        // alpha to 220; the else branch disables and dims the share button (alpha 128 of 255),
        // leaving the text as laid out.
        if (uuid != "0") {
            shareButton.setEnabled(true);
            shareButton.setTextColor(Color.parseColor("#32cadb"));
            shareButton.getBackground().setAlpha(220);
            uuidText.setText(uuid.toUpperCase());
        } else {
            shareButton.setEnabled(false);
            shareButton.setTextColor(Color.parseColor("#80FFFFFF"));
            shareButton.getBackground().setAlpha(128);
        }
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // shareViaApps dismisses the dialog itself before opening the chooser.
                shareViaApps(d);
            }
        });
        d.show();
    }
    
    /**
     * This function is used to handle the disconnect operation.
     * 
     * @param frameBits
     *            the frame as a bit string
     */
    private void handleDisconnect(String frameBits) {
    	// Acts only when the third byte matches the one resource; otherwise the frame is dropped
    	// and the session stays up.
    	if (frameBits.substring(16, 24).equals(this.getResources().getString(R.string.one))) {
        	bluetoothButton.setTag("Not Connected");
            AppLogger.showToast(Menu.this,
                    getString(R.string.disconnestedscorpio));
            // connectionState is cleared even when the manager is not in state 3, in which case
            // the page stays open with the Not Connected tag.
            com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager.connectionState = -1;
            // Only in manager state 3 is the link closed and the page finished with RESULT_OK and
            // the return-home flag, so the caller goes back home.
            if (com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager.getInstance().getState() == 3) {
                com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager.getInstance().disconnect();
                bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
                connected = false;
                AppState.setReturnHome(true);
                setResult(RESULT_OK);
                finish();
            }
        }
    }
    
    /**
     * This function is used to handle the Media performance frames .
     * 
     * @param frameBits
     *            -frame data
     * @param receivedBytes
     *            - the received bytes
     */
    private void dispatchMediaFrames(String frameBits, byte[] receivedBytes) {

    	// Lengths are binary digits: 112 is a 14-byte frame and 192 a 24-byte one. The FM frame is
    	// accepted either by a count of 24 received nibble bytes or by a 136-digit (17-byte)
    	// length.
    	if (frameBits.length() == lampFrameLength) {
            VehicleHelper.putPreference(this, "lamp",
					frameBits);
		}
        
        if (frameBits.length() == climateFrameLength) {
        	VehicleHelper.putPreference(this, "climate",
        			frameBits);
		}
        
        if (receivedBytes.length == fmFrameByteLength || frameBits.length() == fmFrameLength) {
        	VehicleHelper.putPreference(this, "fmfreq",
        			frameBits);
        }
        
        // Thirteen frames (512 digits, 64 bytes) and six frames (80 digits, 10 bytes) go to the
        // same parser, with this activity as its context.
        if (frameBits.substring(0, 8).equalsIgnoreCase(this.getResources().getString(R.string.thirteen))
        		&& frameBits.length() == thirteenFrameLength) {
            statusParser.parseVehicleData(frameBits, Menu.this);
        }
        if (frameBits.substring(0, 8).equalsIgnoreCase(this.getResources().getString(R.string.six))
        		&& frameBits.length() == sixFrameLength) {
            statusParser.parseVehicleData(frameBits, Menu.this);
        }
    }
    
    /**
     * This function is used to process the received bytes(Vehicle Status data).
     * 
     * @param receivedBytes
     *            -received value
     */
    private void processReceivedBytes(byte[] receivedBytes) {
        try {
            // An empty array is ignored entirely, so the bluetooth button stays as it was.
            if (receivedBytes.length > 0) {
                // Any non-empty frame makes the bluetooth button clickable again.
                bluetoothButton.setClickable(true);
                String frameBits = VehicleHelper.bytesToBinary(receivedBytes);
                
                // frameBits holds 4 binary digits per received nibble byte, so a 4-byte frame (8
                // nibble bytes) becomes a 32-character string and four 8-bit chunks. A substring
                // past the end throws, and the catch below drops that frame.
                String[] chunks = new String[frameBits.length() / 8];
                int index = 0;
                for (int i = 0; i < frameBits.length();) {
                    chunks[index++] = frameBits.substring(i, i + 8);
                    i = i + 8;
                }
                // The store handlers run before processFrame, so a frame that leads to a
                // disconnect or finish is still saved first; one frame can match several handlers.
                storeVehicleData(frameBits, receivedBytes);

                dispatchMediaFrames(frameBits, receivedBytes);

                storeStatusFrames(frameBits, receivedBytes);

                processFrame(chunks, frameBits);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * This function is used to disconnect bluetooth.
     */
    private void disconnectBluetooth() {
        // Both branches show the same toast and clear connectionState; only state 3 also calls
        // disconnect.
        com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager.connectionState = -1;
        if (com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager.getInstance().getState() == 3) {
            com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager.getInstance().disconnect();
            AppLogger.showToast(Menu.this,
                    getString(R.string.disconnestedscorpio));
        } else {
            AppLogger.showToast(Menu.this,
                    getString(R.string.disconnestedscorpio));
            com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager.connectionState = -1;
        }
        // After either branch the page always finishes with RESULT_OK and the return-home flag.
        // The global connected flag is cleared after finish, since finish does not stop this
        // method.
        bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        AppState.setReturnHome(true);
        setResult(RESULT_OK);
        finish();
        com.zalderio.mahindra.xuv500.state.AppState.bluetoothConnected = false;
    }
    
    /**
     * Bluetooth connected.
     * 
     * @param frameBits
     *            the frame as a bit string
     */
    private void handleConnected(String frameBits) {
    	// The third byte must match the one resource; only then are the flag and connected icon
    	// set, which switches handleSessionFrame to its disconnect branch.
    	if (frameBits.substring(16, 24).equals(this.getResources().getString(R.string.one))) {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
        	bluetoothButton.setTag("Connected");
            connected = true;
        }
    }
    
    /**
     * Stores fuel and access mode data.
     * 
     * @param frameBits
     *            the frame as a bit string
     */
    private void storeVehicleData(String frameBits, byte[] receivedBytes) {
        // 20 received nibble bytes give an 80-digit string, and the header byte must match the ten
        // resource.
        if (receivedBytes.length == fuelFrameLength
        		&& frameBits.substring(0, 8).equalsIgnoreCase(this.getResources().getString(R.string.ten))) {
            // In the 20-nibble (10-byte) fuel frame, bytes 4 and 6 are joined as "whole.fraction",
            // and byte 5 is skipped. Example: 00001100 and 00000101 give "12.5".
            fuelData = frameBits.substring(32, 56);
            fuelDataHigh = fuelData.substring(0, 8);
            fuelDataLow = fuelData.substring(16, 24);
            fuelEconomy = BinaryConverter.binaryToDecimal(fuelDataHigh) + "."
                    + BinaryConverter.binaryToDecimal(fuelDataLow);
            // Bytes 8 and 9 are read together as one 16-digit number. Example: 00000001 00101100
            // gives 300, stored as the string "300".
            VehicleHelper.putPreference(this, "iDecimalDTE",
                    String.valueOf(BinaryConverter.binaryToDecimal(frameBits.substring(64, 80))));
			VehicleHelper.putPreference(this, "mStrFinalaverageFuelEconomy",
					fuelEconomy);
			// The whole fuel frame is also kept so other pages can read it.
			VehicleHelper.putPreference(this, "fuel",
					frameBits);
        }
        
			// A 32-digit frame with the seven header stores Accessmode 1 when its fourth byte
			// matches two, and 0 when it matches one; other values leave the stored mode
			// unchanged.
			if (frameBits.length() == frameLength
					&& frameBits
							.substring(0, 8)
							.equalsIgnoreCase(
									this.getResources()
											.getString(R.string.seven))
					&& frameBits
							.substring(24, 32)
							.equalsIgnoreCase(
									this.getResources()
											.getString(R.string.two))) {
				VehicleHelper.putPreference(this, "Accessmode", "1");
        }
			if (frameBits.length() == frameLength
					&& frameBits
							.substring(0, 8)
							.equalsIgnoreCase(
									this.getResources()
											.getString(R.string.seven))
					&& frameBits
							.substring(24, 32)
							.equalsIgnoreCase(
									this.getResources()
											.getString(R.string.one))) {
				VehicleHelper.putPreference(this, "Accessmode", "0");
			}
    }
    
    /* (non-Javadoc)
     * @see com.zalderio.mahindra.xuv500.utils.VehicleDataTask.ResponseListener#onDataReceived(byte[])
     */
    @Override
    public void onDataReceived(final byte[] receivedBytes) {
        // Frame handling changes views and shows toasts, so it is posted to the UI thread
        // whichever thread delivers the bytes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                processReceivedBytes(receivedBytes);
            }
        });
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child that returns RESULT_OK closes this page with RESULT_OK too, whatever the
        // request code, so a return-home chain passes back through the menu.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
    	// The result is set before super, which finishes the activity, so the caller sees a cancel
    	// rather than an earlier RESULT_OK.
    	setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
    
    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        VehicleHelper.throttle();
        Intent i;
        // Settings uses request 2 and the three detail pages use 111, so their RESULT_OK cascades
        // through onActivityResult; Info and Disclaimer start without a result and cannot close
        // this page.
        switch (v.getId()) {
            case R.id.setting:
                i = new Intent(Menu.this, Settings.class);
                startActivityForResult(i, 2);
                break;
            case R.id.infosetting:
                i = new Intent(Menu.this, Info.class);
                startActivity(i);
                break;
            case R.id.menu_documentwallet_linearlayouts:
                i = new Intent(Menu.this, DocumentWallet.class);
                startActivityForResult(i, 111);
                break;
            case R.id.menu_personalinfo_linearlayouts:
                i = new Intent(Menu.this, PersonalInfo.class);
                startActivityForResult(i, 111);
                break;
            case R.id.menu_reminders_linearlayouts:
                i = new Intent(Menu.this, Reminder.class);
                startActivityForResult(i, 111);
                break;
            case R.id.discliamer:
                i = new Intent(Menu.this, Disclaimer.class);
                startActivity(i);
                break;
            // The info button returns home the same way handleDisconnect does: flag, RESULT_OK,
            // finish.
            case R.id.info:
				AppState.setReturnHome(true);
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.uuid:
				showUuidDialog();
                break;
        }
        
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        
        documentWalletLayout = (LinearLayout) findViewById(R.id.menu_documentwallet_linearlayouts);
        documentWalletLayout.setOnClickListener(this);
        
        settingLayout = (LinearLayout) findViewById(R.id.setting);
        settingLayout.setOnClickListener(this);
        
        infoSettingLayout = (LinearLayout) findViewById(R.id.infosetting);
        infoSettingLayout.setOnClickListener(this);
        
        settingsButton = (Button) findViewById(R.id.settings);
        // The settings button is only dimmed and gets no listener here; taps on the setting layout
        // around it do the navigation.
        settingsButton.getBackground().setAlpha(128);
        
        infoSettingLayout.setOnClickListener(this);
        
        uuidLayout = (LinearLayout) findViewById(R.id.uuid);
        uuidLayout.setOnClickListener(this);
        
        disclaimerLayout = (LinearLayout) findViewById(R.id.discliamer);
        disclaimerLayout.setOnClickListener(this);
        // Must precede initBluetoothConnection, which passes connectionListener into the new task.
        connectionListener = this;
        initBluetoothConnection();
        bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
        // The bluetooth button has its own listener class rather than this activity's onClick
        // switch.
        bluetoothButton.setOnClickListener(new BluetoothButtonListener());
        connectionListener = this;
        
        infoButton = (Button) findViewById(R.id.info);
        infoButton.setOnClickListener(this);
        
        personalInfoLayout = (LinearLayout) findViewById(R.id.menu_personalinfo_linearlayouts);
        personalInfoLayout.setOnClickListener(this);
        
        remindersLayout = (LinearLayout) findViewById(R.id.menu_reminders_linearlayouts);
        remindersLayout.setOnClickListener(this);
        // "0" is the default when no uuid is stored, and showUuidDialog and the branch below
        // compare against it.
        uuid = VehicleHelper.getPreference(this, "uuid", "0");
        handler = new Handler();
        adapter = new ArrayAdapter<String>(getApplicationContext(),
        		R.layout.coustomalert, R.id.text1, stationItems); 
        String vehicleConfiguration = VehicleHelper.getPreference(Menu.this, "vehicleconfiguration",
                "0");
        try {
            if (vehicleConfiguration != "0") {
                // When the configuration matches the two resource, vehicleId gets a fixed first
                // line followed by a newline and the uuid; otherwise it is the uuid alone.
                if (vehicleConfiguration.equalsIgnoreCase(this.getResources().getString(R.string.two))) {
                    vehicleId = "5443433839787800" + "\n" + uuid;
                } else {
                    vehicleId = uuid;
                }
            } else {
                if (uuid == "0") {
                    // Returns early, leaving vehicleId unset.
                    return;
                } else {
                    vehicleId = uuid;
                }
                
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Each return to the page rebuilds the task with this listener, so frames reach this
            // activity again after a child page.
            connectionListener = this;
            initBluetoothConnection();
            // The connected icon needs both manager state 3 and the global connected flag;
            // disconnectBluetooth clears that flag.
            if (com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager.getInstance().getState() == 3
                    && AppState.bluetoothConnected) {
                bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
            	bluetoothButton.setTag("Connected");
            } else {
                bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
            }
            initBluetoothConnection();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * This class is used to Bluetooth Button Listener.
     */
    public class BluetoothButtonListener implements OnClickListener {
        
        /*
         * (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bluetooth_settings:
                    v.startAnimation(AnimationUtils.loadAnimation(Menu.this, R.anim.slidew));
                	// In state 3 the button offers a disconnect; in any other state it offers a
                	// return to the home page instead.
                	if (com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager.getInstance().getState() == 3) {
                        // Set before the user confirms, so session frames now take the disconnect
                        // branch of handleSessionFrame.
                        connected = true;
                        final Dialog d1 = new Dialog(Menu.this);
                        d1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        d1.getWindow().setBackgroundDrawable(
                                new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        
                        d1.setContentView(R.layout.coustomalertdialog);
                        TextView txtMessage = (TextView) d1.findViewById(R.id.alertheader);
                        txtMessage.setText("Proceed to Disconnect?");
                        txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                        Window window = d1.getWindow();
                        window.setLayout(android.view.WindowManager.LayoutParams.WRAP_CONTENT,
                                android.view.WindowManager.LayoutParams.WRAP_CONTENT);
                        window.setGravity(Gravity.CENTER);
                        
                        Button dialogButton = (Button) d1.findViewById(R.id.ok);
                        Button cancel = (Button) d1.findViewById(R.id.cancel);
                        dialogButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Marks the disconnect request as pending before the frame is
                                // sent.
                                com.zalderio.mahindra.xuv500.state.AppState.pendingCommand = 3;
                                
                                // The checksum is bitsFirst + bitsSecond + bitsThird = 0 + 1 + 1 =
                                // 2, and it is placed second in the frame, the same layout
                                // verifyChecksum expects for incoming frames: first byte,
                                // checksum, rest.
                                crcSum = Integer.parseInt(VehicleHelper.padBinary(bitsFirst)
                                        , 2)
                                        + Integer.parseInt(
                                                VehicleHelper.padBinary(bitsSecond), 2)
                                        + Integer.parseInt(
                                                VehicleHelper.padBinary(bitsThird), 2);
                                receivedCrc = VehicleHelper.padBinary(crcSum);
                                commandFrame = VehicleHelper.padBinary(bitsFirst) + receivedCrc
                                        + VehicleHelper.padBinary(bitsSecond)
                                        + VehicleHelper.padBinary(bitsThird);
								commandBytes = VehicleHelper.binaryToBytes(commandFrame);
                                // When the binary string cannot be converted to bytes, nothing is
                                // sent, but the task is still rebuilt and the dialog closed.
                                if (commandBytes != null) {
                                    VehicleHelper.sendRequest(commandBytes, getApplicationContext());
                                }
                                initBluetoothConnection();
                                d1.dismiss();
                                
                            }
                        });
                        
                        cancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d1.dismiss();
                            }
                        });
                        d1.show();
                    } else {
                    	final Dialog d2 = new Dialog(Menu.this);
						d2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        d2.getWindow().setBackgroundDrawable(
                                new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        
						d2.setContentView(R.layout.coustomalertdialog);
						TextView txtMessage = (TextView) d2
								.findViewById(R.id.alertheader);
						txtMessage
								.setText("Please click the bluetooth button from home page. Redirect to home page?");
						txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                        Window window = d2.getWindow();
                        window.setLayout(android.view.WindowManager.LayoutParams.WRAP_CONTENT,
                                android.view.WindowManager.LayoutParams.WRAP_CONTENT);
                        window.setGravity(Gravity.CENTER);
                        
						Button dialogButton = (Button) d2.findViewById(R.id.ok);
						Button cancel = (Button) d2.findViewById(R.id.cancel);
                        dialogButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	// Returning home sets the flag and finishes with RESULT_OK, so the
                            	// caller handles it as in the info button case.
                            	AppState.setReturnHome(true);
								setResult(RESULT_OK);
								finish();
                                d2.dismiss();
                                
                            }
                        });
                        
                        cancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	d2.dismiss();
                            }
                        });
                        d2.show();
                    }
                    
                    break;
            }
        }
    }
    
    /** The setting, info setting, uuid and disclaimer layouts. */
    LinearLayout settingLayout,infoSettingLayout,uuidLayout,disclaimerLayout;
    
    /** The uuid. */
    String uuid;
    
    /** The checksum sum. */
    int crcSum;
    
}
