/*
 * Finds the vehicle's head unit among the phone's connected Bluetooth headset devices, opens a
 * DataSource link to it, and turns the DataSource's messages into app state changes. connect asks
 * for the headset profile proxy, which profileListener stores in headset. After a delay, connect
 * reads that proxy's connected devices, picks the first one named as the vehicle and starts the
 * DataSource against it. The main-thread messageHandler receives state changes, the device name
 * and read bytes: it clears trip tables on connect, retries after repeated failures and hands
 * received bytes to VehicleDataTask. write, disconnect and getState all act on the shared static
 * connectedThread, which only connect creates.
 */
package com.zalderio.mahindra.xuv500.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.HomeActivity;
import com.zalderio.mahindra.xuv500.database.DbHelper;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.state.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * BluetoothConnectionManager manages the connection between the Android application and the Vehicle
 * Bluetooth device. Android application can connect and communicate with XUV500 only if the Android
 * application is paired with head through Bluetooth.
 * </p>
 */
public class BluetoothConnectionManager {


    /**
     * Created on the first getInstance call and returned unchanged on every later call.
     */
    static BluetoothConnectionManager instance = null;

    /**
     * Set by the constructor. BluetoothAdapter.getDefaultAdapter returns null on hardware without
     * Bluetooth; connect's first adapter call then throws, and its outer catch logs the exception.
     */
    public static BluetoothAdapter bluetoothAdapter = null;

    /**
     * Counts consecutive "not connected" reports from the DataSource. It starts at -1, and
     * messageHandler reconnects once it has reached 1.
     */
    public static int connectionState = -1;

    private String connectedDeviceName = null;

    /**
     * The DataSource for the current link. Every connect call replaces it with a fresh one, and
     * write, disconnect and getState all share it.
     */
    public static DataSource connectedThread = null;

    /**
     * Address of the chosen head-unit device, or null when the last search matched nothing.
     */
    public String connectedDeviceAddress;

    List<BluetoothDevice> connectedDevices = null;

    /**
     * Headset profile proxy delivered by profileListener. It is null until onServiceConnected and
     * again after onServiceDisconnected.
     */
    private BluetoothHeadset headset;

    private static boolean autoConnect = true;

    /**
     * Parallel to deviceAddresses: index i of each list describes the same device because both are
     * filled in the same step.
     */
    private ArrayList<String> deviceNames;

    private ArrayList<String> deviceAddresses;

    Context context;

    public static BluetoothConnectionManager getInstance() {
        if (instance == null) {
            instance = new BluetoothConnectionManager();
            return instance;
        } else {
            return instance;
        }

    }

    /**
     * Wait before reading the headset proxy, giving profileListener time to receive it. It is 1200
     * ms normally and 100 ms when AppState.shortConnectDelay is set.
     */
    private static long connectDelayMs = 1200;

    private BluetoothConnectionManager() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    }

    /**
     * Resets the vehicle config, requests the headset proxy and posts the device search. The
     * no-argument Handler binds to the calling thread's Looper, so connect must run on a thread
     * that has one, such as the main thread.
     */
    public void connect(final Context context) {

        try {
            AppLogger.log("Initial Connection");
            VehicleHelper.resetVehicleConfig(context);
            // The proxy arrives asynchronously through profileListener, which is why the device
            // search below is posted with a delay instead of running now.
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
            this.context = context;
            // A fresh DataSource is wired to messageHandler, so its reports come back on the main
            // thread.
            connectedThread = new DataSource(context, messageHandler);

            if (!AppState.shortConnectDelay) {
                connectDelayMs = 1200;
            } else {
                connectDelayMs = 100;
            }
            

            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    // If the proxy has not arrived within the delay, connectedDevices keeps its
                    // previous value (null on the first call). A warning toast follows 2200 ms
                    // later unless the app is flagged destroyed.
                    if (headset != null) {
                        connectedDevices = headset.getConnectedDevices();
                    } else {
                        Handler warningHandler = new Handler();
                        warningHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!AppController.getPrefBoolean("isdestroyed")) {
                                    AppLogger.showToast(BluetoothConnectionManager.this.context,
                                            "XUV5OO not connected. Please check the Infotainment system...");
                                }
                            }

                        }, 2200);

                    }
                    deviceAddresses = new ArrayList<String>();
                    deviceNames = new ArrayList<String>();
                    try {
                        if (connectedDevices != null) {
                            if (connectedDevices.size() > 0) {
                                for (BluetoothDevice bluetoothDevice : connectedDevices) {
                                    // Devices without a name are skipped in both lists, which
                                    // keeps names and addresses aligned.
                                    if (bluetoothDevice != null && bluetoothDevice.getName() != null) {
                                        deviceNames.add(bluetoothDevice.getName().toString());
                                        deviceAddresses.add(bluetoothDevice.getAddress().toString());
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    connectedDeviceAddress = null;
                    if (deviceNames != null && deviceAddresses != null) {
                        if (deviceNames.size() > 0) {
                            for (int i = 0; i < deviceAddresses.size(); i++) {

                                AppLogger.log(deviceNames.get(i) + "Device name");
                                // The first device named "XUV500" in any letter case, or exactly
                                // matching the resource name, wins. For example, connected devices
                                // ["Car Kit", "xuv500"] select the second address.
                                if (deviceNames.get(i).equalsIgnoreCase("XUV500")
                                        || deviceNames.get(i).equals(
                                                context.getString(R.string.device_name_mahindra))) {
                                    connectedDeviceAddress = deviceAddresses.get(i);
                                    break;
                                }

                            }
                        } else {
                            connectedDeviceAddress = null;
                        }
                    } else {
                        connectedDeviceAddress = null;
                    }
                    if (connectedDeviceAddress != null) {

                        if (!TextUtils.isEmpty(connectedDeviceAddress)) {
                            AppLogger.log("Device Chosen: " + connectedDeviceAddress);

                            // The DataSource is started and connected only while its state is 0.
                            // In any other state this block is skipped and the method still
                            // returns as connected.
                            if (connectedThread != null && connectedThread.getState() == 0) {
                                connectedThread.start();

                                BluetoothDevice device = bluetoothAdapter
                                        .getRemoteDevice(connectedDeviceAddress);
                                try {
                                    connectedThread.connect(device);
                                    // connectionFailed is reset only when connect(device) returns
                                    // without throwing.
                                    AppState.connectionFailed = 0;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            AppLogger.log("Device Connected:::::");
                            // Returning here skips the failure flags below, so they are set only
                            // when no usable address was found.
                            return;
                        } else {
                            // Reached only when the matched address is an empty string.
                            HomeActivity.pairedState = "NoPaired";
                            AppLogger.showToast(context, "Please pair the device with XUV5OO.");
                            AppState.pairingStatus = 3;
                        }

                    } else {
                        HomeActivity.pairedState = "NoPaired";
                        AppLogger.showToast(context, "Please pair the device with XUV5OO.");
                    }
                    // Failure path: marks pairing status 3 and connectionFailed 1 for the rest of
                    // the app.
                    AppState.pairingStatus = 3;
                    AppState.connectionFailed = 1;

                }
            }, connectDelayMs);
        } catch (Exception ex) {
            // This catch covers only the setup above; exceptions thrown inside the delayed task
            // happen later and do not reach it.
            AppLogger.log("Error::::::::::::::::::::" + ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * The Handler that gets information back from the DataSource
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {

                // msg.what 1 carries a state change with the new state in arg1, 4 carries the
                // device name, and 2 carries read bytes with their count in arg1.
                switch (msg.what) {
                    // connection state changed
                    case 1:
                        AppLogger.log("MESSAGE_STATE_CHANGE: " + msg.arg1);
                        switch (msg.arg1) {
                            case 3:

                                AppLogger.log("Clearing database 3");
                                // Trip tables are emptied every time the link reports state 3,
                                // logged as connected.
                                DbHelper.getInstance().clearTripTables();
                                AppLogger.log(" Successfully Connected to::::" + connectedDeviceName);

                                break;
                            case 2:
                                AppLogger.log("Connecting::::::::::::::::::::");

                                break;
                            case 0:
                                AppLogger.log(" Not COnnnected:::::");
                                // Closes the headset proxy; the reconnect below goes through
                                // connect, which requests a new one.
                                if (headset != null) {
                                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                                }
                                // Starting from -1, the first report moves the counter to 0 and
                                // the second to 1. The third resets it to -1 and reconnects, so a
                                // retry happens on every third report. When the app is flagged
                                // destroyed, the counter still resets but no retry runs.
                                if (connectionState == 1) {
                                    connectionState = -1;
                                    if (!AppController.getPrefBoolean("isdestroyed")) {
                                        AppLogger
                                                .showToast(context,
                                                        "XUV5OO not connected. Please check the Infotainment system...");
                                        connect(context);
                                    }
                                } else {
                                    connectionState++;
                                }

                                break;
                            case 4:

                                // Disconnection zeroes the five readings. If polling was running,
                                // it sends the initial request, stops the polling timer and
                                // records disconnectedWhilePolling. Then the wear side is told the
                                // new status.
                                AppState.firstReading = "0";
                                AppState.secondReading = "0";
                                AppState.thirdReading = "0";
                                AppState.fourthReading = "0";
                                AppState.fifthReading = "0";
                                AppLogger.log(" Dis COnnnected:::::");
                                if (AppState.pollingActive) {
                                    VehicleDataTask.sendInitialRequest();
                                    VehicleDataTask.stopPollingTimer();
                                    AppState.disconnectedWhilePolling = true;
                                }
                                AppController.getApplication().sendWearConnectionStatus();
                                break;
                        }
                        break;
                    // connected device name received
                    case 4:
                        connectedDeviceName = msg.getData().getString("device_name");
                        AppLogger.log(" Connected to " + connectedDeviceName);
                        break;
                    // data read from the device
                    case 2:
                        // Copies only the first arg1 bytes, so processResponse sees exactly the
                        // bytes read. An arg1 larger than the buffer throws and is swallowed by
                        // the catch below.
                        byte[] readBuffer = (byte[])msg.obj;
                        int lengthToCopy = msg.arg1;
                        byte[] readValueBuffer = new byte[lengthToCopy];
                        for (int i = 0; i < lengthToCopy; i++) {
                            readValueBuffer[i] = readBuffer[i];
                        }
                        VehicleDataTask.processResponse(readValueBuffer);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Tracks only the HEADSET profile; callbacks for other profiles leave headset untouched.
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                headset = (BluetoothHeadset)proxy;
            }

        }

        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                headset = null;
            }

        }
    };

    /**
     * Before any connect call the packet is dropped, leaving only a log line.
     */
    public void write(byte[] packet) {
        // Only write when a connection object exists
        if (connectedThread != null) {
            AppLogger.log("Controller:::::connectin is not null:::");
            connectedThread.write(packet);

        } else {

            AppLogger.log("connectin is null:::");
        }

    }

    /**
     * Stops the DataSource but keeps the reference, so getState and write still reach the stopped
     * instance until the next connect.
     */
    public void disconnect() {
        if (connectedThread!=null) {

        connectedThread.stop();
        
        }
    }

    /**
     * Returns the DataSource's state, or 0 (none) when there is no DataSource yet.
     */
    public int getState() {
        int state = 0;
        try {
            state = connectedThread.getState();
        } catch (Exception e) {

        }
        return state;
    }

}
