/*
 * Runs the settings screen for a vehicle linked over Bluetooth: each row opens a small dialog
 * whose choice is saved through VehicleHelper preferences, and the unit choice is also sent to the
 * vehicle as a binary-text frame with an additive checksum. Incoming bytes arrive through
 * onDataReceived and move to the UI thread. There processData turns them into bit text that a
 * chain of handlers matches by length and leading byte, each storing its slice under a preference
 * key. Status frames switch the Bluetooth button between connected and plain, and some of them
 * close the link and finish the activity with RESULT_OK. The fields frame, checksum and
 * checksumTotal are scratch shared by the sending and receiving paths. callback must be set before
 * refreshConnection, which builds a VehicleDataTask around it.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.greendriveactivities.GreenHomeActivity;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BinaryConverter;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask.ResponseListener;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;

import java.util.ArrayList;

/**
 * Acts as the click listener for the settings rows and as the ResponseListener that
 * VehicleDataTask reports to, so onDataReceived is the one entry point for incoming data.
 */
public class Settings extends Activity implements OnClickListener,ResponseListener{
	Button settingsButton;
	protected Button bluetoothButton,settingsButtonAlt,infoButtonAlt;
	Button infoButton;
	/**
	 * Filled from the "ringtone" preference whenever a fuel frame is parsed; onActivityResult
	 * writes that preference from the picker result.
	 */
	String ringtone;
    /**
     * Frame lengths are bit counts of the binary text. The exceptions are fuelFrameLength,
     * secondSetVolumeFrameLength and fmFrameByteLength, which are compared with
     * data.length in received nibble bytes.
     */
    int frameLen32 = 32;
    /**
     * firstControlCommand, secondControlCommand and the field one make up the disconnect request
     * built in BluetoothClickListener.
     */
    int firstControlCommand = 0x00,secondControlCommand = 0x01, secondSetVolumeFrameLength = 18;
    /**
     * fmFrameLength (136 bits) and stationListLength (504 bits) decide which preference key
     * storeMediaFrame stores a frame under.
     */
    int fmFrameByteLength = 24,fmFrameLength = 136,stationListLength=504;
    /**
     * initialDelay is the wait in milliseconds before onCreate sends its first request.
     */
    int sixFrameLength = 80,outTempFrameLength = 112,initialDelay = 1000,setTimeRefresh = 4000;
    int vehicleDataLength = 512,firstMediaLength = 120,climateLength = 192;
    int fuelFrameLength = 20,unitFrameLength = 40,sourceFrameLength = 120,lampFrameLength = 112;
	protected ArrayList<String>items;
	protected ArrayAdapter<String> adapter;
	/**
	 * Gates onConnectionStatus: while false only a connect status frame is acted on, while true
	 * only a disconnect one. handleConnected and the opening of the disconnect dialog set it, and
	 * handleDisconnect clears it.
	 */
	protected boolean connectionStatus = false;
	Vibrator vibrator;
	/**
	 * Index of the checked radio button in whichever radio dialog is open; the unit and vibration
	 * dialogs both write it, so its value only holds until that dialog's OK handler stores it.
	 */
	int selectedIndex;
	/**
	 * Running sum for outgoing checksums and for isChecksumValid; each user overwrites or resets
	 * it before summing.
	 */
	int checksumTotal;
	/**
	 * Receives the 512-bit and 80-bit frames that processFrame picks out.
	 */
	VehicleWarningHandler warningHandler = new VehicleWarningHandler();
	 /**
	  * Sends the chosen unit to the vehicle, then stores it. The frame is command, checksum,
	  * length, reserved and value, and the checksum is the sum of all five inputs including
	  * unitChecksumSeed, which is zero. For UK that is 0x21 + 0 + 0x02 + 0 + 0x00 = 35 and for US
	  * 35 + 1 = 36, so only the last field and the checksum differ between the two branches. If
	  * binaryToBytes returns null nothing is sent, but the preferences below are still written.
	  */
	 private void savePreferences(Dialog dialog) {
    	 if("UK".equalsIgnoreCase(unitSystem)){
     		checksumTotal=(Integer.parseInt(VehicleHelper.padBinary(unitCommandId),2))+(Integer.parseInt(VehicleHelper.padBinary(unitChecksumSeed),2))+(Integer.parseInt(VehicleHelper.padBinary(unitDataLength),2))+(Integer.parseInt(VehicleHelper.padBinary(unitDataReserved),2))+(Integer.parseInt(VehicleHelper.padBinary(unitValueUk),2));
     		binarychecksum=Integer.toBinaryString(checksumTotal);
     		checksum=VehicleHelper.padBinary(checksumTotal);
     		frame=VehicleHelper.padBinary(unitCommandId)+checksum+VehicleHelper.padBinary(unitDataLength)+VehicleHelper.padBinary(unitDataReserved)+VehicleHelper.padBinary(unitValueUk);
     		requestBytes = VehicleHelper.binaryToBytes(frame);
     		if(requestBytes!=null){
     			VehicleHelper.sendRequest(requestBytes, getApplicationContext());
     		}
     		}else{
         		checksumTotal=(Integer.parseInt(VehicleHelper.padBinary(unitCommandId),2))+(Integer.parseInt(VehicleHelper.padBinary(unitChecksumSeed),2))+(Integer.parseInt(VehicleHelper.padBinary(unitDataLength),2))+(Integer.parseInt(VehicleHelper.padBinary(unitDataReserved),2))+(Integer.parseInt(VehicleHelper.padBinary(unitValueUs),2));
         		binarychecksum=Integer.toBinaryString(checksumTotal);
         		checksum=VehicleHelper.padBinary(checksumTotal);
         		frame=VehicleHelper.padBinary(unitCommandId)+checksum+VehicleHelper.padBinary(unitDataLength)+VehicleHelper.padBinary(unitDataReserved)+VehicleHelper.padBinary(unitValueUs);
         		requestBytes = VehicleHelper.binaryToBytes(frame);
         		if(requestBytes!=null){
         			VehicleHelper.sendRequest(requestBytes, getApplicationContext());
         		}
         		}
         	// A fresh VehicleDataTask is built so the reply to the unit request reaches
         	// onDataReceived. unitcheck and unitt then hold selectedIndex, 0 for UK and 1 for US,
         	// which refreshStatus compares with its resource strings to set the unit label.
         	refreshConnection();
         	VehicleHelper.putPreference(Settings.this, "unitcheck", Integer.toString(selectedIndex));
         	VehicleHelper.putPreference(Settings.this, "unitt", Integer.toString(selectedIndex));
     		VehicleHelper.putPreference(Settings.this, "unitcheck", Integer.toString(selectedIndex));
     		VehicleHelper.putPreference(Settings.this, "unitt", Integer.toString(selectedIndex));
     		refreshStatus();
     		dialog.dismiss();
     } 
	/**
	 * Handles the Bluetooth button. When the manager reports state 3 it asks the user to confirm a
	 * disconnect; in any other state it offers to go back to the home screen, which it does by
	 * finishing with RESULT_OK.
	 */
	public class BluetoothClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Only the bluetooth_settings id is handled, and the slide animation starts before
			// either dialog opens.
			int id = v.getId();
			if (id == R.id.bluetooth_settings) {
				v.startAnimation(AnimationUtils.loadAnimation(Settings.this,
						R.anim.slidew));
				// Drops the current VehicleDataTask reference before any dialog opens; the
				// disconnect OK path makes a new one through refreshConnection, and otherwise
				// helper stays null until refreshConnection next runs.
				releasehelper();
				if (BluetoothConnectionManager.getInstance().getState() == 3) {
					// Set as soon as the dialog opens, before the user confirms, so from here on
					// onConnectionStatus only reacts to disconnect status frames.
					connectionStatus = true;
					final Dialog dialog = new Dialog(Settings.this);
					dialog
							.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					dialog.setContentView(R.layout.coustomalertdialog);
					TextView header = (TextView) dialog
							.findViewById(R.id.alertheader);
					header.setText("Proceed to Disconnect?");
					header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
					Window window = dialog.getWindow();
					window.setLayout(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					window.setGravity(Gravity.CENTER);
					Button ok = (Button) dialog.findViewById(R.id.ok);
					Button cancel = (Button) dialog.findViewById(R.id.cancel);
					ok.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// pendingCommand is set to 3 before the request goes out. The frame is
							// 0x00, checksum, 0x01, 0x01, and the checksum is the sum of the three
							// fields: 0 + 1 + 1 = 2.
							AppState.pendingCommand = 3;
							checksumTotal = Integer.parseInt(VehicleHelper.padBinary(firstControlCommand), 2)
									+ Integer.parseInt(VehicleHelper.padBinary(secondControlCommand), 2)
									+ Integer.parseInt(VehicleHelper.padBinary(one), 2);
							checksum = VehicleHelper.padBinary(checksumTotal);
							frame = VehicleHelper.padBinary(firstControlCommand) + checksum
									+ VehicleHelper.padBinary(secondControlCommand)
									+ VehicleHelper.padBinary(one);
							requestBytes = VehicleHelper.binaryToBytes(frame);
							if (requestBytes != null) {
								VehicleHelper.sendRequest(requestBytes, getApplicationContext());
							}
							// A new VehicleDataTask is built after the send so the vehicle's reply
							// reaches onDataReceived, where a matching status frame leads to
							// handleDisconnect.
							refreshConnection();
							dialog.dismiss();
						}

					});
					cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} else {
					final Dialog dialog = new Dialog(Settings.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					dialog.setContentView(R.layout.coustomalertdialog);
					TextView header = (TextView) dialog.findViewById(R.id.alertheader);
					header.setText("Please click the bluetooth button from home page. Redirect to home page?");
					header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					Window window = dialog.getWindow();
					window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					window.setGravity(Gravity.CENTER);
					Button ok = (Button) dialog.findViewById(R.id.ok);
					Button cancel = (Button) dialog.findViewById(R.id.cancel);
					ok.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// setResult must come before finish for the caller to receive
							// RESULT_OK.
							Settings.this.setResult(RESULT_OK);
							Settings.this.finish();
						 dialog.dismiss();
						}

					});
					cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		}

		private void releasehelper() {
			if (helper != null)
				helper = null;
		}
	}
	RelativeLayout atoneLayout,volumeLayout,greenDriveLayout,vibrationLayout,unitLayout;
	TextView atoneStatus,atoneTitle,volumeStatus,vibrationStatus,unitStatus,dteStatus,settingStatus;
	int volumeLevel;
	String frame;
	String mStrFinalaverageFuelEconomy;
	String fuelWholeBits;
	String fuelFractionBits;
	String unitCheck;
	String checksum;
	String binarychecksum;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
	}
	int dteSetting;
	@Override
	public void onClick(View v) {
		VehicleHelper.throttle();
		// Each row id opens its own dialog. info sets the AppState return-home flag and finishes
		// with RESULT_OK, and greendrive starts GreenHomeActivity on top of this screen.
		switch (v.getId()) {
		case R.id.avolume:
			showVolumeDialog();
			break;
		case R.id.dte:
			showDteDialog();
			break;
			case R.id.info:
				AppState.setReturnHome(true);
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.vibration:
				showVibrationDialog();
				break;
			case R.id.unit:
				showUnitDialog();
				break;
			case R.id.greendrive:
				Intent greenDriveIntent = new Intent(Settings.this, GreenHomeActivity.class);
				startActivity(greenDriveIntent);
				break;
		default:
			break;
		}
	}
	/**
	 * Lets the user pick a volume limit from 0 to 15, starting at the stored "progress" value or 5
	 * if none is stored. Unlike the DTE dialog, the value is written only on OK, so closing the
	 * dialog any other way leaves the stored limit unchanged.
	 */
	private void showVolumeDialog() {
			final Dialog dialog2 = new Dialog(Settings.this);
			dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog2.setContentView(R.layout.coustomseekbar);
			Window window2 = dialog2.getWindow();
			window2.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			window2.setGravity(Gravity.CENTER);
			final TextView header = (TextView) dialog2.findViewById(R.id.alertheader2);
			TextView header2 = (TextView) dialog2.findViewById(R.id.alertheader1);
			header2.setText("Volume Limit:");
			final SeekBar seekBar = (SeekBar) dialog2.findViewById(R.id.your_dialog_seekbar);
			int preference = Integer.parseInt(VehicleHelper.getPreference(Settings.this, "progress", "5"));
			header.setText("  " + preference);
            dialog2.show();
			ImageView ok2 = (ImageView)dialog2.findViewById(R.id.ok);
			// setMax runs before setProgress, so a stored value above 15 is shown as 15. The
			// change listener is attached at the end, so this first setProgress does not reach it;
			// header was set directly above instead.
			seekBar.setMax(15);
			seekBar.setProgress(preference);
			OnSeekBarChangeListener changeListener = new OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					header.setText("  " + progress);
				}
			};
			ok2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Stored as a decimal string; parseStatusFrame later reads it back into
					// volumeLevel.
					VehicleHelper.putPreference(Settings.this, "progress", ""+seekBar.getProgress());
					dialog2.dismiss();
					refreshStatus();
					
				}
			});
			
			seekBar.setOnSeekBarChangeListener(changeListener);
	}
	/**
	 * Lets the user pick a DTE limit from 0 to 300, starting at the stored "DTE" value or 50. The
	 * suffix follows the stored unit: when unitcheck matches R.string.zeroClimateInfo the text
	 * ends in km, otherwise in distanceUnit, which is " miles".
	 */
	private void showDteDialog() {
			final Dialog dialog1 = new Dialog(Settings.this);
			dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog1.setContentView(R.layout.coustomseekbar);
			Window window1 = dialog1.getWindow();
			window1.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			window1.setGravity(Gravity.CENTER);
			final TextView header1 = (TextView) dialog1.findViewById(R.id.alertheader2);
			final TextView header3 = (TextView) dialog1.findViewById(R.id.alertheader1);
            header3.setText("DTE Limit :");
			int dtePreference = Integer.parseInt(VehicleHelper.getPreference(Settings.this, "DTE", "50"));
            TextView dteTitle = (TextView) dialog1.findViewById(R.id.alertheader);
            dteTitle.setText("   DTE Setting");
            
            unitCheck = VehicleHelper.getPreference(Settings.this, "unitcheck", "0");

            if(unitCheck.equalsIgnoreCase(getResources().getString(R.string.zeroClimateInfo)))
            	header1.setText(Integer.toString(dtePreference)+" KM");
            else
            	header1.setText(Integer.toString(dtePreference)+distanceUnit);
			SeekBar seekBar1 = (SeekBar) dialog1.findViewById(R.id.your_dialog_seekbar);
            if(unitCheck.equalsIgnoreCase(getResources().getString(R.string.zeroClimateInfo)))
            	header1.setText("  "+dtePreference+" km");
            else
            	header1.setText("  "+dtePreference+distanceUnit);
            dialog1.show();
			ImageView ok1 = (ImageView)dialog1.findViewById(R.id.ok);
            seekBar1.setMax(300);
            seekBar1.setProgress(dtePreference);
            // dteSetting starts at the stored value, so OK without moving the bar writes that
            // value back unchanged. Because onProgressChanged already writes "DTE", leaving the
            // dialog without OK still keeps the last bar position.
            dteSetting = dtePreference;
            OnSeekBarChangeListener changeListener1 = new OnSeekBarChangeListener() {
            	public void onStopTrackingTouch(SeekBar seekBar) {
            	}
            	public void onStartTrackingTouch(SeekBar seekBar) {}
            	public void onProgressChanged(SeekBar seekBar, int progress,
            			boolean fromUser) {
            		dteSetting = progress;
            		if(unitCheck.equalsIgnoreCase(getResources().getString(R.string.zeroClimateInfo)))
                		header1.setText(Integer.toString(progress)+" km");
            		else
            			header1.setText(Integer.toString(progress)+distanceUnit);
            		 // "DTE", the key the dialog and VehicleDataTask read, follows every move and is
            		 // written again on OK.
            		 VehicleHelper.putPreference(Settings.this, "DTE", Integer.toString(progress));
            	}
            };
			ok1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					VehicleHelper.putPreference(Settings.this, "DTE", Integer.toString(dteSetting));
					dialog1.dismiss();
					refreshStatus();
				}
			});
			seekBar1.setOnSeekBarChangeListener(changeListener1);
	}
 	protected int timeout = 700;
 	/**
 	 * Used as the last field of the disconnect request.
 	 */
 	int one=1;
	/**
	 * Always this activity; kept in a field so refreshConnection can pass it to each new
	 * VehicleDataTask.
	 */
	private ResponseListener callback;
	/**
	 * The current VehicleDataTask; refreshConnection replaces it and releasehelper sets it to
	 * null.
	 */
	private VehicleDataTask helper;
	int zero=0;
@Override
protected void onResume() {
	super.onResume();
	// A failure while reconnecting or reading the manager state is printed, and the screen still
	// resumes.
	try {
		// callback must be assigned before refreshConnection, which passes it to the new
		// VehicleDataTask.
		callback = this;
		refreshConnection();
		// The button shows connected only when the manager state is 3 and AppState.bluetoothConnected is
		// also set.
		if (BluetoothConnectionManager.getInstance().getState() == 3&&AppState.bluetoothConnected) {
			bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
			bluetoothButton.setTag("Connected");
		} else {
			bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
}

	/**
	 * Rewrites the status labels from preferences. When "selected" matches
	 * R.string.zeroClimateInfo, the atone row is disabled, its title is drawn white at alpha 0x80
	 * (about half), and the vibration label reads ON; otherwise the row is enabled and the label
	 * reads OFF. The unit label is UK or US when "unitcheck" matches the zero or one resource
	 * string, and "----" for anything else, including the default "3" used when nothing is stored.
	 */
	public void refreshStatus() {
		if(VehicleHelper.getPreference(Settings.this, "selected", "0").equalsIgnoreCase(getResources().getString(R.string.zeroClimateInfo))){
			atoneLayout.setEnabled(false);
			atoneTitle.setTextColor(Color.parseColor("#80FFFFFF"));
			vibrationStatus.setText("ON");
		}else{
			atoneTitle.setTextColor(Color.parseColor("#32cadb"));
			atoneLayout.setEnabled(true);
			vibrationStatus.setText("OFF");
		}
		String storedUnit = VehicleHelper.getPreference(Settings.this, "unitcheck", "3");
		if(storedUnit.equalsIgnoreCase(getResources().getString(R.string.zeroClimateInfo)))
			unitStatus.setText("UK");
		else if(storedUnit.equalsIgnoreCase(getResources().getString(R.string.oneAutoWiperStatus)))
			unitStatus.setText("US");
		else
			unitStatus.setText("----");
	}
	private String distanceUnit=" miles";
	@Override
	public void onDataReceived(final byte[] data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				processData(data);
			}
		});

	}
	 /**
	  * Converts the bytes to bit text, splits it into 8-bit chunks, then offers the text to every
	  * handler in turn. Each handler checks its own length and leading-byte pattern, so one frame
	  * can be stored by several of them. Empty input does nothing. Any exception, such as a
	  * substring past the end of a frame shorter than 8 bits, is printed and stops the remaining
	  * handlers for that frame.
	  */
	 private void processData(byte[] data) {
		try{
			if (data.length > 0) {
				String frameBits = VehicleHelper.bytesToBinary(data);
				String[] chunks = new String[frameBits.length() / 8];
	
				int start = 0, end = 0;
				// chunks[end / 8 - 1] is chunk i / 8: for i = 16, end = 24 and the slot is 2. A
				// length that is not a multiple of 8 makes the last substring run past the end and
				// throw.
				for (int i = 0; i < frameBits.length(); i = i + 8) {
	
					start = i;
					end = start + 8;
					chunks[end / 8 - 1] = frameBits.substring(start, end);
				}
				// parseStatusFrame goes first and tests data.length, not the bit length.
				parseStatusFrame(frameBits,data);
				if(frameBits.length()==lampFrameLength){
					VehicleHelper.putPreference(Settings.this, "lamp", frameBits);
				}
				processFrame(frameBits);
				storeMediaFrame(data, frameBits);
				storeUnit(frameBits);
				storeAccessMode(frameBits);
				storeSourceData(frameBits);
				// validateFrame runs last because disconnect and handleDisconnect can finish the
				// activity, and by then the storing handlers have already run.
				validateFrame(chunks, frameBits);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Opens the UK/US radio dialog only while the manager reports state 3, because OK sends a
	 * request to the vehicle; in any other state it shows a toast instead. A non-numeric
	 * "unitcheck" value makes parseInt throw, and the catch prints it without opening the dialog.
	 */
	private void showUnitDialog() {
		try{
			if (BluetoothConnectionManager.getInstance().getState() == 3) {
				int unitselected = Integer.parseInt(VehicleHelper.getPreference(Settings.this, "unitcheck", "0"));
				final Dialog dialog = new Dialog(Settings.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setContentView(R.layout.coustomradio);
				Window window = dialog.getWindow();
				window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				window.setGravity(Gravity.CENTER);
				TextView header3 = (TextView) dialog.findViewById(R.id.alertheader);
	            header3.setText("  Unit Setting");
				final RadioGroup group = (RadioGroup) dialog.findViewById(R.id.group);
		        RadioButton ukButton = (RadioButton) group.findViewById(R.id.ONRD);
				ukButton.setText("   UK");
				RadioButton usButton = (RadioButton) group.findViewById(R.id.OFFRD);
				usButton.setText("   US");
                // Any stored value other than 0 opens the dialog with US selected. unitSystem and
                // selectedIndex are set here, so pressing OK without touching the radio group sends
                // and stores the choice that is shown.
                selectedIndex = unitselected == 0 ? 0 : 1;
                if(unitselected==0){
                	unitSystem = "UK";
                	ukButton.setChecked(true);
                }else{
	    			usButton.setChecked(true);
	    			unitSystem = "US";
                }
                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                	@Override
                		public void onCheckedChanged(RadioGroup arg0, int arg1) {
                			RadioButton rb = (RadioButton) group.findViewById(arg1);
                			// The index is the button's position among the group's children, so
                			// the layout order decides the unit: index 0 is UK, anything else is
                			// US.
                			selectedIndex = group.indexOfChild(rb);

                			if (selectedIndex == 0)
                				unitSystem = "UK";
                			else
                				unitSystem = "US";
                		}
                	});
				ImageView ok = (ImageView) dialog.findViewById(R.id.ok);
				ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						savePreferences(dialog);
					}
				});
				dialog.show();
			}else{
				AppLogger.showToast(Settings.this, "Please connect With XUV500");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * A 32-bit frame whose first and fourth bytes both match R.string.four disconnects at once.
	 * The checksum test runs whether or not that happened, and only a frame that passes it is
	 * checked for connection status.
	 */
	private void validateFrame(String[] chunks, String frameBits) {
		if ((frameBits.substring(0, 8)).equalsIgnoreCase(getResources().getString(R.string.four))
				&& (frameBits.substring(24, 32)).equalsIgnoreCase(getResources().getString(R.string.four))
					&& frameBits.length() == frameLen32) {
			disconnect();
		}
		if (isChecksumValid(chunks)) {
			onConnectionStatus(frameBits);
		}
	}

	/**
	 * For a 120-bit frame led by R.string.nineteen, it stores six single bytes, one every 16 bits
	 * from bit 32 (the 5th, 7th, 9th, 11th, 13th and 15th bytes), each under its own key, and the
	 * whole text under "firststatusmedia".
	 */
	private void storeSourceData(String frameBits) {
		if ((frameBits.substring(0,8)).equalsIgnoreCase(getResources().getString(R.string.nineteen))&& 
					frameBits.length()==sourceFrameLength) {
				ipodData=frameBits.substring(32,40);
            	VehicleHelper.putPreference(Settings.this, "IpodData",ipodData);
            	usbData=frameBits.substring(48,56);
            	VehicleHelper.putPreference(Settings.this, "UsbData",usbData);
            	auxData=frameBits.substring(64,72);
            	VehicleHelper.putPreference(Settings.this, "AuxData",auxData);
            	btAudioData=frameBits.substring(80,88);
            	VehicleHelper.putPreference(Settings.this, "btAudioData", btAudioData);
            	tunerData=frameBits.substring(96,104);
            	VehicleHelper.putPreference(Settings.this, "TunerData", tunerData);
            	cdData=frameBits.substring(112,120);
            	VehicleHelper.putPreference(Settings.this, "CdData", cdData);
            	VehicleHelper.putPreference(Settings.this, "firststatusmedia",frameBits);
		 }
	}

	/**
	 * For a 32-bit frame led by R.string.seven, the fourth byte sets "Accessmode": R.string.two
	 * stores "1" and R.string.one stores "0". Any other fourth byte leaves the stored value alone.
	 */
	private void storeAccessMode(String frameBits) {
		if (frameBits.length() == frameLen32&&(frameBits.substring(0,8)).equalsIgnoreCase(getResources().getString(R.string.seven))
				&& (frameBits.substring(24,32)).equalsIgnoreCase(getResources().getString(R.string.two))) {
			VehicleHelper.putPreference(Settings.this, "Accessmode", "1");

		}
		if (frameBits.length() == frameLen32&&(frameBits.substring(0,8)).equalsIgnoreCase(getResources().getString(R.string.seven))
				&&(frameBits.substring(24,32)).equalsIgnoreCase(getResources().getString(R.string.one))) {
			VehicleHelper.putPreference(Settings.this, "Accessmode", "0");

		}
	}
	/**
	 * UK or US as last chosen in the unit dialog; savePreferences reads it to pick the value
	 * field.
	 */
	String unitSystem;
	/**
	 * For any 40-bit frame, the fifth byte (bits 32 to 40) decides the unit. A byte equal to
	 * R.string.zero stores "0" in unit, unitcheck and unitt, and any other value stores "1". The
	 * label is refreshed at once.
	 */
	private void storeUnit(String frameBits) {
		if ((frameBits.length()==unitFrameLength)) {
			String unitValue;
			if(frameBits.substring(32,40).equals(getResources().getString(R.string.zero))){
			VehicleHelper.putPreference(Settings.this, "unit", "0");
			VehicleHelper.putPreference(Settings.this, "unitcheck", "0");
			unitValue="0";
			}else{
				VehicleHelper.putPreference(Settings.this, "unit", "1");
				VehicleHelper.putPreference(Settings.this, "unitcheck", "1");
				unitValue="1";
			}
			VehicleHelper.putPreference(Settings.this, "unitt",unitValue);
			refreshStatus();
		}
	}

	// Sums the command byte and the payload bytes and compares the low 8 bits with the checksum byte.
	private boolean isChecksumValid(String[] chunks) {
		// chunks needs at least two entries. A one-byte frame throws on chunks[1], and the
		// catch in processData absorbs it.
		int length = chunks.length;
		// chunks[0] is the command and chunks[1] the received checksum. The sum covers chunk 0 and
		// chunks 2 onward, skipping the checksum byte itself: for chunks 00000010, 00000011,
		// 00000001, 00000000 the total is 2 + 1 + 0 = 3, and the padBinary text of 3 is compared
		// with chunk 1. A sum wider than 8 digits keeps its last 8, the same as taking it mod 256:
		// 300 is 100101100, which becomes 00101100, or 44. This overwrites the shared frame,
		// checksum and checksumTotal fields.
		frame=chunks[0];
		checksum=chunks[1];
		checksumTotal=0;
		for (int j = 2; j < length; j++) {
			checksumTotal = checksumTotal+ Integer.parseInt(chunks[j], 2);
		}

		checksumTotal = checksumTotal+Integer.parseInt(frame, 2);

		String calculatedChecksum = VehicleHelper.padBinary(checksumTotal);

		if (calculatedChecksum.length() > 8) {
			calculatedChecksum = calculatedChecksum.substring(calculatedChecksum.length() - 8, calculatedChecksum.length());
		}
		return checksum.equalsIgnoreCase(calculatedChecksum);
	}

	/**
	 * Handles the fuel frame, picked by 20 received bytes and a first byte matching R.string.ten.
	 * Of the three bytes at bits 32 to 56, the first is the whole part and the third the
	 * fractional part, joined with a dot: 00001100 and 00000101 give "12.5". Bits 64 to 80 form a
	 * 16-bit value stored as "iDecimalDTE", and the full text goes under "fuel". The step also
	 * reloads ringtone, selectedText and volumeLevel from preferences.
	 */
	private void parseStatusFrame(String frameBits,byte[] data) {
	 	if (data.length == fuelFrameLength  && (frameBits.substring(0, 8)).equalsIgnoreCase(getResources().getString(R.string.ten))) {
			 fuelEconomy = frameBits.substring(32,56);
		 	 fuelWholeBits = fuelEconomy.substring(0,8);
		 	 fuelFractionBits = fuelEconomy.substring(16,24);
		 	
		 	 mStrFinalaverageFuelEconomy =BinaryConverter.binaryToDecimal(fuelWholeBits)+ "."+
					 BinaryConverter.binaryToDecimal(fuelFractionBits);
		 				int iDecimalDTE = BinaryConverter.binaryToDecimal(frameBits.substring(64,80));
		 				ringtone=VehicleHelper.getPreference(Settings.this, "ringtone", null);
		 				selectedText=VehicleHelper.getPreference(Settings.this, "selected", "0");
		 				volumeLevel = Integer.parseInt(VehicleHelper.getPreference(Settings.this, "progress", "5"));
		 				VehicleHelper.putPreference(Settings.this, "iDecimalDTE", Integer.toString(iDecimalDTE));
		 				
		 				VehicleHelper.putPreference(Settings.this, "mStrFinalaverageFuelEconomy", mStrFinalaverageFuelEconomy);
		 		VehicleHelper.putPreference(Settings.this, "fuel", frameBits);
		 }

	}
	String selectedText;
	private String ipodData,usbData,auxData,btAudioData,tunerData,cdData;
	 String fuelEconomy;

	private void storeMediaFrame(byte[] data, String frameBits) {
		// The first test is on received nibble bytes (24) and the second on bits (136); either one stores the text
		// under "fmfreq".
		if (data.length == fmFrameByteLength|| frameBits.length() == fmFrameLength) {
			VehicleHelper.putPreference(Settings.this, "fmfreq", frameBits);
	 	}
		// For 18 received bytes, the text is rebuilt from data and stored under
		// "secondplayvolumestatusmedia"; the later length checks then see that rebuilt text.
		if (data.length == secondSetVolumeFrameLength) {
			frameBits = VehicleHelper.bytesToBinary(data);
			VehicleHelper.putPreference(Settings.this, "secondplayvolumestatusmedia", frameBits);
		}

		// Any 120-bit frame is stored here whatever its first byte, while storeSourceData stores
		// only those led by R.string.nineteen.
		if (frameBits.length() == firstMediaLength ) {
			VehicleHelper.putPreference(Settings.this, "firststatusmedia", frameBits);
		}
 
		if (frameBits.length() == stationListLength) {
	 	 	VehicleHelper.putPreference(Settings.this, "ststionlist", frameBits);
		}

		if (frameBits.length() == (climateLength)) {
			VehicleHelper.putPreference(Settings.this, "climate", frameBits);
		}
		// For a 112-bit frame, the last four bytes (bits 80 to 112) go to "outtemp" and the whole
		// text to "lamp".
		if (frameBits.length() == outTempFrameLength) {
		 	VehicleHelper.putPreference(Settings.this, "outtemp", frameBits.substring(80,112));
			VehicleHelper.putPreference(Settings.this, "lamp", frameBits);
		}
	}
	/**
	 * The five fields of the unit request in sending order, except that the computed checksum
	 * takes unitChecksumSeed's second slot; the seed is still added into that checksum.
	 */
	int unitCommandId = 0x21;
	int unitChecksumSeed = 0x00;
	int unitDataLength = 0x02;
	int unitDataReserved = 0x00;
	int unitValueUk = 0x00;
	int unitValueUs = 0x01;
	private byte[] requestBytes;
	 /**
	  * Acts only on 32-bit frames led by R.string.two. While not yet connected, a fourth byte
	  * matching R.string.zero counts as connected; while connected, one matching R.string.two
	  * counts as disconnected. Checking connectionStatus first means the same frame kind is not
	  * applied twice in a row.
	  */
	 private void onConnectionStatus(String text) {
		if(!connectionStatus&&(text.substring(0,8)).equalsIgnoreCase(getResources().getString(R.string.two)) 
				&& text.length()==frameLen32 &&(text.substring(24,32)).equals(getResources().getString(R.string.zero))){
			handleConnected(text);
			}else if(connectionStatus&&(text.substring(0,8)).equalsIgnoreCase(getResources().getString(R.string.two)) 
				&& text.length()==frameLen32 &&(text.substring(24,32)).equals(getResources().getString(R.string.two))){
			handleDisconnect(text);
			}
		}
	/**
	 * Requires the third byte to match R.string.one. After that the toast, the -1 state and the
	 * "Not Connected" tag always happen, but the link is closed and the activity finished with
	 * RESULT_OK only if the manager still reports state 3.
	 */
	private void handleDisconnect(String text) {
		if((text.substring(16,24)).equals(getResources().getString(R.string.one))){
			AppLogger.showToast(Settings.this, getString(R.string.disconnestedscorpio));
			BluetoothConnectionManager.connectionState = -1;	
			bluetoothButton.setTag("Not Connected");
					BluetoothConnectionManager.connectionState = -1;
					if (BluetoothConnectionManager.getInstance().getState() == 3) {
						BluetoothConnectionManager.getInstance().disconnect();
						bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
						connectionStatus = false;
						setResult(RESULT_OK);
						finish();
						}
		}
		
	}
	/**
	 * Requires the third byte to match R.string.one before marking the button connected and
	 * setting connectionStatus, which from then on sends status frames to handleDisconnect.
	 */
	private void handleConnected(String text) {
		if((text.substring(16,24)).equals(getResources().getString(R.string.one))){
			bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
			bluetoothButton.setTag("Connected");
			connectionStatus = true;
		}
		
	}
	/**
	 * Request code 1 with RESULT_OK carries a ringtone picker result, whose picked URI is stored
	 * as text under "ringtone".
	 */
	@Override
	protected void onActivityResult(int requestCode,
				int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK&&requestCode==1) {
		Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		VehicleHelper.putPreference(Settings.this, "ringtone", uri.toString());
		refreshStatus();
		}
		}
	private Handler syncHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// callback is set before refreshConnection so the first VehicleDataTask gets this activity
		// as its listener. The labels are filled once the views are found, and after initialDelay
		// (1000 ms) a first request is sent.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		callback = this;
		items=new ArrayList<String>();
		vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		infoButton=(Button)findViewById(R.id.info);
		infoButton.setOnClickListener(this);
		syncHandler = new Handler();
		callback = this;
		refreshConnection();
		atoneLayout = (RelativeLayout)findViewById(R.id.atone);
		settingsButton = (Button) findViewById(R.id.settings);
		settingsButton.setBackgroundResource(R.drawable.settings_bg);
		atoneTitle=(TextView)findViewById(R.id.atonetitle);
		atoneLayout.setOnClickListener(this);
		volumeLayout = (RelativeLayout)findViewById(R.id.avolume);
		volumeLayout.setOnClickListener(this);
		vibrationLayout = (RelativeLayout)findViewById(R.id.vibration);
		vibrationLayout.setOnClickListener(this);
		greenDriveLayout = (RelativeLayout)findViewById(R.id.greendrive);
		greenDriveLayout .setOnClickListener(this);
		unitLayout = (RelativeLayout)findViewById(R.id.unit);
		unitLayout.setOnClickListener(this);
		findViewById(R.id.dte).setOnClickListener(this);
		atoneStatus = (TextView)findViewById(R.id.atonestatus);
		infoButtonAlt = (Button) findViewById(R.id.info);
		infoButtonAlt.setOnClickListener(this);
		volumeStatus = (TextView)findViewById(R.id.avolumestatus);
		vibrationStatus = (TextView)findViewById(R.id.vibrationstatus);
		unitStatus = (TextView)findViewById(R.id.unitstatus);
		settingStatus = (TextView)findViewById(R.id.settingstatus);
		dteStatus = (TextView)findViewById(R.id.dtestatus);
		bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
		bluetoothButton.setOnClickListener(new BluetoothClickListener());
		settingsButtonAlt = (Button) findViewById(R.id.settings);
		// An alpha of 128 out of 255 draws the settings button at about half opacity.
		settingsButton.getBackground().setAlpha(128);
		adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.coustomalert, R.id.text1, items);
		try{
			refreshStatus();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    	new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				 // The request carries the fields 3, 1 and 0x1f, and its checksum is 3 + 0 + 1 +
				 // 31 = 35, where the 0 term adds nothing. refreshConnection follows so the reply
				 // arrives through a fresh VehicleDataTask.
				 int sum = Integer.parseInt(VehicleHelper.padBinary(3), 2) + Integer.parseInt(VehicleHelper.padBinary(0), 2)
						 + Integer.parseInt(VehicleHelper.padBinary(1), 2) + Integer.parseInt(VehicleHelper.padBinary(0x1f), 2);
				 binarychecksum = Integer.toBinaryString(sum);
				 checksum = VehicleHelper.padBinary(sum);
				 frame = VehicleHelper.padBinary(3) + checksum
						   + VehicleHelper.padBinary(1)
						   + VehicleHelper.padBinary(0x1f);
				 requestBytes = VehicleHelper.binaryToBytes(frame);
				
				 if (requestBytes != null) {
					VehicleHelper.sendRequest(requestBytes, getApplicationContext());
				 }
				refreshConnection();
			}
		},initialDelay);
		}
 	/**
 	 * Opens a radio dialog with ONRD checked when the stored "selected" is 0 and OFFRD otherwise.
 	 * OK stores the checked child's index as "selected", and refreshStatus then updates the
 	 * vibration label and the atone row from it. Unlike the unit dialog, it needs no connection.
 	 */
 	private void showVibrationDialog() {
				selectedIndex = Integer.parseInt(VehicleHelper.getPreference(Settings.this, "selected", "0"));
				final Dialog dialog3 = new Dialog(Settings.this);
				dialog3.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog3.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog3.setContentView(R.layout.coustomradio);
				Window window3 = dialog3.getWindow();
				window3.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				window3.setGravity(Gravity.CENTER);
               final RadioGroup group3 = (RadioGroup) dialog3.findViewById(R.id.group);
                RadioButton checkedButton;
                if(selectedIndex==0)
                 	checkedButton = (RadioButton) group3.findViewById(R.id.ONRD);
                else
                 	checkedButton = (RadioButton) group3.findViewById(R.id.OFFRD);
             checkedButton.setChecked(true);
             group3.setOnCheckedChangeListener(new  RadioGroup.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(RadioGroup arg0, int arg1) {
		    			RadioButton rb = (RadioButton) group3.findViewById(arg1);
		    			selectedIndex = group3.indexOfChild(rb);
					}
             });
             ImageView ok3 = (ImageView)dialog3.findViewById(R.id.ok);
 			ok3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					VehicleHelper.putPreference(Settings.this, "selected",Integer.toString(selectedIndex));
					refreshStatus();	
					dialog3.dismiss();
				}
			});
 			dialog3.show();
	}
	/**
	 * Passes two frame kinds to warningHandler: 512 bits led by R.string.thirteen and 80 bits led
	 * by R.string.six. This step ignores any other frame.
	 */
	private void processFrame(String frameBits) {
		if ((frameBits.substring(0,8)).equalsIgnoreCase(getResources().getString(R.string.thirteen))&&
				frameBits.length()==vehicleDataLength) {
			warningHandler.parseVehicleData(frameBits, Settings.this);
		}
		if ((frameBits.substring(0,8)).equalsIgnoreCase(getResources().getString(R.string.six))&&
				frameBits.length()==sixFrameLength) {
			warningHandler.parseVehicleData(frameBits, Settings.this);
		}
	}

	/**
	 * This always builds a fresh VehicleDataTask on the manager's current connectedThread,
	 * with callback as the listener, so callback must be assigned first.
	 */
	private void refreshConnection() {
		if (helper == null) {
			helper = new VehicleDataTask(BluetoothConnectionManager.connectedThread,
					callback,Settings.this);
		} else {
			helper = new VehicleDataTask(BluetoothConnectionManager.connectedThread,
					callback,Settings.this);
		}
	}
	/**
	 * setResult comes before finish so the caller receives RESULT_OK. AppState.bluetoothConnected is still
	 * cleared afterwards, because finish() returns normally.
	 */
	private void disconnect() {
		BluetoothConnectionManager.connectionState = -1;
				// connectionState ends at -1 on both branches, and disconnect() on the manager is
				// called only when it reports state 3.
				if (BluetoothConnectionManager.getInstance().getState() == 3) {
					BluetoothConnectionManager.getInstance().disconnect();
				} else {
					BluetoothConnectionManager.connectionState = -1;
				}
				AppLogger.showToast(Settings.this, getString(R.string.disconnestedscorpio));
				bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
				setResult(RESULT_OK);
				finish();
				AppState.bluetoothConnected=false;
				
	}
}
