/*
 * Shows a full-screen splash for two seconds, then records first-launch defaults, sends a
 * connection validation message and routes to the home screen or to a screen named by a
 * notification's event_id extra. One Runnable does that work. onResume restarts its timer, while
 * onPause and onBackPressed cancel it, so the routing happens only if the splash stays in front
 * for the full delay. Message results are ignored here.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.support.wearable.activity.WearableActivity;
import android.view.Window;
import android.view.WindowManager;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.customviews.CustomTextView;
import com.zalderio.mahindra.xuv500.utils.IDataLayerInterface;
import com.zalderio.mahindra.xuv500.utils.LogMessage;
import com.zalderio.mahindra.xuv500.utils.SendMessageToPhone;
import com.zalderio.mahindra.xuv500.utils.SharedPreferenceManager;

/**
 * SplashActivity - Activity will be shown immediately on initial launch of app
 *
 */
public class SplashActivity extends WearableActivity implements IDataLayerInterface {
    /**
     * Milliseconds between the splash resuming and the Runnable running.
     */
    private static final long SPLASH_TIME = 2000; //Duration of wait
    private Handler handler = new Handler();
    private Runnable runnable;
    private CustomTextView customTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which fixes the window's decor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        customTextView = new CustomTextView(this);
        //Initializing runnable block
        runnable = new Runnable() {
            @Override
            public void run() {
                //Check whether App open for first time or not
                if (!SharedPreferenceManager.instance.getBooleanFromPreference("is_app_launched")) {
                    SharedPreferenceManager.instance.storeBooleanInPreference("is_app_launched", true);
                    SharedPreferenceManager.instance.storeBooleanInPreference("is_vibration_enabled", true);
                }
               new SendMessageToPhone("/xuv_500_wear_connection_validation", "".getBytes(), SplashActivity.this).execute();
                checkNotificationIntent(getIntent());
                // Finishing removes the splash from the back stack, so pressing back on the next
                // screen does not return here.
                finish();
            }
        };
        //Post handler
        handler.postDelayed(runnable, SPLASH_TIME);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate already posted the Runnable; removing it first keeps only one pending copy and
        // restarts the two-second wait each time the splash resumes.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, SPLASH_TIME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling on pause stops navigation from firing while the splash is hidden, and
        // onResume posts it again.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        handler.removeCallbacks(runnable);
    }

    /**
     * Notification
     *
     * @param intent -pending intent
     */
    private void checkNotificationIntent(Intent intent) {
        try {
            // The notification with this event_id is dismissed first. If connection_status is
            // stored as true, 100 then opens the door screen with code "7" and 200 the tire
            // pressure screen with code "5", the same codes MainActivity sends for those tiles.
            // Every other case opens MainActivity.
            if (intent.hasExtra("event_id")) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                notificationManager.cancel(intent.getIntExtra("event_id", 100));
                int eventId = intent.getIntExtra("event_id", 0);
                if (eventId == 100
                        && SharedPreferenceManager.instance.getBooleanFromPreference("connection_status")) {
                    new SendMessageToPhone("/xuv_500_wear_home_click_control", "7".getBytes(), this).execute();
                    startActivity(new Intent(this, DoorOpenActivity.class));
                } else if (eventId == 200
                        && SharedPreferenceManager.instance.getBooleanFromPreference("connection_status")) {
                    new SendMessageToPhone("/xuv_500_wear_home_click_control", "5".getBytes(), this).execute();
                    startActivity(new Intent(this, ActivityTirePressure.class));
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                }
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
        } catch (Exception e) {
            LogMessage.e(e);
        }
    }

    /**
     * Empty because the splash finishes right after sending and does not act on send results.
     */
    @Override
    public void messageSendSuccess(byte[] payload) {

    }

    @Override
    public void messageSendFailure() {

    }
}
