package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.greendreiveutils.DeviceUtils;
import com.zalderio.mahindra.xuv500.greendriveactivities.GreenHomeActivity;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

/**
 * The phone's home screen, opened by Splash. It holds the Bluetooth button that connects the car,
 * the settings button that opens Menu, and one tile per top-level screen. The central frame
 * handling (VehicleDataTask, BluetoothConnectionManager, TripDataBroadcaster) reaches it through
 * its static views and fields and through {@link #getInstance()}.
 */
public class HomeActivity extends Activity implements View.OnClickListener,
        VehicleDataTask.ResponseListener {

    /** Request code of the screens opened from home; they close back with RESULT_OK. */
    private static final int REQUEST_SCREEN = 111;

    /** Notification id of the "no location fix" notification. */
    private static final int LOCATION_NOTIFICATION_ID = 4374;

    /** How often, and how many times, the link is checked after the Bluetooth button. */
    private static final int LINK_CHECK_MS = 1000;
    private static final int LINK_CHECKS = 30;

    /** The Bluetooth button; grey when disconnected, blue when connected. */
    public static Button bluetoothButton;

    /** The Warnings tile; dimmed and disabled while the car is in accessory mode. */
    public static Button warningsView;

    /** "NoPaired" once a connect attempt found no paired car. */
    public static String pairedState = "";

    /** The vehicle configuration byte as bits; "0" until known. */
    public static String vehicleConfig = "0";

    /** 1 while the green-drive service sees the car ready, 0 otherwise. */
    public static int connectionState = 0;

    /** True while the car is connected and answering. */
    public static boolean isScorpioConnected = false;

    /** Command byte (bits) of the last frame built or received by the media screens. */
    public static String commandFrame = "";

    /** Checksum byte (bits) that goes with {@link #commandFrame}. */
    public static String checksumString = "";

    /** Media source status bytes (bits) of the last media frame. */
    public static String ipodData = "", usbData = "", auxData = "", btAudioData = "", tunerData = "",
            cdData = "";

    private static HomeActivity instance;

    private Button greenDriveView;
    private Button ecallView;
    private String accessMode = "0";
    private final Handler linkHandler = new Handler(Looper.getMainLooper());
    private int linkChecks;
    private final Runnable linkChecker = new Runnable() {
        @Override
        public void run() {
            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                sendConnectionRequest();
            } else if (++linkChecks < LINK_CHECKS) {
                linkHandler.postDelayed(this, LINK_CHECK_MS);
            }
        }
    };

    /**
     * Returns the home screen that is running, or a detached one when none has been created.
     *
     * @return the home screen
     */
    public static HomeActivity getInstance() {
        if (instance == null) {
            instance = new HomeActivity();
        }
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        instance = this;

        bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
        warningsView = (Button) findViewById(R.id.warnings);
        greenDriveView = (Button) findViewById(R.id.green_drive);
        ecallView = (Button) findViewById(R.id.ecall);

        bluetoothButton.setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);
        findViewById(R.id.vehicle_information).setOnClickListener(this);
        findViewById(R.id.vehicle_controls).setOnClickListener(this);
        warningsView.setOnClickListener(this);
        findViewById(R.id.car_finder).setOnClickListener(this);
        ecallView.setOnClickListener(this);
        findViewById(R.id.explore).setOnClickListener(this);
        greenDriveView.setOnClickListener(this);

        VehicleHelper.storeDeviceInfo(this);
        AppController.setPrefBoolean("isdestroyed", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        AppState.homeVisible = true;
        // Home is where a return-home request ends.
        AppState.setReturnHome(false);
        vehicleConfig = VehicleHelper.getPreference(this, "vehicleconfiguration", "0");
        setAccessMode(VehicleHelper.getPreference(this, "Accessmode", "0"));
        greenDriveView.setVisibility(AppController.getPrefBoolean("GreenDrive") ? View.VISIBLE : View.GONE);
        new VehicleDataTask(BluetoothConnectionManager.connectedThread, this, this);
        refreshConnection();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.homeVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        linkHandler.removeCallbacks(linkChecker);
        AppController.setPrefBoolean("isdestroyed", true);
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
        switch (v.getId()) {
            case R.id.bluetooth_settings:
                connectCar();
                break;
            case R.id.settings:
                openScreen(Menu.class);
                break;
            case R.id.vehicle_information:
                openScreen(VehicleInformation.class);
                break;
            case R.id.vehicle_controls:
                openScreen(VehicleControls.class);
                break;
            case R.id.warnings:
                openScreen(Warnings.class);
                break;
            case R.id.car_finder:
                openScreen(CarFinderNew.class);
                break;
            case R.id.ecall:
                openScreen(EcallActivity.class);
                break;
            case R.id.explore:
                openScreen(ExploreMahindra.class);
                break;
            case R.id.green_drive:
                openScreen(GreenHomeActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * Connects the car if the link is not up, then asks the car for its connection status once
     * the link is up; the car's answer marks it connected.
     */
    private void connectCar() {
        linkHandler.removeCallbacks(linkChecker);
        linkChecks = 0;
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            sendConnectionRequest();
        } else {
            BluetoothConnectionManager.getInstance().connect(this);
            linkHandler.postDelayed(linkChecker, LINK_CHECK_MS);
        }
    }

    /** Sends the connection-status request: command 00, checksum 01, length 01, data 00. */
    private void sendConnectionRequest() {
        String frame = VehicleHelper.padBinary(0) + VehicleHelper.padBinary(1)
                + VehicleHelper.padBinary(1) + VehicleHelper.padBinary(0);
        byte[] request = VehicleHelper.binaryToBytes(frame);
        if (request != null) {
            VehicleHelper.sendRequest(request, this);
        }
    }

    private void openScreen(Class<? extends Activity> screen) {
        startActivityForResult(new Intent(this, screen), REQUEST_SCREEN);
    }

    /**
     * Each frame from the car refreshes the connection state shown on home. The timeout frame
     * (04 05 01 04, sent when the car went silent) closes the link and tells the user, as the
     * other screens do.
     *
     * @param data the frame's nibble bytes
     */
    @Override
    public void onDataReceived(byte[] data) {
        String frame = VehicleHelper.bytesToBinary(data);
        if (frame.length() == 32 && frame.substring(0, 8).equals(getString(R.string.four))
                && frame.substring(24, 32).equals(getString(R.string.four))) {
            BluetoothConnectionManager.connectionState = -1;
            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                BluetoothConnectionManager.getInstance().disconnect();
            }
            AppLogger.showToast(this, getString(R.string.disconnestedscorpio));
            AppState.bluetoothConnected = false;
        }
        refreshConnection();
    }

    private void refreshConnection() {
        isScorpioConnected = BluetoothConnectionManager.getInstance().getState() == 3
                && AppState.bluetoothConnected;
        bluetoothButton.setBackgroundResource(isScorpioConnected
                ? R.drawable.bluetooth_connected : R.drawable.bluetooth);
    }

    /**
     * Applies the car's access mode: in accessory mode ("1") the Warnings tile is disabled.
     *
     * @param mode "1" for accessory mode, "0" for ignition
     */
    public void setAccessMode(String mode) {
        accessMode = mode;
        if (warningsView != null) {
            warningsView.setEnabled(!"1".equals(accessMode));
        }
    }

    /**
     * Marks the eCall tile as active after the car reported an emergency call.
     *
     * @param context a context for the texts
     */
    public void updateEcallStatus(Context context) {
        if (ecallView != null) {
            ecallView.setText(context.getString(R.string.home_ecall_active));
        }
    }

    /**
     * Shows the green-drive tile once the car reported green-drive data.
     *
     * @param context the caller's context
     */
    public void showGreenDriveLayout(Context context) {
        if (greenDriveView != null) {
            greenDriveView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a notification asking to switch location on, because no location fix is stored.
     *
     * @param context the context to notify from
     */
    public void showLocationNotification(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        DeviceUtils.showNotification(context, LOCATION_NOTIFICATION_ID,
                context.getString(R.string.home_location_notification), intent);
    }

    /**
     * Removes the location notification once a fix is stored.
     *
     * @param context the context the notification was shown from
     */
    public void cancelLocationNotification(Context context) {
        DeviceUtils.cancelNotification(LOCATION_NOTIFICATION_ID);
    }
}
