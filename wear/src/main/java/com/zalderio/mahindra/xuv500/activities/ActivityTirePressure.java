/*
 * Displays the state of the five tires as red or green markers, driven by broadcasts relayed from
 * the phone. onCreate inflates a WatchViewStub layout, asks the phone over the message layer for a
 * "bt_connection" update and builds a receiver. onStart registers that receiver for tire warnings,
 * connection status and access-mode changes, and onStop unregisters it, so updates arrive only
 * while the screen is visible. Each broadcast hides the loading spinner, then updates one tire
 * marker, shows the connection state, or leaves the screen when access mode is "1". A failed send
 * to the phone also closes the screen.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.ProgressBar;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.customviews.CustomTextView;
import com.zalderio.mahindra.xuv500.utils.IDataLayerInterface;
import com.zalderio.mahindra.xuv500.utils.LogMessage;
import com.zalderio.mahindra.xuv500.utils.SendMessageToPhone;
import com.zalderio.mahindra.xuv500.utils.Utils;

/**
 * Activity display tire pressure status
 */
public class ActivityTirePressure extends WearableActivity implements IDataLayerInterface {

    private ProgressBar progressBar;//Instance of <class>ProgressBar</>
    private Utils utils;//Instance of <class>Utils</class>
    private String accessmode;//Instance of <class>String</class>
    private BroadcastReceiver broadcastReceiver;//Instance of <class>BroadcastReceiver</class>
    private CustomTextView customTextView; //Instance of <class>CustomTextView</class>

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tiretronics);

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // The layout inside the stub is inflated asynchronously, so the progress bar can only be
        // looked up in this callback, not directly after setContentView.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                progressBar = (ProgressBar) stub.findViewById(R.id.progress_bar_tire_pressure);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        customTextView = new CustomTextView(this);
        utils = new Utils();
        // Passing this as the callback routes a failed send to messageSendFailure, which shows a
        // pairing hint and closes the screen.
        new SendMessageToPhone("bt_connection", "bt_connection_data".getBytes(), this)
                .execute();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any broadcast that reaches the receiver counts as an answer from the phone, so
                // the spinner is hidden before the action is examined.
                progressBar.setVisibility(View.GONE);
                String action = intent.getAction();
                if (action.equals("/u321_access_mode_action_control")) {
                    accessModeValidation(intent);
                }
                if ("/xuv_500_wear_tire_pressure_warning".equals(action)) {
                    handleTirePressureWarning(intent);
                } else if (action.equals("connection_status")) {
                    utils.handleConnectionStatus(ActivityTirePressure.this, customTextView);
                }
            }
        };


    }

    /**
     * Following method handle tire pressure warnings
     */
    private void handleTirePressureWarning(Intent dataItem) {

        // Each tire has a pair of action values: the plain name sets the red marker and the
        // "_green" variant sets the green one, e.g. "spare_tire_pressure_green" paints the spare
        // tire green. A missing extra makes the string switch throw NullPointerException, which
        // the catch logs; unknown values match no case.
        try {
            switch (dataItem.getStringExtra("tire_pressure_action")) {
                case "front_left_tire_pressure":
                    findViewById(R.id.front_left_tire).setBackgroundResource(R.drawable.red_tick45);
                    break;
                case "front_left_tire_pressure_green":
                    findViewById(R.id.front_left_tire).setBackgroundResource(R.drawable.green_tick90);
                    break;
                case "front_right_tire_pressure":
                    findViewById(R.id.front_right_tire).setBackgroundResource(R.drawable.red_tick45);
                    break;
                case "front_right_tire_pressure_green":
                    findViewById(R.id.front_right_tire).setBackgroundResource(R.drawable.green_tick90);
                    break;
                case "back_left_door_open_tire_pressure":
                    findViewById(R.id.back_left_tire).setBackgroundResource(R.drawable.red_tick45);
                    break;
                case "back_left_door_open_tire_pressure_green":
                    findViewById(R.id.back_left_tire).setBackgroundResource(R.drawable.green_tick90);
                    break;
                case "back_right_tire_pressure":
                    findViewById(R.id.back_right_tire).setBackgroundResource(R.drawable.red_tick45);
                    break;
                case "back_right_tire_pressure_green":
                    findViewById(R.id.back_right_tire).setBackgroundResource(R.drawable.green_tick90);
                    break;
                case "spare_tire_pressure":
                    findViewById(R.id.spare_tire).setBackgroundResource(R.drawable.red_tick45);
                    break;
                case "spare_tire_pressure_green":
                    findViewById(R.id.spare_tire).setBackgroundResource(R.drawable.green_tick90);
                    break;
                case "show_tire_pressure":
                    showTiretronicsStatus();
                    break;
            }
            // Runs after every value that does not throw, matched or not, so all five markers
            // become visible on the first tire-pressure broadcast; the "show_tire_pressure" case
            // adds nothing beyond this call.
            showTiretronicsStatus();
        } catch (Exception e) {
            LogMessage.e(e);
        }

    }

    /**
     * Following method show tire tronics status
     */
    private void showTiretronicsStatus() {
        findViewById(R.id.front_left_tire).setVisibility(View.VISIBLE);
        findViewById(R.id.front_right_tire).setVisibility(View.VISIBLE);
        findViewById(R.id.back_left_tire).setVisibility(View.VISIBLE);
        findViewById(R.id.back_right_tire).setVisibility(View.VISIBLE);
        findViewById(R.id.spare_tire).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The three actions here must match the ones onReceive tests; an action left out of this
        // filter never reaches the receiver.
        IntentFilter filter = new IntentFilter("/xuv_500_wear_tire_pressure_warning");
        filter.addAction("connection_status");
        filter.addAction("/u321_access_mode_action_control");
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Balances the registration made in onStart, so the receiver is not left registered after
        // the screen stops.
        unregisterReceiver(broadcastReceiver);
    }


    private void accessModeValidation(Intent data) {
        // Mode "1" toasts the accessory-mode message and backs out of the screen; a missing extra
        // or any other value leaves the screen open.
        accessmode = data.getStringExtra("access_mode_action");
        if (accessmode != null) {
            if (accessmode.equals("1")) {
                customTextView.toastMessage(this, getString(R.string.accesory_mode));
                onBackPressed();
            }
        }
    }
    /**
     * Listener for successfully or failure message response
     */

    @Override
    public void messageSendFailure() {
        // Posts the toast and back navigation to the UI thread, so they run there whichever thread
        // reports the failure.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customTextView.toastMessage(ActivityTirePressure.this, getString(R.string.msg_pair_mobile));
                onBackPressed();
            }
        });
    }

    /**
     * A successful send needs no action on this screen.
     */
    @Override
    public void messageSendSuccess(byte[] data) {

    }
}
