/*
 * Drives a screen that shows door, bonnet and back door warnings from vehicle frames that arrive
 * over Bluetooth. onCreate binds the views and paints the last warning state saved under
 * "warningdoor". It then schedules a header command and starts a VehicleDataTask, and onResume
 * starts another task. Each reply reaches onDataReceived, is moved to the UI thread, turned into a
 * bit string and cut into eight-character slices. handleResponse then passes it in a fixed order
 * through handlers that store values in preferences, repaint the warnings and act on connect and
 * disconnect frames whose checksum is valid. The connected flag and the headerBits, crcReceived
 * and crcSum fields are shared between building outgoing commands and checking replies.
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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BinaryConverter;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask.ResponseListener;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;

import java.util.ArrayList;

/**
 * Shows the door, bonnet and back door open warnings received from the
 * vehicle.
 */
public class DoorOpenWarnings extends Activity implements OnClickListener,
		ResponseListener {
	private Button infoButton, settingsButton;
	private String fuelRaw;
	private String fuelIntegerPart;
	private String fuelDecimalPart;
	private String averageFuelEconomy;
	private String ipodData;
	private String usbData;
	private String auxData;
	private String btAudioData;
	private String tunerData;
	private String cdData;
	ImageView frontLeftImage, frontRightImage, backLeftImage, backRightImage,
			backDoorImage, bonnetImage;
	/**
	 * Shared scratch fields: sendDelayedCommand and the disconnect dialog write an outgoing header
	 * and checksum here, and verifyChecksum overwrites both with slices 0 and 1 of the last
	 * incoming frame.
	 */
	private String headerBits = null, crcReceived = null;
	private byte[] commandBytes;
	private String vehicleConfig;
	Vibrator mVibrator;
	Handler mHandler;
	private byte[] dialogCommandBytes;

	protected Button settingsAlphaButton;
	/**
	 * Running sum shared the same way: it is the checksum of the last built command or of the last
	 * checked frame, whichever ran most recently.
	 */
	protected int crcSum;
	/**
	 * Set to this activity in onCreate before any VehicleDataTask is built, so each task reports
	 * replies back to onDataReceived.
	 */
	protected ResponseListener connectionListener;
	private ImageView frontLeftDoorImage, frontRightDoorImage, backLeftDoorImage,
			backRightDoorImage;

	protected ArrayList<String> vehicleCommands;
	private BroadcastReceiver receiver;

	VehicleDataTask commandTask;
	/**
	 * Chooses which connection frame handleConnectionFrame accepts: while false only a connect
	 * frame counts, while true only a disconnect frame, so a repeated connect frame is ignored.
	 */
	protected boolean connected = false;
	/**
	 * Compared with frameBits.length(), so 32 bits means a four-byte frame.
	 */
	protected int frameLength = 32;
	protected int pollIntervalMs = 700;
	protected int timeoutMs = 3000;
	/**
	 * Compared with buffer.length in storeVehicleData, so this is a count of bytes, not bits.
	 */
	protected int vehicleDataLength = 20;
	/**
	 * The four values crcHeaderIndex, commandPadding, header03ByteIndex and header03TypeFifth are
	 * the fields of the first command built in sendDelayedCommand.
	 */
	protected int crcHeaderIndex = 3;
	/**
	 * header03BitsFirst, header03BitsSecond and header03BitsThird are the fields of the command
	 * sent from the disconnect dialog.
	 */
	protected int header03BitsFirst = 0;
	protected int header03BitsSecond = 1;
	protected int header03BitsThird = 1;
	protected int header03BitsFourth = 0;
	/**
	 * Compared with buffer.length in updateDoorWarnings, so the door frame must be 128 bytes long.
	 */
	protected int expectedFrameLengthBits = 128;
	/**
	 * Compared with the bit string, so an 80-bit frame is ten bytes.
	 */
	protected int warningStatusPayloadBits = 80;
	protected int commandPadding = 0;
	/**
	 * Compared with buffer.length in handleFrameData, so this is 18 bytes.
	 */
	protected int volumeStatusPayloadLength = 18;
	protected int expectedMediaStatusBits = 120;
	protected int climatePayloadBits = 192;
	protected int expectedStatusPayloadBits = 504;
	protected int firstStatusPayloadBits = 120;
	protected int header03ByteIndex = 1;
	/**
	 * Compared with buffer.length, not with the bit string, so a 24-byte buffer matches.
	 */
	protected int fmFrequencyPayloadBits = 24;
	protected int expectedFmStatusPayloadBits = 136;
	protected int lampPayloadBits = 112;
	/** Delay (ms) before sending the first command. */
	protected int DELAY_BEFORE_SEND_FIRST_COMMAND_MS = 500;
	protected int header03TypeFifth = 11;
	/**
	 * updateDoorWarnings reads the "warningdoor" preference right after handing the frame to this
	 * handler's parseVehicleData.
	 */
	VehicleWarningHandler warningHandler = new VehicleWarningHandler();

	/**
	 * Static so the inner listeners and every frame handler can update the same button; onCreate
	 * assigns it before any frame can arrive.
	 */
	public static Button bluetoothButton;

	/**
	 * Sends the initial command after a short delay and then starts the
	 * vehicle data task.
	 */
	private void sendDelayedCommand() {
		// The Handler is bound to the thread that calls this method, here the main thread from
		// onCreate, so the task runs on the UI thread 500 ms later.
		Handler delayHandler = new Handler();
		Runnable delayedTask = new Runnable() {
			@Override
			public void run() {
				int sumA = Integer.parseInt(
						VehicleHelper.padBinary(crcHeaderIndex), 2);
				int sumB = Integer.parseInt(
						VehicleHelper.padBinary(commandPadding));
				int sumC = Integer.parseInt(
						VehicleHelper.padBinary(header03ByteIndex), 2);
				int sumD = Integer.parseInt(
						VehicleHelper.padBinary(header03TypeFifth), 2);
				// The command is laid out as header, checksum, then two more fields, and the
				// checksum is the sum of the other three values; verifyChecksum expects the same
				// layout on replies.
				crcSum = sumA + sumB + sumC + sumD;
				crcReceived = VehicleHelper.padBinary(crcSum);
				headerBits = VehicleHelper.padBinary(crcHeaderIndex)
						+ crcReceived
						+ VehicleHelper.padBinary(header03ByteIndex)
						+ VehicleHelper.padBinary(header03TypeFifth);
				// If binaryToBytes returns null nothing is written, but sendRequest below still
				// starts a reading task.
				commandBytes = VehicleHelper.binaryToBytes(headerBits);
				if (commandBytes != null)
					VehicleHelper.sendRequest(commandBytes,
							getApplicationContext());
				// Starts a VehicleDataTask so the reply comes back through onDataReceived.
				sendRequest();
			}
		};
		delayHandler.postDelayed(delayedTask,
				DELAY_BEFORE_SEND_FIRST_COMMAND_MS);
	}

	/**
	 * Handles connect and disconnect frames.
	 */
	private void handleConnectionFrame(String frameBits) {
		// Both branches need a 32-bit frame whose first slice matches R.string.two; the last slice
		// tells connect (R.string.zero) from disconnect (R.string.two).
		if (!connected
				&& frameBits.substring(0, 8).equalsIgnoreCase(
						getResources().getString(R.string.two))
				&& frameBits.length() == frameLength
				&& (frameBits.substring(24, 32).equals(getResources()
						.getString(R.string.zero)))) {
			handleConnect(frameBits);
		} else if (connected
				&& frameBits.substring(0, 8).equalsIgnoreCase(
						getResources().getString(R.string.two))
				&& frameBits.length() == frameLength
				&& (frameBits.substring(24, 32).equals(getResources()
						.getString(R.string.two)))) {
			handleDisconnect(frameBits);
		}
	}

	/**
	 * Handles secondary frame/status/preference updates based on frame length or byte length.
	 */
	private void handleFrameData(String frameBits, byte[] buffer) {
		// Each test below is independent, so one frame can be stored under several keys; any
		// 120-bit frame is kept here, even one storeMediaData does not accept.
		if (buffer.length == volumeStatusPayloadLength) {
			VehicleHelper.putPreference(this, "secondplayvolumestatusmedia",
					VehicleHelper.bytesToBinary(buffer));
		}
		if (frameBits.length() == expectedMediaStatusBits) {
			VehicleHelper.putPreference(this, "firststatusmedia", frameBits);
		}
		if (frameBits.length() == expectedStatusPayloadBits) {
			VehicleHelper.putPreference(this, "ststionlist", frameBits);
		}
		// A 24-byte buffer is 192 bits, the same length storeVehicleData saves as "climate", so
		// such a frame is stored under both keys.
		if (buffer.length == fmFrequencyPayloadBits
				|| frameBits.length() == expectedFmStatusPayloadBits) {
			VehicleHelper.putPreference(this, "fmfreq", frameBits);
		}
		// Accessory-mode frame: "Accessmode" set to "1" also makes onResume close this screen
		// later; storeMediaData resets it to "0" when the last slice matches R.string.one.
		if (frameBits.length() == 32
				&& (frameBits.substring(0, 8).equalsIgnoreCase(
						getResources().getString(R.string.seven)))
				&& frameBits.substring(24, 32)
						.equalsIgnoreCase(
								getResources().getString(R.string.two))) {

			AppLogger.showToast(this, "Accessory mode");
			VehicleHelper.putPreference(this, "Accessmode", "1");
			AppState.setReturnHome(true);
			setResult(RESULT_OK);
			// finish() does not leave handleResponse, so storeMediaData and processFrame still run
			// for this frame.
			finish();
		}
	}

	/**
	 * Disconnects on a "four" frame and handles connection frames whose
	 * checksum is valid.
	 */
	private void processFrame(String[] byteChunks, String frameBits) {
		// A 32-bit frame whose first and last slices match R.string.four closes the screen at
		// once, without a checksum check.
		if (frameBits.substring(0, 8).equalsIgnoreCase(
				getResources().getString(R.string.four))
				&& frameBits.substring(24, 32)
						.equalsIgnoreCase(
								getResources().getString(R.string.four))
				&& frameBits.length() == frameLength) {
			disconnectAndFinish();
		}
		// Only the connection frames wait for the checksum; the storing and warning handlers in
		// handleResponse have already run without it.
		boolean validChecksum = verifyChecksum(byteChunks);
		if (validChecksum) {
			handleConnectionFrame(frameBits);
		}
	}

	/**
	 * Slice 0 is the header and slice 1 the received checksum; the base-2 values of slice 2 onward
	 * and of the header are added up. A one-byte frame has no slice 1 and throws, which
	 * handleResponse catches.
	 */
	private boolean verifyChecksum(String[] byteChunks) {
		headerBits = byteChunks[0];
		crcReceived = byteChunks[1];
		crcSum = 0;
		for (int i = 2; i < byteChunks.length; i++) {
			AppLogger.logDebug("Result Firest Value:::::" + crcSum);
			crcSum = crcSum + Integer.parseInt(byteChunks[i], 2);
			AppLogger.logDebug("Result Value:::::" + crcSum);
		}
		crcSum = crcSum + Integer.parseInt(headerBits, 2);
		String calculatedCrc = VehicleHelper.padBinary(crcSum);
		AppLogger.logDebug("REceived CRC length::::::" + crcReceived.length());
		// Only the last eight characters are compared: if padBinary(300) yields the nine-digit
		// 100101100, the frame must carry 00101100. The comparison ignores case.
		if (calculatedCrc.length() > 8) {
			calculatedCrc = calculatedCrc.substring(
					calculatedCrc.length() - 8,
					calculatedCrc.length());
			AppLogger.logDebug("REceived CRC String::::::" + crcReceived
					+ "Calculated CRC String::" + calculatedCrc);
		}
		return crcReceived.equalsIgnoreCase(calculatedCrc);
	}

	private void sendRequest() {
		// Either branch builds a fresh task on the shared connected thread, so every call starts a
		// new task and drops this field's hold on the previous one.
		commandTask = (commandTask == null) ? new VehicleDataTask(
				BluetoothConnectionManager.connectedThread, connectionListener,
				DoorOpenWarnings.this)
				: new VehicleDataTask(BluetoothConnectionManager.connectedThread,
						connectionListener, DoorOpenWarnings.this);
		commandTask.execute();
	}

	private void handleDisconnect(String frameBits) {
		// Acts only when slice 2 matches R.string.one. The tag and connectionState are reset
		// first, but the socket is closed and the screen finished only when the manager reports
		// state 3.
		if (frameBits.substring(16, 24).equals(
				getResources().getString(R.string.one))) {
			AppLogger.showToast(DoorOpenWarnings.this,
					"Disconnected from XUV500");
			bluetoothButton.setTag("Not Connected");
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

	private void updateDoorWarnings(String frameBits, byte[] buffer) {
		// Door frames start with R.string.thirteen and need a 128-byte buffer; other frames leave
		// the door views untouched.
		if (frameBits.substring(0, 8).equalsIgnoreCase(
				getResources().getString(R.string.thirteen))
				&& buffer.length == expectedFrameLengthBits) {
			warningHandler.parseVehicleData(frameBits, DoorOpenWarnings.this);
			// Positions 2 to 7 of the stored string are back right, back left, front right, front
			// left, bonnet and back door. A shorter value, such as the default "0", throws here
			// and the whole frame is dropped in handleResponse.
			String bitStrings = VehicleHelper.getPreference(this,
					"warningdoor", "0");
			String backRightFlag = String.valueOf(bitStrings.charAt(2));
			String backLeftFlag = String.valueOf(bitStrings.charAt(3));
			String bonnetFlag = String.valueOf(bitStrings.charAt(6));
			String frontRightFlag = String.valueOf(bitStrings.charAt(4));
			String backFlag = String.valueOf(bitStrings.charAt(7));
			String frontLeftFlag = String.valueOf(bitStrings.charAt(5));
			// The "setting" preference must parse as an integer; only 0 repaints and notifies,
			// otherwise the views keep their previous state.
			int settingsSound = Integer.parseInt(VehicleHelper
					.getPreference(this, "setting", "0"));
			if (settingsSound == 0) {
				// A change message goes to the wearable first, then one message for each open
				// item; closed items send nothing.
				AppController.getAppInstance().sendPayloadToWear(
						"/xuv_500_wear_door_open_warning",
						"door_open _change".getBytes());

				// Side doors are shown or hidden, while the bonnet and back door swap between
				// warning and normal backgrounds.
				if (backRightFlag.equalsIgnoreCase(getResources().getString(
						R.string.oneDoorOpenWarning))) {
					backRightDoorImage.setVisibility(View.VISIBLE);
					AppController.getAppInstance().sendPayloadToWear(
							"/xuv_500_wear_door_open_warning",
							"back_right_door_open".getBytes());
				} else {
					backRightDoorImage.setVisibility(View.INVISIBLE);
				}
				if (bonnetFlag.equalsIgnoreCase(getResources().getString(
						R.string.oneDoorOpenWarning))) {
					bonnetImage
							.setBackgroundResource(R.drawable.bonetwarning);
					AppController.getAppInstance().sendPayloadToWear(
							"/xuv_500_wear_door_open_warning",
							"banet_door_open".getBytes());
				} else {
					bonnetImage
							.setBackgroundResource(R.drawable.bonetnormal);
				}

				if (frontRightFlag.equalsIgnoreCase(getResources().getString(
						R.string.oneDoorOpenWarning))) {
					frontRightDoorImage.setVisibility(View.VISIBLE);
					AppController.getAppInstance().sendPayloadToWear(
							"/xuv_500_wear_door_open_warning",
							"front_right_door_open".getBytes());
				} else {
					frontRightDoorImage.setVisibility(View.INVISIBLE);
				}
				if (backFlag.equalsIgnoreCase(getResources().getString(
						R.string.oneDoorOpenWarning))) {
					backDoorImage
							.setBackgroundResource(R.drawable.backwarning);
					AppController.getAppInstance().sendPayloadToWear(
							"/xuv_500_wear_door_open_warning",
							"back_door_open".getBytes());
				} else {
					backDoorImage.setBackgroundResource(R.drawable.backnormal);
				}

				if (frontLeftFlag.equalsIgnoreCase(getResources().getString(
						R.string.oneDoorOpenWarning))) {
					frontLeftDoorImage.setVisibility(View.VISIBLE);
					AppController.getAppInstance().sendPayloadToWear(
							"/xuv_500_wear_door_open_warning",
							"front_left_door_open".getBytes());
				} else {
					frontLeftDoorImage.setVisibility(View.INVISIBLE);
				}
				if (backLeftFlag.equalsIgnoreCase(getResources().getString(
						R.string.oneDoorOpenWarning))) {
					backLeftDoorImage.setVisibility(View.VISIBLE);
					AppController.getAppInstance().sendPayloadToWear(
							"/xuv_500_wear_door_open_warning",
							"back_left_door_open".getBytes());
				} else {
					backLeftDoorImage.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * An empty buffer is ignored. Any exception from a handler, such as a substring on a short
	 * frame, skips the remaining handlers for that frame.
	 */
	private void handleResponse(byte[] buffer) {

		try {

			if (buffer.length > 0) {

				String frameBits = VehicleHelper.bytesToBinary(buffer);

				// One entry per eight-character slice of the bit string, so byteChunks[i] is byte i.
				String[] byteChunks = new String[frameBits.length() / 8];
				int count = 0;
				for (int startIndex = 0; startIndex < frameBits.length(); startIndex += 8) {

					byteChunks[count++] = (frameBits.substring(startIndex,
							startIndex + 8));
				}
				// Storing and repainting run before processFrame, so even a frame that then closes
				// the screen or fails the checksum has already updated preferences and views.
				storeVehicleData(frameBits, buffer);
				updateDoorWarnings(frameBits, buffer);
				handleFrameData(frameBits, buffer);
				storeMediaData(frameBits);
				processFrame(byteChunks, frameBits);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void disconnectAndFinish() {
		// connectionState is cleared on both branches; only state 3 also closes the connection.
		BluetoothConnectionManager.connectionState = -1;
		if (BluetoothConnectionManager.getInstance().getState() == 3) {
			BluetoothConnectionManager.getInstance().disconnect();
		} else {
			BluetoothConnectionManager.connectionState = -1;
		}
		AppLogger.showToast(DoorOpenWarnings.this,
				this.getString(R.string.disconnestedscorpio));
		bluetoothButton.setBackgroundResource(R.drawable.bluetooth);

		AppState.setReturnHome(true);

		setResult(RESULT_OK);
		// finish() does not end this method, so AppState.bluetoothConnected is still cleared
		// afterwards.
		finish();
		AppState.bluetoothConnected = false;
	}

	private void handleConnect(String frameBits) {
		// Marks the link connected only when slice 2 matches R.string.one, which lets
		// handleConnectionFrame look for disconnect frames from then on.
		if (frameBits.substring(16, 24).equals(
				getResources().getString(R.string.one))) {

			bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
			bluetoothButton.setTag("Connected");
			connected = true;

		}

	}

	private void storeVehicleData(String frameBits, byte[] buffer) {
		// Fuel frames start with R.string.ten and must be exactly 20 bytes long.
		if (buffer.length == vehicleDataLength
				&& frameBits.substring(0, 8).equalsIgnoreCase(
						getResources().getString(R.string.ten))) {
			// Needs exactly 20 bytes. The integer part is byte 4 and the decimal part is byte 6,
			// and byte 5 is skipped. If binaryToDecimal gives 12 and 5, the stored text is "12.5".
			fuelRaw = frameBits.substring(32, 56);
			fuelIntegerPart = fuelRaw.substring(0, 8);
			fuelDecimalPart = fuelRaw.substring(16, 24);
			averageFuelEconomy = BinaryConverter.binaryToDecimal(fuelIntegerPart)
					+ "." + BinaryConverter.binaryToDecimal(fuelDecimalPart);

			// Bits 64 to 80 are bytes 8 and 9 read as one 16-bit number; if binaryToDecimal reads
			// base 2, bytes 00000001 and 00000100 store "260".
			VehicleHelper
					.putPreference(
							this,
							"iDecimalDTE",
							Integer.toString(BinaryConverter
									.binaryToDecimal(frameBits.substring(64, 80))));

			VehicleHelper.putPreference(this, "mStrFinalaverageFuelEconomy",
					averageFuelEconomy);
			VehicleHelper.putPreference(this, "fuel", frameBits);
		}

		// Ten-byte warning frames starting with R.string.six go to the same parser as door frames,
		// but nothing is repainted here.
		if (frameBits.substring(0, 8).equalsIgnoreCase(
				getResources().getString(R.string.six))
				&& frameBits.length() == warningStatusPayloadBits) {
			warningHandler.parseVehicleData(frameBits, DoorOpenWarnings.this);
		}

		// The climate and lamp frames are picked by length alone, whatever their first slice
		// holds.
		if (frameBits.length() == climatePayloadBits) {
			VehicleHelper.putPreference(this, "climate", frameBits);
		}

		if (frameBits.length() == lampPayloadBits) {
			VehicleHelper.putPreference(this, "lamp", frameBits);
		}
	}

	private void storeMediaData(String frameBits) {
		// Media frames start with R.string.nineteen and are 15 bytes long; the six sources sit in
		// bytes 4, 6, 8, 10, 12 and 14, and the odd bytes between them are skipped.
		if (frameBits.substring(0, 8).equalsIgnoreCase(
				getResources().getString(R.string.nineteen))
				&& frameBits.length() == firstStatusPayloadBits) {
			ipodData = frameBits.substring(32, 40);
			VehicleHelper.putPreference(this, "IpodData", ipodData);

			usbData = frameBits.substring(48, 56);
			VehicleHelper.putPreference(this, "UsbData", usbData);

			auxData = frameBits.substring(64, 72);
			VehicleHelper.putPreference(this, "AuxData", auxData);

			btAudioData = frameBits.substring(80, 88);

			VehicleHelper.putPreference(this, "btAudioData", btAudioData);

			tunerData = frameBits.substring(96, 104);
			VehicleHelper.putPreference(this, "TunerData", tunerData);

			cdData = frameBits.substring(112, 120);
			VehicleHelper.putPreference(this, "CdData", cdData);
			VehicleHelper.putPreference(this, "firststatusmedia", frameBits);

		}

		// A 32-bit frame with first slice R.string.seven and last slice R.string.one leaves
		// accessory mode, undoing the "1" set in handleFrameData.
		if (frameBits.length() == 32
				&& (frameBits.substring(0, 8).equalsIgnoreCase(
						getResources().getString(R.string.seven)))
				&& frameBits.substring(24, 32)
						.equalsIgnoreCase(
								getResources().getString(R.string.one))) {
			VehicleHelper.putPreference(this, "Accessmode", "0");

		}
	}

	@Override
	public void onDataReceived(final byte[] buffer) {

		// Replies are posted to the UI thread because the handlers change views and may finish the
		// activity; the same buffer array is read when the post runs.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				handleResponse(buffer);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from a child screen such as Menu is passed on and this screen closes too, so
		// a return-home chain unwinds; a cancelled child leaves it open.
		switch (resultCode) {

		case RESULT_OK:

			try {
				setResult(RESULT_OK);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		case RESULT_CANCELED:

			break;

		default:
			break;

		}

	}

	@Override
	public void onBackPressed() {
		// finish() is called before the default back handling, which would also finish the
		// activity.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// throttle runs before any branch, for every click this listener receives.
		VehicleHelper.throttle();
		switch (v.getId()) {
		case R.id.info:

			// Info sets the return-home flag and a RESULT_OK, so the screen that started this one
			// can act on it in its own onActivityResult.
			AppState.setReturnHome(true);
			setResult(RESULT_OK);
			finish();

			break;

		case R.id.settings:
			// vehicleConfig is read in onCreate with default "0", so a missing preference takes
			// the last branch and opens Menu.
			if (vehicleConfig == null) {
				Intent menuIntent = new Intent(DoorOpenWarnings.this, Menu.class);
				startActivityForResult(menuIntent, 111);

			} else if ("00000000".equalsIgnoreCase(vehicleConfig)) {

				// For a configuration of "00000000" the text differs from the literal "0", so this
				// reference test is true and the toast is shown instead of opening Menu.
				if (vehicleConfig != "0") {
					VehicleDataTask.showToast("Feature Not Available");
				} else {
					Intent menuIntent = new Intent(DoorOpenWarnings.this,
							Menu.class);
					startActivityForResult(menuIntent, 111);
				}

			} else {
				Intent menuIntent = new Intent(DoorOpenWarnings.this, Menu.class);
				startActivityForResult(menuIntent, 111);
			}

			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dooropen);
		// The views must be found before sendDelayedCommand runs, because replies repaint them.
		vehicleCommands = new ArrayList<String>();
		mVibrator = (Vibrator) getApplicationContext().getSystemService(
				Context.VIBRATOR_SERVICE);
		infoButton = (Button) findViewById(R.id.info);
		infoButton.setOnClickListener(this);
		settingsButton = (Button) findViewById(R.id.settings);
		settingsButton.setOnClickListener(this);
		frontLeftImage = (ImageView) findViewById(R.id.frontleft);

		frontRightImage = (ImageView) findViewById(R.id.frontright);

		// Looks up the same view as settingsButton; alpha 200 of 255 keeps it partly transparent,
		// and onResume sets it again.
		settingsAlphaButton = (Button) findViewById(R.id.settings);
		settingsAlphaButton.getBackground().setAlpha(200);

		backLeftImage = (ImageView) findViewById(R.id.backleft);

		backRightImage = (ImageView) findViewById(R.id.backright);

		// Back door

		backDoorImage = (ImageView) findViewById(R.id.backdoor);

		// Bonet
		bonnetImage = (ImageView) findViewById(R.id.bonet);

		// Side Door ImageViews...
		frontLeftDoorImage = (ImageView) findViewById(R.id.frontleftdoor);
		frontRightDoorImage = (ImageView) findViewById(R.id.frontrightdoor);
		backLeftDoorImage = (ImageView) findViewById(R.id.backleftdoor);
		backRightDoorImage = (ImageView) findViewById(R.id.backrightdoor);

		mHandler = new Handler();
		// Must be set before sendDelayedCommand and onResume build a VehicleDataTask, or the task
		// would have no listener.
		connectionListener = this;
		bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);

		bluetoothButton.setOnClickListener(new BluetoothClickListener());

		// "finish_activity" closes this screen and "recreate_door_activity" rebuilds it, which
		// runs onCreate again and repaints the stored warnings.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String intentAction = intent.getAction();
				if (intentAction.equals("finish_activity")) {
					finish();
				} else if (intentAction.equals("recreate_door_activity")) {
					recreate();
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter("finish_activity");
		intentFilter.addAction("finish_activity");
		intentFilter.addAction("recreate_door_activity");
		// Registered here and unregistered in onDestroy; the two calls must stay paired or the
		// receiver leaks or the unregister throws.
		registerReceiver(receiver, intentFilter);

		// Marks this screen as the foreground one. The mark is cleared in onStop and onDestroy, and
		// set again in onResume.
		AppController.setPrefString("foreground_activity",
				"door_open_activity");
		// Default "0" keeps vehicleConfig non-null when the preference is missing.
		vehicleConfig = VehicleHelper.getPreference(this,
				"vehicleconfiguration", "0");

		String bitStrings = VehicleHelper.getPreference(this, "warningdoor",
				"0");
		// Repaints from the last stored warning state so the screen is right before any frame
		// arrives; the default "0" skips it. Positions match updateDoorWarnings, but no change
		// message is sent first.
		if (!"0".equals(bitStrings)) {
			String backRightFlag = String.valueOf(bitStrings.charAt(2));
			String backLeftFlag = String.valueOf(bitStrings.charAt(3));
			String bonnetFlag = String.valueOf(bitStrings.charAt(6));
			String frontRightFlag = String.valueOf(bitStrings.charAt(4));
			String backFlag = String.valueOf(bitStrings.charAt(7));
			String frontLeftFlag = String.valueOf(bitStrings.charAt(5));
			int settingsSound = Integer.parseInt(VehicleHelper
					.getPreference(this, "setting", "0"));
			if (settingsSound == 0) {

				if (backRightFlag.equalsIgnoreCase(getResources().getString(
						R.string.oneDoorOpenWarning))) {
					backRightDoorImage.setVisibility(View.VISIBLE);
					AppController.getAppInstance().sendPayloadToWear(
							"/xuv_500_wear_door_open_warning",
							"back_right_door_open".getBytes());
				} else {
					backRightDoorImage.setVisibility(View.INVISIBLE);
				}
				if (bonnetFlag.equalsIgnoreCase(getResources().getString(
						R.string.oneDoorOpenWarning))) {
					bonnetImage
							.setBackgroundResource(R.drawable.bonetwarning);
					AppController.getAppInstance().sendPayloadToWear(
							"/xuv_500_wear_door_open_warning",
							"banet_door_open".getBytes());
				} else {
					bonnetImage
							.setBackgroundResource(R.drawable.bonetnormal);
				}

				if (frontRightFlag.equalsIgnoreCase(getResources().getString(
						R.string.oneDoorOpenWarning))) {
					frontRightDoorImage.setVisibility(View.VISIBLE);

					AppController.getAppInstance().sendPayloadToWear(
							"/xuv_500_wear_door_open_warning",
							"front_right_door_open".getBytes());
				} else {

					frontRightDoorImage.setVisibility(View.INVISIBLE);
				}
				if (backFlag.equalsIgnoreCase(getResources().getString(
						R.string.oneDoorOpenWarning))) {
					backDoorImage
							.setBackgroundResource(R.drawable.backwarning);
					AppController.getAppInstance().sendPayloadToWear(
							"/xuv_500_wear_door_open_warning",
							"back_door_open".getBytes());
				} else {
					backDoorImage.setBackgroundResource(R.drawable.backnormal);
				}

				if (frontLeftFlag.equalsIgnoreCase(getResources().getString(
						R.string.oneDoorOpenWarning))) {
					frontLeftDoorImage.setVisibility(View.VISIBLE);

					AppController.getAppInstance().sendPayloadToWear(
							"/xuv_500_wear_door_open_warning",
							"front_left_door_open".getBytes());
				} else {

					frontLeftDoorImage.setVisibility(View.INVISIBLE);
				}
				if (backLeftFlag.equalsIgnoreCase(getResources().getString(
						R.string.oneDoorOpenWarning))) {
					backLeftDoorImage.setVisibility(View.VISIBLE);

					AppController.getAppInstance().sendPayloadToWear(
							"/xuv_500_wear_door_open_warning",
							"back_left_door_open".getBytes());
				} else {
					backLeftDoorImage.setVisibility(View.INVISIBLE);
				}
			}
		}
		// The first command goes out 500 ms after creation; onResume, which runs right after
		// onCreate, starts its own task before that.
		sendDelayedCommand();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(receiver);
		AppController.setPrefString("foreground_activity", "");

	}

	@Override
	protected void onResume() {
		super.onResume();
		// onStop cleared the foreground mark; the screen is in front again.
		AppController.setPrefString("foreground_activity", "door_open_activity");

		// Accessory mode stored by handleFrameData closes the screen, but the rest of onResume
		// still runs, including sendRequest.
		if ("1".equalsIgnoreCase(VehicleHelper.getPreference(this,
				"Accessmode", "0"))) {
			AppLogger.showToast(this, "Accessory mode");
			AppState.setReturnHome(true);
			setResult(RESULT_OK);
			finish();
		}

		/** Opacity of Settings Button */
		settingsAlphaButton.getBackground().setAlpha(200);

		// State 3 paints the connected icon and sets the tag; otherwise only the icon is reset and
		// the tag keeps its last value.
		if (BluetoothConnectionManager.getInstance().getState() == 3) {

			bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
			bluetoothButton.setTag("Connected");

		} else {

			bluetoothButton.setBackgroundResource(R.drawable.bluetooth);

		}
		// Every resume starts another VehicleDataTask, including the first one after onCreate.
		sendRequest();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the foreground mark whenever the screen leaves view; onResume sets it again.
		AppController.setPrefString("foreground_activity", "");
	}

	public class BluetoothClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bluetooth_settings:
				final Button ok;
				Button cancel;
				final Dialog alertDialog;
				final Animation animbutton = AnimationUtils.loadAnimation(
						DoorOpenWarnings.this, R.anim.slidew);
				v.startAnimation(animbutton);
				// With the manager in state 3 the dialog offers to disconnect; otherwise it offers
				// to go back to the home page.
				if (BluetoothConnectionManager.getInstance().getState() == 3) {

					connected = true;
					alertDialog = new Dialog(DoorOpenWarnings.this);
					alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					// ColorDrawable(0) is fully transparent, so only the custom layout is drawn.
					alertDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(0));
					alertDialog.setContentView(R.layout.coustomalertdialog);
					TextView msg = (TextView) alertDialog
							.findViewById(R.id.alertheader);
					msg.setText("Proceed to Disconnect?");
					msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
					Window window = alertDialog.getWindow();
					window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT);
					window.setGravity(Gravity.CENTER);

					ok = (Button) alertDialog.findViewById(R.id.ok);
					cancel = (Button) alertDialog.findViewById(R.id.cancel);
					ok.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The command below has the same layout as in sendDelayedCommand:
							// first field, checksum of the three values, then the second and third
							// fields. The screen closes only when a matching frame later reaches
							// handleDisconnect or disconnectAndFinish.
							AppState.pendingCommand = 3;

							int sumA = Integer.parseInt(
									VehicleHelper.padBinary(header03BitsFirst),
									2);
							int sumB = Integer
									.parseInt(
											VehicleHelper
													.padBinary(header03BitsSecond),
											2);
							int sumC = Integer
									.parseInt(
											VehicleHelper
													.padBinary(header03BitsThird),
											2);
							crcSum = sumA + sumB + sumC;
							crcReceived = VehicleHelper.padBinary(crcSum);
							headerBits = VehicleHelper
									.padBinary(header03BitsFirst) + crcReceived
									+ VehicleHelper.padBinary(header03BitsSecond)
									+ VehicleHelper.padBinary(header03BitsThird);

							dialogCommandBytes = VehicleHelper
									.binaryToBytes(headerBits);
							if (dialogCommandBytes != null)
								VehicleHelper.sendRequest(dialogCommandBytes,
										getApplicationContext());

							// A new reading task is started so the reply to this command comes
							// back through onDataReceived.
							sendRequest();

							alertDialog.dismiss();
						}
					});
					cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				} else {
					alertDialog = new Dialog(DoorOpenWarnings.this);
					alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					alertDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(0));
					alertDialog.setContentView(R.layout.coustomalertdialog);
					TextView msg = (TextView) alertDialog
							.findViewById(R.id.alertheader);

					msg.setText("Please click the bluetooth button from home page. Redirect to home page?");
					msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					Window window = alertDialog.getWindow();
					window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT);
					window.setGravity(Gravity.CENTER);

					ok = (Button) alertDialog.findViewById(R.id.ok);
					cancel = (Button) alertDialog.findViewById(R.id.cancel);
					ok.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// Return home works as the info button does: flag, RESULT_OK, then
							// finish.
							AppState.setReturnHome(true);

							setResult(RESULT_OK);
							finish();
							alertDialog.dismiss();
						}
					});
					cancel.setOnClickListener(new OnClickListener() {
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
}
