/*
 * Shows average fuel economy with its unit, and distance to empty, on the watch. Values arrive
 * from the phone as local broadcasts. A receiver built in onCreate is registered in onStart and
 * unregistered in onStop; it hides the spinner shown from onPostCreate and passes each intent to
 * handleBroadcastActions. A connection check is sent on creation, and a failed send shows a
 * pairing message and closes the screen.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.customviews.CustomTextView;
import com.zalderio.mahindra.xuv500.utils.IDataLayerInterface;
import com.zalderio.mahindra.xuv500.utils.SendMessageToPhone;
import com.zalderio.mahindra.xuv500.utils.Utils;

public class FuelStatisticsActivity extends WearableActivity implements IDataLayerInterface {
    private TextView tvAverageFuelEconomy;
    private TextView tvDistanceToEmpty;
    private TextView tvAverageFuelEconomyUnit;
    private BroadcastReceiver broadcastReceiver;
    private CustomTextView customTextView;
    private Utils utils;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuel_statisticstemp);

        tvAverageFuelEconomy = (TextView) findViewById(R.id.fuel_data);
        tvAverageFuelEconomyUnit =  (TextView) findViewById(R.id.fuel_data_unit);
        tvDistanceToEmpty =  (TextView) findViewById(R.id.fuel_distance_to_empty);

        customTextView = new CustomTextView(getApplicationContext());
        utils = new Utils();
        // Connection check on creation; if it cannot be delivered, messageSendFailure closes the
        // screen.
        new SendMessageToPhone("bt_connection", "bt_connection_data".getBytes(), this).execute();
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any broadcast, including connection status, hides the spinner before the intent
                // is handled.
                progressBar.setVisibility(View.GONE);
                handleBroadcastActions(intent);
            }
        };
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Looked up here rather than in onCreate; it stays visible until the receiver hides it.
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Method which handles the Intents with respective to their actions.
     * @param intent - intent.
     */
    private void handleBroadcastActions(Intent intent) {
        String action = intent.getAction();
        // Both extras are read for every action, and the value gets a trailing space that
        // separates it from the unit. Example: data 14.2 with unit km/l puts "14.2 " in the
        // economy text. On the distance action, data 320 with unit km gives "320  km", with two
        // spaces.
        String fuelStates = intent.getStringExtra("fuel_statistics_data") + " ";
        String unit = intent.getStringExtra("fuel_statistics_data_unit");
        // Any action other than economy or connection status falls to the last else. Of the
        // registered actions, that is only the distance-to-empty change.
        if ("/xuv_500_wear_fuel_economy_data_change".equals(action)) {
            tvAverageFuelEconomy.setText(fuelStates);
            tvAverageFuelEconomyUnit.setText(unit);
        }  else if (action.equals("connection_status")) {
            utils.handleConnectionStatus(FuelStatisticsActivity.this, customTextView);
        } else tvDistanceToEmpty.setText(fuelStates + " " + unit);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // These three actions must match the branches in handleBroadcastActions; any unmatched
        // registered action would be shown as distance.
        IntentFilter intentFilter = new IntentFilter("/xuv_500_wear_fuel_economy_data_change");
        intentFilter.addAction("/xuv_500_wear_fuel_distance_to_empty_data_change");
        intentFilter.addAction("connection_status");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void messageSendFailure() {
        // runOnUiThread puts the pairing toast and the close on the UI thread, whatever thread
        // reports the failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customTextView.toastMessage(FuelStatisticsActivity.this, getString(R.string.msg_pair_mobile));
                onBackPressed();
            }
        });
    }

    @Override
    public void messageSendSuccess(byte[] message) {

    }
}
