/*
 * Drives a screen of eight colour views plus an auto button, and each of them sends a five-byte
 * command frame over the vehicle Bluetooth link. It also decodes the packets handed back through
 * VehicleDataTask. A colour click highlights the chosen view and builds the frame as a string of
 * 8-bit binary groups (command, checksum, data) with toBinaryString8. The frame is converted with
 * VehicleHelper.binaryToBytes and sent, and the VehicleDataTask is then recreated so replies reach
 * onDataReceived. onDataReceived turns each packet into a bit string and, by its length and first
 * byte, stores vehicle data as preferences, follows accessory-mode and disconnect frames, and
 * updates the shared static Bluetooth button. The pendingStep, popupPending and attemptCount
 * fields tie each sent colour command to the climate frame that may answer it.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BinaryConverter;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Controls the lounge light colours over the Bluetooth vehicle link.
 *
 */
public class LoungeLightControlActivity extends Activity implements
		OnClickListener, VehicleDataTask.ResponseListener {

	/**
	 * highlightBlower switches the toggle on whenever a colour is chosen; its own clicks reach
	 * onClick's default branch, which sends nothing for its id.
	 */
	private ToggleButton blowerToggle;
    /**
     * The eight colour views; clearBlowerHighlights wipes all their backgrounds and
     * highlightBlower then marks the picked one, so after a colour click exactly one is
     * highlighted.
     */
    private ImageView blowerOneView,blowerTwoView,blowerThreeView,blowerFourView,blowerFiveView,blowerSixView,blowerSevenView,blowerEightView;
	private Button settingsMenuButton,autoModeButton,exitButton,infoButton;

    /**
     * Holds the last frame built for sending; when VehicleHelper.binaryToBytes returns null
     * nothing is sent.
     */
    private byte[] commandBytes;

    /**
     * Byte values of the disconnect frame built in BluetoothClickListener: 0, then checksum 0 + 1
     * + 1 = 2, then 1 and 1.
     */
    int offBit = 0, onBit=1, flagBit = 1;
    int defaultOffset = 0;

	/**
	 * Public and static, so it is shared across instances; onResume points it at this activity's
	 * button and onDestroy clears it only if it still points there.
	 */
	public static Button bluetoothButton;
    /**
     * Replaced by a new VehicleDataTask on every refreshConnection call and set to null by
     * releaseConnection.
     */
    private VehicleDataTask connection;
	private Handler handler;
	/**
	 * Assigned to this activity before the first refreshConnection in onCreate and again in
	 * onResume, so the first task is not built with a null listener.
	 */
	private VehicleDataTask.ResponseListener responseListener;

    /**
     * checksumTotal is scratch space shared by the disconnect and init frame builders and by
     * verifyChecksum; each overwrites it before use. blowerLevel is read from byte 8 of a climate
     * frame.
     */
    int blowerLevel, checksumTotal;

	static int shortDelay = 700;
	static int longDelay = 4000;
	static int stringLength = 32;
	/**
	 * Delay in milliseconds before onCreate sends the init frame.
	 */
	int startDelayMs = 1000;
	
	Vibrator vibrator;

	private Handler secondHandler;
	protected ArrayList<String> stringList;
	private byte[] initCommandBytes;
	private byte climateCode;
	private String climateData;
    private String blowerLevelBits, zoneOneBits, zoneTwoBits, tempBits, tempHighBits, tempLowBits, initZoneOneBits, initZoneTwoBits, initBlowerLevelBits, statusBitsA, statusBitsB, statusBitsC, flagBits;
	private String unitPreference;
	String unitSetting;
	private int decimalDte;
	double temperatureValue;
	
	/** Frame Constructin Variables **/
	private String commandFrame, expectedChecksum, frameChecksum;
    /**
     * Values of the init frame posted from onCreate; auxBits is added into its checksum but is not
     * placed in the frame itself.
     */
    int fixedBits = 11, controlBit = 1, auxBits = 0, modeCode = 3;
	private String fuelFrame, fuelLow, fuelHigh, fuelEconomyText;
    private String temperatureText, outTempData, outsideTemperature, outTempFrame, tempFirstBits, tempSecondBits, tempSignBit, temperatureDisplay;
	
	/** Media source status bits **/
    private String tunerData, cdData, usbData, auxData, btAudioData, ipodData;

	/**
	 * Set when a checksum-valid connect frame arrives or when the Bluetooth dialog opens with the
	 * manager in state 3; cleared by a checksum-valid disconnect frame.
	 */
	protected boolean bluetoothConnected = false;

	/**Frame sizes**/
	private long pollTimeoutMs = 6000L;
	/**
	 * Lengths compared against incomePacket.length count received nibble bytes (vehicleFrameLength,
	 * shortByteLength, fmFrameByteLength, secondFrameLength), 4 bits each. All others are compared
	 * against the bit string and count bits, so a 32-bit frame is 4 bytes.
	 */
	int shortFrameLength = 32;
	int vehicleFrameLength = 20;
	int sixFrameLength = 80;
	int climateFrameLength = 192;
	int largeFrameLength = 512;
	int  outTempFrameLength = 112;
	int shortByteLength = 10;
	int firstStatusLength = 120;
	int tireFrameLength = 424;
	int stationListLength = 504;
	int ipodFrameLength = 120;
	int unitFrameLength = 40;
	int fmFrameByteLength = 24;
	int fmFrameLength = 136;
	int secondFrameLength = 18;
	
	/** Climate frame retry variables **/
    int pendingStep = 0;
    int retryDelayMs = 2000;
    /**
     * When attemptCount is 10 at the end of sendBlowerCommand, pendingStep is reset to 0 instead
     * of incremented; a 192-bit climate frame sets attemptCount back to 0.
     */
    int attemptCount = 0;
    int commandCount = 0;
    /**
     * Set by each colour command and consumed by handleClimateData just before it opens the rear
     * blower dialog.
     */
    boolean popupPending = false;
	private Button bluetoothSettingsButton;
    private Button settingsButton;
	
    private String initStatusBitsA,initStatusBitsB,initStatusBitsC;

	private String vehicleConfig;

	private HashMap<String, String> preferenceCache = new HashMap<String, String>();

	/**
	 * Receives the 80-bit frames tagged six and the 512-bit frames tagged thirteen from
	 * onDataReceived.
	 */
	VehicleWarningHandler warningHandler = new VehicleWarningHandler();

	/**
	 * Method to handle bluetooth icon click
	 *
	 */
	public class BluetoothClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bluetooth_settings:

				Button okButton;
				v.startAnimation(AnimationUtils.loadAnimation(
						LoungeLightControlActivity.this, R.anim.slidew));
				// State 3 is the value this class treats as connected throughout: here, in
				// onCreate, onResume and the disconnect handling in onDataReceived.
				if (BluetoothConnectionManager.getInstance().getState() == 3) {

					// Marking the link connected as soon as the dialog opens also keeps the
					// checksum-gated connect branch in onDataReceived from running.
					bluetoothConnected = true;
					final Dialog dialog = new Dialog(
							LoungeLightControlActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(android.graphics.Color.TRANSPARENT));
					dialog.setContentView(R.layout.coustomalertdialog);
					TextView text = (TextView) dialog
							.findViewById(R.id.alertheader);
					text.setText("Proceed to Disconnect?");
					text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

					Window window = dialog.getWindow();
					window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					window.setGravity(Gravity.CENTER);

					okButton = (Button) dialog
							.findViewById(R.id.ok);

					okButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Records pending command 3 in the shared AppState before the frame is
							// built and sent.
							AppState.pendingCommand = 3;
							checksumTotal = Integer.parseInt(toBinaryString8(offBit),2) + Integer.parseInt(toBinaryString8(onBit),2) + Integer.parseInt(toBinaryString8(flagBit),2);
							expectedChecksum = toBinaryString8(checksumTotal);
							// Frame bytes 0, 2, 1, 1: the command byte first, then the checksum,
							// then the two data bytes the checksum covers.
							commandFrame = toBinaryString8(offBit) + expectedChecksum + toBinaryString8(onBit) + toBinaryString8(flagBit);
							commandBytes = VehicleHelper.binaryToBytes(commandFrame);
							if (commandBytes != null) {
								VehicleHelper.sendRequest(commandBytes, getApplicationContext());
							}
							// After sending, a new VehicleDataTask re-attaches this activity's
							// listener, as every send path in this class does.
							refreshConnection();
							dialog.dismiss();
						}
					});
					Button cancelButton = (Button) dialog
							.findViewById(R.id.cancel);
					cancelButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();

						}
					});

					dialog.show();
				} else {
					final Dialog dialog = new Dialog(
							LoungeLightControlActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(android.graphics.Color.TRANSPARENT));
					dialog.setContentView(R.layout.coustomalertdialog);
					TextView text = (TextView) dialog
							.findViewById(R.id.alertheader);
					text.setText("Please click the bluetooth button from home page. Redirect to home page?");
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

					Window window = dialog.getWindow();
					window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					window.setGravity(Gravity.CENTER);

					okButton = (Button) dialog.findViewById(R.id.ok);

					okButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Closes this screen with RESULT_OK, then dismisses the dialog so it
							// is not left attached to the closing window.
							setResult(RESULT_OK);
							finish();
							dialog.dismiss();
						}
					});
					Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
					cancelButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					dialog.show();

				}
				break;

			default:
				break;
			}
		}
	}

    /**Blower Button Controls **/
    private void onBlowerButtonClicked(View selectedView) {
        // Each colour view maps to a code from 0x02 to 0x09, and sendBlowerCommand adds one before
        // sending, so the data byte on the wire is 3 to 10. Any other id, such as the toggle's,
        // returns before anything is cleared or sent.
        int blowerCode;
        switch (selectedView.getId()) {
            case R.id.btn_blower_one:
                clearBlowerHighlights();
                highlightBlower(blowerOneView, R.drawable.ic_red);
                blowerCode = 0x03;
                break;
            case R.id.btn_blower_two:
                clearBlowerHighlights();
                highlightBlower(blowerTwoView, R.drawable.ic_sandel);
                blowerCode = 0x04;
                break;
            case R.id.btn_blower_three:
                clearBlowerHighlights();
                highlightBlower(blowerThreeView, R.drawable.ic_yellow);
                blowerCode = 0x05;
                break;
            case R.id.btn_blower_four:
                clearBlowerHighlights();
                highlightBlower(blowerFourView, R.drawable.ic_green);
                blowerCode = 0x06;
                break;
            case R.id.btn_blower_five:
                clearBlowerHighlights();
                highlightBlower(blowerFiveView, R.drawable.ic_blue);
                blowerCode = 0x07;
                break;
            case R.id.btn_blower_six:
                clearBlowerHighlights();
                highlightBlower(blowerSixView, R.drawable.ic_purple);
                blowerCode = 0x08;
                break;
            case R.id.btn_blower_seven:
                clearBlowerHighlights();
                highlightBlower(blowerSevenView, R.drawable.ic_pink);
                blowerCode = 0x09;
                break;
            case R.id.btn_blower_eight:
                clearBlowerHighlights();
                highlightBlower(blowerEightView, R.drawable.ic_multicolor);
                // The eighth view uses 0x02, the same code the auto mode button passes, so both
                // send the identical frame with data byte 3.
                blowerCode = 0x02;
                break;
            default:
                return;
        }
        sendBlowerCommand(blowerCode);
    }
    /** Highlight Blower Levels **/
    private void highlightBlower(ImageView selectedView, int colorResId) {
        // Choosing any colour always switches the toggle on.
        blowerToggle.setChecked(true);
        Drawable highlightDrawable;
        // Below API 16 (Jelly Bean) the drawable is loaded through the deprecated
        // Resources.getDrawable; from 16 on it is loaded through ContextCompat.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            highlightDrawable = getResources().getDrawable(R.drawable.set_blower_selected);
        } else {
            highlightDrawable = ContextCompat.getDrawable(this, R.drawable.set_blower_selected);
        }
        // View.setBackground exists only from API 16, so older devices set the same drawable by
        // resource id instead.
        if (Build.VERSION.SDK_INT >= 16) {
            selectedView.setBackground(highlightDrawable);
        } else {
            selectedView.setBackgroundResource(R.drawable.set_blower_selected);
        }
    }

    /**Handle Climate BUS Data Parsing and Interpret**/
    private void handleClimateData(String payload) {
        // pendingStep counts colour sends, so only the first or second climate frame after a send
        // is used. Example: after two sends with no reply pendingStep is 2. The next frame is
        // skipped and drops it to 1, and the frame after that is processed and resets it to 0.
        if (pendingStep == 1 || pendingStep == 0) {
            pendingStep = 0;
            // The raw frame is stored under "climate" before any parsing, so onCreate can read it
            // back even if a later step here throws.
            VehicleHelper.putPreference(LoungeLightControlActivity.this, "climate", payload);

            // Offsets are bit positions: bytes 4, 6 and 8 hold the two zone values and the blower
            // level, bytes 10 to 13 the temperature, and byte 15 the first status byte.
            zoneOneBits = payload.substring(32, 40);
            zoneTwoBits = payload.substring(48, 56);
            blowerLevelBits = payload.substring(64, 72);
            tempBits = payload.substring(80, 112);
            statusBitsA = payload.substring(120, 128);
            // The temperature skips the top bit of its 32 bits, reads the next 15 as the whole
            // part and the last byte as the fraction, so a whole part of 21 and a last byte of 5
            // give "21.5".
            tempHighBits = tempBits.substring(1, 16);
            tempLowBits = tempBits.substring(24, 32);
			temperatureText = BinaryConverter.binaryToDecimal(tempHighBits) + "." + BinaryConverter.binaryToDecimal(tempLowBits);
			blowerLevel = Integer.parseInt(blowerLevelBits, 2);
			temperatureValue = Double.parseDouble(temperatureText);

			// Bytes 19, 21 and 23 of the frame; byte 23 is the flag tested below.
			statusBitsB = payload.substring(152, 160);
			statusBitsC = payload.substring(168, 176);
            flagBits = payload.substring(184, 192);
			// The dialog is shown once per request: each send sets popupPending, and it is cleared
			// before the dialog opens, so later frames with the same flag byte do not open it again.
			if (!flagBits.equalsIgnoreCase(getResources()
					.getString(R.string.one))) {
				if (popupPending) {
					popupPending = false;
					showRearBlowerDialog();
				}
			}

            // Byte.parseByte accepts only -128 to 127, so a blower level or whole temperature part
            // above 127 throws here; the catch in onDataReceived absorbs it after the preference
            // and dialog steps have already run.
            climateCode = Byte.parseByte("" + BinaryConverter.binaryToDecimal(blowerLevelBits));
            temperatureDisplay = Byte.parseByte("" + BinaryConverter.binaryToDecimal(tempHighBits)) + "." + Byte.parseByte("" + BinaryConverter.binaryToDecimal(tempLowBits));
        } else {
            pendingStep = 1;
        }
    }

    /**
     * Checks a frame split into 8-bit groups. Group 0 is the command and group 1 the checksum,
     * which must equal the low 8 bits of the sum of group 0 and groups 2 onward. Example: 36, 44,
     * 2, 2, 4 passes because 36 + 2 + 2 + 4 = 44. Fewer than two groups throw, and the caller's
     * catch absorbs that.
     */
    private boolean verifyChecksum(String[] frameBytes) {
        boolean checksumOk = false;
        commandFrame = frameBytes[0];
        expectedChecksum = frameBytes[1];

        checksumTotal = 0;
        for (int index = 2; index < frameBytes.length; index++) {
            AppLogger.log("Result Firest Value:::::" + checksumTotal);
            checksumTotal += Integer.parseInt(frameBytes[index], 2);
            AppLogger.log("Result Value:::::" + checksumTotal);
        }
        checksumTotal += Integer.parseInt(commandFrame,2);
        String calculatedChecksum = toBinaryString8(checksumTotal);
        // Sums above 255 give more than eight digits, so only the last eight are kept: 300 is
        // 100101100, kept as 00101100, which is 44.
        if (calculatedChecksum.length() > 8) {
            calculatedChecksum = calculatedChecksum.substring(calculatedChecksum.length() - 8, calculatedChecksum.length());
        }
        // Compared as binary text, so both sides must be exactly eight digits; each received group
        // is an 8-character slice.
        if(expectedChecksum.equalsIgnoreCase(calculatedChecksum)) {
			checksumOk = true;
		}
        return checksumOk;
    }
    /**
     * Removes every colour view's background, using setBackground from API 16 and the deprecated
     * setBackgroundDrawable below it.
     */
    private void clearBlowerHighlights() {
        if (Build.VERSION.SDK_INT >= 16) {
            blowerOneView.setBackground(null);
            blowerTwoView.setBackground(null);
            blowerThreeView.setBackground(null);
            blowerFourView.setBackground(null);
            blowerFiveView.setBackground(null);
            blowerSixView.setBackground(null);
            blowerSevenView.setBackground(null);
            blowerEightView.setBackground(null);
        } else {
            blowerOneView.setBackgroundDrawable(null);
            blowerTwoView.setBackgroundDrawable(null);
            blowerThreeView.setBackgroundDrawable(null);
            blowerFourView.setBackgroundDrawable(null);
            blowerFiveView.setBackgroundDrawable(null);
            blowerSixView.setBackgroundDrawable(null);
            blowerSevenView.setBackgroundDrawable(null);
            blowerEightView.setBackgroundDrawable(null);
        }
    }
    /**
     * Builds and sends the colour frame, then updates the dialog and retry state. A code of 0
     * sends 36, checksum, 2, 5, 0. Any other code sends 36, checksum, 2, 2, code + 1, so 0x03
     * becomes 36, 44, 2, 2, 4 with checksum 36 + 2 + 2 + 4 = 44.
     */
    private void sendBlowerCommand(int blowerCode) {
        // commandCount is set to 10 on every send and back to 0 when a climate frame arrives.
        commandCount = 10;
        int targetByte = 36;
        // Byte.parseByte limits the code to -128 to 127; every caller in this class passes 2 to 9.
        byte codeByte = Byte.parseByte("" + blowerCode);
        if (Integer.parseInt(String.valueOf(codeByte)) == 0) {
            // The second term parses "00000000" without a radix, which still gives 0, so this
            // checksum is 36 + 2 + 5 + 0 = 43.
            frameChecksum = toBinaryString8(Integer.parseInt(toBinaryString8(targetByte), 2) + Integer.parseInt(toBinaryString8(0)) + Integer.parseInt(toBinaryString8(2), 2) + Integer.parseInt(toBinaryString8(5), 2) + Integer.parseInt(toBinaryString8(codeByte), 2));
            commandFrame = toBinaryString8(targetByte) + frameChecksum + toBinaryString8(2) + toBinaryString8(5) + toBinaryString8(codeByte);
            commandBytes = VehicleHelper.binaryToBytes(commandFrame);
            if (commandBytes != null) {
                VehicleHelper.sendRequest(commandBytes, getApplicationContext());
            }
        } else {
            int adjustedCode = Integer.parseInt(String.valueOf(codeByte)) + 1;
            frameChecksum = toBinaryString8(Integer.parseInt(toBinaryString8(targetByte), 2) + Integer.parseInt(toBinaryString8(0)) + Integer.parseInt(toBinaryString8(2), 2) + Integer.parseInt(toBinaryString8(2), 2) + Integer.parseInt(toBinaryString8(adjustedCode), 2));
            commandFrame = toBinaryString8(targetByte) + frameChecksum + toBinaryString8(2) + toBinaryString8(2) + toBinaryString8(adjustedCode);
            commandBytes = VehicleHelper.binaryToBytes(commandFrame);
            if (commandBytes != null) {
                VehicleHelper.sendRequest(commandBytes, getApplicationContext());
            }
        }
        // Arms the rear blower dialog for the next processed climate frame whose flag byte differs
        // from the one resource.
        popupPending = true;
        refreshConnection();
        if (attemptCount == 10) {
            attemptCount = 0;
            pendingStep = 0;
        } else {
            pendingStep++;
        }
    }

    /**
     * Both branches build a new VehicleDataTask on the current connected thread with the current
     * listener, so each call replaces the previous task object.
     */
    private void refreshConnection() {
        if (connection == null) {
            connection = new VehicleDataTask(BluetoothConnectionManager.connectedThread, responseListener, this);
        } else {
            connection = new VehicleDataTask(BluetoothConnectionManager.connectedThread, responseListener, this);
        }
    }

    /**
     * Parses the stored outside temperature only when it is a 32-bit slice, which is what
     * onDataReceived stores under "outtemp". The default "0" and the zeroClimateInfo value leave
     * every field unchanged.
     */
    private void loadOutsideTemperature() {
        if (outTempData.equals(getResources().getString(R.string.zeroClimateInfo))) {
            return;
        }
        if (outTempData.length() == stringLength) {
            outTempFrame = outTempData.substring(0, 32);
            tempFirstBits = outTempFrame.substring(1, 16);
            // Bit 0 is kept separately in tempSignBit; outsideTemperature joins bits 1 to 15 and
            // the last byte with a dot.
            tempSignBit = outTempFrame.substring(0, 1);
            tempSecondBits = outTempFrame.substring(24, 32);
            outsideTemperature = BinaryConverter.binaryToDecimal(tempFirstBits) + "." + BinaryConverter.binaryToDecimal(tempSecondBits);
            unitPreference = VehicleHelper.getPreference(this, "unitt", "0");
        }
    }

    /**
     * Opens the Menu activity with request code 2, unless the stored vehicle configuration is
     * eight zero digits, in which case a toast reports the feature as unavailable.
     */
    private void openMenu() {
        unitSetting = VehicleHelper.getPreference(this, "unitt", "0");
        if(("00000000").equalsIgnoreCase(vehicleConfig) && vehicleConfig != "0") {
			VehicleDataTask.showToast("Feature Not Available");
			return;
		}
        startActivityForResult(new Intent(this, Menu.class), 2);
    }

    /**
     * Only drops the reference to the current task; nothing is called on the task object here.
     */
    private void releaseConnection() {
        if (connection != null) {
            connection = null;
        }
    }

    /**
	 * Converts a value to a binary string, left-padded with zeros to at least 8 digits.
	 */
    public String toBinaryString8(int intValue) {
        String binString = Integer.toBinaryString(intValue);
        if (binString.length() < 8) {
            int paddingCount = 8 - binString.length();
            for (int index = 0; index < paddingCount; index++) {
                binString = "0" + binString;
            }
        }
        return binString;
    }

	@SuppressWarnings("deprecation")
	/** show the rear blower warning dialog box **/
	protected void showRearBlowerDialog() {
		// Builds a title-less dialog with a transparent background from the popup layout, centred
		// and sized to its content; its only button dismisses it.
		final Dialog dialog = new Dialog(
				LoungeLightControlActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.scorpiopopup);
		TextView text = (TextView) dialog.findViewById(R.id.alertheader);
		text.setText("Please switch on Rear AC blower");
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);

		Button ok = (Button) dialog
				.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();

	}

	/**
	 * Each packet is handled on the UI thread and run through a series of independent checks, so
	 * one packet can match more than one. Any exception, such as a substring on a frame too short
	 * for the offsets read, abandons the remaining checks for that packet and is only printed.
	 */
	@Override
	public void onDataReceived(final byte[] incomePacket) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Empty packets are ignored without any change.
					if (incomePacket.length > 0) {

						String responseBits = VehicleHelper
								.bytesToBinary(incomePacket);

						/** Splitting the received response into 8-bit segments **/
						int segmentCount = 0;
						// The 8-bit slices are used only by verifyChecksum further down.
						String[] frameBytes = new String[responseBits.length()/8];
						for(int start = 0; start < responseBits.length(); start += 8) {
							frameBytes[segmentCount++] = responseBits.substring(start, start + 8);
						}

						// 424-bit frames are stored whole under "tiretronics".
						if (responseBits.length() == tireFrameLength) {
							VehicleHelper.putPreference(LoungeLightControlActivity.this, "tiretronics", responseBits);
						}

						/** Stores the fuel economy and distance-to-empty data **/
						if (incomePacket.length == vehicleFrameLength) {
							// Matched by byte count: 20 nibble bytes is 80 bits. The fuel figure joins
							// bytes 4 and 6 with a dot, and the distance-to-empty value is the 16
							// bits of bytes 8 and 9.
							if(responseBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.ten))) {
                                fuelFrame = responseBits.substring(32, 56);

                                fuelHigh = fuelFrame.substring(0, 8);
                                fuelLow = fuelFrame.substring(16, 24);
                                fuelEconomyText = (BinaryConverter.binaryToDecimal(fuelHigh)) + "." + (BinaryConverter.binaryToDecimal(fuelLow));

                                decimalDte = (BinaryConverter.binaryToDecimal(responseBits.substring(64, 80)));
                                VehicleHelper.putPreference(LoungeLightControlActivity.this, "iDecimalDTE", String.valueOf(decimalDte));
                                VehicleHelper.putPreference(LoungeLightControlActivity.this, "mStrFinalaverageFuelEconomy", fuelEconomyText);
                                VehicleHelper.putPreference(LoungeLightControlActivity.this, "fuel", responseBits);
                            }
                        }

						// A 32-bit frame whose first byte matches the seven resource reports
						// accessory mode: a last byte of two finishes this screen and stores "1",
						// and a last byte of one stores "0". finish only marks the activity for
						// closing, so the toast and store still run.
						if (responseBits.length()==32
								&& responseBits.substring(0, 8).equalsIgnoreCase(
								getResources().getString(R.string.seven))
								&&responseBits.substring(24,32).equalsIgnoreCase(
								getResources().getString(R.string.two))) {

								setResult(RESULT_OK);
								finish();

								AppLogger.showToast(LoungeLightControlActivity.this, "Accessory mode");

							VehicleHelper.putPreference(LoungeLightControlActivity.this, "Accessmode", "1");

						}
						if (responseBits.length()==32
								&& responseBits.substring(0, 8).equalsIgnoreCase(
								getResources().getString(R.string.seven))
								&&responseBits.substring(24,32).equalsIgnoreCase(
								getResources().getString(R.string.one))) {

							VehicleHelper.putPreference(LoungeLightControlActivity.this, "Accessmode", "0");
							
						}
						// This and the later first-byte checks read bits 0 to 8 before testing
						// length, so a bit string shorter than 8 throws here and skips every check
						// after it.
						if (responseBits.substring(0, 8).equalsIgnoreCase(
								getResources().getString(R.string.six))
								&& responseBits.length() == sixFrameLength) {
								warningHandler.parseVehicleData(responseBits, LoungeLightControlActivity.this);

						}
						if (responseBits.substring(0, 8).equalsIgnoreCase(
								getResources().getString(R.string.thirteen))
								&& responseBits.length() == largeFrameLength) {
								warningHandler.parseVehicleData(responseBits, LoungeLightControlActivity.this);

						}
						// Twenty-four nibble bytes is 96 bits; either this count or a 136-bit
						// frame is stored under "fmfreq".
						if (incomePacket.length==fmFrameByteLength||responseBits.length()==fmFrameLength) {
							VehicleHelper.putPreference(LoungeLightControlActivity.this, "fmfreq",responseBits);
						}

						// A 192-bit frame counts as the climate reply: it resets the retry
						// counters before handleClimateData decides whether to use it.
						if (!"0".equals(responseBits) && responseBits.length() == climateFrameLength) {
							pollTimeoutMs = 6000L;
							commandCount = 0;
							attemptCount = 0;
							handleClimateData(responseBits);
						}
						if (incomePacket.length==shortByteLength||responseBits.length()==unitFrameLength) {
							// Reads byte 4, so the frame needs at least 40 bits; both accepted
							// sizes, 10 nibble bytes or 40 bits, satisfy that.
							if(responseBits.substring(32, 40).equalsIgnoreCase(
									getResources().getString(R.string.zero))) {
								VehicleHelper.putPreference(LoungeLightControlActivity.this, "unitt", "0");
							} else {
								VehicleHelper.putPreference(LoungeLightControlActivity.this, "unitt", "1");
							}
                        }
						VehicleHelper.getPreference(LoungeLightControlActivity.this, "unitt", "0");
						// A 112-bit frame stores its last 32 bits under "outtemp", the slice
						// loadOutsideTemperature expects, and the whole frame under "lamp".
						if (responseBits.length() == outTempFrameLength) {
                            outTempFrame = responseBits.substring(80, 112);
                            tempFirstBits = outTempFrame.substring(1, 16);
                            tempSignBit = outTempFrame.substring(0, 1);
                            tempSecondBits = outTempFrame.substring(24, 32);
                            outsideTemperature = BinaryConverter.binaryToDecimal(tempFirstBits) + "." + BinaryConverter.binaryToDecimal(tempSecondBits);
                            VehicleHelper.putPreference(LoungeLightControlActivity.this, "outtemp", outTempFrame);
                            VehicleHelper.putPreference(LoungeLightControlActivity.this, "lamp", responseBits);
                        }
                        // An 18-byte packet is stored whole as media volume status.
                        if (incomePacket.length == secondFrameLength) {
                            responseBits = VehicleHelper.bytesToBinary(incomePacket);
                            VehicleHelper.putPreference(LoungeLightControlActivity.this, "secondplayvolumestatusmedia", responseBits);
                        }
                        // Any 120-bit frame is stored as the first media status; the
                        // nineteen-tagged frame below is also 120 bits and stores the same value
                        // again after its per-source bytes.
                        if (responseBits.length() == firstStatusLength) {
                            VehicleHelper.putPreference(LoungeLightControlActivity.this, "firststatusmedia", responseBits);
                        }
                        if (responseBits.length() == stationListLength) {
                            VehicleHelper.putPreference(LoungeLightControlActivity.this, "ststionlist", responseBits);
                        }
                        // Bytes 4, 6, 8, 10, 12 and 14 are stored, in that order, as iPod, USB,
                        // AUX, Bluetooth audio, tuner and CD status.
                        if (responseBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.nineteen))
                                && responseBits.length() == ipodFrameLength) {
                            ipodData = responseBits.substring(32, 40);
                            VehicleHelper.putPreference(LoungeLightControlActivity.this, "IpodData", ipodData);
                            usbData = responseBits.substring(48, 56);
                            VehicleHelper.putPreference(LoungeLightControlActivity.this, "UsbData", usbData);
                            auxData = responseBits.substring(64, 72);
                            VehicleHelper.putPreference(LoungeLightControlActivity.this, "AuxData", auxData);
                            btAudioData = responseBits.substring(80, 88);
                            VehicleHelper.putPreference(LoungeLightControlActivity.this, "btAudioData", btAudioData);
                            tunerData = responseBits.substring(96, 104);
                            VehicleHelper.putPreference(LoungeLightControlActivity.this, "TunerData", tunerData);
                            cdData = responseBits.substring(112, 120);
                            VehicleHelper.putPreference(LoungeLightControlActivity.this, "CdData", cdData);

                            VehicleHelper.putPreference(LoungeLightControlActivity.this, "firststatusmedia", responseBits);
                        }

						// A 32-bit frame with four in both its first and last byte closes the
						// link. The manager is disconnected only if it reports state 3, but the
						// button is reset, this screen finishes and AppState is marked
						// disconnected in both cases.
						if (responseBits.substring(0, 8).equalsIgnoreCase(
								getResources().getString(R.string.four))
								&& responseBits.substring(24,32).equalsIgnoreCase(
								getResources().getString(R.string.four))
								&& responseBits.length() == shortFrameLength) {
							BluetoothConnectionManager.connectionState = -1;

							if (BluetoothConnectionManager.getInstance()
									.getState() == 3) {
								BluetoothConnectionManager.getInstance().disconnect();
								AppLogger.showToast(LoungeLightControlActivity.this, getString
										(R.string.disconnestedscorpio));
								bluetoothButton
										.setBackgroundResource(R.drawable.bluetooth);
								setResult(RESULT_OK);
								finish();
							} else {
								BluetoothConnectionManager.connectionState = -1;
								AppLogger.showToast(LoungeLightControlActivity.this, getString
										(R.string.disconnestedscorpio));
								bluetoothButton
										.setBackgroundResource(R.drawable.bluetooth);
								setResult(RESULT_OK);
								finish();
							}

							AppState.bluetoothConnected = false;

						}

                        // Only frames whose checksum holds can change the button here. A 32-bit
                        // frame tagged two with byte 2 one and byte 3 zero marks the link
                        // connected. Once connected, the same tag with byte 3 two starts the
                        // disconnect.
                        if (verifyChecksum(frameBytes)) {
                            if (responseBits.substring(0, 8).equalsIgnoreCase(
                                    getResources().getString(R.string.two))
                                    && !bluetoothConnected
                                    && responseBits.length() == shortFrameLength) {
                                if (responseBits.substring(16, 24).equals(
                                        getResources().getString(R.string.one))
                                        && responseBits.substring(24, 32).equals(
                                        getResources().getString(R.string.zero))) {
                                    bluetoothButton
                                            .setBackgroundResource(R.drawable.bluetooth_connected);
                                    bluetoothButton.setTag("Connected");
                                    bluetoothConnected = true;
                                }
                            } else if (bluetoothConnected
                                    && responseBits.substring(0, 8).equalsIgnoreCase(
                                    getResources().getString(R.string.two))
                                    && responseBits.length() == shortFrameLength) {
                                if (responseBits.substring(16, 24).equals(
                                        getResources().getString(R.string.one))
                                        && responseBits.substring(24, 32).equals(
                                        getResources().getString(R.string.two))) {
                                    AppLogger.showToast(LoungeLightControlActivity.this,
                                            getString(R.string.disconnestedscorpio));
                                    BluetoothConnectionManager.connectionState = -1;
                                    bluetoothButton.setTag("Not Connected");
                                    // The manager is disconnected and this screen closed only in
                                    // state 3; otherwise the toast, state reset and tag change
                                    // stay but the screen remains open.
                                    if (BluetoothConnectionManager.getInstance()
                                            .getState() == 3) {
                                        BluetoothConnectionManager.getInstance()
                                                .disconnect();
                                        bluetoothButton
                                                .setBackgroundResource(R.drawable.bluetooth);
                                        bluetoothConnected = false;
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);

	}

	/** Handles the UI click listeners **/
	@Override
	public void onClick(View selectedView) {
       // Every click passes through VehicleHelper.throttle before the switch.
       VehicleHelper.throttle();
        switch (selectedView.getId()) {
            case R.id.info:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.bluetooth_settings:
                setResult(RESULT_OK);
                // Drops the task reference before this screen finishes.
                releaseConnection();
                finish();
                break;
            case R.id.settings:
                openMenu();
                break;
            case R.id.btn_auto_mode:
                // Auto mode clears every highlight and sends code 2, which goes out as data byte 3
                // after sendBlowerCommand adds one.
                clearBlowerHighlights();
                sendBlowerCommand(2);
                break;
            case R.id.btn_exit:
                onBackPressed();
                break;
            default:
                // The colour views and the toggle land here; onBlowerButtonClicked returns without
                // sending for any id it does not map.
                onBlowerButtonClicked(selectedView);
                break;
        }
	}

	/** Called when the activity is first created. **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lounge_light_control);
		handler = new Handler();
		infoButton = (Button) findViewById(R.id.info);
		stringList = new ArrayList<String>();
		vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
		infoButton.setOnClickListener(this);
        bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
        bluetoothButton.setOnClickListener(new BluetoothClickListener());
        
        // Must be assigned before refreshConnection, which passes it to the new VehicleDataTask.
        responseListener = LoungeLightControlActivity.this;
        refreshConnection();
        settingsMenuButton = (Button) findViewById(R.id.settings);
        settingsMenuButton.setOnClickListener(LoungeLightControlActivity.this);
		// The same view as settingsMenuButton; its background is drawn at alpha 200 of 255.
		settingsButton = (Button)findViewById(R.id.settings);
		settingsButton.getBackground().setAlpha(200);
        blowerToggle = (ToggleButton) findViewById(R.id.bt_blower_control);
        blowerToggle.setOnClickListener(this);
		/** Blower Button **/
        blowerOneView = (ImageView) findViewById(R.id.btn_blower_one);
        blowerOneView.setOnClickListener(this);
        blowerTwoView = (ImageView) findViewById(R.id.btn_blower_two);
        blowerTwoView.setOnClickListener(this);
        blowerThreeView = (ImageView) findViewById(R.id.btn_blower_three);
        blowerThreeView.setOnClickListener(this);
        blowerFourView = (ImageView) findViewById(R.id.btn_blower_four);
        blowerFourView.setOnClickListener(this);
        blowerFiveView = (ImageView) findViewById(R.id.btn_blower_five);
        blowerFiveView.setOnClickListener(this);
        blowerSixView = (ImageView) findViewById(R.id.btn_blower_six);
        blowerSixView.setOnClickListener(this);
        blowerSevenView = (ImageView) findViewById(R.id.btn_blower_seven);
        blowerSevenView.setOnClickListener(this);
        blowerEightView = (ImageView) findViewById(R.id.btn_blower_eight);
        blowerEightView.setOnClickListener(this);
		autoModeButton = (Button) findViewById(R.id.btn_auto_mode);
		autoModeButton.setOnClickListener(this);
		exitButton = (Button) findViewById(R.id.btn_exit);
		exitButton.setOnClickListener(this);
		secondHandler = new Handler();
		vehicleConfig = VehicleHelper.getPreference(LoungeLightControlActivity.this, "vehicleconfiguration", "0");
		bluetoothSettingsButton = (Button) findViewById(R.id.bluetooth_settings);
		// The same view as bluetoothButton; setting a second BluetoothClickListener replaces the
		// first one.
		bluetoothSettingsButton.setOnClickListener(new BluetoothClickListener());
		// The icon starts as connected only when the manager already reports state 3; onResume
		// sets it again in both states.
		if (BluetoothConnectionManager.getInstance().getState() == 3) {
			bluetoothSettingsButton
					.setBackgroundResource(R.drawable.bluetooth_connected);
					bluetoothSettingsButton.setTag("Connected");

		}
		// A stored climate frame is parsed at the same bit offsets as handleClimateData, but only
		// when it is exactly 192 bits, so the default "0" is skipped.
		climateData = VehicleHelper.getPreference(LoungeLightControlActivity.this, "climate", "0");
        outTempData = VehicleHelper.getPreference(this, "outtemp", "0");
        loadOutsideTemperature();
        if (climateData != "0") {
            if (climateData.length() == climateFrameLength) {
                initZoneOneBits = climateData.substring(32, 40);
                initZoneTwoBits = climateData.substring(48, 56);
                initBlowerLevelBits = climateData.substring(64, 72);
                tempBits = climateData.substring(80, 112);
                tempHighBits = tempBits.substring(1, 16);
                tempLowBits = tempBits.substring(24, 32);
                temperatureText = BinaryConverter.binaryToDecimal(tempHighBits) + "." + BinaryConverter.binaryToDecimal(tempLowBits);

                initStatusBitsA = climateData.substring(120, 128);
                initStatusBitsB = climateData.substring(152, 160);
                initStatusBitsC = climateData.substring(168, 176);
                unitPreference = VehicleHelper.getPreference(this, "unitt", "0");

            }
        }

        // This handler replaces the one created earlier in onCreate, and onDestroy clears this
        // one, which cancels the init frame if the screen closes within startDelayMs.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// auxBits is parsed without a radix, which for "00000000" still gives 0.
				checksumTotal = Integer.parseInt(toBinaryString8(modeCode), 2) + Integer.parseInt(toBinaryString8(auxBits)) + Integer.parseInt(toBinaryString8(controlBit), 2) + Integer.parseInt(toBinaryString8(fixedBits), 2);
		        expectedChecksum = toBinaryString8(checksumTotal);
				// Init frame 3, 15, 1, 11: checksum 3 + 0 + 1 + 11 = 15. The last byte is
				// fixedBits, the same value the checksum adds.
				commandFrame = toBinaryString8(modeCode) + expectedChecksum + toBinaryString8(controlBit) + toBinaryString8(fixedBits);

				initCommandBytes = VehicleHelper.binaryToBytes(commandFrame);
				if (initCommandBytes != null) {
					VehicleHelper.sendRequest(initCommandBytes, getApplicationContext());
				}
				refreshConnection();
			}
		}, startDelayMs);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending callbacks stops an init frame that has not yet been sent.
		handler.removeCallbacksAndMessages(null);
		// The static button is cleared only when it still belongs to this instance, so a newer
		// screen that set it in its onResume keeps its own.
		if (bluetoothButton == bluetoothSettingsButton) {
			bluetoothButton = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the front re-points the shared static button and the listener at this
		// instance, then builds a fresh task.
		bluetoothButton = bluetoothSettingsButton;
		responseListener = LoungeLightControlActivity.this;
		refreshConnection();
		settingsButton.getBackground().setAlpha(200);
		outTempData = VehicleHelper.getPreference(this, "outtemp", "0");
		loadOutsideTemperature();
		// Unlike onCreate, the icon is set in both states here, so it matches the manager state on
		// every resume.
		if (BluetoothConnectionManager.getInstance().getState() == 3) {

			bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
			bluetoothButton.setTag("Connected");

		} else {
			bluetoothButton.setBackgroundResource(R.drawable.bluetooth);

		}
		
		refreshConnection();
	
		
		unitSetting = null;


	}
	
	
}
