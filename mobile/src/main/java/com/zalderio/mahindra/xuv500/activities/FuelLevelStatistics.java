/*
 * Shows average fuel economy and distance to empty (DTE) from frames that a VehicleDataTask
 * delivers through onDataReceived, which hands each byte buffer to processByteData on the UI
 * thread. processByteData turns the bytes into a string of binary digits and passes it to every
 * parser; each parser picks out its own frames by bit length and first byte, saves them as
 * preferences through VehicleHelper, and updates the views. Only the Bluetooth connect and
 * disconnect handling in onResponseReceived waits for the checksum check. Economy and DTE are also
 * sent to AppController.sendPayloadToWear as "value@unit" strings. onCreate and onResume load the
 * stored readings and rebuild the data task before any frame arrives.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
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

import java.util.ArrayList;

/**
 * This class will show the average fuel economy and the distance to empty.
 */
public class FuelLevelStatistics extends Activity implements View.OnClickListener,
		VehicleDataTask.ResponseListener {

	/**
	 * Static, so every instance shares it. onResponseReceived uses it to choose between the
	 * connect and disconnect checks, and the Bluetooth button sets it.
	 */
	public static boolean bluetoothConnected = false;
	private String ipodData, usbData, auxData, btAudioData, tunerData, cdData;
	private BroadcastReceiver finishReceiver;
	String crc;
	// Values of the frame that is sent to request a disconnect
	int disconnectHeader = 0;
	/**
	 * The disconnect header, length and command are passed through padBinary by the dialog's OK
	 * handler to build the disconnect frame.
	 */
	int disconnectLength = 1;
	int disconnectCommand = 1;

	public static Button bluetoothButton;
	static int maxValue = 700;
	/**
	 * Bit length of a four-byte control frame (4 × 8 digits), checked by onResponseReceived and
	 * verifyAuthorizedCommand.
	 */
	int len = 32;
	static ArrayAdapter<String> listAdapter;
	static ArrayList<String> listItems;
	Vibrator vibrator;
	private TextView fuelDataLevelView;
	private TextView fuelKmsView;
	private String fuelData;
	private String vehicleConfig;
	private Button infoButton;
	private Button settingsButton;
	/**
	 * Holds the disconnect frame as bytes after binaryToBytes converts it.
	 */
	private byte[] bytes;
	private Button infoButtonSecondary;
	private Button settingsButtonBackground;

	/**
	 * Stored DTE and economy strings read from preferences. kmplUnit and mphUnit display them, and
	 * displayUnit falls back to them until a fuel frame has been decoded.
	 */
	private String mDTE;
	private String mAverageFuelEconomy;
	/**
	 * Replaced by resetBluetoothTask and set to null by clearResettedData.
	 */
	private VehicleDataTask mBluetoothDataRetrievalTask;
	/**
	 * Static listener handed to each new VehicleDataTask. It must be assigned before
	 * resetBluetoothTask runs.
	 */
	private static VehicleDataTask.ResponseListener mResponseListener;
	private String fuelEconomy;

	ProgressBar pBar;
	private String mSetUnit;
	private Handler handler;

	/**
	 * Handle the command Response
	 */

	private void onResponseReceived(String mParseCommand) {

		// Reached only after verifyCheckSum passes. The frame must be 32 digits long with a first
		// byte matching R.string.two. The fourth byte then decides the case: R.string.zero while
		// disconnected goes to the connect path, and R.string.two while connected goes to the
		// disconnect path.
		AppLogger.logDebug("Respnse is TRUE:::");
		if (!bluetoothConnected && (mParseCommand.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two)) && mParseCommand
						.length() == len && mParseCommand.substring(24, 32).equals(
						getResources().getString(R.string.zero)) )) {

			bluetoothConnected(mParseCommand);
		}else if(bluetoothConnected && (mParseCommand.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two)) && mParseCommand
				.length() == len && mParseCommand.substring(24, 32).equals(
				getResources().getString(R.string.two)) )) {
			
			bluetoothDisconnected(mParseCommand);
		}

	}

	/**
	 * 
	 * This will set the accessmode value in the local storage.
	 * 
	 * @param firstStatValue
	 * @param secondStatValue
	 * @param thirdStatValue
	 * @param fourthStatValue
	 * @param pDTEValue
	 */
	private void setAccessmodeData(String firstStatValue, String secondStatValue,
			String thirdStatValue, String fourthStatValue, int pDTEValue) {
		// Readings of 40, 40, 0, 0 together with a DTE of 0 send the user back home. finish() does
		// not return early, so the toast and the preference write below still run and store "1";
		// any other combination stores "0".
		String mAccessModeFlag = "0";
		if (Integer.parseInt(firstStatValue) == 40 && Integer.parseInt(secondStatValue) == 40
				&& Integer.parseInt(thirdStatValue) == 0 && Integer.parseInt(fourthStatValue) == 0
				&& pDTEValue == 0) {
			AppState.setReturnHome(true);
			setResult(Activity.RESULT_OK);
			finish();
			AppLogger.showToast(FuelLevelStatistics.this,
                    getString(R.string.toast_accessory_mode));
			mAccessModeFlag = "1";
		}

		VehicleHelper.putPreference(this, "Accessmode", mAccessModeFlag);
	}

	/**
	 * 
	 * This will store the First Media status,Station List and FM Frequency in the
	 * local storage.
	 * 
	 * @param strResponse
	 * @param pResponse
	 */
	private void setFirstMediaStatusStationListFMFrequency(String strResponse,
			byte[] pResponse) {
		// The checks below are independent, so one frame can be stored under more than one key.
		// 120 digits is 15 bytes.
		if (strResponse.length() == 120) {
			VehicleHelper.putPreference(this, "firststatusmedia", strResponse);
		}

		// 504 digits is a 63-byte frame.
		if (strResponse.length() == 504) {
			VehicleHelper.putPreference(this, "ststionlist", strResponse);
		}

		// A 24-byte array gives 192 digits, so either that array size or a 136-digit (17-byte)
		// frame is stored as "fmfreq".
		if (pResponse.length == 24 || strResponse.length() == 136) {
			VehicleHelper.putPreference(this, "fmfreq", strResponse);
		}
	}

	/**
	 * 
	 * This will update the display in the units given by the received frame.
	 * 
	 * @param frameBits
	 * @param pRequest
	 */
	private void displayUnit(String frameBits, byte[] pRequest) {

		// Matches a 10-byte array or a 40-digit (5-byte) frame. The unit is the fifth byte, bits
		// 32 to 40.
		if (pRequest.length == 10 || frameBits.length() == 40) {

			String mUnit = frameBits.substring(32, 40);

			// A fifth byte equal to R.string.zero stores "unitt" as "0" and shows kilometre units;
			// any other value stores "1" and shows miles.
			if (mUnit.equals(getString(R.string.zero))) {

				if (mUnit.equalsIgnoreCase(getString(R.string.zero))) {
					VehicleHelper.putPreference(this, "unitt", "0");

					// No fuel frame has been decoded yet, so the stored readings shown at start
					// are used.
					if(finalFuelEconomy==null)
					{
						finalFuelEconomy=mAverageFuelEconomy;
						decimalDte=Integer.parseInt(mDTE);
					}

					// A decoded economy such as "12.5" always passes. The stored default "0" has
					// one character and is skipped, so only the DTE is updated.
					if(finalFuelEconomy.length()>=2) {
						fuelDataLevelView.setText(finalFuelEconomy + " "+getResources().getString(R.string.kmpl));
						sendFuelEconomyData(finalFuelEconomy,getResources().getString(R.string.kmpl));
					}

					fuelKmsView.setText(Integer.toString(decimalDte) + " "+getResources().getString(R.string.kmeter));
					sendDTEValueToWear(Integer.toString(decimalDte),getResources().getString(R.string.kmeter));
				}
			} else {
				// Miles branch. Here the economy is shown without the length check.
				VehicleHelper.putPreference(this, "unitt", "1");

				if(finalFuelEconomy==null){
					finalFuelEconomy=mAverageFuelEconomy;
					decimalDte=Integer.parseInt(mDTE);
				}

				fuelDataLevelView.setText(finalFuelEconomy + " Mpg");
				fuelKmsView.setText(Integer.toString(decimalDte) + " mi");
				sendFuelEconomyData(finalFuelEconomy, "Mpg");
				sendDTEValueToWear(Integer.toString(decimalDte), "mi");

			}

			// Any frame that reaches the unit handling marks "unitk" as "1", whichever unit it
			// selected.
			VehicleHelper.putPreference(this, "unitk", "1");

		}

		// An 18-byte frame is stored whole under its own key.
		if (pRequest.length == 18) {
			VehicleHelper.putPreference(this, "secondplayvolumestatusmedia",
					VehicleHelper.bytesToBinary(pRequest));
		}
	}

	/**
	 *
	 * This will process the Byte Data and update the corresponding views.
	 * 
	 * @param pReceivedData
	 */
	private void processByteData(byte[] pReceivedData) {

		try {

			if (pReceivedData.length > 0) {
				// Each byte becomes eight digits. For example, 4 bytes give 32 digits and 4 parts;
				// the loop steps by 8 to fill mCommandArray in order.
				String mCommand = VehicleHelper.bytesToBinary(pReceivedData);
				String mCommandArray[] = new String[mCommand.length() / 8];

				int n = 0;
				for (int i = 0; i < mCommand.length(); i = i + 8) {

					mCommandArray[n] = mCommand.substring(i, i + 8);
					n++;

				}

				// Every frame goes through every parser, and each one ignores shapes it does not
				// handle. The checksum is checked only in the last step, so the parsers above it
				// act on frames whether or not the checksum matches.
				setFuelData(mCommand, pReceivedData);
				parseVideoData(mCommand);
				displayUnit(mCommand, pReceivedData);
				setTiretronicsData(mCommand);
				setAccessmodeData(mCommand);
				setFirstMediaStatusStationListFMFrequency(mCommand, pReceivedData);
				setMediaStatusData(mCommand);
				verifyAuthorizedCommand(mCommandArray, mCommand);

			}
		} catch (Exception e) {
			// Any parse failure, such as a substring beyond a short frame or a non-numeric
			// preference, is printed and the frame is dropped.
			e.printStackTrace();
		}
	}

	/**
	 * This will disconnect the connected device from the application.
	 */
	private void disconnectUnpairedDevice() {

		// Marks the connection state as -1 and disconnects only when getState() is 3. It then
		// resets the button, returns home, and clears AppState's flag.
		BluetoothConnectionManager.connectionState = -1;
		if (BluetoothConnectionManager.getInstance().getState() == 3){
			BluetoothConnectionManager.getInstance().disconnect();
		}else{
			BluetoothConnectionManager.connectionState = -1;
		}

		AppLogger.showToast(FuelLevelStatistics.this,
                getString(R.string.disconnestedscorpio));
		bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
		AppState.setReturnHome(true);
		setResult(Activity.RESULT_OK);
		finish();
		AppState.bluetoothConnected = false;
	}

	/**
	 * 
	 * This will verify the checksum for the data which is received.
	 * 
	 * @param frameParts
	 * @return boolean
	 */
	private boolean verifyCheckSum(String[] frameParts) {
		// Part 0 is the header and part 1 is the received checksum. The expected value is the sum
		// of parts 2 onward plus the header, reduced to its last 8 digits. For example, with
		// header 2 and parts 1 and 2, the sum is 5, or "00000101". A sum of 300 gives 100101100,
		// and its last 8 digits are "00101100" (44).
		crc = frameParts[0];
		dynamicCrc = frameParts[1];
		result = 0;
		// Sum the remaining bytes of the frame to calculate the Checksum
		for (int i = 2; i < frameParts.length; i++) {
			String part = frameParts[i];
			AppLogger.logDebug("Result Firest Value:::::" + result);
			result = result + Integer.parseInt(part, 2);
			AppLogger.logDebug("Result Value:::::" + result);
		}
		result = result + Integer.parseInt(crc, 2);

		String resultCRC = VehicleHelper.padBinary(result);

		AppLogger.logDebug("REceived CRC length::::::" + dynamicCrc.length());
		if (resultCRC.length() > 8) {
			resultCRC = resultCRC.substring(resultCRC.length() - 8,
					resultCRC.length());
			AppLogger.logDebug("REceived CRC String::::::" + dynamicCrc
					+ "Calculated CRC String::" + resultCRC);
		}

		return dynamicCrc.equalsIgnoreCase(resultCRC);
	}

	/**
	 * Shared with the disconnect dialog, which overwrites result, dynamicCrc and crc when it
	 * builds its frame.
	 */
	int result;
	private String dynamicCrc;

	/**
	 * This will check whether the connected device is authorized to respond or not.
	 * 
	 * @param frameParts
	 * @param mCommand
	 */
	private void verifyAuthorizedCommand(String[] frameParts, String mCommand) {

		// A 32-digit frame whose first and fourth bytes both match R.string.four disconnects and
		// leaves the screen. The checksum step below still runs for that same frame.
		if (mCommand.substring(0, 8).equalsIgnoreCase(
				getResources().getString(R.string.four))
				&& mCommand.substring(24, 32).equalsIgnoreCase(
						getResources().getString(R.string.four)) && mCommand.length() == len) {

			disconnectUnpairedDevice();
		}

		// Check the CRC of the received frame.
		if (verifyCheckSum(frameParts)) {
			onResponseReceived(mCommand);
		}
	}

	/**
	 * The last received fuel economy and distance to empty.
	 */
	private String finalFuelEconomy;
	/**
	 * Stays 0 until a fuel frame is decoded or displayUnit copies in the stored DTE.
	 */
	private int decimalDte;

	private void sendFuelEconomyData(String pAverageFuelEconomy,String pAverageFuelUnit) {

		// Joins value and unit with "@", for example "12.5@Mpg". When no data exists, "--" and an
		// empty unit give "--@".
		String mFuelPayload = new StringBuilder().append(pAverageFuelEconomy).append("@").append(pAverageFuelUnit).toString();

		AppController.getAppInstance().sendPayloadToWear("/xuv_500_wear_fuel_economy_data_change", mFuelPayload.getBytes());
	}

	private void sendDTEValueToWear(String pTotalDTe,String pTotalDTeUnit) {

		// Same format for the DTE, for example "320@mi".
		String mDTEPayload = new StringBuilder().append(pTotalDTe).append("@").append(pTotalDTeUnit).toString();

		AppController.getAppInstance().sendPayloadToWear("/xuv_500_wear_fuel_distance_to_empty_data_change", mDTEPayload.getBytes());
	}

	private String economyWholeBits, economyFractionBits;

	/**
	 * Handles 20-byte (160-digit) frames whose first byte matches R.string.ten. The whole frame is
	 * stored as "fuel", which replaces the "0" default that onCreate and mphUnit treat as no data.
	 */
	private void setFuelData(String pFuelFrame, byte[] pResult) {

		// Storing the Fuel frame
		if (pResult.length == 20) {
			if (pFuelFrame.substring(0, 8).equalsIgnoreCase(
					getResources().getString(R.string.ten))) {
				VehicleHelper.putPreference(this, "fuel", pFuelFrame);

				// Economy is taken from bytes 4 to 6. Byte 4 is the whole part and byte 6 the
				// fraction; byte 5 is skipped. For example, 00001100 and 00000101 give "12.5". The
				// fraction is printed as a plain integer, so 10 gives "12.10".
				fuelEconomy = pFuelFrame.substring(32, 56);
				economyWholeBits = fuelEconomy.substring(0, 8);
				economyFractionBits = fuelEconomy.substring(16, 24);

				int economyWhole = Integer.parseInt(economyWholeBits, 2);
				int economyFraction = Integer.parseInt(economyFractionBits, 2);

				finalFuelEconomy = economyWhole + "." + economyFraction;

				// The DTE is bytes 8 and 9 read as one 16-bit number. For example, 00000001
				// 01000000 gives 320.
				String dteBits = pFuelFrame.substring(64, 80);
				decimalDte = Integer.parseInt(dteBits, 2);
				// The DTE is saved before the stored tiretronics check below, which reads it back
				// from "iDecimalDTE".
				VehicleHelper.putPreference(this, "iDecimalDTE", Integer.toString(decimalDte));
				VehicleHelper.putPreference(this, "mStrFinalaverageFuelEconomy", finalFuelEconomy);
				VehicleHelper.putPreference(this, "iDecimalVAlueDTE",
						Integer.toString(decimalDte));

				// Unit choice comes from the "unitt" value that displayUnit last stored, and
				// defaults to "0".
				if (VehicleHelper.getPreference(this, "unitt", "0").equalsIgnoreCase(getResources().getString(R.string.zeroClimateInfo))) {

					if(finalFuelEconomy.length()>=2) {
						fuelDataLevelView.setText(finalFuelEconomy + " " + getResources().getString(R.string.kmpl));
						sendFuelEconomyData(finalFuelEconomy, getResources().getString(R.string.kmpl));
					}

					fuelKmsView.setText(Integer.toString(decimalDte) + " "+getResources().getString(R.string.kmeter));
					sendDTEValueToWear(Integer.toString(decimalDte), getResources().getString(R.string.kmeter));
				} else {

					if(finalFuelEconomy.length()>=2) {
						fuelDataLevelView.setText(finalFuelEconomy + " Mpg");
						sendFuelEconomyData(finalFuelEconomy, "Mpg");
					}

					fuelKmsView.setText(Integer.toString(decimalDte) + " mi");
					sendDTEValueToWear(Integer.toString(decimalDte), "mi");
				}

				// The bar's maximum is 1000. ProgressBar clamps any DTE above that, so the bar
				// shows full.
				pBar.setMax(1000);
				pBar.setProgress(decimalDte);

				// Each new DTE re-runs the accessory-mode check against the last stored
				// tiretronics frame. That frame is only present once a 424-digit frame has been
				// saved.
				String mStrTiretronics = (VehicleHelper.getPreference(this, "tiretronics", null));

				if (mStrTiretronics != null) {
					// Each wheel slot is 32 digits. The reading drops its first digit and takes
					// the next 15; for example, "000000000101000" gives 40.
					String rearLeftBits = mStrTiretronics.substring(72, 104);
					String rearRightBits = mStrTiretronics.substring(152, 184);
					String frontLeftBits = mStrTiretronics.substring(192, 224);
					String frontRightBits = mStrTiretronics.substring(272, 304);
					String storedDte = VehicleHelper.getPreference(this, "iDecimalDTE", "0");

					String rearLeftValue = rearLeftBits.substring(1, 16);
					String frontLeftValue = frontLeftBits.substring(1, 16);
					String rearRightValue = rearRightBits.substring(1, 16);
					String frontRightValue = frontRightBits.substring(1, 16);

					setAccessmodeData(
							""
									+ BinaryConverter.binaryToDecimal(rearLeftValue),
							""
									+ BinaryConverter.binaryToDecimal(rearRightValue),
							""
									+ BinaryConverter.binaryToDecimal(frontLeftValue),
							""
									+ BinaryConverter.binaryToDecimal(frontRightValue),
							Integer.parseInt(storedDte));
				}

			}
		}
	}

	/**
	 * Handles 15-byte (120-digit) frames whose first byte matches R.string.nineteen. The six
	 * source bytes are every second byte from byte 4: bytes 4, 6, 8, 10, 12 and 14.
	 */
	private void setMediaStatusData(String mediaStatus) {

		if (mediaStatus.substring(0, 8).equalsIgnoreCase(
				getResources().getString(R.string.nineteen))
				&& mediaStatus.length() == 120) {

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

			// The whole frame is also stored here; setFirstMediaStatusStationListFMFrequency
			// stores any 120-digit frame under the same key.
			VehicleHelper.putPreference(this, "firststatusmedia", mediaStatus);
		}

	}

	/**
	 * Handles 53-byte (424-digit) frames, using the same wheel slots and 15-digit readings as
	 * setFuelData. The DTE it compares against is the last value stored from a fuel frame.
	 */
	private void setTiretronicsData(String mStrTiretronics) {

		if (mStrTiretronics.length() == 424) {

			String rearLeftBits = mStrTiretronics.substring(72, 104);
			String rearRightBits = mStrTiretronics.substring(152, 184);
			String frontLeftBits = mStrTiretronics.substring(192, 224);
			String frontRightBits = mStrTiretronics.substring(272, 304);
			String storedDte = VehicleHelper.getPreference(this, "iDecimalDTE", "0");

			String rearLeftValue = rearLeftBits.substring(1, 16);
			String frontLeftValue = frontLeftBits.substring(1, 16);
			String rearRightValue = rearRightBits.substring(1, 16);
			String frontRightValue = frontRightBits.substring(1, 16);

			String rearLeftReading = "" + BinaryConverter.binaryToDecimal(rearLeftValue);

			String rearRightReading = "" + BinaryConverter.binaryToDecimal(rearRightValue);

			String frontLeftReading = "" + BinaryConverter.binaryToDecimal(frontLeftValue);

			String frontRightReading = "" + BinaryConverter.binaryToDecimal(frontRightValue);

			int distanceToEmpty = Integer.parseInt(storedDte);

			// Readings are compared as decimal strings. This is the same 40, 40, 0, 0 and zero-DTE
			// rule as the five-argument setAccessmodeData, but without writing "Accessmode".
			if ("40".equalsIgnoreCase(rearLeftReading) && "40".equalsIgnoreCase(rearRightReading)
					&& "0".equalsIgnoreCase(frontLeftReading) && "0".equalsIgnoreCase(frontRightReading) && distanceToEmpty == 0) {
				AppState.setReturnHome(true);
				setResult(Activity.RESULT_OK);
				finish();
				AppLogger.showToast(FuelLevelStatistics.this,
                        getString(R.string.toast_accessory_mode));
			}

			// The frame is stored even when the screen is finishing, so setFuelData can re-check
			// it later.
			VehicleHelper.putPreference(this, "tiretronics", mStrTiretronics);
		}
	}

	private void parseVideoData(String frameBits) {

		// A 64-byte frame with first byte R.string.thirteen, or a 10-byte frame with first byte
		// R.string.six, goes to the warning handler.
		if (frameBits.substring(0, 8).equalsIgnoreCase(
				getResources().getString(R.string.thirteen))
				&& frameBits.length() == 512) {

			warningHandler.parseVehicleData(frameBits, this);
		}
		if (frameBits.substring(0, 8).equalsIgnoreCase(
				getResources().getString(R.string.six))
				&& frameBits.length() == 80) {

			warningHandler.parseVehicleData(frameBits, this);

		}

		// A 192-digit (24-byte) frame is stored as "climate". A 424-digit frame is stored as
		// "tiretronics" here and again in setTiretronicsData.
		if (frameBits.length() == 192) {
			VehicleHelper.putPreference(this, "climate", frameBits);
		}

		if (frameBits.length() == 424) {
			VehicleHelper.putPreference(this, "tiretronics", frameBits);
		}
	}

	@Override
	public void onClick(View v) {

		// throttle() is called before any click is handled.
		VehicleHelper.throttle();

		int id = v.getId();

        switch (id) {
            // Sets the return-home flag and finishes with RESULT_OK, which the caller receives.
            case R.id.info:

                AppState.setReturnHome(true);
                setResult(Activity.RESULT_OK);
                finish();

                break;

            case R.id.settings:

                openMenu();

                break;

            default:

                break;
        }
	}

	private void openMenu() {

		// A stored configuration of "00000000" blocks the menu with a toast. The default "0" lets
		// it open.
		if("00000000".equalsIgnoreCase(vehicleConfig) && (vehicleConfig!= "0")){

			VehicleDataTask.showToast("Feature Not Available");

			return;
		}


		Intent settingsActivity = new Intent(FuelLevelStatistics.this,
                Menu.class);
		// Request code 111. A RESULT_OK from the menu is passed on by onActivityResult.
		startActivityForResult(settingsActivity, 111);
	}

	private VehicleWarningHandler warningHandler = new VehicleWarningHandler();

	@Override
	public void onDataReceived(final byte[] pLastReadBuffer) {

		// The callback may arrive off the main thread, and views can only be changed on the UI
		// thread, so each buffer is posted there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				processByteData(pLastReadBuffer);

			}

		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any child result of RESULT_OK, whatever the request code, is passed up and this screen
		// closes. A chain of screens can unwind this way.
		if (resultCode == Activity.RESULT_OK) {
			try {
				setResult(Activity.RESULT_OK);
				finish();
			} catch (Exception e) {

				e.printStackTrace();

			}
		}

	}

	@Override
	public void onBackPressed() {
        // RESULT_CANCELED lets the caller tell a plain back press apart from a return home.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fuel_info);

		infoButton = (Button) findViewById(R.id.info);
		infoButton.setOnClickListener(this);
		settingsButton = (Button) findViewById(R.id.settings);
		// Looks up the same view as settingsButton, so the alpha of 200 applies to the settings
		// button.
		settingsButtonBackground = (Button) findViewById(R.id.settings);
		settingsButtonBackground.getBackground().setAlpha(200);
		settingsButton.setOnClickListener(this);
		listItems = new ArrayList<String>();

		vibrator = (Vibrator) getApplicationContext().getSystemService(
				Context.VIBRATOR_SERVICE);

		/*
		 * The View declarations to show the Fuel Level
		 */
		fuelDataLevelView = (TextView) findViewById(R.id.fuel_data_level);
		fuelKmsView = (TextView) findViewById(R.id.fuel_kms);

		// Same view as infoButton, registered a second time with the same listener.
		infoButtonSecondary = (Button) findViewById(R.id.info);
		infoButtonSecondary.setOnClickListener(this);

		/** Initialize the Response Callback from Task to here */
		mResponseListener = this;

		// mResponseListener must already be set, because the new task receives it here.
		resetBluetoothTask();

		handler = new Handler();

		pBar = (ProgressBar) findViewById(R.id.dtevalue);

		bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
		bluetoothButton.setOnClickListener(new BluetoothSettingsClickListener());

		vehicleConfig = VehicleHelper.getPreference(this,
                "vehicleconfiguration", "0");

		// "0" means no fuel frame has ever been stored. kmplUnit and mphUnit then show "--".
		fuelData = VehicleHelper.getPreference(this, "fuel", "0");

		listAdapter = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.coustomalert, R.id.text1, listItems);

		// The receiver rebuilds this screen on "recreate_fuel_activity" and closes it on
		// "finish_activity".
		finishReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("recreate_fuel_activity")) {
					recreate();
				} else if (intent.getAction().equals("finish_activity")) {
					finish();
				}

			}
		};

		IntentFilter filter = new IntentFilter("finish_activity");
		filter.addAction("recreate_fuel_activity");
		registerReceiver(finishReceiver, filter);
		registerReceiver(finishReceiver, filter);
		
		// Cleared again in onStop and onDestroy, and set again in onResume.
		AppController.setPrefString("foreground_activity", "fuel_statistics_activity");

		// With no stored fuel frame, both views and both payloads show "--".
		if ("0".equalsIgnoreCase(fuelData)) {

			fuelDataLevelView.setText("--");
			fuelKmsView.setText("--");

			sendFuelEconomyData("--","");

			sendDTEValueToWear("--","");

		} else {

			// These fields and fuelData must be loaded before kmplUnit or mphUnit runs, because
			// both read them.
			mDTE = VehicleHelper.getPreference(this, "iDecimalDTE", "0");
			mAverageFuelEconomy = VehicleHelper.getPreference(this, "mStrFinalaverageFuelEconomy", "0");
			mSetUnit = VehicleHelper.getPreference(this, "unitt", "0");
			if (mSetUnit.equalsIgnoreCase(getResources().getString(
                    R.string.zeroClimateInfo))) {
				//KM
                kmplUnit();
            } else {
				// Miles
                mphUnit();
            }

			pBar.setMax(1000);
			// DTE preferences are written with Integer.toString, or default to "0", so they parse
			// here.
			pBar.setProgress(Integer.parseInt(mDTE));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Undoes the registration made in onCreate.
		unregisterReceiver(finishReceiver);
	
		
		AppController.setPrefString("foreground_activity", "");
			
	}

	/**
	 * Both branches build a new VehicleDataTask with the current connectedThread and listener. The
	 * old reference is simply replaced.
	 */
	private void resetBluetoothTask() {
		if (mBluetoothDataRetrievalTask == null) {

			mBluetoothDataRetrievalTask = new VehicleDataTask(
					BluetoothConnectionManager.connectedThread, mResponseListener,
					this);

		} else {
			mBluetoothDataRetrievalTask = null;
			mBluetoothDataRetrievalTask = new VehicleDataTask(
					BluetoothConnectionManager.connectedThread, mResponseListener,
					this);
		}

	}

	/**
	 * This method will show the Bluetooth connection in the application.
	 */
	private void bluetoothConnected(String rCommand) {
		// The third byte, bits 16 to 24, must match R.string.one before the button, its tag and
		// the static flag switch to connected.
		if (rCommand.substring(16, 24).equals(
				getResources().getString(R.string.one))) {

			bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
			bluetoothButton.setTag("Connected");
			bluetoothConnected = true;

		}
	}

	/**
	 * This will disconnect the connected device and return to the Home page.
	 */
	private void bluetoothDisconnected(String rCommand) {

		// The toast, the connection state of -1 and the tag always change here. Disconnecting,
		// resetting the flag and returning home happen only when getState() is 3.
		if (rCommand.substring(16, 24).equals(
				getResources().getString(R.string.one))) {

			AppLogger.showToast(FuelLevelStatistics.this,
                    getString(R.string.disconnestedscorpio));

			BluetoothConnectionManager.connectionState = -1;
			bluetoothButton.setTag("Not Connected");
			if (BluetoothConnectionManager.getInstance().getState() == 3){
				BluetoothConnectionManager.getInstance().disconnect();
				bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
				bluetoothConnected = false;
				AppState.setReturnHome(true);
				setResult(Activity.RESULT_OK);
				finish();
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onStop cleared the foreground mark; the screen is in front again.
		AppController.setPrefString("foreground_activity", "fuel_statistics_activity");

		try {

			// Re-reads stored values so readings saved while this screen was hidden are shown
			// again, then re-binds the listener and rebuilds the task.
			mDTE = VehicleHelper.getPreference(this, "iDecimalDTE", "0");
			mAverageFuelEconomy = VehicleHelper.getPreference(this, "mStrFinalaverageFuelEconomy", "0");
			fuelData = VehicleHelper.getPreference(this, "fuel", "0");
			mResponseListener = FuelLevelStatistics.this;
			resetBluetoothTask();

			settingsButtonBackground.getBackground().setAlpha(200);

			if (VehicleHelper.getPreference(FuelLevelStatistics.this, "unitt", "0")
					.equalsIgnoreCase(getResources().getString(R.string.zeroClimateInfo))) {

				kmplUnit();
			} else {

				mphUnit();

			}

		} catch (Resources.NotFoundException e1) {
			e1.printStackTrace();
		}

		// The button drawable follows getState(): 3 shows it as connected, and any other state
		// shows it as plain.
		try {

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

	@Override
	protected void onStop() {
		super.onStop();
	
		
		AppController.setPrefString("foreground_activity", "");
	}

	/**
	 * Shows the stored strings in miles. As in displayUnit, the one-character default "0" hides
	 * the economy.
	 */
	private void mphUnit() {
		if ("0".equalsIgnoreCase(fuelData)) {

			fuelDataLevelView.setText("--");
			fuelKmsView.setText("--");

			sendFuelEconomyData("--","");

			sendDTEValueToWear("--","");

		} else {

			if(mAverageFuelEconomy.length()>=2) {

				fuelDataLevelView.setText(mAverageFuelEconomy + " Mpg");
				sendFuelEconomyData(mAverageFuelEconomy, "Mpg");
			}

			fuelKmsView.setText(mDTE + " mi");
			sendDTEValueToWear(mDTE, "mi");
		}
	}

	/**
	 * Kilometre version of mphUnit, with units taken from string resources.
	 */
	private void kmplUnit() {
		if ("0".equalsIgnoreCase(fuelData)) {

			fuelDataLevelView.setText("--");
			fuelKmsView.setText("--");

			sendFuelEconomyData("--","");

			sendDTEValueToWear("--","");

		} else {

			if(mAverageFuelEconomy.length()>=2) {

				fuelDataLevelView.setText(mAverageFuelEconomy + " "+getResources().getString(R.string.kmpl));
				sendFuelEconomyData(mAverageFuelEconomy, getResources().getString(R.string.kmpl));
			}

			fuelKmsView.setText(mDTE + " "+getResources().getString(R.string.kmeter));
			sendDTEValueToWear(mDTE, getResources().getString(R.string.kmeter));

		}
	}

	/**
	 * Updates the access mode from the received command.
	 * 
	 * @param pCommand
	 */
	private void setAccessmodeData(String pCommand) {
		// Handles only 32-digit frames whose first byte matches R.string.seven. A fourth byte of
		// R.string.two returns home and stores "Accessmode" as "1"; R.string.one stores "0".
		if (pCommand.length() == 32) {
			if (pCommand.substring(0, 8).equalsIgnoreCase(
					getResources().getString(R.string.seven))
					&& pCommand.substring(24, 32).equalsIgnoreCase(
							getResources().getString(R.string.two))) {
				AppState.setReturnHome(true);
				setResult(Activity.RESULT_OK);
				finish();
				AppLogger.showToast(FuelLevelStatistics.this,
                        getString(R.string.toast_accessory_mode));
				VehicleHelper.putPreference(this, "Accessmode", "1");
			}

			if (pCommand.substring(0, 8).equalsIgnoreCase(
					getResources().getString(R.string.seven))
					&& pCommand.substring(24, 32).equalsIgnoreCase(
							getResources().getString(R.string.one))) {
				VehicleHelper.putPreference(this, "Accessmode", "0");
			}
		}
	}

	/**
	 * Click listener of the bluetooth button.
	 */

	public class BluetoothSettingsClickListener implements View.OnClickListener {

		@Override
		public void onClick(View pView) {
			// Drops the current task reference, then either asks to confirm a disconnect when
			// getState() is 3 or offers to go back home.
			if (pView.getId() == R.id.bluetooth_settings) {

				Animation bluetoothAnimation = AnimationUtils.loadAnimation(
						FuelLevelStatistics.this, R.anim.slidew);
				pView.startAnimation(bluetoothAnimation);
				clearResettedData();
				if (BluetoothConnectionManager.getInstance().getState() == 3) {

					bluetoothConnected = true;

					final Dialog alertdialog = new Dialog(FuelLevelStatistics.this);
					alertdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					alertdialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(android.graphics.Color.TRANSPARENT));
					alertdialog.setContentView(R.layout.coustomalertdialog);
					TextView alertheader = (TextView) alertdialog
							.findViewById(R.id.alertheader);
					alertheader.setText("Proceed to Disconnect?");
					alertheader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
					Window window = alertdialog.getWindow();
					window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT);
					window.setGravity(Gravity.CENTER);

					Button okbutton = (Button) alertdialog.findViewById(R.id.ok);
					Button cancelbutton = (Button) alertdialog
							.findViewById(R.id.cancel);

					okbutton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Builds the disconnect frame in the layout verifyCheckSum reads:
							// header, checksum, length, command. The checksum is 0 + 1 + 1 = 2, so
							// the frame is header, "2", length 1 and command 1, each padded to
							// binary.
							AppState.pendingCommand = 3;
							result = Integer.parseInt(
									VehicleHelper.padBinary(disconnectHeader), 2)
									+ Integer.parseInt(
											VehicleHelper
													.padBinary(disconnectLength), 2)
									+ Integer.parseInt(VehicleHelper
											.padBinary(disconnectCommand), 2);
							dynamicCrc = VehicleHelper.padBinary(result);
							crc = VehicleHelper.padBinary(disconnectHeader) + dynamicCrc
									+ VehicleHelper.padBinary(disconnectLength) + VehicleHelper.padBinary(disconnectCommand);
							bytes = VehicleHelper.binaryToBytes(crc);

							if (bytes != null) {
								VehicleHelper.sendRequest(bytes,
										getApplicationContext());
							}
							// clearResettedData dropped the task, so a new one is built after the
							// request is sent.
							resetBluetoothTask();

							alertdialog.dismiss();

						}

					});

					cancelbutton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							alertdialog.dismiss();

						}

					});

					alertdialog.show();

				} else {
					final Dialog alertdialog = new Dialog(FuelLevelStatistics.this);
					alertdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					alertdialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(android.graphics.Color.TRANSPARENT));
					alertdialog.setContentView(R.layout.coustomalertdialog);
					TextView alertheader = (TextView) alertdialog
							.findViewById(R.id.alertheader);
					alertheader
							.setText("Please click the bluetooth button from home page. Redirect to home page?");
					alertheader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					Window window = alertdialog.getWindow();
					window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT);
					window.setGravity(Gravity.CENTER);

					Button okbutton = (Button) alertdialog.findViewById(R.id.ok);
					Button cancelbutton = (Button) alertdialog
							.findViewById(R.id.cancel);

					okbutton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Returns home with RESULT_OK, the same way the info button does.
							AppState.setReturnHome(true);
							setResult(Activity.RESULT_OK);
							finish();
							alertdialog.dismiss();
						}
					});

					cancelbutton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							alertdialog.dismiss();

						}

					});

					alertdialog.show();
				}

			}
		}

		/**
		 * Clears only this activity's reference. resetBluetoothTask builds a new task on OK or on
		 * the next onResume.
		 */
		private void clearResettedData() {

			if (mBluetoothDataRetrievalTask != null) {
				mBluetoothDataRetrievalTask = null;
			}
		}
	}
}
