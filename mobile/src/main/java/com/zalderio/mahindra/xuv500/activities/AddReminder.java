/*
 * Lets the user create or edit a reminder (title, date, time, and one of four lead intervals) and
 * schedules a one-shot alarm for the computed time, while also listening to vehicle data over the
 * shared Bluetooth connection. On save, submitReminder checks the title and builds the alarm time.
 * saveReminder then replaces or inserts the stored row and passes the new row id to
 * AlarmManagerBroadcastReceiver. Each byte array from VehicleDataTask is turned into a bit string
 * on the UI thread and passed, in a fixed order, through fuel parsing, frame dispatch, disconnect
 * detection and checksum-gated connection handling. The receive path and the disconnect dialog
 * share connectedFlag, checksum, receivedCrc and frameHead.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.annotation.SuppressLint;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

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
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("NewApi")
public class AddReminder extends Activity implements OnClickListener, ResponseListener {
	Vibrator vibrator;
	protected Handler handler;
	Button saveButton, cancelButton, settingsButton, infoButton;
	/**
	 * Static, so every instance shares one reference; each onCreate replaces it with that screen's
	 * button.
	 */
	public static Button bluetoothButton;
	protected RelativeLayout reminderLayout;
	protected int shortFrameLength = 32;
	protected int maxFrameLength = 128;
	/**
	 * Header and two command values that the disconnect dialog pads and sums into a request frame.
	 */
	protected int headerCode = 0;
	protected int commandCodeOne = 1;
	protected int commandCodeTwo = 1;
	protected int idleCode = 0;
	/**
	 * Lengths in bits of the binary string, not bytes: 80 bits is a 10-byte frame and 512 bits a
	 * 64-byte frame.
	 */
	protected int sixFrameLength = 80;
	protected int thirteenFrameLength = 512;
	/**
	 * Compared with the raw byte count rather than the bit string, so it matches a 20-byte,
	 * 160-bit response.
	 */
	protected int responseLength = 20;
	protected int timeoutMs = 1000;
	protected int pollIntervalMs = 700;
	protected int longTimeoutMs = 3000;
	ArrayList<String> reminderNames;
	protected LinearLayout backgroundLayout, timePickLayout;
	/**
	 * Holds the row id from the edit extra, then the id returned by the insert, which is what the
	 * alarm carries.
	 */
	long reminderId;
	EditText nameInput;
	DatePicker datePicker;
	TimePicker timePicker;
	Spinner reminderSpinner;
	Calendar calendar;
	ReminderDb database;
	ArrayAdapter<String> spinnerAdapter;
	VehicleWarningHandler responseParser = new VehicleWarningHandler();
	/**
	 * True only when the edit extra holds an id other than -1. It skips the name check in
	 * submitReminder and makes saveReminder delete the old row first.
	 */
	boolean isEditing = false;
	/**
	 * Expected bit length of status and disconnect frames: 32 bits, four bytes.
	 */
	protected int frameLength = 32;
	protected int checksum;
	int counter = 0;
	/**
	 * Chooses which branch of handleFrames runs for a status frame.
	 */
	private boolean connectedFlag = false;
	private String receivedCrc;
	private String frameHead;
	private String vehicleConfig;
	private String fuelData;
	private String fuelIntegerBits;
	private String fuelDecimalBits;
	private String mStrFinalaverageFuelEconomy;
	private byte[] requestBytes;
	private InputMethodManager inputMethodManager;
	/**
	 * Stays empty for a new reminder, so saveReminder's name check runs for any title; when
	 * editing, keeping the same name (in any case) skips it.
	 */
	private String originalName = "";
	private ResponseListener listener;
	private VehicleDataTask task;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Result code 3 lets the caller tell a back press apart from RESULT_OK (-1) and
		// RESULT_CANCELED (0).
		setResult(3);
	}

	@Override
	public void onClick(View v) {
		VehicleHelper.throttle();
		switch (v.getId()) {

		case R.id.save:
			submitReminder();
			break;

		case R.id.settings:
			break;

		case R.id.cancel:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		// Uses the same RESULT_OK as the Bluetooth dialog's "go home" path.
		case R.id.info:
			setResult(Activity.RESULT_OK);
			finish();
			break;

		// Tapping the background layout dismisses the soft keyboard.
		case R.id.reminderlay:
			hideKeyboard();
			break;
		}

	}

	/**
	 * Builds the form with the date set to tomorrow and the time near now. If an edit id was
	 * passed, it loads that row's values over the defaults.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newreminder);
		listener = this;
		reminderNames = new ArrayList<String>();
		vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		handler = new Handler();
		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		saveButton = (Button) findViewById(R.id.save);
		reminderLayout = (RelativeLayout) findViewById(R.id.reminderlay);
		reminderLayout.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		settingsButton = (Button) findViewById(R.id.settings);
		settingsButton.setOnClickListener(this);
		backgroundLayout = ((LinearLayout) findViewById(R.id.remainderbackground));
		timePickLayout = ((LinearLayout) findViewById(R.id.timepick_view));
		nameInput = ((EditText) findViewById(R.id.name));

		datePicker = ((DatePicker) findViewById(R.id.datepick));
		bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
		bluetoothButton.setOnClickListener(new BluetoothSettingsClickListener());
		vehicleConfig = VehicleHelper.getPreference(this, "vehicleconfiguration", "0");
		calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				new OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						hideKeyboard();
						syncDatePicker(year, monthOfYear, dayOfMonth);
					}
				});
		calendar.add(Calendar.DATE, 1);
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

		timePicker = ((TimePicker) findViewById(R.id.timepick));

		timePicker.setOnTimeChangedListener(new OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				hideKeyboard();

			}
		});
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		calendar.add(Calendar.MINUTE, 5);
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		reminderSpinner = ((Spinner) findViewById(R.id.myspin));
		infoButton = (Button) findViewById(R.id.info);
		infoButton.setOnClickListener(this);
		populateSpinner();
		// This adapter is never attached to the spinner. It only maps a stored interval label to
		// an index, which matches the attached list because populateSpinner uses the same four
		// labels in the same order.
		final String[] reminderArray = { "1 Hour before", "1 Day before", "1 Week before", "1 Month before" };
		spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, reminderArray);
		populateSpinner();

		if (getIntent().hasExtra("edit_reminder")) {
			backgroundLayout.setBackgroundResource(R.drawable.editremainder);

			// The extra is the row id as a string; a non-numeric value makes parseLong throw here.
			reminderId = Long.parseLong(getIntent().getStringExtra("edit_reminder"));
			if (reminderId != -1) {
				isEditing = true;
				saveButton.setText(getString(R.string.update));
				database = new ReminderDb(this);
				database.openReadable();
				Cursor result = database.queryById(("" + Long.toString(reminderId)).trim());
				if (result.getCount() > 0) {
					result.moveToFirst();
					String name = result.getString(result.getColumnIndex("name"));
					originalName = name;
					int year = Integer.parseInt((result.getString(result.getColumnIndex("year"))));
					// Months are stored 1-based (submitReminder saves getMonth() + 1), and
					// DatePicker takes 0-based months.
					int month = Integer.parseInt((result.getString(result.getColumnIndex("month")))) - 1;
					int day = Integer.parseInt((result.getString(result.getColumnIndex("day"))));
					String remind = result.getString(result.getColumnIndex("remind"));
					int hour = Integer.parseInt((result.getString(result.getColumnIndex("hour"))));
					int mins = Integer.parseInt((result.getString(result.getColumnIndex("mins"))));
					nameInput.setText(name);

					datePicker.updateDate(year, month, day);
					// getPosition gives -1 when the stored label is not one of the four.
					reminderSpinner.setSelection(spinnerAdapter.getPosition(remind));

					timePicker.setCurrentHour(hour);
					timePicker.setCurrentMinute(mins);
				}
				result.close();
				database.close();
			}
		}

	}

	/**
	 * Pulls a picked date that falls before calendar back up, one field at a time. pickedDate
	 * keeps the current time of day. Example: if calendar is 12 March and the user picks 5 March
	 * of the same year, day 12 > 5 and calendar is later, so the picker is set to 12 March.
	 */
	private void syncDatePicker(int year, int monthOfYear, int dayOfMonth) {
		Calendar pickedDate = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		pickedDate.set(Calendar.YEAR, year);
		pickedDate.set(Calendar.MONTH, monthOfYear);
		pickedDate.set(Calendar.DATE, dayOfMonth);

		if (calendar.get(Calendar.YEAR) > year && calendar.getTimeInMillis() > pickedDate.getTimeInMillis()) {
			datePicker.updateDate(calendar.get(Calendar.YEAR), monthOfYear, dayOfMonth);
		}
		if (calendar.get(Calendar.MONTH) > monthOfYear && calendar.getTimeInMillis() > pickedDate.getTimeInMillis()) {
			datePicker.updateDate(year, calendar.get(Calendar.MONTH), dayOfMonth);
		}
		if (calendar.get(Calendar.DAY_OF_MONTH) > dayOfMonth && calendar.getTimeInMillis() > pickedDate.getTimeInMillis()) {
			datePicker.updateDate(year, monthOfYear, calendar.get(Calendar.DAY_OF_MONTH));
		}

	}

	/**
	 * Reached only after submitReminder has accepted the title and time. The duplicate check is
	 * repeated here on a writable handle so an edit can rename into a clash.
	 */
	private void saveReminder(String reminderTitle, int date, int month, int year, int hour, int minute, String timeDiff, Calendar setTime) {

		database = new ReminderDb(getApplicationContext());
		database.openWritable();
		if (!originalName.equalsIgnoreCase(reminderTitle)) {
			if (database.existsByName(reminderTitle)) {
				AppLogger.showToast(AddReminder.this, "Reminder name already exists");
				database.close();
				return;
			}
		}

		if (isEditing) {
			// Editing deletes and re-inserts, so the reminder gets a new row id, and the alarm
			// below uses that new id.
			database.deleteById("" + Long.toString(reminderId));
		}

		// The trailing 1 is the state the receiver requires ("1") before it shows the alert.
		reminderId = database.insertReminder(reminderTitle, date, month, year, hour, minute, timeDiff, 1);
		database.close();
		AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
		// The id is passed with a leading space, which the receiver trims before querying.
		alarm.scheduleAlarm(getApplicationContext(), setTime.getTimeInMillis(), " " + reminderId);

		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Handles only 20-byte responses whose first byte equals the string resource named ten. Byte 4
	 * is the integer part and byte 6 the decimal part (byte 5 is skipped), joined by a dot, so
	 * converted values 12 and 5 give "12.5". Bytes 8 and 9 form a 16-bit value saved as
	 * iDecimalDTE, and the whole bit string is saved under "fuel".
	 */
	private void parseFuelData(byte[] array, String responseBinary) {
		String frameHeader;
		if (array.length == responseLength) {
			frameHeader = "" + responseBinary.substring(0, 8);
			if (frameHeader.equalsIgnoreCase(getResources().getString(R.string.ten))) {

				fuelData = responseBinary.substring(32, 56);

				fuelIntegerBits = fuelData.substring(0, 8);
				fuelDecimalBits = fuelData.substring(16, 24);
				mStrFinalaverageFuelEconomy = BinaryConverter.binaryToDecimal(fuelIntegerBits) + "." + BinaryConverter.binaryToDecimal(fuelDecimalBits);

				VehicleHelper.putPreference(AddReminder.this, "iDecimalDTE", "" + Integer.toString(BinaryConverter.binaryToDecimal(responseBinary.substring(64, 80))));
				VehicleHelper.putPreference(AddReminder.this, "mStrFinalaverageFuelEconomy", mStrFinalaverageFuelEconomy);
				VehicleHelper.putPreference(AddReminder.this, "fuel", responseBinary);
			}
		}
	}

	/**
	 * Both branches need a valid checksum, byte 0 equal to resource two, a 32-bit length and byte
	 * 2 equal to resource one. connectedFlag then decides whether byte 3 is read as "now
	 * connected" or "now disconnected".
	 */
	private void handleFrames(String[] frames, String responseBinary) {

		if (verifyChecksum(frames)) {

			// Verify Connection
			if (connectedFlag == false && responseBinary.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))
					&& responseBinary.length() == frameLength
					&& responseBinary.substring((8 * 2), (8 * 3)).equals(getResources().getString(R.string.one))) {
				handleConnected(responseBinary);
			} else if (connectedFlag == true && responseBinary.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))
					&& responseBinary.length() == frameLength
					&& responseBinary.substring((8 * 2), (8 * 3)).equals(getResources().getString(R.string.one))) {

				handleNotConnected(responseBinary);

			}

		}
	}

	// Sums the header and payload bytes and compares the low byte with the received CRC
	private boolean verifyChecksum(String[] frames) {
		// Layout is frames[0] header, frames[1] received CRC, and the rest payload. Fewer than two
		// frames throws, which onDataReceived catches.
		frameHead = frames[0];
		receivedCrc = frames[1];
		checksum = 0;

		for (int i = 2; i < frames.length; i++) {
			AppLogger.logDebug("Result Firest Value:::::" + checksum);
			checksum += Integer.parseInt(frames[i], 2);

			AppLogger.logDebug("Result Value:::::" + checksum);
		}
		checksum += Integer.parseInt(frameHead, 2);
		String calculatedCrc = VehicleHelper.padBinary(checksum);
		AppLogger.logDebug("REceived CRC length::::::" + receivedCrc.length());
		// Keeps only the low 8 bits of the sum, for example 300 (100101100) becomes 00101100,
		// which is 44, or 300 − 256.
		if (calculatedCrc.length() > 8) {
			calculatedCrc = calculatedCrc.substring(calculatedCrc.length() - 8, calculatedCrc.length());
			AppLogger.logDebug("REceived CRC String::::::" + receivedCrc + "Calculated CRC String::" + calculatedCrc);
		}
		return receivedCrc.equalsIgnoreCase(calculatedCrc);
	}

	/**
	 * Cuts the bit string into 8-character bytes. A length that is not a multiple of 8 makes the
	 * last substring throw.
	 */
	private String[] splitFrames(String responseBinary) {
		int i;
		int j;
		String[] frames = new String[responseBinary.length() / 8];
		for (i = 0, j = 0; i < (responseBinary.length()); i += 8, j++) {
			frames[j] = responseBinary.substring(i, i + 8);
		}
		return frames;
	}

	/**
	 * Each call builds a new VehicleDataTask on the shared connected thread and executes it,
	 * replacing the previous task object.
	 */
	private void startTask() {
		if (task == null) {
			task = new VehicleDataTask(BluetoothConnectionManager.connectedThread, listener, this);
		} else {
			task = new VehicleDataTask(BluetoothConnectionManager.connectedThread, listener, this);
		}
		task.execute();
	}

	/**
	 * Two vehicle-data frame types go to the same parser: resource thirteen at 512 bits and
	 * resource six at 80 bits. Any other header or length is ignored here.
	 */
	private void dispatchFrame(String responseBinary) {
		if (responseBinary.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.thirteen))
				&& (responseBinary.length() == thirteenFrameLength)) {
			responseParser.parseVehicleData(responseBinary, this);

		}

		if (responseBinary.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.six))
				&& (responseBinary.length() == sixFrameLength)) {
			responseParser.parseVehicleData(responseBinary, this);

		}
	}

	/**
	 * getCurrentFocus() is null when no view has focus. The resulting exception is caught, so the
	 * call then does nothing.
	 */
	private void hideKeyboard() {

		try {
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Fires when bytes 0 and 3 both equal resource four in a 32-bit frame. It closes the link only
	 * if the manager reports state 3, but the icon and the global flag are reset either way.
	 */
	private void handleDisconnect(String responseBinary) {
		if (responseBinary.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.four))
				&& responseBinary.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.four))
				&& responseBinary.length() == frameLength) {

			if (BluetoothConnectionManager.getInstance().getState() == 3) {
				BluetoothConnectionManager.getInstance().disconnect();
			}
			AppLogger.showToast(AddReminder.this, getString(R.string.disconnestedscorpio));
			bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
			AppState.bluetoothConnected = false;

		}
	}

	/**
	 * Validates the form and computes the alarm time by taking the lead interval off the chosen
	 * event time. The picked date and time, not the alarm time, are what get stored.
	 */
	private void submitReminder() {
		String reminderTitle = nameInput.getText().toString().trim();
		int date = datePicker.getDayOfMonth();
		int month = datePicker.getMonth() + 1;
		int year = datePicker.getYear();
		timePicker.clearFocus();
		int hour = timePicker.getCurrentHour();
		int minute = timePicker.getCurrentMinute();
		String timeDiff = reminderSpinner.getSelectedItem().toString().trim();
		// The -60 label is in minutes, -30 means one calendar month, and -1 and -7 are days. An
		// unmatched label leaves 0, so the alarm falls at the event time itself.
		int showTime = 0;
		if ("1 Hour before".equalsIgnoreCase(timeDiff)) {
			showTime = -60;
		}
		if ("1 Day before".equalsIgnoreCase(timeDiff)) {
			showTime = -1;
		}
		if ("1 Week before".equalsIgnoreCase(timeDiff)) {
			showTime = -7;
		}
		if ("1 Month before".equalsIgnoreCase(timeDiff)) {
			showTime = -30;
		}
		if (reminderTitle.length() > 0) {
			database = new ReminderDb(getApplicationContext());
			database.openReadable();

			// When editing, the check is skipped here because saveReminder compares against
			// originalName.
			boolean nameExists = isEditing ? false : database.existsByName(reminderTitle);
			database.close();

			if (!nameExists) {
				// Starts from now, so fields not set below (seconds, milliseconds) carry over from
				// the current time.
				Calendar reminderTime = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
				reminderTime.set(Calendar.DATE, date);
				// Uses the 0-based picker month, while the local month (1-based) is what gets
				// stored.
				reminderTime.set(Calendar.MONTH, datePicker.getMonth());
				reminderTime.set(Calendar.YEAR, year);
				reminderTime.set(Calendar.HOUR_OF_DAY, hour);
				reminderTime.set(Calendar.MINUTE, minute);
				if (showTime == -30) {

					// An event on 15 April at 10:00 with "1 Month before" alarms on 15 March at
					// 10:00. "1 Hour before" at 00:30 on 1 May rolls back to 23:30 on 30 April.
					reminderTime.add(Calendar.MONTH, -1);
				} else if (showTime == -60) {

					reminderTime.add(Calendar.MINUTE, -60);
				} else {
					reminderTime.add(Calendar.DATE, showTime);
				}

				// Adding the seconds back compares now against the alarm's whole minute. With the
				// alarm at 09:00 and now 08:59:30, timePastAlarmMs is -30000, which is accepted.
				long timePastAlarmMs = System.currentTimeMillis() - reminderTime.getTimeInMillis() + (reminderTime.get(Calendar.SECOND) * 1000);
				AppLogger.logDebug(reminderTime.get(Calendar.SECOND) + " " + timePastAlarmMs);
				// Zeroed so the alarm is set at the start of its minute; milliseconds from now
				// remain.
				reminderTime.set(Calendar.SECOND, 0);
				
				if (timePastAlarmMs < 0) {
					saveReminder(reminderTitle, date, month, year, hour, minute, timeDiff, reminderTime);
				} else {
					AppLogger.showToast(AddReminder.this, "Please select a valid Date & Time");
				}
			} else {

				AppLogger.showToast(AddReminder.this, "Reminder name already exists");
			}
		} else {
			AppLogger.showToast(AddReminder.this, "Please enter the Title");
		}

	}

	/**
	 * Byte 3 equal to resource zero marks the link connected and arms the other branch of
	 * handleFrames.
	 */
	private void handleConnected(String responseBinary) {

		if (responseBinary.substring((8 * 3), (8 * 4)).equals(getResources().getString(R.string.zero))) {
			bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
			bluetoothButton.setTag("Connected");
			connectedFlag = true;
		}
	}

	/**
	 * Byte 3 equal to resource two marks the link lost. The flag is cleared and the screen closes
	 * with RESULT_OK only if the manager still reports state 3.
	 */
	private void handleNotConnected(String responseBinary) {

		if (responseBinary.substring((8 * 3), (8 * 4)).equals(getResources().getString(R.string.two))) {
			BluetoothConnectionManager.connectionState = -1;
			AppLogger.showToast(AddReminder.this, getString(R.string.disconnestedscorpio));
			bluetoothButton.setTag("Not Connected");
			if (BluetoothConnectionManager.getInstance().getState() == 3) {
				BluetoothConnectionManager.getInstance().disconnect();
				bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
				connectedFlag = false;
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * These labels must match the strings submitReminder compares, and the "remind" value looked
	 * up in onCreate.
	 */
	public void populateSpinner() {
		String[] reminders = { "1 Hour before", "1 Day before", "1 Week before", "1 Month before" };

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, reminders);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		reminderSpinner.setAdapter(adapter);
	}

	@Override
	public void onDataReceived(final byte[] array) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (array.length > 0) {
						bluetoothButton.setClickable(true);

						String responseBinary = VehicleHelper.bytesToBinary(array);
						String[] frames = splitFrames(responseBinary);
						parseFuelData(array, responseBinary);
						dispatchFrame(responseBinary);
						handleDisconnect(responseBinary);
						handleFrames(frames, responseBinary);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// A RESULT_OK from a launched screen is passed on, closing this one too.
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
	protected void onResume() {
		super.onResume();
		startTask();
		listener = this;
		try {
			// Sets the icon from the manager's current state each time the screen comes to the
			// front.
			if (BluetoothConnectionManager.getInstance().getState() == 3) {
				bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
				bluetoothButton.setTag("Connected");
			} else {
				bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
			}
			startTask();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * In state 3, it offers to disconnect by sending a request frame. Otherwise it offers to close
	 * this screen with RESULT_OK so the caller can go home.
	 */
	public class BluetoothSettingsClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.bluetooth_settings) {
				final Dialog dialog;
				Button ok, cancel;

				if (BluetoothConnectionManager.getInstance().getState() == 3) {
					// Set before the dialog opens, so the next status frame is handled by
					// handleNotConnected.
					connectedFlag = true;

					dialog = new Dialog(AddReminder.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.setContentView(R.layout.coustomalertdialog);
					TextView header = (TextView) dialog.findViewById(R.id.alertheader);
					header.setText("Proceed to Disconnect?");
					header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
					Window window = dialog.getWindow();
					window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					window.setGravity(Gravity.CENTER);
					ok = (Button) dialog.findViewById(R.id.ok);
					cancel = (Button) dialog.findViewById(R.id.cancel);

					ok.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(final View v) {

							AppState.pendingCommand = (3);

							// With header 0 and commands 1 and 1 the checksum is 2. The frame is
							// then header, checksum, command, command: the layout verifyChecksum
							// reads back.
							checksum = (Integer.parseInt(VehicleHelper.padBinary(headerCode), 2)) + (Integer.parseInt(VehicleHelper.padBinary(commandCodeOne), 2))
									+ (Integer.parseInt(VehicleHelper.padBinary(commandCodeTwo), 2));

							receivedCrc = VehicleHelper.padBinary(checksum);

							frameHead = VehicleHelper.padBinary(headerCode) + receivedCrc + VehicleHelper.padBinary(commandCodeOne)
									+ VehicleHelper.padBinary(commandCodeTwo);
							requestBytes = VehicleHelper.binaryToBytes(frameHead);
							// When conversion yields null nothing is sent, but the task is still
							// restarted and the dialog dismissed.
							if (requestBytes != null) {
								VehicleHelper.sendRequest(requestBytes, getApplicationContext());
							}

							startTask();
							dialog.dismiss();
						}
					});
					cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				} else {
					dialog = new Dialog(AddReminder.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.setContentView(R.layout.coustomalertdialog);
					TextView header = (TextView) dialog.findViewById(R.id.alertheader);
					header.setText("Please click the bluetooth button from home page. Redirect to home page?");
					header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					Window window = dialog.getWindow();
					window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					window.setGravity(Gravity.CENTER);
					ok = (Button) dialog.findViewById(R.id.ok);
					cancel = (Button) dialog.findViewById(R.id.cancel);
					ok.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View v) {
							setResult(Activity.RESULT_OK);
							finish();
							dialog.dismiss();
						}

					});

					cancel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();

						}
					});

				}
				dialog.show();

			}

		}
	}

}
