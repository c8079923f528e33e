/*
 * Shows the watch's location menu and turns each tap into a one-character message to the phone on
 * a location-actions path, along with a vibration and a toast telling the user to check the phone.
 * onCreate sends a Bluetooth connection message and builds the broadcast receiver. onPostCreate
 * wires the three tiles once the WatchViewStub inflates, and onStart and onStop register and
 * remove the receiver for connection status broadcasts. A failed send shows a pairing hint and
 * leaves the screen, while a successful send is ignored.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.customviews.CustomTextView;
import com.zalderio.mahindra.xuv500.listeners.ListenerServiceFromMobile;
import com.zalderio.mahindra.xuv500.utils.IDataLayerInterface;
import com.zalderio.mahindra.xuv500.utils.SendMessageToPhone;
import com.zalderio.mahindra.xuv500.utils.Utils;

/**
 * Location Activity
 *
 * Offers locating the vehicle, sharing the location and finding fuel stations,
 * forwarding the selected action to the mobile and giving vibration on clicks.
 */
public class LocationServiceActivity extends WearableActivity implements View.OnClickListener, IDataLayerInterface {

    private BroadcastReceiver broadcastReceiver;
    private CustomTextView customTextView;
    private LinearLayout locate_vehicle;
    private Utils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_services);
        // Created once here because onClick, handleBroadcastActions and messageSendFailure all
        // reuse this toast helper.
        customTextView = new CustomTextView(this);
        // Looked up before the stub inflates; onLayoutInflated replaces this reference with the
        // tile from the inflated layout, and that is the one whose visibility is set.
        locate_vehicle = findViewById(R.id.locate_vehicle);
        utils = new Utils();
        // Sent on every creation with a fixed payload; its outcome arrives through
        // messageSendSuccess or messageSendFailure below.
        new SendMessageToPhone("bt_connection", "bt_connection_data".getBytes(), this).execute();
        // Built here but only receives broadcasts between onStart and onStop, while it is
        // registered.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcastActions(intent);
            }
        };
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        WatchViewStub stub = findViewById(R.id.watch_view_stub);
        // The tiles exist only after the round or square layout is inflated, so listeners and
        // visibility are set in this callback rather than in onCreate.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {
                View locateVehicle = watchViewStub.findViewById(R.id.locate_vehicle);
                View share_location = watchViewStub.findViewById(R.id.share_location);
                View fuel_stations = watchViewStub.findViewById(R.id.fuel_stations);
                locateVehicle.setOnClickListener(LocationServiceActivity.this);
                share_location.setOnClickListener(LocationServiceActivity.this);
                fuel_stations.setOnClickListener(LocationServiceActivity.this);
                locate_vehicle = watchViewStub.findViewById(R.id.locate_vehicle);
                // The locate-vehicle tile is shown only when
                // ListenerServiceFromMobile.isNotATVehicle() returns true; the share and fuel
                // tiles stay visible in every case.
                if (ListenerServiceFromMobile.isNotATVehicle()) {
                    locate_vehicle.setVisibility(View.VISIBLE);
                } else {
                    locate_vehicle.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Location Clicks(Sharing,wearToMobile communication)
     *
     * @param view clicked view.
     */
    @Override
    public void onClick(View view) {
        // Every branch vibrates, sends to the same path and shows the same toast, and only the
        // payload differs: share location sends "2" and fuel stations sends "3". Any other view,
        // here the locate-vehicle tile, falls to the else branch and sends "1".
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        int clickedID = view.getId();
        if (clickedID == R.id.share_location) {
            utils.vibratorOnClick(vibrator);
            new SendMessageToPhone("/xuv_500_wear_location_actions", "2".getBytes(), this).execute();
            customTextView.toastMessage(this, getString(R.string.msg_check_mobile));
        } else if (clickedID == R.id.fuel_stations) {
            utils.vibratorOnClick(vibrator);
            new SendMessageToPhone("/xuv_500_wear_location_actions", "3".getBytes(), this).execute();
            customTextView.toastMessage(this, getString(R.string.msg_check_mobile));
        } else {
            utils.vibratorOnClick(vibrator);
            new SendMessageToPhone("/xuv_500_wear_location_actions", "1".getBytes(), this).execute();
            customTextView.toastMessage(this, getString(R.string.msg_check_mobile));
        }
    }

    /**
     * Handling wearToMobile message response
     *
     * @param intent received broadcast
     */
    private void handleBroadcastActions(Intent intent) {
        Log.i("locconn","locconn " +intent.getAction());
        // Only connection_status is acted on; the location-actions action in the filter also
        // reaches this method, where it is logged but otherwise ignored.
        if (intent.getAction().equals("connection_status")) {
            utils.handleConnectionStatus(this, customTextView);
        }
    }

    /**
     * Registering BroadcastReceiver
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart pairs with unregisterReceiver in onStop, so the receiver is
        // active only while the screen is visible.
        IntentFilter filter = new IntentFilter("/xuv_500_wear_location_actions");
        filter.addAction("connection_status");
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Unregistering BroadcastReceiver.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void messageSendSuccess(byte[] payload) {}

    /**
     * Handling device not reachable
     */
    @Override
    public void messageSendFailure() {
        // runOnUiThread moves the toast and back navigation onto the main thread because this
        // callback can be invoked from the sender's thread; onBackPressed closes the screen after
        // telling the user to pair.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customTextView.toastMessage(LocationServiceActivity.this, getString(R.string.msg_pair_mobile));
                onBackPressed();
            }
        });
    }
}
