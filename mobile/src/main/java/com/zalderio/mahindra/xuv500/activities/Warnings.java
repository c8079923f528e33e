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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BinaryConverter;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask.ResponseListener;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;

import java.util.ArrayList;

/**
 * Warnings screen. It also handles every frame from the vehicle link, saves parts of it to
 * preferences, and closes on disconnect or accessory-mode frames. Lengths named Length are in bits
 * (8 per byte); names ending in Bytes count received nibble bytes (4 bits each).
 */
public class Warnings extends Activity implements OnClickListener,
		ResponseListener {
	/** Instance variable for VehicleWarningHandler. */
	VehicleWarningHandler dataParser = new VehicleWarningHandler();
	/** Represents CRC value. */
	int checksum;

	private Button infoButton;
	private Button settingsButton;
	private Button settingsView;
	protected ArrayList<String> messages;
	public static Button bluetoothButton;
	RelativeLayout wset, winfo;
	// Vibrator variable
	Vibrator vibrator;

	private int warningSetting;

	/** Represents Vehicle data's */
	private String fuelEconomyBits;
	/** Represents Vehicle data's */
	private String fuelWholeBits;
	/** Represents Vehicle data's */
	private String fuelFractionBits;
	/** Represents Vehicle data's */
	private String fuelEconomy;
	/** Represents to get data's */
	private String vehicleConfig;
	/** Represents Header values */
	private String receivedCrc;
	/** Represents Header values */
	private String frameHeader;
	/** Represents Data's */
	private byte payload[];
	/** Instance variable for VehicleDataTask. */
	private VehicleDataTask connection;
	/** Instance variable for ResponseListener. */
	private ResponseListener callback;
	/** For connection state */
	protected boolean bluetoothConnected = false;
	private String ipodData;
	private String usbData;
	private String auxData;
	private String btAudioData;
	private String tunerData;
	private String cdData;
	int retryDelayMs = 700;
	int pollDelayMs = 3000;
	/** length **/
	int dataFrameBytes = 20;
	/**
	 * Field values of the disconnect request sent from the Bluetooth dialog.
	 */
	int firstBits = 0;
	int secondBits = 1;
	int thirdBits = 1;
	int idleFlag = 0;

	/** Length **/
	int fmFrameBytes = 24;
	/** length **/
	int fmFrameLength = 136;
	/** length **/
	int sixFrameLength = 80;
	/** length **/
	int climateFrameLength = 192;
	/**
	 * Field values of the request frame sent one second after onCreate.
	 */
	int spareCount = 3;
	int startValue = 0;
	int oneValue = 1;
	/** length **/
	int volumeFrameBytes = 18;
	/** length **/
	int mediaFrameLength = 120;
	/** length **/
	int stationListLength = 504;
	/** length **/
	int mediaStatusLength = 120;
	/** length **/
	int lampFrameLength = 112;
	int elevenValue = 11;
	/** Handler delay time **/
	int handlerDelayMs = 1000;
	/** length **/
	int thirteenFrameLength = 512;
	/** length **/
	int frameLength = 32;
	/** Represents ArrayAdapter */
	protected ArrayAdapter<String> messageAdapter;

	@Override
	public void onClick(View v) {

		VehicleHelper.throttle();
		switch (v.getId()) {
		default:
			break;
		case R.id.info:
			this.setResult(Activity.RESULT_OK);
			this.finish();
			break;
		case R.id.settings:
			openMenu();
			break;

		case R.id.winfo:
			openInfo();
			break;
		case R.id.wset:
			openWarningSettings(v);
			break;
		}

	}

	/**
	 * method for starting the activity menu
	 */
	private void openMenu() {
		// Only a stored configuration of exactly eight zero characters hides the menu. The default
		// "0" does not match, so the menu opens before any configuration is saved.
		if ("00000000".equalsIgnoreCase(vehicleConfig) && vehicleConfig != "0") {
			VehicleDataTask.showToast("Feature Not Available");

		} else {
			Intent intent = new Intent(Warnings.this, Menu.class);
			startActivityForResult(intent, 111);
		}
	}

	/**
	 * method for starting the activity warninginfo
	 */
	private void openInfo() {
		String warning;
		warning = "1";
		// Warnings default to on ("1"), and the info screen opens only when the setting is "0". A
		// non-numeric stored value throws NumberFormatException here.
		warningSetting = Integer.parseInt(VehicleHelper.getPreference(this,
				"setting", warning));
		if (warningSetting == 0) {
			Intent intent1 = new Intent(Warnings.this, Warninginfo.class);
			startActivityForResult(intent1, 111);
		} else {
			AppLogger
					.showToast(Warnings.this,
							"Please switch on the warnings in warning settings");
		}
	}

	/**
	 * method for starting the activity warningsettings
	 * 
	 * @param v
	 *            represents View variable
	 */
	private void openWarningSettings(final View v) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				v.startAnimation(AnimationUtils.loadAnimation(Warnings.this,
						R.anim.slidew));
				Intent i2 = new Intent(Warnings.this, WarningSettings.class);
				startActivityForResult(i2, 111);
			}
		}, 300);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.warnings);
		messages = new ArrayList<String>();
		// Get instance for Vibrator from current Context
		vibrator = (Vibrator) getApplicationContext().getSystemService(
				Context.VIBRATOR_SERVICE);

		infoButton = (Button) findViewById(R.id.info);
		infoButton.setOnClickListener(Warnings.this);
		settingsButton = (Button) findViewById(R.id.settings);
		settingsButton.setOnClickListener(Warnings.this);
		winfo = (RelativeLayout) findViewById(R.id.winfo);
		winfo.setOnClickListener(Warnings.this);
		wset = (RelativeLayout) findViewById(R.id.wset);
		wset.setOnClickListener(Warnings.this);
		bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
		bluetoothButton.setOnClickListener(new BluetoothSettingsClickListener());
		// callback must be set before createConnection, which passes it to the new
		// VehicleDataTask.
		callback = this;
		createConnection();
		settingsView = (Button) findViewById(R.id.settings);
		settingsView.getBackground().setAlpha(200);
		messageAdapter = new ArrayAdapter<String>(this.getApplicationContext(),
				R.layout.coustomalert, R.id.text1, messages);
		vehicleConfig = VehicleHelper.getPreference(Warnings.this,
				"vehicleconfiguration", "0");
		// One second after creation, sends a 4-byte request of field, checksum, field, field. The
		// checksum is byte 0 plus bytes 2 onward, the rule verifyCrc applies to replies.
		// startValue is added too, but at 0 it changes nothing.
		new Handler().postDelayed(new Runnable() {
			public void run() {

				// data
				int requestChecksum = Integer.parseInt(
						VehicleHelper.padBinary(spareCount), 2)
						+ Integer.parseInt(VehicleHelper.padBinary(startValue),
								2)
						+ Integer.parseInt(VehicleHelper.padBinary(oneValue), 2)
						+ Integer.parseInt(VehicleHelper.padBinary(31),
								2);
				// With the values above, the checksum is 3 + 0 + 1 + 31 = 35.
				receivedCrc = VehicleHelper.padBinary(requestChecksum);
				frameHeader = VehicleHelper.padBinary(spareCount)
						+ receivedCrc
						+ VehicleHelper.padBinary(oneValue)
						+ VehicleHelper.padBinary(31);
				payload = VehicleHelper.binaryToBytes(frameHeader);
				if (payload != null) {
					VehicleHelper.sendRequest(payload, getApplicationContext());
				}
				createConnection();

			}
		}, handlerDelayMs);

	}

	@Override
	public void onBackPressed() {
		this.finish();
		releaseConnection();
		super.onBackPressed();
	}

	@Override
	public void onDataReceived(final byte[] bytes) {
		// processData changes views, so it is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				processData(bytes);
			}
		});

	}

	/**
	 * Handles clicks on the bluetooth button.
	 */
	public class BluetoothSettingsClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.bluetooth_settings:
				v.startAnimation(AnimationUtils.loadAnimation(Warnings.this,
						R.anim.slidew));
				// State 3 is treated as connected throughout this class.
				if (BluetoothConnectionManager.getInstance().getState() == 3) {
					// Yes button. Connected to device so disconnect the
					// connection
					bluetoothConnected = true;
					// bluetoothConnected is set before the dialog opens, even if the user then
					// answers No. A later disconnect reply therefore reaches handleDisconnect
					// rather than handleConnect.
					final Dialog alertDialog = new Dialog(Warnings.this);
					alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					// below line sets the dialog box background color as
					// transparent
					alertDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(0));
					// dialog box width and height as per the xml file
					alertDialog.setContentView(R.layout.coustomalertdialog);

					TextView myMsg = (TextView) alertDialog
							.findViewById(R.id.alertheader);
					myMsg.setText("Proceed to Disconnect?");
					myMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

					Window window = alertDialog.getWindow();
					window.setLayout(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					window.setGravity(Gravity.CENTER);

					Button yes = (Button) alertDialog.findViewById(R.id.ok);
					Button no = (Button) alertDialog.findViewById(R.id.cancel);
					yes.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// disconnect the connection
							AppState.pendingCommand = 3;
							// Disconnect request of fields 0, checksum, 1, 1. By the same sum rule
							// verifyCrc checks, the checksum is 0 + 1 + 1 = 2.
							checksum = Integer.parseInt(
									VehicleHelper.padBinary(firstBits), 2)
									+ Integer.parseInt(
											VehicleHelper.padBinary(secondBits),
											2)
									+ Integer.parseInt(
											VehicleHelper.padBinary(thirdBits),
											2);
							receivedCrc = VehicleHelper.padBinary(checksum);
							frameHeader = VehicleHelper.padBinary(firstBits)
									+ receivedCrc
									+ VehicleHelper.padBinary(secondBits)
									+ VehicleHelper.padBinary(thirdBits);
							payload = VehicleHelper.binaryToBytes(frameHeader);
							if (payload != null) {
								VehicleHelper.sendRequest(payload,
										getApplicationContext());
							}
							createConnection();
							alertDialog.dismiss(); // Try to disconnect
													// current connection
						}
					});

					no.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});

					alertDialog.show();

				} else {

					final Dialog alertDialog = new Dialog(Warnings.this);
					alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					// below line sets the dialog box background color as
					// transparent
					alertDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(0));
					// dialog box width and height as per the xml file
					alertDialog.setContentView(R.layout.coustomalertdialog);

					TextView myMsg = (TextView) alertDialog
							.findViewById(R.id.alertheader);
					myMsg.setText("Please click the bluetooth button from home page. Redirect to home page?");
					myMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

					Window window = alertDialog.getWindow();
					window.setLayout(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					window.setGravity(Gravity.CENTER);

					Button yes = (Button) alertDialog.findViewById(R.id.ok);
					Button no = (Button) alertDialog.findViewById(R.id.cancel);
					yes.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							Warnings.this.setResult(Activity.RESULT_OK);
							Warnings.this.finish();
							alertDialog.dismiss();
						}
					});
					no.setOnClickListener(new OnClickListener() {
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
	 * method for keeping the application on resume mode
	 */
	@Override
	protected void onResume() {
		super.onResume();
		bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
		// Accessory mode is set by a 4-byte frame in storeVehicleData. Until a frame sets it back
		// to "0", this screen closes on every resume.
		if ("1".equalsIgnoreCase(VehicleHelper.getPreference(this,
				"Accessmode", "0"))) {
			AppLogger.showToast(this, "Accessory mode");
			AppState.setReturnHome(true);
			this.setResult(Activity.RESULT_OK);
			this.finish();

		}
		// A finish request is consumed once: it is cleared and then this screen closes.
		if (AppState.isReturnHome()) {
			AppState.setReturnHome(false);
			this.setResult(Activity.RESULT_OK);
			this.finish();

		} else {
			settingsView.getBackground().setAlpha(200);
			callback = this;
			createConnection();
			// To check the current connection state
			if (BluetoothConnectionManager.getInstance().getState() == 3) {
				// A connection is established, change icon to BT connected
				bluetoothButton
						.setBackgroundResource(R.drawable.bluetooth_connected);
				bluetoothButton.setTag("Connected");

			} else {
				// No connection, change icon to Bluetooth default icon
				bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
			}

			createConnection();
		}
	}

	/**
	 * data receiving
	 * 
	 * @param bytes
	 *            represents byte data
	 */
	private void processData(final byte[] bytes) {
		try {

			// Empty frames are ignored. An exception during parsing, such as a frame too short for
			// a substring, is caught below and the frame is dropped.
			if (bytes.length > 0) {
				bluetoothButton.setClickable(true);
				int i = 0;
				String str = VehicleHelper.bytesToBinary(bytes);
				// to store the bytes value
				String inputString[] = new String[str.length() / 8];
				for (int index = 0; index < str.length(); index += 8) {
					inputString[i] = str.substring(index, index + 8);
					i++;

				}

				// Storage runs before the CRC check in processFrame, so values are saved even from
				// frames that later fail it.
				storeVehicleData(str, bytes);
				// Only 64-byte (512-bit) and 10-byte (80-bit) frames with the matching first byte
				// go to the warning parser.
				if (str.substring(0, 8).equalsIgnoreCase(
						getResources().getString(R.string.thirteen))
						&& str.length() == thirteenFrameLength) {
					dataParser.parseVehicleData(str, this);

				}
				if (str.substring(0, 8).equalsIgnoreCase(
						getResources().getString(R.string.six))
						&& str.length() == sixFrameLength) {
					dataParser.parseVehicleData(str, this);

				}
				storeStatusData(str, bytes);
				processFrame(inputString, str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void storeVehicleData(final String str, final byte[] bytes) {
		if (bytes.length == dataFrameBytes
				&& str.substring(0, 8).equalsIgnoreCase(
						getResources().getString(R.string.ten))) {

			// Bits 32-56 are bytes 4-6. Bytes 4 and 6 form the fuel economy text, and byte 5 is
			// skipped.
			fuelEconomyBits = str.substring(32, 56);
			fuelWholeBits = fuelEconomyBits.substring(0, 8);
			fuelFractionBits = fuelEconomyBits.substring(16, 24);

			// The parts are joined as text, not computed. If binaryToDecimal reads them as 12 and 5
			// the result is "12.5"; 12 and 50 give "12.50".
			fuelEconomy = BinaryConverter.binaryToDecimal(fuelWholeBits)
					+ "."
					+ BinaryConverter.binaryToDecimal(fuelFractionBits);
			// Bytes 8-9 (bits 64-80) are read as one 16-bit value.
			VehicleHelper.putPreference(
					Warnings.this,
					"iDecimalDTE",
					Integer.toString(BinaryConverter.binaryToDecimal(str.substring(64, 80))));
			VehicleHelper.putPreference(Warnings.this,
					"mStrFinalaverageFuelEconomy", fuelEconomy);
			VehicleHelper.putPreference(Warnings.this, "fuel", str);

		}
		if (str.length() == lampFrameLength) {

			VehicleHelper.putPreference(Warnings.this, "lamp", str);
		}
		// For a 4-byte frame whose first byte is seven, a fourth byte of two turns accessory mode
		// on and closes the screen. A fourth byte of one turns it off.
		if (str.length() == frameLength
				&& str.substring(0, 8).equalsIgnoreCase(
						getResources().getString(R.string.seven))
				&& str.substring(24, 32).equalsIgnoreCase(
						getResources().getString(R.string.two))) {
			AppLogger.showToast(this, "Accessory mode");
			VehicleHelper.putPreference(Warnings.this, "Accessmode", "1");
			// finish only schedules the close, so the rest of this frame is still processed.
			finishWithResult();

		}

		if (str.length() == frameLength
				&& str.substring(0, 8).equalsIgnoreCase(
						getResources().getString(R.string.seven))
				&& str.substring(24, 32).equalsIgnoreCase(
						getResources().getString(R.string.one)))

		{
			VehicleHelper.putPreference(Warnings.this, "Accessmode", "0");
		}

	}

	/**
	 * to store the data values form the bytes
	 * 
	 * @param str
	 *            represents String data
	 * @param bytes
	 *            represents byte data
	 */

	private void storeStatusData(final String str, final byte[] bytes) {

		// A 24-nibble frame is 96 bits long; it is saved under fmfreq below, as is a 136-bit one.
		if (str.length() == climateFrameLength) {
			VehicleHelper.putPreference(this, "climate", str);
		}
		if (bytes.length == volumeFrameBytes) {
			// The same bits as str, stored under their own key for 18-nibble frames.
			String volumeStatus = VehicleHelper.bytesToBinary(bytes);
			VehicleHelper.putPreference(Warnings.this,
					"secondplayvolumestatusmedia", volumeStatus);

		}
		// Every 15-byte frame is saved here. Those whose first byte is nineteen are also split
		// below.
		if (str.length() == mediaFrameLength) {
			VehicleHelper.putPreference(this, "firststatusmedia", str);
		}
		if (str.length() == stationListLength) {

			VehicleHelper.putPreference(Warnings.this, "ststionlist", str);
		}
		if (str.substring(0, 8).equalsIgnoreCase(
				getResources().getString(R.string.nineteen))
				&& str.length() == mediaStatusLength) {

			// Bytes 4, 6, 8, 10, 12 and 14 each hold one source state; the odd bytes between them
			// are not saved.
			ipodData = str.substring(32, 40);
			VehicleHelper.putPreference(Warnings.this, "IpodData", ipodData);
			usbData = str.substring(48, 56);
			VehicleHelper.putPreference(Warnings.this, "UsbData", usbData);
			auxData = str.substring(64, 72);
			VehicleHelper.putPreference(Warnings.this, "AuxData", auxData);
			btAudioData = str.substring(80, 88);
			VehicleHelper.putPreference(Warnings.this, "btAudioData",
					btAudioData);
			tunerData = str.substring(96, 104);
			VehicleHelper.putPreference(Warnings.this, "TunerData", tunerData);
			cdData = str.substring(112, 120);
			VehicleHelper.putPreference(Warnings.this, "CdData", cdData);
			VehicleHelper
					.putPreference(Warnings.this, "firststatusmedia", str);
		}

		if (bytes.length == fmFrameBytes || str.length() == fmFrameLength) {
			VehicleHelper.putPreference(Warnings.this, "fmfreq", str);
		}

	}

	/**
	 * to process the vehicle data
	 * 
	 * @param inputString
	 *            represent a string
	 * @param str
	 *            represents string data
	 */
	private void processFrame(final String[] inputString, final String str) {
		// A 4-byte frame whose first and fourth bytes are four ends the link and closes the
		// screen. The CRC check below still runs on it.
		if (str.substring(0, 8).equalsIgnoreCase(
				getResources().getString(R.string.four))
				&& str.substring(24, 32).equalsIgnoreCase(
						getResources().getString(R.string.four))
				&& str.length() == frameLength) {

			disconnectBluetooth();
		}

		boolean test = false;
		test = verifyCrc(inputString);
		if (test) {
			handleConnectionMessage(str);

		}

	}

	/**
	 * method for showing the data in warnings method for close the
	 * BluetoothConnection method for handling the data
	 * 
	 * @param str
	 *            represents string data
	 */
	private void handleConnectionMessage(final String str) {
		// Both handlers also require the third byte to be one. The branch depends on
		// bluetoothConnected: a connect reply is ignored once connected, and a disconnect reply is
		// ignored before.
		if (!bluetoothConnected
				&& str.substring(0, 8).equalsIgnoreCase(
						getResources().getString(R.string.two))
				&& str.length() == frameLength
				&& str.substring(24, 32).equals(
						getResources().getString(R.string.zero))) {

			handleConnect(str);
		} else if (bluetoothConnected
				&& str.substring(0, 8).equalsIgnoreCase(
						getResources().getString(R.string.two))
				&& str.length() == frameLength
				&& str.substring(24, 32).equals(
						getResources().getString(R.string.two))) {

			handleDisconnect(str);
		}
	}

	/**
	 * connection handling
	 * 
	 * @param str
	 *            represents string
	 */
	private void handleConnect(final String str) {
		if (str.substring(16, 24).equals(
				getResources().getString(R.string.one))) {
			bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
			bluetoothButton.setTag("Connected");
			bluetoothConnected = true;

		}

	}

	/**
	 * create the connection
	 */

	private void createConnection() {
		// Both branches replace the task with a new one bound to the current connected thread and
		// callback. The previous instance is only dereferenced.
		if (connection == null) {

			connection = new VehicleDataTask(
					BluetoothConnectionManager.connectedThread, callback, this);

		} else {
			connection = new VehicleDataTask(
					BluetoothConnectionManager.connectedThread, callback, this);
		}
	}

	/**
	 * to disconnect the connection
	 * 
	 * @param str
	 *            represents string
	 */
	private void handleDisconnect(final String str) {

		if (str.substring(16, 24).equals(
				getResources().getString(R.string.one))) {

			AppLogger.showToast(this,
					getString(R.string.disconnestedscorpio));
			// The tag changes even when the manager is not in state 3, but the screen closes only
			// in that state.
			BluetoothConnectionManager.connectionState = -1;
			bluetoothButton.setTag("Not Connected");
			if (BluetoothConnectionManager.getInstance().getState() == 3) {
				BluetoothConnectionManager.getInstance().disconnect();
				bluetoothButton
						.setBackgroundResource(R.drawable.bluetooth);
				bluetoothConnected = false;

				Warnings.this.setResult(Activity.RESULT_OK);
				Warnings.this.finish();
			}

		}
	}

	/**
	 * release the connection
	 */
	private void releaseConnection() {
		if (connection != null) {
			connection = null;
		}
	}

	/**
	 * to disconnect the bluetooth connection
	 */
	private void disconnectBluetooth() {
		// connectionState ends at -1 whichever branch runs.
		BluetoothConnectionManager.connectionState = -1;

		if (BluetoothConnectionManager.getInstance().getState() == 3) {

			BluetoothConnectionManager.getInstance().disconnect();
		} else {
			BluetoothConnectionManager.connectionState = -1;

		}
		AppLogger.showToast(this,
				getString(R.string.disconnestedscorpio));
		bluetoothButton
				.setBackgroundResource(R.drawable.bluetooth);
		Warnings.this.setResult(Activity.RESULT_OK);
		Warnings.this.finish();
		AppState.bluetoothConnected = false;
	}

	protected void finishWithResult() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (bluetoothButton != null && bluetoothButton.getContext() == this) {
			bluetoothButton = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A child returning RESULT_OK closes this screen with RESULT_OK too, whatever the request
		// code, so a chain of screens unwinds together.
		if (resultCode == RESULT_OK)
		{
			try {
				Warnings.this.setResult(Activity.RESULT_OK);
				Warnings.this.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * method for verify the CRC value
	 *
	 * @param inputString
	 *            represents string
	 * 
	 * @return whether it is true or false
	 */
	private boolean verifyCrc(final String[] inputString) {
		// Frame layout is byte 0 header, byte 1 checksum, bytes 2 onward data. A frame shorter
		// than two bytes throws here and is dropped by processData.
		frameHeader = inputString[0];
		receivedCrc = inputString[1];
		checksum = 0;
		for (int i = 2; i < inputString.length; i++) {
			AppLogger.logDebug("Result Firest Value:::::" + checksum);
			checksum = checksum + Integer.parseInt(inputString[i], 2);
			AppLogger.logDebug("Result Value:::::" + checksum);
		}
		// The header is part of the sum; the checksum byte is not.
		checksum = checksum + Integer.parseInt(frameHeader, 2);
		// set the retrieved checksum value and sequencing bits
		String calculatedCrcString = VehicleHelper.padBinary(checksum);
		AppLogger.logDebug("REceived CRC length::::::" + receivedCrc.length());
		// Only the last 8 digits are compared, which is the low byte of the sum. For example
		// 100101100 (300) compares as 00101100 (44).
		if (calculatedCrcString.length() > 8) {
			calculatedCrcString = calculatedCrcString.substring(
					calculatedCrcString.length() - 8,
					calculatedCrcString.length());
			AppLogger
					.logDebug("REceived CRC String::::::" + receivedCrc
							+ "Calculated CRC String::" + calculatedCrcString);
		}
		return receivedCrc.equalsIgnoreCase(calculatedCrcString);
	}
}
