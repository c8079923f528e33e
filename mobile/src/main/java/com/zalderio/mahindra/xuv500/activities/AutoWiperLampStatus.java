/*
 * Shows whether auto lamp, auto wiper and park lamp are on, decoded from binary frames from the
 * vehicle over Bluetooth, and sorts every other incoming frame into shared preferences. onCreate
 * first shows the last stored lamp frame, then after a second sends a request frame and builds a
 * VehicleDataTask that reports back through onDataReceived. Each received frame is turned into a
 * bit string, cut into bytes and classified by its length and first byte. The static button,
 * listener and handler are shared by all instances, so the newest created or resumed screen owns
 * them. Finishing with RESULT_OK passes back through each parent's onActivityResult.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
 * Acts as its own click listener for the info and settings buttons and as the ResponseListener
 * that VehicleDataTask calls with raw frames.
 */
public class AutoWiperLampStatus extends Activity implements OnClickListener,
		ResponseListener {
	private TextView autoLampStatusView;
	private TextView autoWiperStatusView;
	private TextView parkLampStatusView;
	private Button infoButton;
	private Button infoButtonAgain;
	/**
	 * Static, so scheduleStatusCheck and statusCheckRunnable can reach it without an instance. It
	 * holds the button of the most recently created or resumed instance.
	 */
	public static Button bluetoothButton;
	protected Button settingsButton;
	private Button settingsButtonView;
	/**
	 * Rebuilt by rebuildBluetoothLink on create, resume, after the delayed request and after a
	 * disconnect request; cleared before the Bluetooth button's dialogs and on destroy.
	 */
	private VehicleDataTask bluetoothLink;
	/**
	 * Static, so a delayed rebuild after onDestroy sees null and builds nothing; it holds
	 * whichever instance last ran onCreate or onResume.
	 */
	private static ResponseListener connectionListener;
	protected ArrayList<String> connectedDevices;
	protected ArrayAdapter<String> deviceAdapter;
	/**
	 * Static connection flag shared by all instances; it decides which handshake branch in
	 * onDataReceived can match.
	 */
	public static boolean bluetoothConnected;
	/**
	 * Shared scratch for frame building and checking: verifyChecksum overwrites these with the
	 * header byte and the checksum byte of each received frame.
	 */
	private String frameBits;
	private String receivedCrc;
	private byte[] frameToSend;
	Vibrator vibrator;
	int lampFrameLength;
	int checksumSum;
	int timeoutMs = 700;
	int delayMs = 3000;
	private String fuelEconomyBits;
	private String averageFuelEconomy;
	private String fuelEconomyFractionBits;
	private String fuelEconomyIntegerBits;
	private byte[] disconnectFrame;
	private String vehicleConfiguration;
	/**
	 * Bit index where the payload starts in lamp and fuel frames, i.e. after four 8-bit bytes (4 ×
	 * 8 = 32).
	 */
	int frameOffset = 32;
	/**
	 * Lengths named with Length are bit counts of frameInBinary; 112 bits is a 14-byte lamp and
	 * temperature frame.
	 */
	int outsideTempFrameLength = 112;
	/**
	 * Byte counts compared with data.length, not with the bit string: 20 bytes is 160 bits.
	 */
	int fuelFrameBytes = 20;
	int mediaFrameBytes = 128;
	int disconnectCmdA = 0;
	int disconnectCmdB = 1;
	/**
	 * Also a byte count; 18 bytes give a 144-bit string.
	 */
	int secondPlayVolumeLength = 18;
	int firstStatusMediaLength = 120;
	int stationListLength = 504;
	/**
	 * Compared with data.length, so 24 bytes; that is 192 bits, the same as climateLength, so such
	 * a frame is stored under both keys.
	 */
	int fmFreqLength = 24;
	int fmFreqFrameLength = 136;
	int disconnectCmdC = 1;
	int zeroValue = 0;
	private String autoLampValue;
	private String autoWiperValue;
	private String parkLampValue;
	private String outsideTemperature;
	int sourceCode = 3;
	int statusCode = 0;
	int climateLength = 192;
	int sixFrameLength = 80;
	int modeCode = 1;
	int trailerCode = 11;
	int initDelayMs = 1000;
	int thirteenFrameLength = 512;
	int shortFrameLength = 32;
	int tiretronicsLength = 424;
	int nineteenFrameLength = 120;
	/**
	 * Parses type six and type thirteen frames; onDataReceived passes it the whole bit string and
	 * this activity as context.
	 */
	VehicleWarningHandler messageParser = new VehicleWarningHandler();

	private String ipodData;
	private String usbData;
	private String auxData;
	private String btAudioData;
	private String tunerData;
	private String cdData;

	/**
	 * A child started from here, such as the Menu opened with request code 111, that returns
	 * RESULT_OK makes this screen also finish with RESULT_OK. Its parent then sees the same chain.
	 * The request code is not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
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

		super.onBackPressed();
		// Result 0 is Activity.RESULT_CANCELED, so the parent does not cascade its own finish.
		AutoWiperLampStatus.this.setResult(0);
	}

	@Override
	public void onClick(View paramView) {
		VehicleHelper.throttle();
		switch (paramView.getId()) {
		// The info button returns RESULT_OK, so a parent using the same onActivityResult logic
		// finishes too.
		case R.id.info:
			setResult(Activity.RESULT_OK);
			finish();
			break;

		case R.id.settings:
			openSettingsMenu();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lamp_wiper_status);
		infoButton = (Button) findViewById(R.id.info);
		infoButton.setOnClickListener(this);
		settingsButton = (Button) findViewById(R.id.settings);
		settingsButton.setOnClickListener(this);
		settingsButtonView = (Button) findViewById(R.id.settings);
		// Alpha 200 of 255 makes the settings button slightly see-through; onResume sets it again.
		settingsButtonView.getBackground().setAlpha(200);
		getIntent();
		connectedDevices = new ArrayList<String>();
		vibrator = (Vibrator) getApplicationContext().getSystemService(
				VIBRATOR_SERVICE);
		autoLampStatusView = (TextView) findViewById(R.id.autolamp_status);
		autoWiperStatusView = (TextView) findViewById(R.id.autowiper_status);
		parkLampStatusView = (TextView) findViewById(R.id.parklamp_status);
		bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
		bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
		bluetoothButton.setOnClickListener(new BluetoothSettingsClickListener());

		// Defaults to "0" when nothing is stored; openSettingsMenu only refuses the exact value
		// "00000000".
		vehicleConfiguration = VehicleHelper.getPreference(AutoWiperLampStatus.this,
                "vehicleconfiguration", "0");

		deviceAdapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.coustomalert, R.id.text1, connectedDevices);
		// Must be set before rebuildBluetoothLink, which returns early while the static listener
		// is null.
		connectionListener = this;
		rebuildBluetoothLink();
		infoButtonAgain = (Button) findViewById(R.id.info);
		infoButtonAgain.setOnClickListener(this);
		// Replays the last 112-bit lamp frame saved by onDataReceived, using the same offsets. For
		// example, bits 32–40 give the auto wiper value, 48–56 auto lamp, 64–72 park lamp and
		// 80–112 outside temperature. With no stored frame, all three views show "--".
		String storedLampFrame = VehicleHelper.getPreference(AutoWiperLampStatus.this,
                "lamp", null);
		if (storedLampFrame != null) {
			autoWiperValue = "" + BinaryConverter.binaryToDecimal(storedLampFrame.substring(frameOffset, frameOffset + 8));
			autoLampValue = "" + BinaryConverter.binaryToDecimal(storedLampFrame.substring(frameOffset + 16, frameOffset + 24));
			parkLampValue = ""+ BinaryConverter.binaryToDecimal(storedLampFrame.substring(frameOffset + 32, frameOffset + 40));
			outsideTemperature = storedLampFrame.substring(frameOffset + 48,	frameOffset + 80);
			VehicleHelper.putPreference(AutoWiperLampStatus.this, "outtemp", outsideTemperature);
			if (autoLampValue != null) {
				// Values are the decimal text of one byte, so a byte 00000001 becomes "1"; any
				// value not equal to the oneAutoWiperStatus string shows as off.
				if (autoLampValue.equalsIgnoreCase(getResources().getString(R.string.oneAutoWiperStatus))) {
					autoLampStatusView.setText(getResources().getString(R.string.status_on));
				} else {
					autoLampStatusView.setText(getResources().getString(R.string.status_off));
				}
			}
			if (autoWiperValue != null) {
				if (autoWiperValue.equalsIgnoreCase(getResources().getString(R.string.oneAutoWiperStatus))) {
					autoWiperStatusView.setText(getResources().getString(R.string.status_on));
				} else {
					autoWiperStatusView.setText(getResources().getString(R.string.status_off));
				}
			}

			if (parkLampValue != null) {
				if (parkLampValue.equalsIgnoreCase(getResources().getString(R.string.oneAutoWiperStatus))) {
					parkLampStatusView.setText(getResources().getString(R.string.status_on));
				} else {
					parkLampStatusView.setText(getResources().getString(R.string.status_off));
				}
			}
		} else {
			autoLampStatusView.setText("--");
			parkLampStatusView.setText("--");
			autoWiperStatusView.setText("--");
		}
		// One second after creation, builds and sends a request frame, then rebuilds the link. The
		// frame follows the same layout that verifyChecksum expects for incoming data, with the
		// checksum as the second byte.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The sum of the codes 3, 0, 1 and 11 is 15; that value becomes the checksum byte
				// placed between the source byte and the mode and trailer bytes.
				checksumSum = Integer.parseInt(VehicleHelper.padBinary(sourceCode),
						2)
						+ Integer.parseInt(VehicleHelper.padBinary(statusCode))
						+ Integer.parseInt(VehicleHelper.padBinary(modeCode), 2)
						+ Integer.parseInt(VehicleHelper.padBinary(trailerCode), 2);
				receivedCrc = VehicleHelper.padBinary(checksumSum);
				frameBits = VehicleHelper.padBinary(sourceCode) + receivedCrc
						+ VehicleHelper.padBinary(modeCode)
						+ VehicleHelper.padBinary(trailerCode);
				frameToSend = VehicleHelper.binaryToBytes(frameBits);
				lampFrameLength = 112;
				// binaryToBytes may give null, in which case nothing is sent, but the link is
				// still rebuilt.
				if (frameToSend != null) {
					VehicleHelper.sendRequest(frameToSend, getApplicationContext());
                }
				rebuildBluetoothLink();
			}
		}, initDelayMs);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reclaims the static listener and button for this instance, since another instance may
		// have taken them while this one was in the background.
		connectionListener = this;
		bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
		rebuildBluetoothLink();
		String accessMode = VehicleHelper.getPreference(AutoWiperLampStatus.this,
                "Accessmode", "0");
		// Accessory mode is stored as "1" by onDataReceived when the vehicle reports it; the
		// screen then closes at once with RESULT_OK.
		if ("1".equalsIgnoreCase(accessMode)) {
			AppLogger.showToast(this, "Accessory mode");
			setResult(Activity.RESULT_OK);
			finish();
		}
		settingsButtonView.getBackground().setAlpha(200);
		// Connection state 3 is the state in which the button shows the connected drawable; other
		// states leave the background as it is here.
		if (BluetoothConnectionManager.getInstance().getState() == 3) {
			bluetoothButton
					.setBackgroundResource(R.drawable.bluetooth_connected);
			bluetoothButton.setTag("Connected");
		}
		rebuildBluetoothLink();
	}

	@Override
	protected void onDestroy() {
		if (connectionListener == this) {
			connectionListener = null;
		}
		// Only the instance whose view the static button still refers to cancels the pending check
		// and clears the button. An older instance being destroyed therefore leaves the newer
		// screen's button alone.
		if (bluetoothButton == findViewById(R.id.bluetooth_settings)) {
			handler.removeCallbacks(statusCheckRunnable);
			bluetoothButton = null;
		}
		bluetoothLink = null;
		super.onDestroy();
	}

	/**
	 * Shared by all instances; scheduleStatusCheck posts on it and the owning instance's onDestroy
	 * removes the pending check.
	 */
	private static Handler handler = new Handler();
	private static Runnable statusCheckRunnable = new Runnable() {
		@Override
		public void run() {
			// The button is null once its owner has been destroyed, so a late check does nothing.
			if (bluetoothButton == null) {
				return;
			}

			if (BluetoothConnectionManager.getInstance().getState() == 3) {
				bluetoothButton
						.setBackgroundResource(R.drawable.bluetooth_connected);
				bluetoothButton.setTag("Connected");
			} else {
				bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
				bluetoothConnected = false;
			}
		}
	};

	/**
	 * Called for each non-empty incoming frame, so the button is checked again one second after
	 * data arrives. Each call posts another run of the same runnable.
	 */
	public static void scheduleStatusCheck() {
		handler.postDelayed(statusCheckRunnable, 1000);
	}

	/**
	 * Shares the rule used in onCreate: a null value leaves its view unchanged, a value equal to
	 * the oneAutoWiperStatus string shows on, and anything else shows off.
	 */
	private void updateStatusViews(String autoLamp, String autoWiper,
			String parkLamp) {
		if (autoLamp != null) {
			if (autoLamp.equalsIgnoreCase(getResources().getString(
					R.string.oneAutoWiperStatus))) {
				autoLampStatusView.setText(getResources().getString(
						R.string.status_on));
			} else {
				autoLampStatusView.setText(getResources().getString(
						R.string.status_off));
			}
		}
		if (autoWiper != null) {
			if (autoWiper.equalsIgnoreCase(getResources().getString(
					R.string.oneAutoWiperStatus))) {
				autoWiperStatusView.setText(getResources().getString(
						R.string.status_on));
			} else {
				autoWiperStatusView.setText(getResources().getString(
						R.string.status_off));
			}
		}
		if (parkLamp != null) {
			if (parkLamp.equalsIgnoreCase(getResources().getString(
					R.string.oneAutoWiperStatus))) {
				parkLampStatusView.setText(getResources().getString(
						R.string.status_on));
			} else {
				parkLampStatusView.setText(getResources().getString(
						R.string.status_off));
			}
		}
	}

	/**
	 * Validate Checksum to check data is valid
	 */
	private boolean verifyChecksum(String[] frameparts) {
		// Frame layout: byte 0 is a header, byte 1 the checksum, the rest payload. The sum covers
		// byte 0 and bytes 2 onward. For parts 00000010, c, 00000001, 00000000 the sum is 2 + 1 +
		// 0 = 3, and c must equal the padBinary form of 3.
		frameBits = frameparts[0];
		receivedCrc = frameparts[1];
		checksumSum = 0;
		for (int index = 2; index < frameparts.length; index++) {
			AppLogger.logDebug("Result Firest Value:::::" + checksumSum);
			checksumSum += Integer.parseInt(frameparts[index], 2);
			AppLogger.logDebug("Result Value:::::" + checksumSum);
		}
		checksumSum += Integer.parseInt(frameBits, 2);
		String validCrc = VehicleHelper.padBinary(checksumSum);
		AppLogger.logDebug("REceived CRC length::::::" + receivedCrc.length());
		// Keeps only the low 8 bits when the sum grows past one byte. For example, a sum of 300 is
		// 100101100 and is reduced to 00101100, which is 44, i.e. 300 mod 256.
		if (validCrc.length() > 8) {
			validCrc = validCrc.substring(validCrc.length() - 8,
					validCrc.length());
			AppLogger.logDebug("REceived CRC String::::::" + receivedCrc
					+ "Calculated CRC String::" + validCrc);
		}
		return receivedCrc.equalsIgnoreCase(validCrc);
	}
	
	/**
	 * Both branches end the same way: bluetoothLink always becomes a new VehicleDataTask using the
	 * current static connectionListener. After onDestroy has cleared that listener, a delayed call
	 * builds nothing.
	 */
	private void rebuildBluetoothLink() {
		if (connectionListener == null) {
			return;
		}
		if (bluetoothLink == null) {
			bluetoothLink = new VehicleDataTask(
					BluetoothConnectionManager.connectedThread,
					connectionListener, this);
		} else {
			bluetoothLink = new VehicleDataTask(
					BluetoothConnectionManager.connectedThread,
					connectionListener, this);
		}
	}

	/**
	 * Handles the Bluetooth button: with a connection it asks to disconnect, otherwise it offers
	 * to return to the home screen. Either way the current link is dropped first.
	 */
	public class BluetoothSettingsClickListener implements
			android.view.View.OnClickListener {
		private void clearBluetoothLink() {
			if (bluetoothLink != null) {
				bluetoothLink = null;
			}
		}

		@Override
		public void onClick(View paramView) {
			if (paramView.getId() == R.id.bluetooth_settings) {
				paramView.startAnimation(AnimationUtils.loadAnimation(
						AutoWiperLampStatus.this, R.anim.slidew));
				clearBluetoothLink();
				if (BluetoothConnectionManager.getInstance().getState() == 3) {
					// Marks the static flag connected, so a later two/one/two handshake frame is
					// read as a disconnect.
					bluetoothConnected = true;
					final Dialog alertDialog = new Dialog(
							AutoWiperLampStatus.this);
					// Feature 1 is Window.FEATURE_NO_TITLE, and ColorDrawable(0) is fully
					// transparent, so only the custom layout shows.
					alertDialog.requestWindowFeature(1);
					alertDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(0));
					alertDialog.setContentView(R.layout.coustomalertdialog);
					TextView alertHeader = (TextView) alertDialog
							.findViewById(R.id.alertheader);
					alertHeader.setText("Proceed to Disconnect?");
					alertHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
					android.view.Window window = alertDialog.getWindow();
					// -2 is WRAP_CONTENT for both width and height, and gravity 17 is
					// Gravity.CENTER.
					window.setLayout(-2, -2);
					window.setGravity(17);
					Button okButton = (Button) alertDialog.findViewById(R.id.ok);
					Button cancelButton = (Button) alertDialog
							.findViewById(R.id.cancel);
					okButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View paramView) {
							// Records command 3 in the shared AppState before the disconnect frame
							// is sent.
							AppState.pendingCommand = 3;
							// Checksum is 0 + 1 + 1 = 2, and the frame is cmdA, checksum, cmdB,
							// cmdC. That is four bytes in the same layout as the request frame.
							checksumSum = Integer.parseInt(
									VehicleHelper.padBinary(disconnectCmdA), 2)
									+ Integer.parseInt(VehicleHelper
											.padBinary(disconnectCmdB), 2)
									+ Integer.parseInt(VehicleHelper
											.padBinary(disconnectCmdC), 2);
							receivedCrc = VehicleHelper.padBinary(checksumSum);
							frameBits = VehicleHelper
									.padBinary(disconnectCmdA)
									+ receivedCrc
									+ VehicleHelper.padBinary(disconnectCmdB)
									+ VehicleHelper.padBinary(disconnectCmdC);
							disconnectFrame = VehicleHelper
									.binaryToBytes(frameBits);
							if (disconnectFrame != null) {
								VehicleHelper.sendRequest(disconnectFrame, getApplicationContext());
                            }
							rebuildBluetoothLink();
							alertDialog.dismiss();
						}
					});
					android.view.View.OnClickListener cancelClickListener = new android.view.View.OnClickListener() {
						@Override
						public void onClick(View paramView) {
							alertDialog.dismiss();
						}
					};
					cancelButton.setOnClickListener(cancelClickListener);
					alertDialog.show();
					return;
				}
				else {
					final Dialog alertDialog = new Dialog(
							AutoWiperLampStatus.this);
					alertDialog.requestWindowFeature(1);
					alertDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(0));
					alertDialog.setContentView(R.layout.coustomalertdialog);
					TextView alertHeader = (TextView) alertDialog.findViewById(R.id.alertheader);
					alertHeader
							.setText("Please click the bluetooth button from home page. Redirect to home page?");
					alertHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					android.view.Window window = alertDialog.getWindow();
					window.setLayout(-2, -2);
					window.setGravity(17);
					Button okButton = (Button) alertDialog.findViewById(R.id.ok);
					Button cancelButton = (Button) alertDialog
							.findViewById(R.id.cancel);
					okButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View paramView) {
							// Returns RESULT_OK, so the parent screens close in turn until one
							// handles it, which is how the home page is reached.
							setResult(Activity.RESULT_OK);
							finish();
							alertDialog.dismiss();
						}
					});
					android.view.View.OnClickListener cancelClickListener = new android.view.View.OnClickListener() {
						@Override
						public void onClick(View paramView) {
							alertDialog.dismiss();
						}
					};
					cancelButton.setOnClickListener(cancelClickListener);
					alertDialog.show();
					return;
				}
			}
		}
	}

	/**
	 * Open the settingsmenu activities
	 */
	private void openSettingsMenu() {
		// Only the stored configuration "00000000" blocks the menu; the default "0" and all other
		// values open Menu with request code 111.
		if ("00000000".equalsIgnoreCase(vehicleConfiguration)
				&& vehicleConfiguration != "0") {
			VehicleDataTask.showToast("Feature Not Available");
		} else {
			startActivityForResult(new Intent(AutoWiperLampStatus.this,
					Menu.class), 111);
		}
	}

	@Override
	public void onDataReceived(final byte[] data) {
		// VehicleDataTask may call this off the main thread, so all view and activity work is
		// posted to the UI thread. Any exception stops the remaining checks for that frame and is
		// only printed.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (data.length > 0) {
						scheduleStatusCheck();
						// Each byte becomes 8 bits, so a 4-byte frame becomes 32 characters, split
						// into 4 parts for verifyChecksum. Checks below run in sequence, so one
						// frame can match several of them.
						String frameInBinary = VehicleHelper.bytesToBinary(data);
						int partLength = 8;
						String[] frameparts = new String[frameInBinary.length()
								/ partLength];
						int count = 0;
						for (int i = 0; i < frameInBinary.length(); i += partLength) {
							String part = frameInBinary.substring(i, i
									+ partLength);
							frameparts[count] = part;
							count += 1;
						}
						// 424 bits is a 53-byte frame, stored whole for later use.
						if (frameInBinary.length() == tiretronicsLength) {
							VehicleHelper.putPreference(AutoWiperLampStatus.this,
                                    "tiretronics",
                                    frameInBinary);
						}
						if (frameInBinary.length() == outsideTempFrameLength) {
							// Same slicing as in onCreate, with the offsets built from partLength.
							// The auto wiper is bits 32–40, auto lamp 48–56 and park lamp 64–72.
							// The outside temperature is 80–112 and is kept as raw bits.
							autoWiperValue = ""+ BinaryConverter.binaryToDecimal(frameInBinary.substring(	frameOffset,	frameOffset + partLength));
							autoLampValue = ""+ BinaryConverter.binaryToDecimal(frameInBinary.substring(	frameOffset + partLength *2,frameOffset + partLength * 3));
							parkLampValue = ""+ BinaryConverter.binaryToDecimal(frameInBinary.substring(frameOffset + partLength * 4, frameOffset + partLength * 5));
							outsideTemperature = frameInBinary.substring(frameOffset + partLength * 6,	frameOffset + partLength * 10);
							VehicleHelper.putPreference(AutoWiperLampStatus.this,
                                    "outtemp",outsideTemperature);
							updateStatusViews(autoLampValue, autoWiperValue,parkLampValue);
							VehicleHelper.putPreference(AutoWiperLampStatus.this,
                                    "lamp",frameInBinary);
						}
						if(!"0".equals(frameInBinary)) {
							if (frameInBinary.length() == climateLength) {
								VehicleHelper.putPreference(AutoWiperLampStatus.this,
                                                    "climate",frameInBinary);
							}
						}
						 // A type-six frame must also be exactly 80 bits (10 bytes) before it is
						 // parsed.
						 if  (((frameInBinary.substring(0, 8)).equalsIgnoreCase(getResources().getString(R.string.six)) && (frameInBinary.length() == sixFrameLength))) {
							messageParser.parseVehicleData(frameInBinary, AutoWiperLampStatus.this);
						}
						if (frameInBinary.length() == climateLength) {
							VehicleHelper.putPreference(AutoWiperLampStatus.this,
                                    "climate", frameInBinary);
						}
						if ((data.length == fmFreqLength)|| (frameInBinary.length() == fmFreqFrameLength)) {
							VehicleHelper.putPreference(AutoWiperLampStatus.this,
                                    "fmfreq", frameInBinary);
						}
						// Fuel frame: 20 bytes with a first byte matching the ten string. The 24
						// bits from offset 32 hold the average, and bits 64–80 hold the
						// distance-to-empty value. Here the integer part is bits 1–16 of that
						// slice (15 bits), and the fraction is bits 16–24.
						if((data.length == fuelFrameBytes) && ((frameInBinary.substring(0, 8)).equalsIgnoreCase(getResources().getString(R.string.ten)))) {
							fuelEconomyBits = frameInBinary.substring(frameOffset,(frameOffset + (partLength * 3)));
							fuelEconomyIntegerBits = fuelEconomyBits.substring(1, partLength * 2);
							fuelEconomyFractionBits = fuelEconomyBits.substring(partLength*2,partLength*3);
							averageFuelEconomy = (BinaryConverter.binaryToDecimal(fuelEconomyIntegerBits)) + "." + (BinaryConverter.binaryToDecimal(fuelEconomyFractionBits));
							int dte = BinaryConverter.binaryToDecimal(frameInBinary.substring((frameOffset + (partLength *4)),(frameOffset + (partLength*6))));
							VehicleHelper.putPreference(AutoWiperLampStatus.this, "iDecimalDTE",String.valueOf(dte));
							VehicleHelper.putPreference(AutoWiperLampStatus.this, "mStrFinalaverageFuelEconomy", averageFuelEconomy);
							VehicleHelper.putPreference(AutoWiperLampStatus.this, "fuel", frameInBinary);
						}
						// A 32-bit type-seven frame whose last byte matches the two string means
						// accessory mode. The flag is stored so that onResume also closes the
						// screen, and this screen finishes with RESULT_OK.
						if(frameInBinary.length() == 32){
							if(	((frameInBinary.substring(0, 8)).equalsIgnoreCase(getResources().getString(R.string.seven)))  && ((frameInBinary.substring(24, 32)).equalsIgnoreCase(getResources().getString(R.string.two)))){
								setResult(Activity.RESULT_OK);
								finish();
								AppLogger.showToast(AutoWiperLampStatus.this, "Accessory mode");
								VehicleHelper.putPreference(AutoWiperLampStatus.this, "Accessmode", "1");
							}
						}
						
						if(frameInBinary.length() == 32){
							// The same frame with the one string in its last byte clears the
							// stored accessory mode flag.
							if(	((frameInBinary.substring(0, 8)).equalsIgnoreCase(getResources().getString(R.string.seven)))  && ((frameInBinary.substring(24, 32)).equalsIgnoreCase(getResources().getString(R.string.one)))){
								VehicleHelper.putPreference(AutoWiperLampStatus.this, "Accessmode", "0");
							}
						}
						// A type-thirteen frame must be exactly 512 bits (64 bytes) to reach the
						// parser.
						if (((frameInBinary.substring(0, 8)).equalsIgnoreCase(getResources().getString(R.string.thirteen)))&& (frameInBinary.length() == thirteenFrameLength)) {
							messageParser.parseVehicleData(frameInBinary, AutoWiperLampStatus.this);
						}
						// An 18-byte frame is stored whole; the bit string is rebuilt from the
						// same bytes, so it stays 144 bits.
						if(data.length == secondPlayVolumeLength ) {
							frameInBinary  =VehicleHelper.bytesToBinary(data);
							VehicleHelper.putPreference(AutoWiperLampStatus.this, "secondplayvolumestatusmedia", frameInBinary);
						}
						// Any 120-bit frame is stored here whatever its first byte; a
						// type-nineteen frame of that length is also split below.
						if(frameInBinary.length() == firstStatusMediaLength){
							VehicleHelper.putPreference(AutoWiperLampStatus.this, "firststatusmedia", frameInBinary);
						}
						if(frameInBinary.length() == stationListLength){
							VehicleHelper.putPreference(AutoWiperLampStatus.this, "ststionlist", frameInBinary);
						}
						if(((frameInBinary.substring(0, 8)).equalsIgnoreCase(getResources().getString(R.string.nineteen)))){
							if( frameInBinary.length() == nineteenFrameLength){
								 // Every other byte from bit 32 on is stored under its own key.
								 // These are bits 32–40, 48–56, 64–72, 80–88, 96–104 and 112–120.
								 ipodData = frameInBinary.substring(32, 40);
								 VehicleHelper.putPreference(AutoWiperLampStatus.this, "IpodData", ipodData);
								 usbData = frameInBinary.substring(48, 56);
								 VehicleHelper.putPreference(AutoWiperLampStatus.this, "UsbData", usbData);
								 auxData = frameInBinary.substring(64, 72);
								 VehicleHelper.putPreference(AutoWiperLampStatus.this, "AuxData", auxData);
								 btAudioData = frameInBinary.substring(80, 88);
								 VehicleHelper.putPreference(AutoWiperLampStatus.this, "btAudioData", btAudioData);
								 tunerData = frameInBinary.substring(96, 104);
								 VehicleHelper.putPreference(AutoWiperLampStatus.this, "TunerData", tunerData);
								 cdData = frameInBinary.substring(112, 120);
								 VehicleHelper.putPreference(AutoWiperLampStatus.this, "CdData", cdData);
								 VehicleHelper.putPreference(AutoWiperLampStatus.this, "firststatusmedia", frameInBinary);
							}
						}
						// This runs after the earlier fuel block and rewrites the same keys, so
						// its values are the ones left stored. Here the integer part is bits 32–40
						// and the fraction bits 48–56, so bytes 00001100 and 00000101 give "12.5".
						// Distance to empty is bits 64–80.
						if((data.length == fuelFrameBytes) && ((frameInBinary.substring(0, 8)).equalsIgnoreCase(getResources().getString(R.string.ten)))) {
							fuelEconomyBits = frameInBinary.substring(32, 56);
							fuelEconomyIntegerBits = fuelEconomyBits.substring(0, 8);
							fuelEconomyFractionBits = fuelEconomyBits.substring(16,24);
							averageFuelEconomy = Integer.parseInt(fuelEconomyIntegerBits, 2) + "."+ Integer.parseInt(fuelEconomyFractionBits, 2);
							VehicleHelper.putPreference(AutoWiperLampStatus.this, "mStrFinalaverageFuelEconomy", averageFuelEconomy);
							int dte = Integer.parseInt(frameInBinary.substring(64,80),2);
							VehicleHelper.putPreference(AutoWiperLampStatus.this, "iDecimalDTE", String.valueOf(dte));
							VehicleHelper.putPreference(AutoWiperLampStatus.this, "fuel", frameInBinary);
						}
						// A 32-bit frame whose first and last bytes both match the four string
						// ends the connection. Both branches reset the state to -1, show the
						// disconnected toast, reset the button and finish.
						if ((((frameInBinary.substring(0, 8))
								.equalsIgnoreCase(getResources().getString(
										R.string.four)))
								&& ((frameInBinary.substring(24, 32))
										.equalsIgnoreCase(getResources()
												.getString(R.string.four)))) && (frameInBinary.length() == shortFrameLength)) {
							BluetoothConnectionManager.connectionState = -1;
							if (BluetoothConnectionManager.getInstance()
									.getState() == 3) {
								BluetoothConnectionManager.getInstance()
										.disconnect();
								AppLogger.showToast(
										AutoWiperLampStatus.this,
										getString(R.string.disconnestedscorpio));
								bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
								setResult(Activity.RESULT_OK);
								finish();
							} else {
								BluetoothConnectionManager.connectionState = -1;
								AppLogger.showToast(
										AutoWiperLampStatus.this,
										getString(R.string.disconnestedscorpio));
								bluetoothButton
										.setBackgroundResource(R.drawable.bluetooth);
								setResult(Activity.RESULT_OK);
								finish();
							}
							AppState.bluetoothConnected = false;
						}
						// Connection handshakes are only acted on when the checksum byte matches.
						if (verifyChecksum(frameparts)) {
							// While the static flag is false, a 32-bit frame with type two, third
							// byte one and last byte zero marks the link connected.
							if ((bluetoothConnected == false)
									&& ((((frameInBinary.substring(0, 8))
											.equalsIgnoreCase(getResources()
													.getString(R.string.two)))
											&& (frameInBinary.length() == shortFrameLength))
											&& (frameInBinary.substring(16, 24)
													.equals(getResources()
															.getString(
																	R.string.one)) && frameInBinary
													.substring(24, 32).equals(
															getResources()
																	.getString(
																			R.string.zero))))) {
								bluetoothButton
										.setBackgroundResource(R.drawable.bluetooth_connected);
								bluetoothButton.setTag("Connected");
								bluetoothConnected = true;
							} else if (((bluetoothConnected == true)
									&& ((((frameInBinary.substring(0, 8))
											.equalsIgnoreCase(getResources()
													.getString(R.string.two)))
											&& (frameInBinary.length() == shortFrameLength))
											&& (frameInBinary.substring(16, 24)
													.equals(getResources()
															.getString(
																	R.string.one)) && frameInBinary
													.substring(24, 32).equals(
															getResources()
																	.getString(
																			R.string.two)))))) {
								// While connected, the same frame with last byte two resets the
								// state and tags the button "Not Connected". The socket is only
								// closed and the screen finished if the manager is still in state
								// 3.
								BluetoothConnectionManager.connectionState = -1;
								bluetoothButton.setTag("Not Connected");
								AppLogger.showToast(
										AutoWiperLampStatus.this,
										getString(R.string.disconnestedscorpio));
								if (BluetoothConnectionManager.getInstance()
										.getState() == 3) {
									BluetoothConnectionManager.getInstance()
											.disconnect();
									bluetoothButton
											.setBackgroundResource(R.drawable.bluetooth);
									bluetoothConnected = false;
									setResult(Activity.RESULT_OK);
									finish();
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
}
