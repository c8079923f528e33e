/*
 * Provides the settings screen for three switches (auto sync, server update, location tracking),
 * driver names and a trip reset. Each switch flips a preference in AppController, updates its
 * check image and posts or cancels a reminder notification; the auto sync and location switches
 * also restart GreenDriveService. Driver names are kept in shared preferences and in DbHelper and
 * edited through dialogs, with the reset mode routing a name into a trip reset instead. onCreate
 * must assign resetListener before initResetController so the VehicleDataTask gets this activity.
 * Vehicle responses then arrive through onDataReceived, which stores the VIN and UUID found in
 * them.
 */
package com.zalderio.mahindra.xuv500.greendriveactivities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.adapters.DriverNameAdapter;
import com.zalderio.mahindra.xuv500.database.DbHelper;
import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;
import com.zalderio.mahindra.xuv500.greendreiveutils.DeviceUtils;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.greendriveapp.BaseActivity;
import com.zalderio.mahindra.xuv500.greendriveservice.GreenDriveService;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask.ResponseListener;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

public class SettingsActivity extends BaseActivity implements OnClickListener, ResponseListener {
	private PopupWindow menuPopup;
	private ImageView homeButton, menuButton, autoSyncCheck, serverUpdateCheck, locationCheck;
	private ALog toaster;
	private DbHelper driverStore;
	/**
	 * When true, a saved name becomes the reset driver name and schedules a trip reset instead of
	 * adding a driver; showChangeDriverDialog sets it back to false on every opening.
	 */
	private boolean resetMode = false;
	private TextView driverNameView;
	/**
	 * Kept as fields so onDestroy can dismiss whichever of these dialogs is still showing.
	 */
	private Dialog locationDialog, changeDriverDialog, driverListDialog;
	/**
	 * Set when the user leaves for system settings from the location dialog; onResume reads it
	 * once and clears it.
	 */
	private boolean awaitingLocationEnable = false;
	RelativeLayout resetLayout;
	private ResponseListener resetListener;
	/**
	 * Receives the reset flag chosen in the reset dialog; it is rebuilt by initResetController.
	 */
	private VehicleDataTask resetController;
	private Intent resetIntent = new Intent("com.mahindra.greendrive.action.ACTION_RESET_REQUEST");

	/**
	 * initializes views and sets listeners
	 */
	private void initViews() {
		homeButton = (ImageView) findViewById(R.id.imgHome);
		menuButton = (ImageView) findViewById(R.id.imgMenu);
		RelativeLayout autoSyncLayout = (RelativeLayout) findViewById(R.id.layoutAutoSync);
		RelativeLayout serverUpdateLayout = (RelativeLayout) findViewById(R.id.layoutServerUpdate);
		RelativeLayout locationLayout = (RelativeLayout) findViewById(R.id.layoutLocationTracking);
		RelativeLayout changeDriverLayout = (RelativeLayout) findViewById(R.id.layoutChangeDriver);
		resetLayout = (RelativeLayout) findViewById(R.id.resetlay);
		resetLayout.setOnClickListener(this);
		autoSyncCheck = (ImageView) findViewById(R.id.imgAutoSyncCheck);
		serverUpdateCheck = (ImageView) findViewById(R.id.imgServerUpdateCheck);
		locationCheck = (ImageView) findViewById(R.id.imgLocationTrackingCheck);
		driverNameView = (TextView) findViewById(R.id.txtDriverNames);

		homeButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		autoSyncLayout.setOnClickListener(this);
		serverUpdateLayout.setOnClickListener(this);
		locationLayout.setOnClickListener(this);
		changeDriverLayout.setOnClickListener(this);
		driverNameView.setOnClickListener(this);

		toaster = new ALog(this);
		driverStore = DbHelper.getInstance();
		menuPopup = new PopupWindow(this);

		// Each check image starts from the stored preference, so the screen matches the values the
		// toggle methods last wrote.
		if (AppController.getPrefBoolean("prefAutoSync")) {
			autoSyncCheck.setImageResource(R.drawable.ic_check);
		} else {
			autoSyncCheck.setImageResource(R.drawable.ic_uncheck);
		}

		if (AppController.getPrefBoolean("prefServerUpdate")) {
			serverUpdateCheck.setImageResource(R.drawable.ic_check);
		} else {
			serverUpdateCheck.setImageResource(R.drawable.ic_uncheck);
		}

		if (AppController.getPrefBoolean("prefLocationTracking")) {
			locationCheck.setImageResource(R.drawable.ic_check);
		} else {
			locationCheck.setImageResource(R.drawable.ic_uncheck);
		}
	}

	/**
	 * show the resetpopup alert
	 */
	private void showResetDialog() {
		// OK sets the reset flag on resetController, disables the reset row and schedules its
		// re-enabling; Cancel clears the flag.
		final Dialog dialog = AppController.getApplication().createDialog(this, R.layout.resetalert, dialogWidth,
				true);
		Button ok = (Button) dialog.findViewById(R.id.ok);
		Button cancel = (Button) dialog.findViewById(R.id.cancel);
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.ok:
					resetController.setResetFlag(true);
					resetLayout.setEnabled(false);
					enableResetAfterDelay();
					break;
				case R.id.cancel:
					resetController.setResetFlag(false);
					break;
				// A click from any other view returns before the dismiss below, so the dialog
				// stays open.
				default:
					return;
				}
				dialog.dismiss();
			}

		};
		ok.setOnClickListener(listener);
		cancel.setOnClickListener(listener);
		dialog.show();
	}

	/**
	 * Re-enables the reset button after a delay of 10 seconds
	 */
	private void enableResetAfterDelay() {

		// The Handler binds to the looper of the calling thread, which is the UI thread here
		// because the call comes from a click; 10000 ms is 10 seconds, after which the reset row
		// accepts clicks again.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				resetLayout.setEnabled(true);
			}
		}, 10000);
	}

	/**
	 * Toggles Auto Sync settings
	 */
	private void toggleAutoSync() {
		if (AppController.getPrefBoolean("prefAutoSync")) {
			autoSyncCheck.setImageResource(R.drawable.ic_uncheck);
			AppController.setPrefBoolean("prefAutoSync", false);

			// Notification id 4371 is the same id cancelled in the else branch, so turning sync
			// back on removes the reminder posted when it was turned off.
			final Intent notificationIntent = new Intent("com.mahindra.greendrive.SettingActivity");
			DeviceUtils.showNotification(
					AppController.getAppContext(),
					4371,
					getString(R.string.notification_to_enable_synchronization),
					notificationIntent);
		} else {
			autoSyncCheck.setImageResource(R.drawable.ic_check);
			AppController.setPrefBoolean("prefAutoSync", true);
			DeviceUtils.cancelNotification(4371);
		}
		// Runs after either branch so the service restarts with the new sync setting.
		restartGreenDriveService();
	}

	/**
	 * Toggles Server Update settings
	 */
	private void toggleServerUpdate() {
		if (AppController.getPrefBoolean("prefServerUpdate")) {
			serverUpdateCheck.setImageResource(R.drawable.ic_uncheck);
			AppController.setPrefBoolean("prefServerUpdate", false);

			final Intent notificationIntent = new Intent("com.mahindra.greendrive.SettingActivity");
			DeviceUtils.showNotification(
					AppController.getAppContext(),
					4372,
					getString(R.string.notification_to_enable_server_update),
					notificationIntent);
		} else {
			serverUpdateCheck.setImageResource(R.drawable.ic_check);
			AppController.setPrefBoolean("prefServerUpdate", true);
			DeviceUtils.cancelNotification(4372);
		}
	}

	/**
	 * Toggles location tracking
	 */
	private void toggleLocationTracking() {
		if (AppController.getPrefBoolean("prefLocationTracking")) {
			locationCheck.setImageResource(R.drawable.ic_uncheck);
			AppController.setPrefBoolean("prefLocationTracking", false);

			final Intent notificationIntent = new Intent("com.mahindra.greendrive.SettingActivity");
			DeviceUtils.showNotification(
					AppController.getAppContext(),
					4373,
					getString(R.string.notification_to_enable_location_tracking),
					notificationIntent);
		} else {
			// Tracking is switched on only when location and network are both available; otherwise
			// the preference stays false and the dialog offers to open system settings, whose
			// result onResume picks up.
			if (isLocationEnabled(AppController.getAppContext()) && isNetworkAvailable(AppController.getAppContext())) {
				locationCheck.setImageResource(R.drawable.ic_check);
				AppController.setPrefBoolean("prefLocationTracking", true);
				DeviceUtils.cancelNotification(4373);
			} else {
				showLocationDialog();
			}
		}
		// Runs even when the dialog was shown and nothing changed.
		restartGreenDriveService();
	}

	/**
	 * Opens the change driver alert when change driver is clicked
	 */
	private void openChangeDriver() {
		showChangeDriverDialog();
	}

	/**
	 * Shows the current driver name and the number of further drivers
	 */
	private void refreshDriverNameLabel() {
		// A reset driver name takes precedence and is shown alone. Otherwise, with two stored
		// drivers, the label reads the default name followed by the "and" string, then "2", then
		// the "more" string.
		if (!TextUtils.isEmpty(AppController.getPrefString("prefResetDriverName"))) {
			driverNameView.setText(AppController.getPrefString("prefResetDriverName"));
		} else {
			int count = driverStore.getDriverCount();
			if (count > 0) {
				driverNameView.setText(AppController.getPrefString("prefDefaultDriverName")
						+ getString(R.string.and) + count
						+ getString(R.string.more));
			} else {
				driverNameView.setText(AppController.getPrefString("prefDefaultDriverName"));
			}
		}
	}

	/**
	 * Enable Location Dialog for settings
	 */
	private void showLocationDialog() {
		locationDialog = AppController.getApplication().createDialog(this, R.layout.dialog_enable_location_tracking,
				dialogWidth, false);
		TextView messageView = (TextView) locationDialog.findViewById(R.id.txtMessage);
		TextView okView = (TextView) locationDialog.findViewById(R.id.txtOk);
		TextView cancelView = (TextView) locationDialog.findViewById(R.id.txtCancel);
		messageView.setText(getString(R.string.message_to_enable_location_mobile_data));

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.txtOk:
					locationDialog.dismiss();
					// The flag is set before leaving, so onResume can tell this return apart from
					// any other resume.
					awaitingLocationEnable = true;
					// Opens the general system settings screen, not a location-specific one.
					startActivity(new Intent(Settings.ACTION_SETTINGS));
					break;
				case R.id.txtCancel:
					locationDialog.dismiss();
					break;
				}
			}
		};
		okView.setOnClickListener(listener);
		cancelView.setOnClickListener(listener);
		locationDialog.show();
	}

	/**
	 * Cancels the change driver dialog on clicking cancel button
	 */
	private void dismissChangeDriver() {
		// The dialog can only be closed once an initial driver name exists, so the first name
		// cannot be skipped.
		if (!TextUtils.isEmpty(AppController.getPrefString("prefInitialDriverName"))) {
			changeDriverDialog.dismiss();
		} else {
			toaster.showInfoToast(getString(R.string.toast_please_enter_default_driver));
		}
		// The label is refreshed whether or not the dialog closed.
		refreshDriverNameLabel();
	}

	/**
	 * Displays a dialog to change or reset the driver name
	 */
	private void showChangeDriverDialog() {
		resetMode = false;
		changeDriverDialog = AppController.getApplication().createDialog(this, R.layout.dialog_change_driver,
				dialogWidth, true);
		final EditText driverNameInput = (EditText) changeDriverDialog.findViewById(R.id.txtDriverName);
		final TextView resetText = (TextView) changeDriverDialog.findViewById(R.id.txtReset);
		TextView okView = (TextView) changeDriverDialog.findViewById(R.id.txtOk);
		TextView cancelView = (TextView) changeDriverDialog.findViewById(R.id.txtCancel);

		// With no initial driver yet, the title asks for the first name and the reset option is
		// hidden.
		if (TextUtils.isEmpty(AppController.getPrefString("prefInitialDriverName"))) {
			TextView titleView = (TextView) changeDriverDialog.findViewById(R.id.txtDialogTitle);
			titleView.setText(getString(R.string.please_enter_initial_driver_name));
			resetText.setVisibility(View.INVISIBLE);
		}

		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.txtReset:
					toggleResetCheck(resetText);
					break;
				case R.id.txtOk:
					String driverName = driverNameInput.getText().toString().trim();
					saveDriverName(driverName);
					break;
				case R.id.txtCancel:
					dismissChangeDriver();
					break;
				}

			}

		};
		// The reset option gets no listener while there is no initial name, so resetMode cannot be
		// switched on for the first entry.
		if (!TextUtils.isEmpty(AppController.getPrefString("prefInitialDriverName"))) {
			resetText.setOnClickListener(listener);
		}
		okView.setOnClickListener(listener);
		cancelView.setOnClickListener(listener);
		// Keeps the keyboard visible while the name field is shown.
		changeDriverDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		changeDriverDialog.show();
	}

	/**
	 * Toggles the reset check mark and the reset mode
	 * 
	 * @param textView TextView whose check mark is switched
	 */
	private void toggleResetCheck(TextView textView) {
		if (resetMode) {
			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_uncheck_popup, 0);
			resetMode = false;
		} else {
			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_popup, 0);
			resetMode = true;
		}
	}

	/**
	 * Saves entered name of driver into database and shared preferences
	 * 
	 * @param driverName Entered name of driver
	 */
	private void saveDriverName(String driverName) {
		// Checks run in order: empty, then characters, then reset mode, then duplicates. A name
		// with a digit, such as "Driver 2", fails the letters-and-spaces pattern.
		if (TextUtils.isEmpty(driverName)) {
			toaster.showErrorToast(getString(R.string.toast_empty_driver_name));
		} else if (!driverName.matches("[a-zA-Z ]+")) {
			toaster.showErrorToast(getString(R.string.toast_invalid_name));
		} else if (resetMode) {
			AppController.setPrefString("prefResetDriverName", driverName);
			AppController.setPrefBoolean("prefTripResetExecuted", false);
			toaster.showShortInfoBar(getString(R.string.toast_driver_name_changed));
			changeDriverDialog.dismiss();
			GreenDriveService.scheduleResetTrip();
		} else if (driverStore.containsDriverName(driverName)
				|| AppController.getPrefString("prefDefaultDriverName").equalsIgnoreCase(driverName)) {
			toaster.showErrorToast(getString(R.string.toast_driver_name_exist));
		} else {
			// The very first name fills both the initial and the default driver preferences
			// instead of going to the database.
			if (TextUtils.isEmpty(AppController.getPrefString("prefInitialDriverName"))) {
				AppController.setPrefString("prefInitialDriverName", driverName);
				AppController.setPrefString("prefDefaultDriverName", driverName);
				toaster.showShortInfoBar(getString(R.string.toast_driver_name_changed));
			} else if (driverStore.saveDriverName(driverName)) {
				toaster.showShortInfoBar(getString(R.string.toast_driver_name_changed));
			}
			// The dialog closes even when the database save returns false; only the info bar is
			// skipped.
			changeDriverDialog.dismiss();
		}
		refreshDriverNameLabel();
	}

	/**
	 * Binary to text converter
	 * 
	 * @param bits TO decode
	 */
	private String binaryToText(String bits) {
		// An empty input returns null. Otherwise the input is read in 8-character groups and must
		// be a multiple of 8 long, or substring throws.
		if (bits.length() > 0) {
			String[] tempstrings = new String[bits.length() / (8)];
			String text = "";
			int j = 0;
			for (int i = 0; i < bits.length(); i += 8) {
				// Byte.parseByte with radix 2 only accepts values up to 127, so a group starting
				// with 1 throws NumberFormatException.
				tempstrings[j] = VehicleHelper.toHexByte(Byte.parseByte(bits.substring(i, i + 8), 2));
				// Only a hex string starting with "0" adds to the result, and then only its second
				// character.
				if (tempstrings[j].startsWith("0")) {
					tempstrings[j] = tempstrings[j].substring(1, 2);

					text += tempstrings[j];
				}
				j++;
			}
			return text;
		}
		return null;

	}

	/**
	 * Method to convert Byte values to binary values
	 * 
	 * @param bytes byte values to convert
	 */
	public static String bytesToBinary(byte[] bytes) {
		String actualbinary = "";
		for (int i = 0; i < bytes.length; i++) {
			// Adding 0 to the byte and then "" gives its decimal text, which parseInt turns back
			// into the same int.
			String value = 0 + bytes[i] + "";
			value = (Integer.toBinaryString(Integer.parseInt(value)));
			// Padding goes to 4 digits, not 8. For example, byte 5 gives "101" and then "0101",
			// while byte 21 gives "10101" unchanged. A negative byte gives the 32-digit
			// two's-complement form.
			if (value.length() < 4) {
				int addzeros = 4 - value.length();
				for (int k = 0; k < addzeros; k++) {
					value = 0 + value;
				}
			}
			actualbinary += value;
		}

		String tempstrings[] = new String[actualbinary.length() / 8];
		int k = 0;
		for (int i = 0; i < actualbinary.length(); i += 8) {
			tempstrings[k] = actualbinary.substring(i, i + 8);
			k++;
		}
		// The result is the concatenation of the per-byte strings, so its length depends on each
		// byte's value.
		return actualbinary;
	}

	/**
	 * Displays the list of drivers in a list
	 */
	private void showDriverNameList() {
		driverListDialog = AppController.getApplication().createDialog(this,
				R.layout.dialog_driver_name_list, dialogWidth, true);
		ListView driverNameList = (ListView) driverListDialog.findViewById(R.id.driverNameList);
		DriverNameAdapter adapter;
		// A reset driver name is listed alone; otherwise the default name is at index 0 and the
		// database names follow.
		if (!TextUtils.isEmpty(AppController.getPrefString("prefResetDriverName"))) {
			String[] driverNames = { AppController.getPrefString("prefResetDriverName") };
			adapter = new DriverNameAdapter(this, driverNames);
		} else {
			// The array has one slot per counted driver plus one for the default; with 2 drivers
			// it becomes [default, first, second].
			String[] driverNames = new String[DbHelper.getInstance().getDriverCount() + 1];
			driverNames[0] = AppController.getPrefString("prefDefaultDriverName");
			String[] tempNames = DbHelper.getInstance().getDriverNames();
			for (int i = 1; i <= tempNames.length; i++) {
				driverNames[i] = tempNames[i - 1];
			}
			adapter = new DriverNameAdapter(this, driverNames);
		}
		driverNameList.setAdapter(adapter);
		driverListDialog.show();
	}

	/**
	 * Restarts Green Drive Service on settings change
	 */
	private void restartGreenDriveService() {
		stopService(new Intent(AppController.getAppContext(), GreenDriveService.class));
		// The flag is written between stop and start so it is already set when the service starts
		// again.
		AppController.setPrefBoolean("prefAvoidInitialNotification", true);
		startService(new Intent(AppController.getAppContext(), GreenDriveService.class));
	}

	/**
	 * Creates the task that exchanges data with the connected vehicle
	 */
	private void initResetController() {
		// Both branches build a new task, so each call replaces any earlier one. It takes the
		// connected thread that BluetoothConnectionManager holds at this moment, plus
		// resetListener, which must already be set.
		resetController = resetController == null
				? new VehicleDataTask(BluetoothConnectionManager.connectedThread, resetListener, this)
				: new VehicleDataTask(BluetoothConnectionManager.connectedThread, resetListener, this);
	}

	private void onResetClicked() {
		// Reset is only offered while prefIsTripOngoing is true; otherwise an info bar explains
		// there is no ongoing trip.
		if (!AppController.getPrefBoolean("prefIsTripOngoing")) {
			toaster.showLongInfoBar(getString(R.string.toast_no_ongoing_trip));
		} else {
			showResetDialog();
		}
	}

	/**
	 * Parses a vehicle response and stores the VIN and UUID it contains
	 */
	@Override
	public void onDataReceived(final byte[] data) {
		// The parsing runs on the UI thread because it writes preferences through this activity
		// and reads its resources.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (data.length > 0) {
						String bits = bytesToBinary(data);
						String[] tempstrings = new String[bits.length() / (8)];
						int j = 0;
						for (int i = 0; i < bits.length(); i += 8) {
							tempstrings[j] = bits.substring(i, i + 8);
							j++;
						}
						// Only a response whose bit string is exactly 384 characters long, and
						// whose first 8 characters match the R.string.five resource, is parsed.
						if (bits.length() == 384) {
							if (bits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.five))) {

								// Characters 32 to 191 (20 groups of 8) form the UUID, decoded
								// with the local binaryToText. Characters 248 to 383 (17 groups)
								// form the VIN, decoded with VehicleHelper.binaryToText.
								String uuidBits = bits.substring(32, 192);
								String vinBits = bits.substring(248, 384);
								String uuid = binaryToText(uuidBits);
								String vin = VehicleHelper.binaryToText(vinBits);
								VehicleHelper.getPreference(SettingsActivity.this, "echasis", null);
								if (!vin.isEmpty()) {
									// Only the last 8 characters of the VIN are stored under
									// echasis. A non-empty VIN shorter than 8 characters makes
									// substring throw, and the catch then skips the vinvalues and
									// uuid writes.
									VehicleHelper.putPreference(SettingsActivity.this, "echasis",
											vin.substring(vin.length() - 8, vin.length()));
								}
								AppController.setPrefString("vinvalues", vin);
								VehicleHelper.putPreference(SettingsActivity.this, "uuid", uuid);
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		// VehicleHelper.throttle is called before every click is dispatched.
		VehicleHelper.throttle();
		switch (view.getId()) {
		case R.id.imgHome:
			AppController.openHomeActivity(SettingsActivity.this);
			break;
		case R.id.imgMenu:
			// The popup returned by toggleOptionsPopup replaces the field, so the next toggle and
			// onDestroy act on the current instance.
			menuPopup = AppController.getApplication().toggleOptionsPopup(this, menuPopup,menuButton, toaster,true);
			break;
		case R.id.layoutAutoSync:
			toggleAutoSync();
			break;
		case R.id.layoutServerUpdate:
			toggleServerUpdate();
			break;
		case R.id.layoutLocationTracking:
			toggleLocationTracking();
			break;
		case R.id.layoutChangeDriver:
			openChangeDriver();
			break;
		case R.id.txtDriverNames:
			showDriverNameList();
			break;
		case R.id.resetlay:
			onResetClicked();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// Must come before initResetController, which passes resetListener into the new
		// VehicleDataTask.
		resetListener = this;
		initResetController();
		// Runs after setContentView because it looks up views in that layout.
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// menuPopup is created in initViews, so it is non-null here; the dialogs may never have
		// been created and are null-checked.
		if (menuPopup.isShowing()) {
			menuPopup.dismiss();
		}
		if (locationDialog != null && locationDialog.isShowing()) {
			locationDialog.dismiss();
		}
		if (changeDriverDialog != null && changeDriverDialog.isShowing()) {
			changeDriverDialog.dismiss();
		}
		if (driverListDialog != null && driverListDialog.isShowing()) {
			driverListDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides any toast or info bar still shown by the toaster when the screen leaves the
		// foreground.
		if (toaster != null) {
			toaster.hide();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume because names may have changed while away, for example through
		// the change-driver dialog.
		refreshDriverNameLabel();
		if (awaitingLocationEnable) {
			// Repeats the availability check from toggleLocationTracking once the user returns
			// from system settings; if either is still off, the preference stays false.
			if (isLocationEnabled(AppController.getAppContext()) && isNetworkAvailable(AppController.getAppContext())) {
				locationCheck.setImageResource(R.drawable.ic_check);
				AppController.setPrefBoolean("prefLocationTracking", true);
				DeviceUtils.cancelNotification(4373);
			}
			// The flag is cleared and the service restarted whether or not tracking was enabled.
			awaitingLocationEnable = false;
			restartGreenDriveService();
		}

	}

}
