/*
 * Shows three climate toggles (AC, auto and rear climate) with the inside and outside temperature
 * on the watch, and keeps them in step with the phone. Each tap sends a digit code from 0 to 5 on
 * the climate actions path through SendMessageToPhone. Updates from the phone arrive as local
 * broadcasts that set the toggles, enable or disable auto, fill the temperature texts or show
 * alerts. The receiver is built in onCreate, registered in onStart and unregistered in onStop, so
 * it updates the views only while the screen is visible. A spinner shows from onPostCreate until
 * the first broadcast arrives, and a failed send or accessory mode closes the screen.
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
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.customviews.CustomTextView;
import com.zalderio.mahindra.xuv500.utils.IDataLayerInterface;
import com.zalderio.mahindra.xuv500.utils.SendMessageToPhone;
import com.zalderio.mahindra.xuv500.utils.Utils;

/* AC switch off message value-0
   AC switch on message value-1
   Auto switch off message value-2
   Auto switch on message value-3
   Rear climate control switch off  message value-4
   Rear climate control switch on message value-5
   Auto switch enable value-6
   Auto switch disable value-7
   */
public class ClimateControlActivity extends WearableActivity implements View.OnClickListener, IDataLayerInterface {

    /**
     * Checked state mirrors the car: broadcasts set it in handleMobileActions, and the click
     * handlers read it to pick the code to send.
     */
    private ToggleButton switchAc, switchAuto, switchRearAc;
    private TextView outTemp, insideTemp;
    private CustomTextView customTextView;
    private BroadcastReceiver broadcastReceiver;
    private Utils utils;
    /*Variable use to get access mode state*/
    private String accessmode;
    /**
     * Made visible in onPostCreate and hidden by the receiver on any incoming broadcast, whatever
     * its action.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_climate_control);

        switchAc = (ToggleButton) findViewById(R.id.switchac);
        switchAuto = (ToggleButton) findViewById(R.id.switchauto);
        switchRearAc = (ToggleButton) findViewById(R.id.switchrearac);
        outTemp = (TextView) findViewById(R.id.out_temp);
        insideTemp = (TextView) findViewById(R.id.inside_temp);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        switchAc.setOnClickListener(this);
        switchAuto.setOnClickListener(this);
        switchRearAc.setOnClickListener(this);

        customTextView = new CustomTextView(this);
        utils = new Utils();
        // Connection check sent as soon as the screen is built; if it cannot be delivered,
        // messageSendFailure shows a pairing message and closes the screen.
        new SendMessageToPhone("bt_connection", "bt_connection_data".getBytes(), this).execute();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Hiding the spinner before looking at the action means any broadcast, even an
                // alert or a connection status, ends the waiting state.
                progressBar.setVisibility(View.GONE);
                // This check is a separate if, not part of the chain below, and no later branch
                // matches its action, so it only runs accessModeValidation.
                if (action.equals("/u321_access_mode_action_control")) {
                    accessModeValidation(intent);
                }
                if ("/xuv_500_wear_climate_actions_control".equals(action)) {
                    /* When we have an update from phone*/
                    handleMobileActions(intent);
                } else if ("/xuv_500_wear_climate_action_temp_change".equals(action)) {
                    // Both temperature actions read the same climate_temp extra; only the action
                    // decides whether the inside or the outside text changes.
                    insideTemp.setText(intent.getStringExtra("climate_temp"));
                } else if ("/xuv_500_wear_climate_action_out_temp_change".equals(action)) {
                    outTemp.setText(intent.getStringExtra("climate_temp"));
                } else if ("/xuv_500_wear_climate_action_alert".equals(action)) {
                    customTextView.toastMessage(ClimateControlActivity.this, intent.getStringExtra("climate_alert_message"));
                } else if (action.equals("connection_status")) {
                    utils.handleConnectionStatus(ClimateControlActivity.this, customTextView);
                }
            }
        };
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so the receiver is removed whenever the screen
        // stops being visible.
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * This method is used to set the buttons when a switch is clicked on mobile.
     *
     * @param intent - intent values.
     */
    private void handleMobileActions(Intent intent) {
        // Codes mirror those sent by the click handlers: 0/1 clear or set AC, 2/3 auto and 4/5
        // rear climate. 6 and 7 only enable or disable the auto toggle and leave its checked state
        // alone. Any other value matches no case and changes nothing.
        switch (intent.getStringExtra("climate_action")) {
            case "0":
                switchAc.setChecked(false);
                break;
            case "1":
                switchAc.setChecked(true);
                break;
            case "2":
                switchAuto.setChecked(false);
                break;
            case "3":
                switchAuto.setChecked(true);
                break;
            case "4":
                switchRearAc.setChecked(false);
                break;
            case "5":
                switchRearAc.setChecked(true);
                break;
            case "7":
                switchAuto.setEnabled(false);
                break;
            case "6":
                switchAuto.setEnabled(true);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns to the front it asks the phone to validate the connection
        // with an empty payload; a failed send closes the screen.
        new SendMessageToPhone("/xuv_500_wear_connection_validation", "".getBytes(), this).execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // These six actions must match the strings compared in onReceive, because an action left
        // out here never reaches the receiver.
        IntentFilter intentFilter = new IntentFilter("/xuv_500_wear_climate_actions_control");
        intentFilter.addAction("/xuv_500_wear_climate_action_temp_change");
        intentFilter.addAction("/xuv_500_wear_climate_action_out_temp_change");
        intentFilter.addAction("/xuv_500_wear_climate_action_alert");
        intentFilter.addAction("connection_status");
        intentFilter.addAction("/u321_access_mode_action_control");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        // The vibrator service is looked up on every click and gives the same short feedback for
        // each of the three toggles.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v.getId() == R.id.switchac) {
            utils.vibratorOnClick(vibrator);
            onAcSwitchClick();

        } else if (v.getId() == R.id.switchauto) {
            utils.vibratorOnClick(vibrator);
            onAutoSwitchClick();

        } else if (v.getId() == R.id.switchrearac) {
            utils.vibratorOnClick(vibrator);
            onRearAcSwitchClick();
        }
    }

    private void onAcSwitchClick() {
        // By the time the click fires, the toggle already shows its new state. Turning AC on
        // therefore sends 1 and turning it off sends 0. The auto and rear handlers below follow
        // the same rule with 3/2 and 5/4.
        if (switchAc.isChecked()) {
            new SendMessageToPhone("/xuv_500_wear_climate_actions_control", "1".getBytes(), this).execute();
        } else {
            new SendMessageToPhone("/xuv_500_wear_climate_actions_control", "0".getBytes(), this).execute();
        }
    }

    private void onAutoSwitchClick() {
        if (switchAuto.isChecked()) {
            new SendMessageToPhone("/xuv_500_wear_climate_actions_control", "3".getBytes(), this).execute();
        } else {
            new SendMessageToPhone("/xuv_500_wear_climate_actions_control", "2".getBytes(), this).execute();
        }
    }

    private void onRearAcSwitchClick() {
        if (switchRearAc.isChecked()) {
            new SendMessageToPhone("/xuv_500_wear_climate_actions_control", "5".getBytes(), this).execute();
        } else {
            new SendMessageToPhone("/xuv_500_wear_climate_actions_control", "4".getBytes(), this).execute();
        }
    }

    /*Function to handle access mode*/
    private void accessModeValidation(Intent intent) {
        accessmode = intent.getStringExtra("access_mode_action");
        // Only the value 1 leaves the screen; null or any other value keeps it open. Example:
        // access_mode_action "1" shows the accessory mode toast, then onBackPressed closes the
        // screen.
        if (accessmode != null && accessmode.equals("1")) {
            customTextView.toastMessage(this, getString(R.string.accesory_mode));
            onBackPressed();
        }
    }

    @Override
    public void messageSendFailure() {
        // runOnUiThread puts the toast and the close on the UI thread, whatever thread reports the
        // failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customTextView.toastMessage(ClimateControlActivity.this, getString(R.string.msg_pair_mobile));
                onBackPressed();
            }
        });
    }

    @Override
    public void messageSendSuccess(byte[] message) {

    }
}
