/*
 * Shows which doors of the car are open by changing the visibility of door images when door
 * warnings arrive from the phone as local broadcasts. A receiver built in onCreate is registered
 * in onStart and unregistered in onStop. It handles three actions: access mode, connection status
 * and door open warnings. Each warning names one door to show, or a change value that hides them
 * all, so shown doors stay up until the next change clears them. A connection check is sent on
 * create, and a failed send or accessory mode closes the screen.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.View;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.customviews.CustomTextView;
import com.zalderio.mahindra.xuv500.utils.IDataLayerInterface;
import com.zalderio.mahindra.xuv500.utils.LogMessage;
import com.zalderio.mahindra.xuv500.utils.SendMessageToPhone;
import com.zalderio.mahindra.xuv500.utils.Utils;

public class DoorOpenActivity extends WearableActivity implements IDataLayerInterface {

    private CustomTextView customTextView;
    private BroadcastReceiver broadcastReceiver;
    private Utils utils;

    /*Variable use to get access mode state*/
    private String accessmode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dooropen);

        customTextView = new CustomTextView(this);
        utils = new Utils();
        // Connection check on creation; if it cannot be delivered, messageSendFailure shows a
        // pairing message and closes the screen.
        new SendMessageToPhone("bt_connection", "bt_connection_data".getBytes(), this)
                    .execute();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Logs every action the receiver gets, including connection and access mode
                // broadcasts.
                Log.i("daction","daction"+action);

                // Kept apart from the chain below; none of those branches matches this action, so
                // it only runs accessModeValidation.
                if (action.equals("/u321_access_mode_action_control")){
                    accessModeValidation(intent);
                }

                if (action.equals("connection_status")) {
                    utils.handleConnectionStatus(DoorOpenActivity.this,customTextView);
                }else if ("/xuv_500_wear_door_open_warning".equals(action)) {
                    handleDoorOpenWarning(intent);
                }
            }
        };
    }

    /**
     * This method handle the door open warning broadcast received
     *
     * @param intent - door open warning status data.
     */
    private void handleDoorOpenWarning(Intent intent) {
        // Any exception while reading the extra or switching on it is logged, including a missing
        // extra, since switching on a null string throws. The views are then left as they were.
        try {
            // Values are compared exactly, including the space inside the change value, and an
            // unknown value matches no case. Example: front_left_door_open makes front_left
            // visible and leaves the other images as they were.
            switch (intent.getStringExtra("door_open_action")) {
                case "door_open _change":
                    /* To hide the doors*/
                    disableDoorVisibility();
                    break;

                case "banet_door_open":
                    /* To show the bonnet door warning*/
                    findViewById(R.id.door_bonnet).setVisibility(View.VISIBLE);
                    break;
                case "front_left_door_open":
                    /* To show the left front door warning*/
                    findViewById(R.id.front_left).setVisibility(View.VISIBLE);
                    break;
                case "front_right_door_open":
                    /* To show the right front door warning*/
                    findViewById(R.id.front_right).setVisibility(View.VISIBLE);
                    break;

                case "back_left_door_open":
                    /* To show the left back door warning*/
                    findViewById(R.id.back_left).setVisibility(View.VISIBLE);
                    break;
                case "back_right_door_open":
                    /* To show the right back door warning*/
                    findViewById(R.id.back_right).setVisibility(View.VISIBLE);
                    break;
                case "back_door_open":
                    /* To show the back door warning*/
                    findViewById(R.id.spare_tire).setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
            LogMessage.e(e);
        }
    }

    /**
     * This method is used to hide the visibility of all doors
     */
    private void disableDoorVisibility() {
        // INVISIBLE, unlike GONE, keeps each hidden image's space in the layout. All six images
        // are reset, the same ones the warning cases can show.
        findViewById(R.id.door_bonnet).setVisibility(View.INVISIBLE);
        findViewById(R.id.front_left).setVisibility(View.INVISIBLE);
        findViewById(R.id.front_right).setVisibility(View.INVISIBLE);
        findViewById(R.id.back_left).setVisibility(View.INVISIBLE);
        findViewById(R.id.back_right).setVisibility(View.INVISIBLE);
        findViewById(R.id.spare_tire).setVisibility(View.INVISIBLE);
    }

    /*Function to handle access mode*/
    private void accessModeValidation(Intent intent) {
        accessmode = intent.getStringExtra("access_mode_action");
        // Only the value 1 exits: the accessory mode toast is shown, then onBackPressed closes the
        // screen. Null or any other value keeps it open.
        if (accessmode != null && accessmode.equals("1")) {
            customTextView.toastMessage(this,getString(R.string.accesory_mode));
            onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only these three actions reach the receiver, and they match the strings tested in
        // onReceive.
        IntentFilter intentFilter = new IntentFilter("/xuv_500_wear_door_open_warning");
        intentFilter.addAction("connection_status");
        intentFilter.addAction("/u321_access_mode_action_control");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so the receiver is removed whenever the screen
        // stops being visible.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void messageSendFailure() {
        // runOnUiThread puts the pairing toast and the close on the UI thread, whatever thread
        // reports the failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customTextView.toastMessage(DoorOpenActivity.this, getString(R.string.msg_pair_mobile));
                onBackPressed();
            }
        });
    }

    @Override
    public void messageSendSuccess(byte[] message) {

    }
}
