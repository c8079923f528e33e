/*
 * Turns messages from a paired wearable into actions on the phone. onMessageReceived routes each
 * message by its path: it opens a screen, forwards the data to the matching screen by broadcast,
 * or builds a byte command and sends it to the vehicle through VehicleHelper. The watch is sent
 * the vehicle connection state as each message arrives, and again whenever a peer connects or
 * disconnects. Screen changes read the "foreground_activity" preference. If the target is already
 * in front it gets a recreate or data broadcast; otherwise a "finish_activity" broadcast goes out
 * and the target is started, with any data following 1000 ms later. When the app isn't in the
 * foreground, HomeActivity opens instead.
 */
package com.zalderio.mahindra.xuv500.listeners;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.AudioControl;
import com.zalderio.mahindra.xuv500.activities.CarFinderNew;
import com.zalderio.mahindra.xuv500.activities.ClimateControl;
import com.zalderio.mahindra.xuv500.activities.DoorOpenWarnings;
import com.zalderio.mahindra.xuv500.activities.EcallActivity;
import com.zalderio.mahindra.xuv500.activities.FuelLevelStatistics;
import com.zalderio.mahindra.xuv500.activities.HomeActivity;
import com.zalderio.mahindra.xuv500.activities.TirePressure;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.List;

public class WearMessageListener extends WearableListenerService {

	/**
	 * Builds a four-field frame for the volume command from the fixed header values 21, 0 and 1,
	 * each passed through padBinary, plus a body type taken from the payload. A non-numeric
	 * payload, or a number outside -128..127, throws while parsing; the catch logs it and nothing
	 * is sent.
	 */
	private void sendCommand(String payload) {
		try {
			int bodyType = Integer.parseInt(payload);
			String binaryStringToSend = "" + bodyType;
			byte bodyTypeToSend = Byte.parseByte(binaryStringToSend);
			byte payloadlentoSend = (byte) Integer
					.parseInt(VehicleHelper.padBinary(21), 2);
			byte rangetoSend = (byte) Integer
					.parseInt(VehicleHelper.padBinary(0), 2);
			byte subBodyToSend = (byte) Integer
					.parseInt(VehicleHelper.padBinary(1), 2);
			// Adds the length byte to the other three fields, each read back from its padBinary
			// string in base 2.
			String checksumBits = VehicleHelper.padBinary(payloadlentoSend
					+ Integer.parseInt(
							VehicleHelper.padBinary(rangetoSend), 2)
					+ Integer.parseInt(
							VehicleHelper.padBinary(subBodyToSend), 2)
					+ Integer.parseInt(
							VehicleHelper.padBinary(bodyTypeToSend), 2));

			// Frame order is length, checksum, sub-body, then body type.
			String binaryToSend = VehicleHelper.padBinary(payloadlentoSend)
					+ checksumBits
					+ VehicleHelper.padBinary(subBodyToSend)
					+ VehicleHelper.padBinary(bodyTypeToSend);

			byte[] cmdToSend = VehicleHelper.binaryToBytes(binaryToSend);

			// binaryToBytes may yield null, in which case no request goes out.
			if (cmdToSend != null) {
				VehicleHelper.sendRequest(cmdToSend, getApplicationContext());
			}

		} catch (Exception e) {
			AppLogger.logError(e.getMessage());
		}
	}

	/**
	 * Reports connected only when the manager's state and AppState.bluetoothConnected agree, and
	 * replies on the connection validation path every time it is called.
	 */
	private void sendConnectionValidation() {
		String message;
		// "100" when the vehicle is connected, "400" otherwise
		if ((BluetoothConnectionManager.getInstance().getState() == 3)
				&& AppState.bluetoothConnected) {
			message = "100";

		} else {
			message = "400";
		}
		byte[] response = message.getBytes();
		AppController.getAppInstance().sendPayloadToWear(
				"/xuv_500_wear_connection_validation", response);
	}

	/**
	 * @param event
	 *            CALL THIS WHEN CALL FROM WATCH
	 */
	private void handleEmergencyCall(final MessageEvent event) {
		// Only the emergency path is handled. Any other path, including unknown ones routed here
		// by the default case of onMessageReceived, returns without action. Exceptions are logged,
		// not rethrown.
		try {
			switch (event.getPath()) {
			case "/xuv_500_wear_emergency_call_sms":
				// With the emergency screen in front the data is forwarded at once; otherwise
				// other screens are told to finish, EcallActivity starts, and the same data is
				// broadcast 1000 ms later.
				if (AppController.getPrefString(
						"foreground_activity").equals(
						"emergency_assist_activity")) {
					Intent intent = new Intent(
							"/xuv_500_wear_emergency_call_sms");
					String message = new String(event.getData());
					intent.putExtra("emergency_call_action",
							message);
					sendBroadcast(intent);
				} else {
					finishActivities();
					Intent intent = new Intent(this,
							EcallActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					// event is final so the delayed runnable can decode the same data again when
					// it fires.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent(
									"/xuv_500_wear_emergency_call_sms");
							String message = new String(event.getData());
							intent.putExtra(
									"emergency_call_action",
									message);
							sendBroadcast(intent);
						}
					}, 1000);
				}
				return;
			default:
				return;
			}
		} catch (final Exception exc) {
			AppLogger.logError(exc.getMessage());
		}
	}

	/**
	 * Screens "6" and "4" open without a connection check. Every other id needs the vehicle
	 * connected; without it a toast is shown and nothing opens. A screen already in front gets its
	 * recreate broadcast instead of a new start.
	 */
	private void openScreen(String screenId) {
		Intent newClickIntent = null;
		Intent intent = null;
		if (screenId.equals("6")) {
			if (AppController.getPrefString(
					"foreground_activity").equals(
					"fuel_statistics_activity")) {
				newClickIntent = new Intent("recreate_fuel_activity");
				sendBroadcast(newClickIntent);
				return;
			}
			intent = new Intent(this,
					FuelLevelStatistics.class);
		} else if (screenId.equals("4")) {
			if (AppController.getPrefString(
					"foreground_activity").equals(
					"location_service_activity")) {
				newClickIntent = new Intent("recreate_location_activity");
				sendBroadcast(newClickIntent);
				return;
			}
			intent = new Intent(this, CarFinderNew.class);
		} else {
			if (!((BluetoothConnectionManager.getInstance().getState() == 3) && AppState.bluetoothConnected)) {
				AppLogger.showToast(this, getString(R.string.connectwithscorpio));
				return;
			}
			 // Other screens are told to close only for connection-gated screens that are not
			 // already in front, and only after the connection check passes.
			switch (screenId) {
			case "1":
				if (AppController.getPrefString(
						"foreground_activity").equals(
						"audio_control_activity")) {
					newClickIntent = new Intent("recreate_audio_activity");
					sendBroadcast(newClickIntent);
					return;
				}
				intent = new Intent(this, AudioControl.class);
				break;
			case "2":
				if (AppController.getPrefString(
						"foreground_activity").equals(
						"climate_control_activity")) {
					newClickIntent = new Intent("recreate_climate_activity");
					sendBroadcast(newClickIntent);
					return;
				}
				intent = new Intent(this,
						ClimateControl.class);
				break;
			case "3":
				if (AppController.getPrefString(
						"foreground_activity").equals(
						"emergency_assist_activity")) {
					newClickIntent = new Intent("recreate_ecall_activity");
					sendBroadcast(newClickIntent);
					return;
				}
				intent = new Intent(this, EcallActivity.class);
				break;
			default:
				// Ids other than 1, 2 and 3 go to openWarningScreen, which starts its own
				// activity.
				openWarningScreen(screenId);
				return;
			}
			finishActivities();
		}

		// Every path that reaches here has set intent. NEW_TASK is required to start an activity
		// from a service context, and CLEAR_TOP closes activities above an existing instance of
		// the target.
		startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

	}

	/**
	 * Maps the watch message to a climate command. "0" and "1" use range 0, "2" and "3" range 6,
	 * "4" and "5" range 8, and the odd value of each pair sets the state field to 1. The frame is
	 * 36, checksum, sub-body 2, range and state, each as eight binary digits.
	 */
	private void handleClimateAction(MessageEvent event) {
		String message = new String(event.getData());
		switch (message) {
		case "1":
			String bodyBinary = toPaddedBinary(36);
			int bodyType = 0;
			String subBodyBinary = toPaddedBinary(2);
			String rangeBinary = toPaddedBinary(0);
			String stateBinary = "00000001";
			// Sums the fields; the body-type term parses "00000000" as decimal and adds 0. For
			// "1": 36 + 0 + 2 + 0 + 1 = 39, so the frame is 00100100 00100111 00000010 00000000
			// 00000001.
			int checksum = Integer.parseInt(bodyBinary, 2)
					+ Integer.parseInt(toPaddedBinary(bodyType))
					+ Integer.parseInt(subBodyBinary, 2)
					+ Integer.parseInt(rangeBinary, 2)
					+ Integer.parseInt(stateBinary, 2);
			String checksumBits = toPaddedBinary(checksum);
			String binary = toPaddedBinary(36);
			binary += checksumBits;
			binary += toPaddedBinary(2) + toPaddedBinary(0) + toPaddedBinary(1);
			byte[] command = VehicleHelper.binaryToBytes(binary);
			if (command != null) {
				VehicleHelper.sendRequest(command,
						getApplicationContext());
			}

			break;
		case "0":

			bodyBinary = toPaddedBinary(36);
			bodyType = 0;
			subBodyBinary = toPaddedBinary(2);
			rangeBinary = toPaddedBinary(0);
			stateBinary = "00000000";
			checksum = Integer.parseInt(bodyBinary, 2)
					+ Integer.parseInt(toPaddedBinary(bodyType))
					+ Integer.parseInt(subBodyBinary, 2)
					+ Integer.parseInt(rangeBinary, 2)
					+ Integer.parseInt(stateBinary, 2);
			checksumBits = toPaddedBinary(checksum);
			binary = toPaddedBinary(36);
			binary += checksumBits;
			binary += toPaddedBinary(2) + toPaddedBinary(0) + toPaddedBinary(0);
			command = VehicleHelper.binaryToBytes(binary);
			if (command != null) {
				VehicleHelper.sendRequest(command,
						getApplicationContext());
			}

			break;
		case "3":
			bodyBinary = toPaddedBinary(36);
			bodyType = 0;
			subBodyBinary = toPaddedBinary(2);
			rangeBinary = toPaddedBinary(6);
			stateBinary = "00000001";
			checksum = Integer.parseInt(bodyBinary, 2)
					+ Integer.parseInt(toPaddedBinary(bodyType))
					+ Integer.parseInt(subBodyBinary, 2)
					+ Integer.parseInt(rangeBinary, 2)
					+ Integer.parseInt(stateBinary, 2);
			checksumBits = toPaddedBinary(checksum);
			// Keeps only the low eight bits should the sum exceed 255; for "3" the sum is 36 + 2 +
			// 6 + 1 = 45.
			if (checksumBits.length() > 8) {
				checksumBits = checksumBits.substring(checksumBits.length() - 8,
						checksumBits.length());
			}
			binary = toPaddedBinary(36);
			binary += checksumBits;
			binary += toPaddedBinary(2) + toPaddedBinary(6) + toPaddedBinary(1);
			command = VehicleHelper.binaryToBytes(binary);
			if (command != null) {
				VehicleHelper.sendRequest(command,
						getApplicationContext());
			}

			break;
		case "2":
			bodyBinary = toPaddedBinary(36);
			bodyType = 0;
			subBodyBinary = toPaddedBinary(2);
			rangeBinary = toPaddedBinary(6);
			stateBinary = "00000000";
			checksum = Integer.parseInt(bodyBinary, 2)
					+ Integer.parseInt(toPaddedBinary(bodyType))
					+ Integer.parseInt(subBodyBinary, 2)
					+ Integer.parseInt(rangeBinary, 2)
					+ Integer.parseInt(stateBinary, 2);
			checksumBits = toPaddedBinary(checksum);
			if (checksumBits.length() > 8) {
				checksumBits = checksumBits.substring(checksumBits.length() - 8,
						checksumBits.length());
			}
			binary = toPaddedBinary(36);
			binary += checksumBits;
			binary += toPaddedBinary(2) + toPaddedBinary(6) + toPaddedBinary(0);
			command = VehicleHelper.binaryToBytes(binary);
			if (command != null) {
				VehicleHelper.sendRequest(command,
						getApplicationContext());
			}

			break;
		case "5":
			bodyBinary = toPaddedBinary(36);
			bodyType = 0;
			subBodyBinary = toPaddedBinary(2);
			rangeBinary = toPaddedBinary(8);
			stateBinary = "00000001";
			checksum = Integer.parseInt(bodyBinary, 2)
					+ Integer.parseInt(toPaddedBinary(bodyType))
					+ Integer.parseInt(subBodyBinary, 2)
					+ Integer.parseInt(rangeBinary, 2)
					+ Integer.parseInt(stateBinary, 2);
			checksumBits = toPaddedBinary(checksum);
			binary = toPaddedBinary(36);
			binary += checksumBits;
			binary += toPaddedBinary(2) + toPaddedBinary(8) + toPaddedBinary(1);
			command = VehicleHelper.binaryToBytes(binary);
			if (command != null) {
				VehicleHelper.sendRequest(command,
						getApplicationContext());
			}
			break;

		case "4":
			bodyBinary = toPaddedBinary(36);
			bodyType = 0;
			subBodyBinary = toPaddedBinary(2);
			rangeBinary = toPaddedBinary(8);
			stateBinary = "00000000";
			checksum = Integer.parseInt(bodyBinary, 2)
					+ Integer.parseInt(toPaddedBinary(bodyType))
					+ Integer.parseInt(subBodyBinary, 2)
					+ Integer.parseInt(rangeBinary, 2)
					+ Integer.parseInt(stateBinary, 2);
			checksumBits = toPaddedBinary(checksum);
			binary = toPaddedBinary(36);
			binary += checksumBits;
			binary += toPaddedBinary(2) + toPaddedBinary(8) + toPaddedBinary(0);
			command = VehicleHelper.binaryToBytes(binary);
			if (command != null) {
				VehicleHelper.sendRequest(command,
						getApplicationContext());
			}
			break;
		}
		// Runs for every message, even one that matches no case: the finish broadcast goes out and
		// ClimateControl opens 1000 ms later.
		finishActivities();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(WearMessageListener.this,
						ClimateControl.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}, 1000);

	}

	/**
	 * Handles ids "5" and "7" only; any other id returns without opening anything. The connection
	 * check has already passed in openScreen.
	 */
	private void openWarningScreen(String screenId) {
		Intent intent;
		Intent newClickIntent = null;
		switch (screenId) {
		case "5":
			if (AppController.getPrefString(
					"foreground_activity").equals(
					"tire_pressure_activity")) {
				newClickIntent = new Intent("recreate_tire_activity");
				sendBroadcast(newClickIntent);
				return;
			}
			intent = new Intent(this, TirePressure.class);
			break;
		case "7":
			if (AppController.getPrefString(
					"foreground_activity").equals(
					"door_open_activity")) {
				newClickIntent = new Intent("recreate_door_activity");
				sendBroadcast(newClickIntent);
				return;
			}
			intent = new Intent(this, DoorOpenWarnings.class);
			break;
		default:
			return;
		}
		finishActivities();
		startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * True only when a process named exactly as the package has foreground importance; a null
	 * process list counts as background.
	 */
	private boolean isAppInForeground() {
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager
				.getRunningAppProcesses();

		if (runningAppProcesses == null) {
			return false;
		}

		final String packageName = getPackageName();
		for (final ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
			if ((appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
					&& appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	private void finishActivities() {
		Intent intent = new Intent("finish_activity");
		sendBroadcast(intent);
	}

	/**
	 * Left-pads to eight binary digits, so 36 gives 100100, padded to 00100100. Longer results
	 * come back as they are: 300 gives the nine digits 100101100, and negatives give 32.
	 */
	public String toPaddedBinary(int num) {
		String pad = "00000000";
		String binaryString = Integer.toBinaryString(num);
		if (binaryString.length() < 8) {
			int len = pad.length() - binaryString.length();
			binaryString = "";
			for (int i = 0; i < len; i++) {
				binaryString += "0";
			}
			binaryString += Integer.toBinaryString(num);
		}
		return binaryString;
	}

	@Override
	public void onMessageReceived(final MessageEvent event) {
		String message;
		// The watch gets the connection state before any action is taken.
		sendConnectionValidation();
		// Every foreground case below returns, so the status sent at the end follows only the
		// background branch, which opens HomeActivity and shows the connect toast.
		if (isAppInForeground()) {
			switch (event.getPath()) {
			case "/xuv_500_wear_home_click_control":
				message = new String(event.getData());
				openScreen(message);
				return;
			// Audio data goes straight to the audio screen when it is in front; otherwise that
			// screen is started and the data follows 1000 ms later.
			case "/xuv_500_wear_audio_request_control_data":
				if (AppController.getPrefString(
						"foreground_activity").equals(
						"audio_control_activity")) {
					Intent intent = new Intent(
							"audio_control_data");
					message = new String(event.getData());
					intent.putExtra("audio_control_data",
							message);
					sendBroadcast(intent);
				} else {
					finishActivities();
					Intent newIntent = new Intent(this, AudioControl.class);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(newIntent);
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent(
									"audio_control_data");
							String message = new String(event.getData());
							intent.putExtra(
									"audio_control_data",
									message);
							sendBroadcast(intent);
						}
					}, 1000);

				}
				return;
			// Same pattern as audio, using CarFinderNew and the location_action extra.
			case "/xuv_500_wear_location_actions":
				if (AppController.getPrefString(
						"foreground_activity").equals(
						"location_service_activity")) {
					Intent intent = new Intent(
							"/xuv_500_wear_location_actions");
					message = new String(event.getData());
					intent.putExtra("location_action",
							message);
					sendBroadcast(intent);
				} else {
					finishActivities();
					Intent newIntent = new Intent(this, CarFinderNew.class);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(newIntent);
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent(
									"/xuv_500_wear_location_actions");
							String message = new String(event.getData());
							intent.putExtra(
									"location_action",
									message);
							sendBroadcast(intent);
						}
					}, 1000);
				}
				return;
			case "/xuv_500_wear_climate_actions_control":
				if (AppController.getPrefString(
						"foreground_activity").equals(
						"climate_control_activity")) {
					Intent intent = new Intent(
							"/xuv_500_wear_climate_actions_control");
					message = new String(event.getData());
					intent.putExtra(
							"climate_action",
							message);
					sendBroadcast(intent);
				} else {
					// With the climate screen not in front, the command is built and sent here,
					// and the screen is reopened afterwards.
					handleClimateAction(event);
				}
				return;
			case "/xuv_500_wear_audio_volume_control":
				message = new String(event.getData());
				// The volume payload becomes the body type of the frame built by sendCommand.
				sendCommand(message);
				return;

			default:
				// Any other path, including the emergency one, is passed to handleEmergencyCall.
				handleEmergencyCall(event);
				return;
			}

		} else if (!isAppInForeground()) {
			Intent intent = new Intent(this,
					HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			AppLogger.showToast(this, getString(R.string.connectwithscorpio));
		}
		 sendConnectionValidation();
	}

	/**
	 * Each connect or disconnect of a peer resends the connection state to the watch.
	 */
	@Override
	public void onPeerConnected(Node node) {
		super.onPeerConnected(node);
		sendConnectionValidation();
	}

	@Override
	public void onPeerDisconnected(Node node) {
		super.onPeerDisconnected(node);
		sendConnectionValidation();
	}
}
