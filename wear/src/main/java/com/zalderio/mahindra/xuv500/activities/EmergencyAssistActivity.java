/*
 * Offers one emergency control on the watch. A tap asks the phone to place an emergency call, and
 * a long press asks it to send an emergency SMS; both use the same message path with different
 * payloads. The control is a ViewSwitcher whose two children are flipped to animate each action. A
 * receiver registered in onStart and unregistered in onStop listens for the phone's SMS-sent
 * confirmation and for connection status. A failed send shows a pairing message and closes the
 * screen.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.widget.ViewSwitcher;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.customviews.CustomTextView;
import com.zalderio.mahindra.xuv500.utils.IDataLayerInterface;
import com.zalderio.mahindra.xuv500.utils.SendMessageToPhone;
import com.zalderio.mahindra.xuv500.utils.Utils;

public class EmergencyAssistActivity extends WearableActivity implements View.OnLongClickListener,
        View.OnClickListener, IDataLayerInterface {

    private ViewSwitcher emergencyCallSMS;
    private Vibrator vibrator;
    private CustomTextView customTextView;
    private Utils utils;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_sms);
        // Holds two children; showCallSmsAnimation flips between them for every call, SMS or
        // confirmation.
        emergencyCallSMS = (ViewSwitcher) findViewById(R.id.img_emergency_call_sms);
        // Fetched once and reused by both the tap and the long press handlers.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        customTextView = new CustomTextView(this);
        utils = new Utils();
        emergencyCallSMS.setOnClickListener(this);
        emergencyCallSMS.setOnLongClickListener(this);
        // Connection check on creation; a failed delivery goes to messageSendFailure, which closes
        // the screen.
        new SendMessageToPhone("bt_connection", "bt_connection_data".getBytes(), this)
                .execute();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcastActions(intent);
            }
        };
    }

    /**
     * Method which handles the intents which are received.
     * @param intent - intent.
     */
    private void handleBroadcastActions(Intent intent) {
        if (intent.getAction().equals("/xuv_500_wear_emergency_call_sms")) {
            String action = intent.getStringExtra("emergency_call_action");
            // Only on_emergency_sms_sent is acted on: it flips the switcher and shows the SMS-sent
            // toast. Any other value is ignored.
            if (action.equals("on_emergency_sms_sent")) {
                showCallSmsAnimation();
                customTextView.toastMessage(EmergencyAssistActivity.this, getString(R.string.msg_sms_sent));
            }
        } else if (intent.getAction().equals("connection_status")) {
            utils.handleConnectionStatus(EmergencyAssistActivity.this, customTextView);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("/xuv_500_wear_emergency_call_sms");
        intentFilter.addAction("connection_status");
        // Only the SMS confirmation and connection status reach handleBroadcastActions.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.img_emergency_call_sms) {
            utils.vibratorOnClick(vibrator);
            showCallSmsAnimation();
            new SendMessageToPhone("/xuv_500_wear_emergency_call_sms",
                    "emergency_sms_action".getBytes(), this).execute();
        }
        // Returning true consumes the long press, so the tap listener does not also fire and no
        // call message follows the SMS message.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_emergency_call_sms) {
            utils.vibratorOnClick(vibrator);
            showCallSmsAnimation();
            new SendMessageToPhone("/xuv_500_wear_emergency_call_sms",
                    "emergency_call_action".getBytes(), this).execute();
            customTextView.toastMessage(EmergencyAssistActivity.this, getString(R.string.msg_emergency_call));
            showCallSmsAnimation();
        }
    }

    private void showCallSmsAnimation() {
        // Flips to the child not showing: from child 0 showNext moves to 1, otherwise showPrevious
        // moves back to 0.
        if (emergencyCallSMS.getDisplayedChild() == 0) {
            emergencyCallSMS.showNext();
        } else {
            emergencyCallSMS.showPrevious();
        }
    }

    @Override
    public void messageSendFailure() {
        // runOnUiThread puts the pairing toast and the close on the UI thread, whatever thread
        // reports the failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customTextView.toastMessage(EmergencyAssistActivity.this, getString(R.string.msg_pair_mobile));
                onBackPressed();
            }
        });
    }

    @Override
    public void messageSendSuccess(byte[] message) {

    }
}
