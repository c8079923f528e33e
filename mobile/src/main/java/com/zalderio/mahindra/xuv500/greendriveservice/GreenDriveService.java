/*
 * Background service that follows the vehicle Bluetooth link, exchanges short binary-text frames
 * with the connected device and broadcasts a rotating active status. The registered receiver gets
 * ACL connect and disconnect broadcasts. While the home screen is visible it forwards them;
 * otherwise a connect leads to waitAndSendTripData, which polls until the manager reports state 3
 * and then sends a frame, and a disconnect leads to computeAndSendPayload, which sends a closing
 * frame and disconnects. Replies arrive in onDataReceived, which flips the connected flag and
 * mirrors it into AppState, preferences and HomeActivity.connectionState. onStartCommand enters
 * the foreground, seeds first-launch preferences and starts the reconnect and polling loops, while
 * onDestroy and onTaskRemoved stop them.
 */
package com.zalderio.mahindra.xuv500.greendriveservice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.HomeActivity;
import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;
import com.zalderio.mahindra.xuv500.greendreiveutils.DeviceUtils;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * onCreate sets listener to this service, so each VehicleDataTask built by createSender reports
 * replies to onDataReceived.
 */
public class GreenDriveService extends Service implements VehicleDataTask.ResponseListener {

    protected BroadcastReceiver bluetoothReceiver;
    /**
     * Handler used to retry the connection check
     */
    private Handler handler;
    /**
     * Delay in milliseconds both before the first connect attempt and between connection checks.
     */
    int retryDelay = 10000;
    private VehicleDataTask sender;
    protected VehicleDataTask.ResponseListener listener;
    /**
     * Chooses which reply onDataReceived accepts: while false, only the handshake-start frame;
     * while true, only the closing frame.
     */
    private boolean connected;
    protected String checksumBits;
    protected String requestPayload;
    private byte[] payloadBytes;
    Runnable connectionChecker;
    /**
     * The leading zeros make these octal int literals, so the values are 0, 1, 1 and 0;
     * VehicleHelper.padBinary turns each into the text of one frame field.
     */
    int tripStatusA = 00000000, tripStatusB = 00000001, tripStatusC = 00000001, tripStatusD = 00000000;
    /**
     * Default constructor of GreenDriveService
     */
    public GreenDriveService() {
        // Built in the constructor, so the receiver exists before onCreate registers it; the
        // action is stored in the field and in prefBluetoothState before dispatch.
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                action = intent.getAction();

                AppController.setPrefString("prefBluetoothState", action);

                onBluetoothStateChanged(context, intent.getAction());
            }
        };
    }

    /**
     * To perform actions when bluetooth state changes
     *
     * @param context : context of the activity from where it is called
     * @param action  : action which indicate the connections states
     */
    protected void onBluetoothStateChanged(Context context, String action) {
        // While the home screen is visible, the action is only forwarded as a package-restricted
        // "serviceUpdateReceivedAction" broadcast with extra "state", and the service does no
        // Bluetooth work itself. Actions other than the two ACL ones fall through the switch
        // unchanged.
        if (AppState.homeVisible) {
            Intent serviceUpdateIntent = new Intent("serviceUpdateReceivedAction");
            serviceUpdateIntent.setPackage(context.getPackageName());
            serviceUpdateIntent.putExtra("state", action);
            context.sendBroadcast(serviceUpdateIntent);
        } else {
            switch (action) {

                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    // Clearing the flag lets onDataReceived accept the handshake-start reply to
                    // the frame that waitAndSendTripData sends.
                    connected = false;
                    waitAndSendTripData(context);
                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    // Setting the flag before the closing frame goes out routes its reply to the
                    // second branch of onDataReceived; tiretronics is reset to "0" at the same
                    // time.
                    connected = true;
                    VehicleHelper.putPreference(context, "tiretronics", "0");
                    computeAndSendPayload(context);
                    break;
            }
        }

    }

    /**
     * Creates a new <code>VehicleDataTask</code> for the connected thread with the response
     * listener.
     *
     * @param context : The context of the activity on which it is called.
     */
    private void createSender(Context context) {
        // Each call builds a new VehicleDataTask on the current
        // BluetoothConnectionManager.connectedThread, so sender follows the thread of the latest
        // connection.
        sender = (sender == null) ? new VehicleDataTask(
                BluetoothConnectionManager.connectedThread, listener, context) : new VehicleDataTask(
                BluetoothConnectionManager.connectedThread, listener, context);
    }

    /**
     * Frame lengths counted in characters of the VehicleHelper.bytesToBinary text: 32 for
     * handshake replies and 424 for the frame saved as tiretronics.
     */
    private int expectedLengthShort = 32;
    private int  expectedLengthLong = 424;
    /**
     * Writes the request to the connected device, unless the IVI is busy
     *
     * @param context : The context of the activity on which it is called.
     * @param bytes   : the payload to write
     */
    private void sendRequest(Context context, byte[] bytes) {
        String log = Arrays.toString(bytes);
        Log.i("Service Activity:::::", "Sending Request:::" +
                log);
        // When the "Polling" preference equals "00000001", the request is dropped and the ivibusy
        // toast is shown; otherwise it is written only at state 3, and is dropped silently in any
        // other state.
        String iviBusy = VehicleHelper.getPreference(context, "Polling", "0");
        if ("00000001".equalsIgnoreCase(iviBusy)) {
            AppLogger.showToast(context, getString(R.string.ivibusy));
        } else {
            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                BluetoothConnectionManager.getInstance().write(bytes);
            }
        }

    }

    /**
     * Wait for bluetooth to connect and then send trip data
     * @param context : context used for connecting and sending
     */
    public void waitAndSendTripData(final Context context){
        // onCreate normally creates handler already; creating it lazily covers calls to this
        // public method before that.
        if (handler == null) {
            handler = new Handler();
        }
        android.os.Handler connectionHandler = handler;
        // After retryDelay, this connects if an adapter is present and enabled, then reposts
        // connectionChecker every retryDelay until the state is 3. The checker then stops itself,
        // builds and sends the frame and refreshes sender; a handshake reply in onDataReceived
        // also cancels it. Each call replaces connectionChecker, so removeCallbacks cancels only
        // the newest checker.
        connectionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BluetoothConnectionManager.getInstance().bluetoothAdapter != null && BluetoothConnectionManager.getInstance().bluetoothAdapter.isEnabled()) {
                    BluetoothConnectionManager.getInstance().connect(context);
                }
                connectionChecker = new Runnable() {
                    @Override
                    public void run() {
                        if (BluetoothConnectionManager.getInstance().getState() == 3) {
                            handler.removeCallbacks(connectionChecker);
                            //send a payload to get the connection status
                            String sumBits = Integer.toBinaryString(Integer.parseInt(VehicleHelper.padBinary(tripStatusA), 2) + Integer.parseInt(VehicleHelper.padBinary(tripStatusC), 2) + Integer.parseInt(VehicleHelper.padBinary(tripStatusD), 2));
                            // The sum of A, C and D is turned into binary text and then parsed
                            // back as a decimal int before padding; a sum of 1 stays 1, but a sum
                            // of 2 becomes "10" and then ten.
                            checksumBits = VehicleHelper.padBinary(Integer.parseInt(sumBits));
                            // The frame is four padded fields in the order A, the checksum, C, then
                            // D.
                            requestPayload = VehicleHelper.padBinary(tripStatusA) + checksumBits + VehicleHelper.padBinary(tripStatusC) + VehicleHelper.padBinary(tripStatusD);
                            payloadBytes = VehicleHelper.binaryToBytes(requestPayload);
                            if (payloadBytes != null) {
                                // The state is checked again just before writing; if the link has
                                // dropped since, the whole wait-and-connect cycle restarts
                                // instead.
                                if (BluetoothConnectionManager.getInstance().getState() == 3) {
                                    sendRequest(context, payloadBytes);
                                } else {
                                    waitAndSendTripData(context);
                                }
                            }
                            createSender(context);
                        } else {
                            handler.postDelayed(connectionChecker, retryDelay);
                        }
                    }
                };
                handler.postDelayed(connectionChecker, retryDelay);
            }
        }, retryDelay);
    }

    /**
     * Builds the payload, sends it to the connected device and disconnects
     * @param context : context used for sending
     */
    private void computeAndSendPayload(Context context){
        // Frames are built and sent only at state 3, and the disconnect follows even when
        // binaryToBytes returns null; in other states the method only refreshes sender.
        createSender(context);
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            // With the defaults, the checksum is 0 + 1 + 1 = 2, and the last field uses B
            // instead of D.
            checksumBits = VehicleHelper.padBinary(Integer.parseInt(VehicleHelper.padBinary(tripStatusA), 2) + Integer.parseInt(VehicleHelper.padBinary(tripStatusC), 2) + Integer.parseInt(VehicleHelper.padBinary(tripStatusB), 2));
            requestPayload = VehicleHelper.padBinary(tripStatusA) + checksumBits + VehicleHelper.padBinary(tripStatusC) + VehicleHelper.padBinary(tripStatusB);
            payloadBytes = VehicleHelper.binaryToBytes(requestPayload);
            if (payloadBytes != null) {
                sendRequest(context, payloadBytes);
                createSender(context);
            }
            BluetoothConnectionManager.getInstance().disconnect();
        }
    }



    /**
     * One intent is reused for every status broadcast, and its "msg" extra is overwritten each
     * time.
     */
    private Intent activeStatusIntent = new Intent("com.mahindra.greendrive.action.ACTION_ACTIVI_STATUS");
    private int activeStatusLevel = 1;
    private Handler activeStatusHandler = new Handler();

    /**
     * Cycles the persisted level 1, 2, 3, 4, 1, sending "00", "01", "11" and "10", and reposts
     * itself every 60000 ms. The level is reread from preferences on each run, so the cycle
     * carries on across restarts. A stored value outside 1 to 4, such as getPrefInt's missing-key
     * 0, sends nothing and is written back unchanged, so the runs keep repeating with no status
     * sent; onStartCommand seeds 1 on first launch.
     */
    private Runnable activeStatusRunnable = new Runnable() {
        @Override
        public void run() {
            activeStatusLevel = AppController.getPrefInt("prefActiveStatusLevel");
            if(activeStatusLevel==1){
                sendActiveStatus("00");
                activeStatusLevel++;
            } else if (activeStatusLevel==2){
                sendActiveStatus("01");
                activeStatusLevel++;
            } else if (activeStatusLevel==3){
                sendActiveStatus("11");
                activeStatusLevel++;
            } else if (activeStatusLevel==4){
                sendActiveStatus("10");
                activeStatusLevel = 1;
            }
            AppController.setPrefInt("prefActiveStatusLevel", activeStatusLevel);

            activeStatusHandler.postDelayed(this, 60000L);
        }
    };

    private void startActiveStatusPolling(){
        // Removing any pending run first keeps a single 60-second chain when polling is started
        // more than once.
        activeStatusHandler.removeCallbacks(activeStatusRunnable);
        activeStatusHandler.post(activeStatusRunnable);
    }

    private void stopActiveStatusPolling(){
        activeStatusHandler.removeCallbacks(activeStatusRunnable);
    }

    /**
     * Wraps the value in a header object with fixed hex-string fields and a nested data object,
     * then broadcasts it; a JSON error is logged and nothing is sent.
     */
    private void sendActiveStatus(String value){
        try{
            JSONObject json = new JSONObject();
            JSONObject jsonData = new JSONObject();
            json.put("message_number", "0x00");
            json.put("type", "0x11");
            json.put("featureID", "0x06");
            json.put("functionID", "0x01");
            json.put("length", "0x02");
            jsonData.put("active_status", value);
            jsonData.put("payload_identifier", "0000");
            json.put("data", jsonData);
            activeStatusIntent.putExtra("msg", json.toString());
            sendBroadcast(activeStatusIntent);
        } catch (Exception e){
            ALog.logError("GreenDriveService", e.getMessage(), e);
        }

    }

    /**
     * Marks each previous-trip statistic as -1, which differs from the 0 that getPrefInt returns
     * for a missing key, and clears the duration to ""; within this class it runs only on first
     * launch.
     */
    private void resetPreviousTripData(){
        AppController.setPrefInt("prefDataPreviousDistanceCovered", -1);
        AppController.setPrefInt("prefDataPreviousTripScore", -1);
        AppController.setPrefInt("prefDataPreviousFuelEconomy", -1);
        AppController.setPrefInt("prefDataPreviousMaxSpeed", -1);
        AppController.setPrefInt("prefDataPreviousAvgSpeed", -1);
        AppController.setPrefInt("prefDataPreviousAggressiveAcceleration", -1);
        AppController.setPrefInt("prefDataPreviousAggressiveBraking", -1);
        AppController.setPrefInt("prefDataPreviousUnwantedIdling", -1);
        AppController.setPrefInt("prefDataPreviousClutchOverride", -1);
        AppController.setPrefInt("prefDataPreviousGearRpmMismatch", -1);
        AppController.setPrefInt("prefDataPreviousOverSpeeding", -1);
        AppController.setPrefInt("prefDataPreviousIdlingDuration", -1);
        AppController.setPrefString("prefDataPreviousTripDuration", "");
    }
    /**
     * Created when the class loads and bound to that thread's Looper; scheduleResetTrip and
     * notifyTripReset share it with resetTripRunnable.
     */
    private static Handler staticHandler = new Handler();
    private static Runnable resetTripRunnable = new Runnable() {
        @Override
        public void run() {
            notifyTripReset();
        }
    };

    /**
     * Posts notifyTripReset 120000 ms (two minutes) later; if it is called several times, the
     * first run removes the remaining posts.
     */
    public static void scheduleResetTrip(){
        staticHandler.postDelayed(resetTripRunnable,
                120000L);
    }

    public static void notifyTripReset(){
        // Removing the pending posts lets a direct call cancel a scheduled one, so only one
        // notification results.
        staticHandler.removeCallbacks(resetTripRunnable);
        String message;
        Context ctx = AppController.getAppContext();
        // prefTripResetExecuted selects the completed or failed text, and failure also clears
        // prefResetDriverName; both cases use notification id 4377, so a later one replaces an
        // earlier one.
        if(AppController.getPrefBoolean("prefTripResetExecuted"))
            message = ctx.getString(R.string.notification_trip_reset_completed);
        else {
            message = ctx.getString(R.string.notification_trip_reset_failed);
            AppController.setPrefString("prefResetDriverName", "");
        }
        Intent intent = new Intent("com.mahindra.greendrive.SettingActivity");
        DeviceUtils.showNotification(AppController.getAppContext(), 4377, message, intent);
    }

    /**
     * Initialize <code>VehicleDataTask</code> and set response listener
     */
    @Override
    public void onCreate() {
        // listener must be set before createSender, or the first VehicleDataTask would get a null
        // listener.
        listener = this;
        createSender(GreenDriveService.this);
        handler = new Handler();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Only the two ACL actions are registered, matching the two cases handled in
        // onBluetoothStateChanged.
        registerReceiver(bluetoothReceiver, filter);
    }

    protected String action;

    /**
     * Unregister the bluetooth receiver and stop active status polling on destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in onCreate; clearing handler cancels the
        // delayed connect and any connection checks, while the status chain runs on
        // activeStatusHandler and is stopped separately.
        unregisterReceiver(bluetoothReceiver);
        stopActiveStatusPolling();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Binding is not supported
     *
     * @param intent : Intent from which this service is called
     * @return null
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * On data received on the socket input
     *
     * @param data : Data received from the connected device
     */
    @Override
    public void onDataReceived(byte[] data) {

        // msg is a string of binary digits, so every length and substring check below counts
        // characters.
        String msg = VehicleHelper.bytesToBinary(data);
        // A 256-character frame sets ecallStatus independently of the branches below.
        if (msg.length() == 256) {
            AppController.setPrefBoolean("ecallStatus", true);
        }
        // Handshake start: while not connected, a short frame whose first, third and fourth
        // 8-character fields match resources two, one and zero cancels the retries and marks the
        // link connected in the service, AppState, ConnectionStatus and
        // HomeActivity.connectionState.
        if (!connected && msg.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))
                && msg.length() == expectedLengthShort
                && msg.substring(16, 24).equals(getResources().getString(R.string.one))
                && msg.substring(24, 32).equals(getResources().getString(R.string.zero))) {
            handler.removeCallbacks(connectionChecker);
            connected = true;
            AppState.bluetoothConnected = true;
            AppController.setPrefBoolean("ConnectionStatus", true);
            HomeActivity.connectionState = 1;
        } else if (connected && msg.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))
                && msg.length() == expectedLengthShort
                && msg.substring(16, 24).equals(getResources().getString(R.string.one))
                && msg.substring(24, 32).equals(getResources().getString(R.string.two))) {
            // Closing reply, matched while connected with the last field equal to two: the
            // disconnect happens only at state 3, but AppState and ConnectionStatus are cleared
            // either way.
            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                BluetoothConnectionManager.getInstance().disconnect();
                connected = false;
                HomeActivity.connectionState = 0;
            }
            AppState.bluetoothConnected = false;
            AppController.setPrefBoolean("ConnectionStatus", false);
        } else if (msg.length() == expectedLengthLong) {
                // A 424-character frame is stored unchanged under tiretronics.
                VehicleHelper.putPreference(AppController.getAppContext(), "tiretronics", msg);
        }
    }


    /**
     * The onStartCommand() method to start the service for background operation.
     *
     * @param intent  : Intent from which this service is called
     * @param flags   : Start command flag
     * @param startId : Id of the service
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // The boot receiver starts this service with startForegroundService, which requires it to
        // enter the foreground at once.
        startForeground(4370, buildForegroundNotification());

        // prefIsFirstTimeLaunched defaults to false, so these defaults and the statistic reset run
        // once, until the preferences are cleared.
        boolean isFirstTimeLaunched = AppController.getPrefBoolean("prefIsFirstTimeLaunched");
        if (!isFirstTimeLaunched) {
            AppController.setPrefInt("prefActiveStatusLevel", 1);
            AppController.setPrefBoolean("prefAutoSync", true);
            AppController.setPrefBoolean("prefServerUpdate", true);
            AppController.setPrefBoolean("prefLocationTracking", true);
            AppController.setPrefBoolean("prefIsFirstTimeLaunched", true);
            resetPreviousTripData();
        }
        // At state 3 with server updates turned off, notification 4372 points the user to the
        // SettingActivity action.
        if(BluetoothConnectionManager.getInstance().getState() == 3 && !AppController.getPrefBoolean("prefServerUpdate")) {
            Intent settingsIntent = new Intent("com.mahindra.greendrive.SettingActivity");
            DeviceUtils.showNotification(AppController.getAppContext(), 4372, getString(R.string.notification_to_enable_server_update), settingsIntent);
        }
        // Each start command received while not at state 3 posts another delayed connect attempt.
        if (BluetoothConnectionManager.getInstance().getState() != 3)
            waitAndSendTripData(AppController.getAppContext());
        // Polling starts only with prefAutoSync; startActiveStatusPolling drops any pending run,
        // so repeated starts keep one chain.
        if(AppController.getPrefBoolean("prefAutoSync"))
            startActiveStatusPolling();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again with a null intent.
        return Service.START_STICKY;
    }


    /**
     * The ongoing notification shown while the service runs in the foreground.
     */
    private Notification buildForegroundNotification() {
        // Channels exist only from Android O, and there "green_drive" must exist before the
        // notification is posted; creating it again with the same id does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("green_drive",
                    getString(R.string.green_drive_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, "green_drive")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(getString(R.string.green_drive_running))
                .setOngoing(true)
                .build();
    }

    /**
     * When the task is swiped away, status broadcasts stop and prefAvoidInitialNotification is set
     * to true.
     */
    @SuppressLint("NewApi")
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopActiveStatusPolling();
        AppController.setPrefBoolean("prefAvoidInitialNotification", true);
    }
}
