/*
 * Shows the saved reminders from ReminderDb in a list while also acting as a listener for vehicle
 * frames arriving over Bluetooth. Each received byte array reaches onDataReceived, moves to the UI
 * thread, is turned into a bit string cut into 8-bit blocks, and goes in turn through
 * parseTripInfo, handleDataFrame, handleStatusFrame, parseMediaSources and handleValidatedFrame.
 * Those handlers save recognised frames as preferences or change the connection state. Frames are
 * recognised by their first 8 bits, compared with string resources, and by their length. Outgoing
 * commands are joined as mode, checksum and payload blocks and sent with
 * VehicleHelper.sendRequest, then refreshBluetoothReader builds a new VehicleDataTask that reports
 * back here.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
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
import java.util.HashMap;

public class Reminder extends Activity implements OnClickListener, ResponseListener  {
	Button infoButton, settingsButton, infoButtonAlt;
	TextView addReminderText;
	ListView remindList;
	ReminderDb reminderDb;
	ArrayList<HashMap<String, String>> reminderRows;
	ArrayList<String> reminderStates;
	HashMap<String, String> reminderRow;
	ReminderListAdapter reminderAdapter;
	private Handler  handler;
	/**
	 * Parses the 512-bit frames headed by R.string.thirteen and the 80-bit frames headed by
	 * R.string.six in handleDataFrame.
	 */
	VehicleWarningHandler frameParser = new VehicleWarningHandler();
	/**
	 * Connection flag for this screen only. It chooses between the connect and disconnect branches
	 * of handleConnectionFrame and is kept apart from AppState.bluetoothConnected.
	 */
	protected boolean bluetoothConnected = false;
	private VehicleDataTask  bluetoothReader;
	protected ArrayList<String> listItems;
	protected ArrayAdapter<String> listAdapter;
	private Button disabledSettingsButton;
	/**
	 * Shared scratch value: the command builders and verifyChecksum each overwrite it, so it only
	 * holds the last sum computed.
	 */
	protected int checksum;
	protected int pendingCommand;
	protected ResponseListener dataListener;
	private byte[] commandBytes;
	/**
	 * commandString and receivedCrc are also shared scratch, used both for building requests and
	 * for checking received frames.
	 */
	private String commandString, ipodData, usbData, auxData,
			btAudioData, tunerData, cdData, receivedCrc, vehicleConfiguration, fuelFractionBits, fuelBits, fuelIntegerBits, averageFuel;
	/**
	 * Most lengths are compared with the bit string, so frameLength 32 means a 4-byte frame.
	 * secondStatusLength, fmFrequencyByteLength and tripByteLength are compared with data.length,
	 * the raw byte count, instead.
	 */
	protected int frameLength = 32, spareFrameLength = 128, spareTimeout = 700, pollTimeout = 3000, modeCode = 3, sourceCode = 0, sixFrameLength = 80, disconnectCode = 0, controlCode = 1, secondStatusLength = 18, firstStatusLength = 120, stationListLength = 504, fmFrequencyByteLength = 24, fmFrequencyLength = 136, settingCode = 1,
			resetCode = 0, tripByteLength = 20, ackCode = 1, idCode = 11, climateLength = 192, thirteenFrameLength = 512, lampLength = 112, refreshDelay = 1000, mediaSourceLength = 120;
	Vibrator vibrator;
	/**
	 * Handles the Bluetooth button. When the manager reports a connection, it asks for
	 * confirmation and then sends a disconnect command. Otherwise it offers to return to
	 * HomeActivity, where the connection is made.
	 */
	public class BluetoothSettingsClickListener implements OnClickListener {
		/**
		 * Clears only the field; the confirm action later calls refreshBluetoothReader, which
		 * builds a fresh task.
		 */
		private void releaseBluetoothReader() {
			if (bluetoothReader != null)
				bluetoothReader = null;
		}
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.bluetooth_settings) {
				view.startAnimation(AnimationUtils.loadAnimation(Reminder.this,
						R.anim.slidew));

				releaseBluetoothReader();

				Dialog alertDialog;
				TextView textView;
				Button ok, cancel;
				Window dWindow;

				// state 3 means the vehicle is connected
				if (BluetoothConnectionManager.getInstance().getState() == 3) {
					// Set while the dialog opens, so frames handled from now on take the
					// disconnect branch of handleConnectionFrame.
					bluetoothConnected = true;
					alertDialog = new Dialog(Reminder.this);
					alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					alertDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					alertDialog.setContentView(R.layout.coustomalertdialog);
					textView = (TextView) alertDialog
							.findViewById(R.id.alertheader);

					textView.setText("Proceed to Disconnect?");
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);


					dWindow = alertDialog.getWindow();
					dWindow.setLayout(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					dWindow.setGravity(Gravity.CENTER);
					ok = (Button) alertDialog.findViewById(R.id.ok);

					cancel = (Button) alertDialog.findViewById(R.id.cancel);
					// The anonymous button listeners need a final reference to dismiss the dialog.
					final Dialog alertDialog2 = alertDialog;
					ok.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							AppState.pendingCommand = 0x03;
							// Each code is written in binary and read back in base 2, then summed:
							// disconnectCode 0 + controlCode 1 + settingCode 1 = 2.
							checksum = Integer
									.parseInt(
											VehicleHelper
													.padBinary(disconnectCode),
											2)
									+ Integer.parseInt(
											VehicleHelper
													.padBinary(controlCode),
											2)
									+ Integer.parseInt(
											VehicleHelper
													.padBinary(settingCode), 2);

							receivedCrc = VehicleHelper.padBinary(checksum);
							// The checksum sits in second position, the same slot verifyChecksum
							// reads as the received CRC on incoming frames.
							commandString = (VehicleHelper.padBinary(disconnectCode)
									+ receivedCrc
									+ VehicleHelper.padBinary(controlCode) + VehicleHelper
										.padBinary(settingCode));
							commandBytes = VehicleHelper.binaryToBytes(commandString);

							// If the bit string cannot be converted, nothing is sent, but the
							// reader is still rebuilt and the dialog closed.
							if (commandBytes != null)
								VehicleHelper.sendRequest(commandBytes,
										getApplicationContext());

							refreshBluetoothReader();

							alertDialog2.dismiss();
						}
					});

					cancel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							alertDialog2.dismiss();
						}
					});

					alertDialog.show();
				} else {
					alertDialog = new Dialog(Reminder.this);
					alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					alertDialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					alertDialog.setContentView(R.layout.coustomalertdialog);
					textView = (TextView) alertDialog
							.findViewById(R.id.alertheader);
					textView.setText("Please click the bluetooth button from home page. Redirect to home page?");
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

					dWindow = alertDialog.getWindow();
					dWindow.setLayout(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					dWindow.setGravity(Gravity.CENTER);
					ok = (Button) alertDialog.findViewById(R.id.ok);

					cancel = (Button) alertDialog.findViewById(R.id.cancel);
					final Dialog alertDialog2 = alertDialog;
					ok.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Leaves this screen for the home page and finishes it, so back does
							// not return here.
							startActivity(new Intent(Reminder.this,
									HomeActivity.class));
							finish();
							alertDialog2.dismiss();
						}
					});

					cancel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							alertDialog2.dismiss();
						}
					});

					alertDialog.show();
				}
			}
		}
	}

	/**
	 * Waits 300 ms, then plays the slide animation on the tapped view and opens AddReminder with
	 * request code 100. onActivityResult handles what it returns.
	 */
	private void startAddReminder(final View v) {
		Handler h = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				v.startAnimation(AnimationUtils.loadAnimation(Reminder.this, R.anim.slidew));
				Intent addreminder = new Intent(getApplicationContext(),
						AddReminder.class);
				startActivityForResult(addreminder, 100);
			}
		};
		h.postDelayed(r, 300);
	}

	/**
	 * Static, so it holds the button of the most recently created Reminder. The frame handlers
	 * change its background and tag directly.
	 */
	public static Button bluetoothButton;
	/**
	 * Only 32-bit frames whose first byte matches R.string.two count. When not connected, a fourth
	 * byte (bits 24–32) matching R.string.zero leads to handleConnect. When connected, a fourth
	 * byte matching R.string.two leads to handleDisconnect. It runs only after the checksum
	 * passes.
	 */
	private void handleConnectionFrame(String response) {
		if (!bluetoothConnected
				&& response
						.substring(0, 8)
						.equalsIgnoreCase(
								getResources().getString(
										R.string.two))
				&& response.length() == frameLength) {
			if (response.substring(24,32).equals(getResources().getString(R.string.zero))) {
				handleConnect(response);

			}
		} else if (bluetoothConnected
				&& response
						.substring(0, 8)
						.equalsIgnoreCase(
								getResources().getString(
										R.string.two))
				&& response.length() == frameLength) {
			if (response.substring(24,32).equals(getResources().getString(R.string.two))) {
				handleDisconnect(response);

			}

		}
	}

	/**
	 * An 18-nibble frame is converted again from the raw bytes. The reassignment is local, so later
	 * handlers still get the caller's string.
	 */
	private void handleStatusFrame(String response, byte[] data) {
		if (data.length == secondStatusLength) {
			response = VehicleHelper.bytesToBinary(data);
			VehicleHelper.putPreference(this, "secondplayvolumestatusmedia",
					response);
		}
		
		// parseMediaSources also writes this key for 120-bit frames headed by R.string.nineteen,
		// so the last such frame wins.
		if (response.length() == firstStatusLength) {
			VehicleHelper
					.putPreference(this, "firststatusmedia", response);
			
		}
		
		if (response.length() == stationListLength) {
			
			VehicleHelper
					.putPreference(this, "ststionlist", response);
		}
		// Both checks need a 32-bit frame headed by R.string.seven. A fourth byte matching
		// R.string.two stores "1", R.string.one stores "0", and any other value leaves Accessmode
		// as it was.
		if (response.length() == frameLength && response.substring(0,8).equalsIgnoreCase(getResources().getString(
								R.string.seven))&& response.substring(24,32).equalsIgnoreCase(getResources().getString(
										R.string.two))) {
			VehicleHelper
			.putPreference(this, "Accessmode",
					"1");

		} 
		if(response.length() == frameLength && response.substring(0,8).equalsIgnoreCase(getResources().getString(
								R.string.seven)) && response.substring(24,32).equalsIgnoreCase(getResources().getString(
										R.string.one))) {
			VehicleHelper
			.putPreference(this, "Accessmode",
					"0");

		}
	}

	/**
	 * The forced-disconnect check below does not depend on the checksum; only the connect and
	 * disconnect frames need a valid one.
	 */
	private void handleValidatedFrame(String[] bytesBlock, String response) {
		if (response
				.substring(0, 8)
				.equalsIgnoreCase(
						getResources().getString(
								R.string.four))
				&& response.substring(24,32).equalsIgnoreCase(getResources().getString(R.string.four))&& response.length() == frameLength) {
			disconnectBluetooth();
		}
		if (verifyChecksum(bytesBlock)) {
			handleConnectionFrame(response);
		}
		
	}

	/**
	 * Treats block 0 as the command and block 1 as the received CRC, and sums the command with
	 * every block from index 2 on. A frame with fewer than two blocks throws here, and
	 * processReceivedBytes catches it.
	 */
	private boolean verifyChecksum(String[] bytesBlock) {
		commandString = bytesBlock[0];
		receivedCrc = bytesBlock[1];
		checksum = 0;

		for (int i = 2; i < bytesBlock.length; i++) {
			AppLogger.logDebug("Result Firest Value:::::" + checksum);
			checksum = checksum + Integer.parseInt(bytesBlock[i], 2);
			AppLogger.logDebug("Result Value:::::" + checksum);
		}

		checksum += Integer.parseInt(commandString, 2);
		String crcStr = VehicleHelper.padBinary(checksum);
		AppLogger.logDebug("REceived CRC length::::::" + receivedCrc.length());

		// only the lowest 8 bits of the sum are compared
		if (crcStr.length() > 8) {
			// Keeps the last 8 binary digits, so a sum of 300 (100101100) is compared as 00101100,
			// which is 44. A shorter sum is compared exactly as padBinary writes it, so the
			// padding must match the received block.
			crcStr = crcStr.substring(crcStr.length() - 8, crcStr.length());
			AppLogger.logDebug("REceived CRC String::::::" + receivedCrc + "Calculated CRC String::"+crcStr);
		}

		return receivedCrc.equalsIgnoreCase(crcStr);
	}

	/**
	 * Both branches give the same result: a new VehicleDataTask over the shared connectedThread
	 * that reports to dataListener. dataListener must be set before this runs, which onCreate does
	 * first.
	 */
	private void refreshBluetoothReader() {

		if (bluetoothReader == null) {
			bluetoothReader = new VehicleDataTask(
					BluetoothConnectionManager.connectedThread, dataListener,
					Reminder.this);
		} else {
			bluetoothReader = null;
			bluetoothReader = new VehicleDataTask(
					BluetoothConnectionManager.connectedThread, dataListener,
					Reminder.this);
		}
	}

	/**
	 * Acts only when the third byte (bits 16–24) matches R.string.one. The toast and the "Not
	 * Connected" tag always follow. The actual disconnect, the icon reset and finishing with
	 * RESULT_OK happen only while the manager state is still 3.
	 */
	private void handleDisconnect(String response) {
		if (response.substring(16,24).equals(getResources().getString(R.string.one))) {
			AppLogger.showToast(
					Reminder.this,
					getString(R.string.disconnestedscorpio));
			BluetoothConnectionManager.connectionState = -1;
			bluetoothButton.setTag("Not Connected");
			if (BluetoothConnectionManager.getInstance().getState() == 3) {
				BluetoothConnectionManager.getInstance().disconnect();
				bluetoothButton
						.setBackgroundResource(R.drawable.bluetooth);
				bluetoothConnected = false;
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Every check is independent, so one frame can be stored or parsed by more than one of them.
	 */
	private void handleDataFrame(String response,byte[] data) {

		

		if (response.length() == climateLength) {
			VehicleHelper.putPreference(Reminder.this,"climate", response);
		}
		
		if(response
				.substring(0, 8)
				.equalsIgnoreCase(
						getResources().getString(
								R.string.thirteen)) && response.length() == thirteenFrameLength){
			frameParser.parseVehicleData(response,
					Reminder.this);
		}
		
		// Either a 24-nibble payload or a 136-bit string is stored as the FM frequency.
		if (data.length == fmFrequencyByteLength
				|| response.length() == fmFrequencyLength)
			VehicleHelper.putPreference(this, "fmfreq", response);

		if (response
				.substring(0, 8)
				.equalsIgnoreCase(
						getResources().getString(
								R.string.six))&&response.length() == sixFrameLength) {
			frameParser.parseVehicleData(response,
					Reminder.this);
		}
		if (response.length() == lampLength) {
			VehicleHelper.putPreference(this, "lamp", response);
			
		}
	}

	/**
	 * Runs every handler on the same frame in a fixed order. A bit string whose length is not a
	 * multiple of 8, or any failing substring in a handler, throws. The catch then skips the
	 * remaining handlers for that frame only. Empty arrays are ignored, and any data makes the
	 * Bluetooth button clickable again.
	 */
	private void processReceivedBytes(byte[] data) {
		try {
			if (data.length > 0) {
				bluetoothButton.setClickable(true);
				String response = VehicleHelper.bytesToBinary(data);
				int j = 0, i = 0;
				// Splits the string into consecutive 8-bit blocks; for example, 32 bits give
				// blocks 0–3.
				String[] bytesBlock = new String[response.length() / 8];
				while (i < response.length()) {
					bytesBlock[j++] = response.substring(i, i + 8);
					i += 8;
				}

				parseTripInfo(response, data);
				handleDataFrame(response, data);
				handleStatusFrame(response, data);
				parseMediaSources(response);
				handleValidatedFrame(bytesBlock, response);
			}
		} catch (Exception e) {
		 e.printStackTrace();
		}
	}

	/**
	 * Resets connectionState and the shared AppState flag. The local bluetoothConnected field is
	 * not changed here.
	 */
	private void disconnectBluetooth() {
		BluetoothConnectionManager.connectionState = -1;
		if (BluetoothConnectionManager.getInstance().getState() == 3) {
			BluetoothConnectionManager.getInstance().disconnect();
		} else {
			BluetoothConnectionManager.connectionState = -1;
		}

		AppLogger.showToast(Reminder.this,
				getString(R.string.disconnestedscorpio));
		bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
		AppState.bluetoothConnected = false;
	}

	/**
	 * Marks the connection only when the third byte (bits 16–24) matches R.string.one; the button
	 * icon, the tag and the local flag change together.
	 */
	private void handleConnect(String response) {
		if (response.substring(16,24).equals(getResources().getString(R.string.one))) {
			bluetoothButton
					.setBackgroundResource(R.drawable.bluetooth_connected);
			bluetoothButton.setTag("Connected");
			bluetoothConnected = true;
		}
	}

	/**
	 * Only 20-nibble (10-byte) frames starting with R.string.ten are read. Bits 32–56 hold the fuel field. Its
	 * first byte is the integer part and its third byte the fraction part; the middle byte is
	 * skipped.
	 */
	private void parseTripInfo(String response, byte[] data) {
		if (data.length == tripByteLength) {
			if (response
					.substring(0, 8)
					.equalsIgnoreCase(
							getResources().getString(
									R.string.ten))) {

				fuelBits = response.substring(32, 56);
				fuelIntegerBits = fuelBits.substring(0, 8);
				fuelFractionBits = fuelBits.substring(16, 24);
				// Joins the two decimal values with a dot: 00001100 and 00000101 give "12.5". A
				// fraction of 5 is written as ".5", not ".05".
				averageFuel = BinaryConverter
						.binaryToDecimal(fuelIntegerBits)
						+ "." + BinaryConverter.binaryToDecimal(fuelFractionBits);

				// Bits 64–80, two bytes, are read as one number and stored as text.
				VehicleHelper.putPreference(this,"iDecimalDTE", Integer.toString(BinaryConverter.binaryToDecimal(response.substring(64,80))));
				
				VehicleHelper.putPreference(this,"mStrFinalaverageFuelEconomy", averageFuel);
				VehicleHelper.putPreference(this,"fuel", response);

			}
		}
	}

	/**
	 * Only the exact string "00000000" blocks the menu. The default "0" from onCreate lets it open
	 * with request code 111.
	 */
	private void openMenu() {
		if (("00000000").equalsIgnoreCase(vehicleConfiguration)
				&& vehicleConfiguration != "0") {
			VehicleDataTask.showToast("Feature Not Available");
			return;
		}
		
		startActivityForResult(new Intent(this, Menu.class), 111);
	}

	/**
	 * Stores the bytes at indexes 4, 6, 8, 10, 12 and 14 (bits 32–40, 48–56 and so on) under one
	 * key per source, skipping the bytes in between, and then saves the whole frame.
	 */
	private void parseMediaSources(String response) {
		if (response.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.nineteen))&&response.length() == mediaSourceLength) {
			ipodData = response.substring(32, 40);
			VehicleHelper.putPreference(this, "IpodData", ipodData);
			usbData = response.substring(48, 56);
			VehicleHelper.putPreference(this, "UsbData", usbData);
			auxData = response.substring(64, 72);
			VehicleHelper.putPreference(this, "AuxData", auxData);
			btAudioData = response.substring(80, 88);
			VehicleHelper.putPreference(this, "btAudioData", btAudioData);
			tunerData = response.substring(96, 104);
			VehicleHelper.putPreference(this, "TunerData", tunerData);
			cdData = response.substring(112, 120);
			VehicleHelper.putPreference(this, "CdData", cdData);
			VehicleHelper.putPreference(this, "firststatusmedia", response);

		}
	}
	
	/** Loads saved reminders */
	public void loadReminders() {
		// Opens the database once, on first use, and reuses it on later reloads.
		if (reminderDb == null) {
			reminderDb = new ReminderDb(getApplicationContext());
			reminderDb.openReadable();
		}
		Cursor cur = reminderDb.queryAll();
		startManagingCursor(cur);
		// Both lists are cleared before refilling, so a reload after AddReminder does not
		// duplicate rows.
		reminderRows.clear();
		reminderStates.clear();
		if (cur.moveToFirst()) {
			while (!cur.isAfterLast()) {
				reminderRow = new HashMap<String, String>();
				reminderRow
						.put("_id", cur.getString(cur.getColumnIndex("_id")));
				reminderRow.put("name",
						cur.getString(cur.getColumnIndex("name")));
				reminderRow.put("day",
						cur.getString(cur.getColumnIndex("day")));
				reminderRow.put("month",
						cur.getString(cur.getColumnIndex("month")));
				reminderRow.put("year",
						cur.getString(cur.getColumnIndex("year")));
				reminderRow.put("hour",
						cur.getString(cur.getColumnIndex("hour")));
				reminderRow.put("mins",
						cur.getString(cur.getColumnIndex("mins")));
				reminderRow.put("remind",
						cur.getString(cur.getColumnIndex("remind")));
				// reminderStates is filled in step with reminderRows, so index i in both refers to
				// the same reminder.
				String reminderState = cur.getString(cur.getColumnIndex("state"));
				reminderRow.put("state",
						reminderState);
				reminderStates.add(reminderState);
				reminderRows.add(reminderRow);
				cur.moveToNext();
			}
		}
		// A new adapter is built on every call and replaces the previous one on the list.
		reminderAdapter = new ReminderListAdapter(Reminder.this,
				reminderRows, reminderStates);
		remindList.setAdapter(reminderAdapter); 
	}
	
	/**
	 * The frame handlers change views, so processing is posted to the UI thread.
	 */
	@Override
	public void onDataReceived(final byte[] data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				processReceivedBytes(data);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 100 cancelled reloads the list. Request 100 or 111 with RESULT_OK passes
		// RESULT_OK on and closes this screen. Request 111 cancelled does nothing.
		if(resultCode == RESULT_CANCELED && requestCode == 100) {
			loadReminders();
		} else {
			if(requestCode == 111 && resultCode == RESULT_OK || resultCode == RESULT_OK && requestCode == 100) {
				setResult(RESULT_OK);
				finish();
			}
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onClick(View v) {
		// settingsButton and disabledSettingsButton refer to the same view, which onCreate
		// disables, so the settings case is not reached while it stays disabled.
		VehicleHelper.throttle();
		switch (v.getId()) {
		case R.id.settings:
			openMenu();
			break;
		case R.id.info:
			// Sets the return-home flag before finishing with RESULT_OK, so the caller receives
			// both.
			AppState.setReturnHome(true);
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.addreminder:
			startAddReminder(v);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder);
		dataListener = this;
		listItems = new ArrayList<String>();
		vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		handler = new Handler();
		infoButton = (Button) findViewById(R.id.info);
		infoButton.setOnClickListener(this);
		settingsButton = (Button) findViewById(R.id.settings);
		settingsButton.setOnClickListener(this);
		addReminderText = (TextView) findViewById(R.id.addreminder);
		addReminderText.setOnClickListener(this);
		remindList = (ListView) findViewById(R.id.remindlist);
		reminderRows = new ArrayList<HashMap<String, String>>();
		reminderStates = new ArrayList<String>();
		
		// R.id.info is the same view as infoButton, so this sets the same listener again.
		infoButtonAlt = (Button) findViewById(R.id.info);
		infoButtonAlt.setOnClickListener(this);

		disabledSettingsButton = (Button) findViewById(R.id.settings);
		disabledSettingsButton.setEnabled(false);

		bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
		bluetoothButton
				.setOnClickListener(new BluetoothSettingsClickListener());
		
		vehicleConfiguration = VehicleHelper.getPreference(this,
				"vehicleconfiguration", "0");
		dataListener = this;
		refreshBluetoothReader();

		listAdapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.coustomalert, R.id.text1, listItems);
		
		Handler handler = new Handler();
		// After a 1000 ms delay a request is sent. sourceCode is parsed in base 10, but with value
		// 0 that makes no difference: 3 + 0 + 1 + 11 = 15. The frame carries mode, checksum, ack
		// and idCode, with no source byte.
		handler.postDelayed(new Runnable() {
			public void run() {
				checksum = Integer.parseInt(
						VehicleHelper
								.padBinary(modeCode),
						2)
						+ Integer
								.parseInt(
										VehicleHelper
										.padBinary(sourceCode)
										)
						+ Integer
								.parseInt(
										VehicleHelper
												.padBinary(ackCode),
										2)
						+ Integer.parseInt(
								VehicleHelper
										.padBinary(idCode),
								2);
				
				receivedCrc = VehicleHelper.padBinary(checksum);
				commandString = (VehicleHelper.padBinary(modeCode) + receivedCrc
						+ VehicleHelper.padBinary(ackCode) + VehicleHelper
						.padBinary(idCode));
				commandBytes = VehicleHelper
						.binaryToBytes(commandString);
				// Records 112 as the command awaiting a reply before the request goes out.
				pendingCommand = 112;
				if (commandBytes != null)
					VehicleHelper.sendRequest(commandBytes,
							getApplicationContext());
				refreshBluetoothReader();
			}
		}, refreshDelay);
		
		// Runs right away; the delayed request above is sent about a second later.
		loadReminders();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		dataListener = this;
		refreshBluetoothReader();

		// The connected icon needs both the manager state 3 and the shared AppState flag; either
		// one missing shows the plain icon.
		if (BluetoothConnectionManager.getInstance().getState() == 3
				&& AppState.bluetoothConnected == true) {
			bluetoothButton
					.setBackgroundResource(R.drawable.bluetooth_connected);
		} else {
			bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
		}

		refreshBluetoothReader();
		
	}
	
}
