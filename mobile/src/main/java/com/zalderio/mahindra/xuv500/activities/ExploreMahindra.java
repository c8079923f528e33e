package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;
import com.zalderio.mahindra.xuv500.greendreiveutils.DeviceUtils;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask.ResponseListener;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

/**
 * Explore screen with the website, news, guide and user manual links.
 * 
 */
public class ExploreMahindra extends Activity implements OnClickListener, ResponseListener{

    /** the bluetooth button selection indicator */
    public static Button bluetoothButton;

    /** The menu button. */
    protected Button settingsButton;

    /** The connected. */
    protected boolean connected;

    /** The frame lengths used to recognise the received frames. */
    int fullFrameLength, climateFrameLength, fmFrameByteLength, volumeFrameByteLength,fmFreqFrameLength,
            firstStatusFrameLength, stationListFrameLength, sourceFrameLength,shortFrameLength;

    /**
     * The logger.
     */
    public ALog logger;

    /**
     * The data listener.
     */
    protected ResponseListener dataListener;

    /**
     * The know about layout.
     */
    private LinearLayout knowAboutLayout;

    /**
     * The M buzz layout.
     */
    private LinearLayout mbuzzLayout;

    /**
     * The manual layout.
     */
    private LinearLayout manualLayout;

    /**
     * The info button.
     */
    private Button infoButton;
    
    /**
     * The user manual layout.
     */
    private LinearLayout userManualLayout;

    /**
     * The reader.
     */
    private VehicleDataTask reader;

    /**
     * Last frame built for sending; both the startup request and the disconnect confirmation reuse
     * this field.
     */
    private byte[] payload;
    /**
     * Instantiates a new activity.
     */
    public ExploreMahindra() {
        super();
        connected = false;
        // Frame lengths ending in Length are counts of binary digits in the frame string. For
        // example, shortFrameLength 32 is four 8-digit groups. fmFrameByteLength and
        // volumeFrameByteLength are compared with the raw byte count instead.
        this.fullFrameLength=424;
        this.climateFrameLength=192;
        this.fmFrameByteLength=24;
        this.volumeFrameByteLength=18;
        this.fmFreqFrameLength=136;
        this.firstStatusFrameLength=120;
        this.stationListFrameLength = 504;
        this.sourceFrameLength = 120;
        this.shortFrameLength =32;
    }

    /**
     * Resets the reader TASK
     */
    private void resetReader() {
        if (reader != null) {
            reader = null;
        }
        // Replaces any earlier reader with one bound to the current connectedThread and
        // dataListener, so dataListener must be set before this runs.
        reader = new VehicleDataTask(BluetoothConnectionManager.connectedThread, dataListener, ExploreMahindra.this);
    }

    /**
     * This method Handles the Connection status Frame of 32 bit bytes.
     * 
     * @param frameBits
     *            the 32bit binary frame
     */
    private void handleConnectionFrame(String frameBits) {
        // The length test comes before substring(24, 32), so that call is reached only for frames
        // of exactly 32 digits. The connected flag decides which transition can apply: connect
        // only while not connected, disconnect only while connected.
        if (!connected && frameBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))
                && frameBits.length() == shortFrameLength && frameBits.substring(24, 32).equals(getResources().getString(R.string.zero))) {

            // mark the bluetooth connected status
            markConnected(frameBits);
        } else if (connected && frameBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))
                && frameBits.length() == shortFrameLength && frameBits.substring(24, 32).equals(getResources().getString(R.string.two))) {

            // mark the bluetooth disconnected status
            markDisconnected(frameBits);
        }
    }

    /**
     * This method used to check the CRC value received from the vehicle is true or not from the task also show whether set command successlly received or not.
     * 
     * @param frameParts
     *            the frame split into 8 bit parts
     */
    private boolean verifyCrc(String[] frameParts) {
        ////////////////// CHECKING CRC VALUE FROM APP AFTER RECEIVING RESPONSE FROM THE VEHICLE////////////////////////////////
        HomeActivity.commandFrame = frameParts[0];
        HomeActivity.checksumString = frameParts[1];
        int len = frameParts.length;
        // The received first and second groups overwrite the shared HomeActivity.commandFrame and
        // checksumString. BluetoothConnectionState.connectState is reset to 0 and reused as the
        // running sum.
        BluetoothConnectionState.connectState = 0;
        // Adds every group from index 2 on, then the command group; the checksum group is left
        // out. For example, groups 3, checksum, 1, 31 give 35.
        for(int i = 2; i<len; i++){
            AppLogger.logDebug("Result Firest Value:::::"+BluetoothConnectionState.connectState);
            BluetoothConnectionState.connectState = BluetoothConnectionState.connectState+ Integer.parseInt(frameParts[i],2);
            AppLogger.logDebug("Result Value:::::"+BluetoothConnectionState.connectState);
        }
        BluetoothConnectionState.connectState = BluetoothConnectionState.connectState + Integer.parseInt(HomeActivity.commandFrame,2);
        String calculatedCrc = VehicleHelper.padBinary(BluetoothConnectionState.connectState);

        AppLogger.logDebug("REceived CRC length::::::"+HomeActivity.checksumString.length());
        // Only the last 8 digits are kept, so the sum wraps at 256: 300 (100101100) becomes
        // 00101100, which is 44.
        if(calculatedCrc.length()>8){
            calculatedCrc = calculatedCrc.substring(calculatedCrc.length()-8,calculatedCrc.length());
            AppLogger.logDebug("REceived CRC String::::::"+HomeActivity.checksumString+"Calculated CRC String::"+calculatedCrc);
        }
        return HomeActivity.checksumString.equalsIgnoreCase(calculatedCrc) ? true : false;
    
    }

    /**
     * Stop reader TASK.
     */
    private void stopReader() {
        // Only drops the reference to the reader.
        if (reader != null) {
            reader = null;
        }
    }

    /**
     * This method used for connecting the bluetooth device and update the button image.
     * 
     * @param frameBits
     *            the binary frame
     */
    private void markConnected(String frameBits) {
        // The connected state changes only when the third group matches R.string.one; otherwise
        // the frame is ignored.
        if (frameBits.substring(16, 24).equals(getResources().getString(R.string.one))) {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
            bluetoothButton.setTag("Connected");
            connected = true;
        }
    }

    /**
     * This method used for disconnecting the bluetooth device and update the button image.
     * 
     * @param frameBits
     *            the string
     */
    private void markDisconnected(String frameBits) {
        // connectionState is set to -1 whenever the third group matches. The link is closed and
        // the screen finished only when the manager reports state 3; otherwise just the tag
        // changes.
        if (frameBits.substring(16, 24).equals(getResources().getString(R.string.one))) {
            bluetoothButton.setTag("Not Connected");
            AppLogger.showToast(ExploreMahindra.this, ExploreMahindra.this.getString(R.string.disconnestedscorpio));
            BluetoothConnectionManager.connectionState = -1;
            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                BluetoothConnectionManager.getInstance().disconnect();
                bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
                connected = false;
                AppState.bluetoothConnected = false;
                setResult(-1);
                finish();
            }
        }
    }

    /**
     * This method stores the received frame under a key chosen by the frame length.
     * 
     * @param frameBits
     *            the binary frame
     * @param bytes
     *            the bytes
     */
    private void storeFrameData(String frameBits, byte[] bytes) {
        // to store the Climate Frame
        if (frameBits.length() == climateFrameLength) {
            // These tests are independent, so one frame can be stored under more than one key.
            VehicleHelper.putPreference(ExploreMahindra.this, "climate", frameBits);
        }
        /////////////// to store the FM Setting Data.////////////
        if(bytes.length == fmFrameByteLength || frameBits.length() == fmFreqFrameLength){
            VehicleHelper.putPreference(ExploreMahindra.this, "fmfreq", frameBits);
        }
        if (bytes.length == volumeFrameByteLength) {
            // For an 18-byte frame, frameBits is rebuilt from the bytes, and the length tests below
            // use the rebuilt string.
            frameBits = VehicleHelper.bytesToBinary(bytes);
            VehicleHelper.putPreference(ExploreMahindra.this, "secondplayvolumestatusmedia", frameBits);
        }
        if (frameBits.length() == firstStatusFrameLength) {
            VehicleHelper.putPreference(ExploreMahindra.this, "firststatusmedia", frameBits);
        }
        if (frameBits.length() == stationListFrameLength) {
            VehicleHelper.putPreference(ExploreMahindra.this, "ststionlist", frameBits);
        }
    }

    /**
     * This method used to store the different media player connected data shows which media player connected and their status of the data.
     * 
     * @param frameBits
     *            the binary frame
     * @param bytes
     *            the bytes
     */
    private void storeSourceData(String frameBits, byte[] bytes) {
        // A source frame has 120 digits (15 groups). Each source value is one group, starting at
        // digit 32, 48, 64, 80, 96 and 112, which is every other group from index 4.
        if (frameBits.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.nineteen))
                && frameBits.length() == sourceFrameLength) {
            HomeActivity.ipodData = frameBits.substring(32, 40);
            VehicleHelper.putPreference(ExploreMahindra.this, "IpodData",
                    HomeActivity.ipodData);
            HomeActivity.usbData = frameBits.substring(48, 56);
            VehicleHelper.putPreference(ExploreMahindra.this, "UsbData",
                    HomeActivity.usbData);
            HomeActivity.auxData = frameBits.substring(64, 72);
            VehicleHelper.putPreference(ExploreMahindra.this, "AuxData",
                    HomeActivity.auxData);
            HomeActivity.btAudioData = frameBits.substring(80, 88);
            VehicleHelper.putPreference(ExploreMahindra.this, "btAudioData",
                    HomeActivity.btAudioData);
            HomeActivity.tunerData = frameBits.substring(96, 104);
            VehicleHelper.putPreference(ExploreMahindra.this, "TunerData",
                    HomeActivity.tunerData);
            HomeActivity.cdData = frameBits.substring(112, 120);
            VehicleHelper.putPreference(ExploreMahindra.this, "CdData",
                    HomeActivity.cdData);
            VehicleHelper.putPreference(ExploreMahindra.this, "firststatusmedia",
                    frameBits);
        }
        // storeFrameData writes the same key and value for this length.
        if (bytes.length == volumeFrameByteLength) {
            VehicleHelper.putPreference(ExploreMahindra.this, "secondplayvolumestatusmedia",
                    VehicleHelper.bytesToBinary(bytes));
        }
    }
    
    /**
     * This method used to store the data from the bytes to binary format.
     * @param bytes the bytes.
     */
    private void processReceivedBytes(final byte[] bytes) {
        // Every exception from splitting, storing or handling is caught here, so a malformed frame
        // is logged and dropped. An empty array is skipped.
        try {
            if (bytes.length > 0) {
                String frameBits = VehicleHelper.bytesToBinary(bytes);
                // Splits the binary string into 8-digit groups. frameParts[0] is read as the command
                // and frameParts[1] as the checksum by verifyCrc.
                String[] frameParts = new String[frameBits.length() / 8];
                int i = 0, j = 0;
                String subString = "";

                int count = 0;
                while (i < frameBits.length()) {
                    subString = frameBits.substring(i, j + 8);
                    frameParts[count] = subString;
                    i = i + 8;
                    j = j + 8;
                    count++;
                }
                // Frame data is stored before the checksum is checked, so it is kept even when the
                // checksum fails or the frame closes the screen.
                storeFrameData(frameBits, bytes);
                storeSourceData(frameBits, bytes);
                handleFrame(frameParts, frameBits);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method used to check the crc value received from the vehicle is proper or not.
     * 
     * @param frameParts
     *            the frame split into 8 bit parts
     * @param frameBits
     *            the binary frame
     */
    private void handleFrame(final String[] frameParts, String frameBits) {
        // ////////To receive disconnect frame
        if (frameBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.four))
                && frameBits.substring(24, 32).equalsIgnoreCase(
                        getResources().getString(R.string.four))
                && frameBits.length() == shortFrameLength) {
            // Disconnect frame: exactly 32 digits, with the first and fourth groups both matching
            // R.string.four.
            checkDisconnect();
        }
                    // ////////// checks CRC value.
                    if (verifyCrc(frameParts)) {
                        // Runs even after a disconnect frame was handled above. Only frames whose
                        // checksum matches reach the connection handling.
                        handleConnectionFrame(frameBits);

                    }    
    }

    /**
     * This method handles the disconnect frame: it disconnects if still connected,
     * updates the button image and closes the screen.
     */
    private void checkDisconnect() {
        // connectionState is set to -1 in both branches. disconnect() is called only while the
        // manager is in state 3.
        BluetoothConnectionManager.connectionState = -1;
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            disconnectAndFinish();
        } else {
            finishWithDisconnect();
        }
    }

    /**
     * This method updates the button image to disconnected and closes the screen.
     */
    private void finishWithDisconnect() {
        BluetoothConnectionManager.connectionState = -1;
        AppLogger.showToast(ExploreMahindra.this, ExploreMahindra.this.getString(R.string.disconnestedscorpio));
        bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        // -1 equals Activity.RESULT_OK, so callers that finish on RESULT_OK close as well.
        setResult(-1);
        finish();
        // finish() only schedules closing, so this line still runs.
        AppState.bluetoothConnected = false;
    }

    /**
     * This method disconnects the bluetooth connection, updates the button image
     * to disconnected and closes the screen.
     */
    private void disconnectAndFinish() {
        BluetoothConnectionManager.getInstance().disconnect();
        AppLogger.showToast(ExploreMahindra.this, ExploreMahindra.this.getString(R.string.disconnestedscorpio));
        bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        setResult(-1);
        finish();
        AppState.bluetoothConnected = false;
    }

    /** {@inheritDoc} */
    @Override
    public void onDataReceived(final byte[] bytes) {
        // The reader may call back off the UI thread. Processing touches views and resources, so
        // it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processReceivedBytes(bytes);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child returning RESULT_OK closes this screen too, whatever the request code. This
        // lets info and redirect requests unwind through the chain.
        if (resultCode == RESULT_OK) {
            try {
                setResult(RESULT_OK);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }       
        }
    }


    /**
     * {@inheritDoc} 
     * Stop reader TASK.
     */
    @Override
    public void onBackPressed() {
        // The reader is dropped before the screen closes.
        stopReader();
        super.onBackPressed();
    }

    /**
     * {@inheritDoc} 
     * This method used to perform the click operation for layout.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        
        // All child screens use request code 111; onActivityResult does not check it.
        switch (v.getId()) {
        case R.id.explore_know_about_mahindra:
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
            // to check internet is available or not
            if (DeviceUtils.isNetworkConnected(this)) {
                // Opens in an external browser, so no result comes back here.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.carmaker.example/"));
                startActivity(intent);
            }else{
                logger.showErrorBar(ExploreMahindra.this.getString(R.string.toast_please_enable_internet));
            }
            break;
        case R.id.mbuzz_linearlayout:
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
            // to check internet is available or not
            if (DeviceUtils.isNetworkConnected(this)) {
                intent = new Intent(ExploreMahindra.this, MbuzzWebView.class);
                startActivityForResult(intent, 111);
            }else{
                logger.showErrorBar(ExploreMahindra.this.getString(R.string.toast_please_enable_internet));
            }
            break;
        case R.id.guide_manual_linearlayout:
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
            // to check internet is available or not
            if (DeviceUtils.isNetworkConnected(this)) {
                intent = new Intent(ExploreMahindra.this, EManual.class);
                    startActivityForResult(intent,111);
            }else{
                logger.showErrorBar(ExploreMahindra.this.getString(R.string.toast_please_enable_internet));
            }
            break;
        case R.id.info:
            // The flag carries the info request, and RESULT_OK closes each screen in the chain
            // back to the caller.
            AppState.setReturnHome(true);
            setResult(-1);
            finish();
            break;
        case R.id.settings:
            intent = new Intent(ExploreMahindra.this, Menu.class);
            startActivityForResult(intent, 111);
            break;
        case R.id.user_manual_linearlayouts:
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
            // to check internet is available or not
            if (DeviceUtils.isNetworkConnected(this)) {
                intent = new Intent(ExploreMahindra.this, UserManual.class);
                startActivityForResult(intent,111);
            }else{
                logger.showErrorBar(ExploreMahindra.this.getString(R.string.toast_please_enable_internet));
            }
            break;
        }
    }

    /**
     * {@inheritDoc} 
     * This method is used to create the view ID for the specified view and assign the listners 
     * for specified views and handle the code after the Bluetooth connection is established 
     * and used to send the frame command using bluetooth connection.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore_mahindra);
        knowAboutLayout = (LinearLayout) findViewById(R.id.explore_know_about_mahindra);
        knowAboutLayout.setOnClickListener(this);
        mbuzzLayout = (LinearLayout) findViewById(R.id.mbuzz_linearlayout);
        mbuzzLayout.setOnClickListener(this);
        manualLayout = (LinearLayout) findViewById(R.id.guide_manual_linearlayout);
        manualLayout.setOnClickListener(this);
        infoButton = (Button) findViewById(R.id.info);
        infoButton.setOnClickListener(this);
        userManualLayout = (LinearLayout) findViewById(R.id.user_manual_linearlayouts);
        userManualLayout.setOnClickListener(this);
        logger = new ALog(ExploreMahindra.this);
        dataListener = ExploreMahindra.this;
        bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
        settingsButton = (Button) findViewById(R.id.settings);
        settingsButton.setOnClickListener(this);
        // 0xc8 is 200 of 255, about 78% opacity. It is set again in onResume.
        settingsButton.getBackground().setAlpha(0xc8);
        bluetoothButton.setOnClickListener(new BluetoothButtonListener());
        // Runs once, after BluetoothConnectionState.connectionStatus milliseconds.
        new Handler().postDelayed(new Runnable() {
            
            @Override
            public void run() {
                // Builds a four-group frame: 3, checksum, 1, 31. The checksum is the sum of the
                // other groups; padBinary(0) adds nothing, so 3+1+31 = 35.
                HomeActivity.checksumString = VehicleHelper.padBinary(Integer.parseInt(VehicleHelper.padBinary(3),2) + Integer.parseInt(VehicleHelper.padBinary(0),2) + Integer.parseInt(VehicleHelper.padBinary(1),2) + Integer.parseInt(VehicleHelper.padBinary(31),2));
                HomeActivity.commandFrame = VehicleHelper.padBinary(3) + HomeActivity.checksumString + VehicleHelper.padBinary(1) +   VehicleHelper.padBinary(31);
                payload = VehicleHelper.binaryToBytes(HomeActivity.commandFrame);
                // The frame is sent only when binaryToBytes returns a non-null array. A new reader
                // is created after every send attempt.
                if (payload != null) {
                    VehicleHelper.sendRequest(payload, getApplicationContext());
                }
                resetReader();
            }
        }, BluetoothConnectionState.connectionStatus);

    }

    /**
     * {@inheritDoc} 
     * This method is used to register the dataListener for bluetooth and update the button ID to corresponded image.
     */
	@Override
	protected void onResume() {
		super.onResume();
		// dataListener is set before resetReader() because the new reader takes it at
		// construction.
		dataListener = ExploreMahindra.this;
		resetReader();
		settingsButton.getBackground().setAlpha(0xc8);
		try {
			// Only the image and tag follow the manager state here; the connected field is left
			// unchanged.
			if (BluetoothConnectionManager.getInstance().getState() == 3) {
				bluetoothButton
						.setBackgroundResource(R.drawable.bluetooth_connected);
				bluetoothButton.setTag("Connected");
			} else {
				bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


    /**
     * The Class BluetoothButtonListener.
     */
    public class BluetoothButtonListener implements OnClickListener {

        /** {@inheritDoc} */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.bluetooth_settings) {
                v.startAnimation(AnimationUtils.loadAnimation(ExploreMahindra.this, R.anim.slidew));
                final Dialog alertDialog;
                // The reader is dropped before the dialog opens; it is recreated only when a frame
                // is sent.
                stopReader();
                // to check application connected to bluetooth or not (state 3)
                if (BluetoothConnectionManager.getInstance().getState() == 3) {
                    // Setting this lets a later disconnect reply pass the connected test in
                    // handleConnectionFrame.
                    connected = true;
                    alertDialog = new Dialog(ExploreMahindra.this);
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    alertDialog.setContentView(R.layout.coustomalertdialog);
                    final TextView msgText = (TextView) alertDialog.findViewById(R.id.alertheader);
                    msgText.setText("Proceed to Disconnect?");
                    msgText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                    Window window = alertDialog.getWindow();
                    window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);
                    Button ok = (Button) alertDialog.findViewById(R.id.ok);
                    Button cancel = (Button) alertDialog.findViewById(R.id.cancel);
                    ok.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppState.pendingCommand = 3;
                            // Same layout as the startup frame: retryCount, checksum, pollCount,
                            // maxRetries. The checksum is the sum of the other three.
                            BluetoothConnectionState.connectState = Integer.parseInt(VehicleHelper.padBinary(BluetoothConnectionState.retryCount),2)+Integer.parseInt(VehicleHelper.padBinary(BluetoothConnectionState.pollCount),2)+
                                    Integer.parseInt(VehicleHelper.padBinary(BluetoothConnectionState.maxRetries),2);
                            HomeActivity.checksumString = VehicleHelper.padBinary(BluetoothConnectionState.connectState);
                            HomeActivity.commandFrame = VehicleHelper.padBinary(BluetoothConnectionState.retryCount) + HomeActivity.checksumString
                                    + VehicleHelper.padBinary(BluetoothConnectionState.pollCount) + VehicleHelper.padBinary(BluetoothConnectionState.maxRetries);
                            payload = VehicleHelper.binaryToBytes(HomeActivity.commandFrame);
                            if (payload != null) {
                                VehicleHelper.sendRequest(payload, getApplicationContext());
                            }
                            // Nothing here disconnects directly. In this class the link is closed
                            // only when a disconnect frame is received, so a reader must be
                            // running.
                            resetReader();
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
                    alertDialog = new Dialog(ExploreMahindra.this);
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    alertDialog.setContentView(R.layout.coustomalertdialog);
                    final TextView msgText = (TextView) alertDialog.findViewById(R.id.alertheader);
                    msgText.setText("Please click the bluetooth button from home page. Redirect to home page?");
                    msgText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    Window window = alertDialog.getWindow();
                    window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);
                    Button ok = (Button) alertDialog.findViewById(R.id.ok);
                    Button cancel = (Button) alertDialog.findViewById(R.id.cancel);
                    ok.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // RESULT_OK closes this screen, and callers that finish on RESULT_OK
                            // close too, leading back toward the home page.
                            setResult(-1);
                            ExploreMahindra.this.finish();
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
            }
        }
    }
    // } END OF INNER CLASS


}
// } End of Class
