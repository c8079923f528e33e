package com.zalderio.mahindra.xuv500.greendrivesocialnw;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;
import com.zalderio.mahindra.xuv500.greendriveactivities.GreenHomeActivity;
import com.zalderio.mahindra.xuv500.greendriveapp.BaseActivity;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONObject;

/**
 * Transparent activity that waits for a share result and, when the caller asked for it, broadcasts
 * a JSON acknowledgement describing whether the post went out.
 */
public class GooglePlusShare extends BaseActivity implements
		DialogInterface.OnCancelListener {

	/**
	 * Acks are broadcast only when this is true; otherwise only logging and the error bar happen.
	 */
	private boolean needToShare = false;

	private String sourceLocation = "";

	private String currentLocation = "";

	/**
	 * One intent is reused for every ack, so each broadcast overwrites its "msg" extra.
	 */
	private Intent ackIntent = new Intent(
			"com.mahindra.greendrive.action.ACTION_SOCIAL_SHARE_REQUEST_ACK");

	/** Request code whose result reports whether the post was shared. */
	private static final int REQUEST_CODE_SHARE = 1;

	/** Id of the dialog shown when Google Play services are not usable. */
	private static final int DIALOG_GET_GOOGLE_PLAY_SERVICES = 1;

	/**
	 * Receive the result from a previous call to
	 * {@link #startActivityForResult(Intent, int)}. This method is invoked on
	 * the main thread before {@link #onResume()}.
	 * <p>
	 * Note: If the provided requestCode is >= 0, then the request was made by
	 * calling {@link #startActivityForResult(Intent, int)} and the result will
	 * be provided here. If the request was made by a call to
	 * {@link Activity#startIntentSenderForResult} then a RESULT_OK result will
	 * simply indicate that the sender has been started and will not indicate
	 * the ultimate result of the call
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		switch (requestCode) {

		case REQUEST_CODE_SHARE:

			if (responseCode == RESULT_OK) {
				ALog.logInfo("***Google Plus***", "The post has been shared");
				if (needToShare) {
					try {
						JSONObject object = new JSONObject();
						JSONObject subObject = new JSONObject();
						// Both locations must differ from "0.0" to send the location payload;
						// otherwise the shorter payload without locations is sent. If either extra
						// was absent, the field is null and equals throws; the catch below logs it
						// and no ack is sent.
						if (!sourceLocation.equals("0.0")
								&& !currentLocation.equals("0.0")) {
							object.put("message_number", "0x00");
							object.put("type", "0x11");
							object.put("featureID", "0x06");
							object.put("functionID", "0x08");
							object.put("length", "0x03");
							// Each location is cut to its first 20 characters; a 25-character
							// value keeps characters 0 to 19.
							subObject
									.put("source_location", sourceLocation
											.length() > 20 ? sourceLocation
											.substring(0, 20) : sourceLocation);
							subObject
									.put("current_location",
											currentLocation.length() > 20 ? currentLocation
													.substring(0, 20)
													: currentLocation);
							subObject.put("payload_identifier", "0111");
							object.put("data", subObject);
							ackIntent.putExtra("msg", object.toString());
							sendBroadcast(ackIntent);
						} else {
							object.put("message_number", "0x00");
							object.put("type", "0x11");
							object.put("featureID", "0x06");
							object.put("functionID", "0x09");
							object.put("length", "0x01");
							subObject.put("payload_identifier", "1000");
							object.put("data", subObject);
							ackIntent.putExtra("msg", object.toString());
							sendBroadcast(ackIntent);
						}
					} catch (Exception e) {
						ALog.logError("GooglePlusShare", e.getLocalizedMessage());
					}
				}

			} else {
				// The post was not shared
				GreenHomeActivity.log
						.showErrorBar(getApplicationContext()
								.getString(
										R.string.toast_share_message_not_posted));
				// The failure ack is sent for any response other than RESULT_OK, including a user
				// cancel.
				if (needToShare) {
					try {
						JSONObject object = new JSONObject();
						JSONObject subObject = new JSONObject();
						object.put("message_number", "0x00");
						object.put("type", "0x11");
						object.put("featureID", "0x06");
						object.put("functionID", "0x0A");
						object.put("length", "0x01");
						subObject.put("payload_identifier", "1001");
						object.put("data", subObject);
						ackIntent.putExtra("msg", object.toString());
						sendBroadcast(ackIntent);
					} catch (Exception e) {
						ALog.logError("GooglePlusShare", e.getLocalizedMessage());
					}
				}
			}
			break;
		}

		// Runs for every request code, including the Play services dialog's code 2, which matches
		// no case.
		finish();
	}

	/**
	 * Called when the Google Play services dialog is cancelled.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// The activity has no content of its own, so a cancelled dialog ends it.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView()
				.setBackgroundColor(Color.TRANSPARENT);
		String message = getIntent().getStringExtra("GooglePlusShareMessage");
		// Locations are read only when sharing; otherwise they stay "".
		needToShare = getIntent().getBooleanExtra("extraNeedToShare", false);
		if (needToShare) {
			sourceLocation = getIntent().getStringExtra("source_location");
			currentLocation = getIntent().getStringExtra("current_location");
		}
		
		// When the check fails, a dialog is shown; its cancel finishes the activity.
		if (!checkPlayServices(GooglePlusShare.this)) {
			showDialog(DIALOG_GET_GOOGLE_PLAY_SERVICES);
		} else if (savedInstanceState == null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivityForResult(shareIntent, REQUEST_CODE_SHARE);
		}
	}

	/**
	 * Default implementation that constructs a dialog based on the provided
	 * error code.
	 * 
	 * @param id
	 *            of the dialog passed from {@link #showDialog}
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_GET_GOOGLE_PLAY_SERVICES:
			int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			// 0 means services are available, so no dialog is built.
			if (available == 0) {
				return null;
			}
			// Recoverable errors use Play services' own dialog; cancelling it calls onCancel.
			if (GooglePlayServicesUtil.isUserRecoverableError(available)) {
				return GooglePlayServicesUtil.getErrorDialog(available, this,
						2, this);
			}
			// For errors the user cannot recover from, a cancellable generic message is shown, and
			// cancelling it also finishes the activity.
			return new AlertDialog.Builder(this).setMessage(
					R.string.plus_generic_error).setCancelable(true)
					.setOnCancelListener(this).create();
		}
		return super.onCreateDialog(id);
	}
}
