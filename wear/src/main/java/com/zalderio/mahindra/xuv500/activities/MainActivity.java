/*
 * Home screen of the watch app: a grid of service tiles that each vibrate, animate and then open a
 * watch screen, ask the phone to open one, or both. The tiles are wired in onPostCreate once the
 * WatchViewStub inflates. Clicks pass through onClick and handleClickedMoreOptions, which send a
 * message on the home-click path with a one-character screen code. Most screens start right away,
 * but fuel statistics and location services start only when messageSendSuccess reports the
 * matching code. A receiver registered between onStart and onStop toasts connection changes and
 * hides or shows the climate, door and tire tiles for access mode.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.customviews.CustomTextView;
import com.zalderio.mahindra.xuv500.listeners.ListenerServiceFromMobile;
import com.zalderio.mahindra.xuv500.utils.IDataLayerInterface;
import com.zalderio.mahindra.xuv500.utils.LogMessage;
import com.zalderio.mahindra.xuv500.utils.SendMessageToPhone;
import com.zalderio.mahindra.xuv500.utils.SharedPreferenceManager;
import com.zalderio.mahindra.xuv500.utils.Utils;

import java.util.Arrays;

/**
 * Home Activity
 * <p/>
 * Displays the various services like Audio Control, Climate Control,
 * Tiretronics, location services etc. Gives vibration
 * on various services. Handles various actions like wearToMobile connection,
 * Accessory mode.
 */
public class MainActivity extends WearableActivity implements View.OnClickListener,IDataLayerInterface {

    /**
     * Tile references stay null until onLayoutInflated runs, which is why onResume checks for null
     * before touching them.
     */
    private LinearLayout audioControl;
    private LinearLayout climateControl;
    private LinearLayout emergencyAssist;
    private LinearLayout fuelStatistics;
    private LinearLayout doorOpen;
    private LinearLayout tiretronics;
    private LinearLayout locationServices;
    private LinearLayout settings;
    private BroadcastReceiver broadcastReceiver;
    private CustomTextView customTextView;
    /**
     * Last access-mode value received from the phone; "1" means the climate, door and tire tiles
     * are hidden.
     */
    private String accessmode;
    private Utils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        customTextView = new CustomTextView(this);
        utils =  new Utils();
        // Handles the two actions added to the filter in onStart, by comparing the action string.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("connection_status")) {
                    // The toast is chosen from the stored connection_status preference rather than
                    // from anything carried in the intent, so it shows whatever flag value is
                    // stored when the broadcast arrives.
                    if (SharedPreferenceManager.instance.getBooleanFromPreference("connection_status")) {
                        customTextView.toastMessage(MainActivity.this, getString(R.string.msg_infotainment_connected));
                    } else {
                        customTextView.toastMessage(MainActivity.this, getString(R.string.msg_infotainment_disconnected));
                    }
                }
                if (action.equals("/u321_access_mode_action_control")) {
                    accessModeValidation(intent);
                }
            }
        };
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Re-applies access mode each time the screen returns, because the mode can change while
     * another screen is in front. Tiles that have not been inflated yet are null and are skipped
     * here; onLayoutInflated applies the same hiding once they exist.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (ListenerServiceFromMobile.isAccessMode()) {
            if(climateControl!=null)
            climateControl.setVisibility(View.GONE);
            if(climateControl!=null)
            doorOpen.setVisibility(View.GONE);
            if(climateControl!=null)
            tiretronics.setVisibility(View.GONE);
        } else if (climateControl != null) {
            climateControl.setVisibility(View.VISIBLE);
            doorOpen.setVisibility(View.VISIBLE);
            tiretronics.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        WatchViewStub stub = findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                // All eight tiles share this activity as their click listener, and onClick tells
                // them apart by view id.
                audioControl = stub.findViewById(R.id.bt_audio_control);
                climateControl = stub.findViewById(R.id.bt_climate_control);
                emergencyAssist =  stub.findViewById(R.id.bt_emergency_assist);
                fuelStatistics =   findViewById(R.id.bt_fuel_statistics);
                tiretronics = stub.findViewById(R.id.bt_tiretronics);
                doorOpen= stub.findViewById(R.id.bt_dooropen);
                locationServices = stub.findViewById(R.id.bt_locationservices);
                settings = stub.findViewById(R.id.bt_settings);

                audioControl.setOnClickListener(MainActivity.this);
                climateControl.setOnClickListener(MainActivity.this);
                emergencyAssist.setOnClickListener(MainActivity.this);
                fuelStatistics.setOnClickListener(MainActivity.this);
                tiretronics.setOnClickListener(MainActivity.this);
                doorOpen.setOnClickListener(MainActivity.this);
                locationServices.setOnClickListener(MainActivity.this);
                settings.setOnClickListener(MainActivity.this);
                // Applies access mode at inflation time, because onResume may have run while these
                // tiles were still null.
                if (ListenerServiceFromMobile.isAccessMode()) {
                    climateControl.setVisibility(View.GONE);
                    tiretronics.setVisibility(View.GONE);
                    doorOpen.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Registering BroadcastReceiver
     */
    @Override
    protected void onStart() {
        super.onStart();
        // A failed registration is logged rather than crashing the home screen.
        try {
            IntentFilter filter = new IntentFilter("connection_status");
            filter.addAction("/u321_access_mode_action_control");
            registerReceiver(broadcastReceiver, filter);
        } catch (Exception e) {
            LogMessage.e(e);
        }
    }

    /**
     * Home clicks &wearToMobile communication
     *
     * @param view Selected  Wear view from stub.
     */
    @Override
    public void onClick(View view) {
        try {
            // Each click first sends an empty-payload validation message; messageSendSuccess acts
            // only on the codes "6" and "4", so this message opens no screen.
            new SendMessageToPhone("/xuv_500_wear_connection_validation", "".getBytes(), this).execute();
        Vibrator vibrator =(Vibrator)getSystemService(VIBRATOR_SERVICE);
        // The audio, climate, emergency and door tiles are gated by isWearPairedWithMobile; when
        // it returns false the user sees its toast and nothing else happens. Any other id goes to
        // handleClickedMoreOptions.
        switch (view.getId()) {
            case R.id.bt_audio_control:
                if (isWearPairedWithMobile()) {
                    view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
                    utils.vibratorOnClick(vibrator);
                    redirectToSelectedActivity("1", "/xuv_500_wear_home_click_control", AudioControlActivity.class);
                }
                break;
            case R.id.bt_climate_control:
                if (isWearPairedWithMobile()) {
                    view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
                    utils.vibratorOnClick(vibrator);
                    redirectToSelectedActivity("2", "/xuv_500_wear_home_click_control", ClimateControlActivity.class);
                }
                break;
            case R.id.bt_emergency_assist:
                if (isWearPairedWithMobile()) {
                    view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
                    utils.vibratorOnClick(vibrator);
                    redirectToSelectedActivity("3", "/xuv_500_wear_home_click_control", EmergencyAssistActivity.class);
                }
                break;
            case R.id.bt_dooropen:
                if (isWearPairedWithMobile()) {
                    view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
                    utils.vibratorOnClick(vibrator);
                    redirectToSelectedActivity("7", "/xuv_500_wear_home_click_control", DoorOpenActivity.class);
                }
                break;
            default:
                handleClickedMoreOptions(view, vibrator);
        }
    }catch (Exception e){
        LogMessage.e(e);
    }

    }

    /**
     * Handling More options(Fuel Statistics ,tire pressure etc.,)
     *
     * @param view    Selected  Wear view from stub.
     * @param vibrator vibrator service
     */
    private void handleClickedMoreOptions(View view, Vibrator vibrator) {
        try {
            new SendMessageToPhone("/xuv_500_wear_connection_validation", "".getBytes(), this).execute();
        // Fuel statistics and location services skip the pairing check and only message the phone,
        // and their screens open later from messageSendSuccess. Settings opens directly with no
        // message. Tire pressure is gated like the tiles in onClick and uses code "5". An
        // unmatched id does nothing.
        switch (view.getId()) {
            case R.id.bt_fuel_statistics:
                view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
                utils.vibratorOnClick(vibrator);
                redirectFuelStatistics();
                break;
            case R.id.bt_tiretronics:
                if (isWearPairedWithMobile()) {
                    view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
                    utils.vibratorOnClick(vibrator);
                    redirectToSelectedActivity("5", "/xuv_500_wear_home_click_control", ActivityTirePressure.class);
                }
                break;
            case R.id.bt_locationservices:
                view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
                utils.vibratorOnClick(vibrator);
                redirectLocationServices();
                break;
            case R.id.bt_settings:
                view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
                utils.vibratorOnClick(vibrator);
                startActivity(new Intent(this,ActivitySettings.class));
                break;
        }
    }catch(Exception e){
        LogMessage.e(e);
    }
    }

    /**
     * Handles wearToMobile communication to fuel Statistics
     */
    private void redirectFuelStatistics() {
        // Code "6" asks the phone for fuel statistics, and when messageSendSuccess reports "6" it
        // also opens FuelStatisticsActivity.
        new SendMessageToPhone("/xuv_500_wear_home_click_control", "6".getBytes(), this).execute();
    }

    /**
     * Handles wearToMobile communication to location services
     */
    private void redirectLocationServices() {
        // Code "4" asks the phone for location services, and when messageSendSuccess reports "4"
        // it also opens LocationServiceActivity.
        new SendMessageToPhone("/xuv_500_wear_home_click_control", "4".getBytes(), this).execute();
    }

    /**
     * Common method for wearToMobile communication
     *
     * @param clickid Home clickid .
     * @param controlMethodPath Path for wearToMobile communication.
     * @param mClass            Redirect classNames
     */
    private void redirectToSelectedActivity(String clickid, String controlMethodPath, Class mClass) {
        // The screen starts right after the send is queued, without waiting for its outcome; a
        // failed send only produces the toast from messageSendFailure.
        new SendMessageToPhone(controlMethodPath, clickid.getBytes(), this).execute();
        startActivity(new Intent(this, mClass));
    }

    /**
     * Accessory Mode Validation
     *
     * @param intent Response from Mobile.
     */
    private void accessModeValidation(Intent intent) {
        // Any value other than "1", including a missing extra that yields null, shows the three
        // tiles again. For example, "0" makes the climate, door and tire tiles visible with no
        // toast.
        accessmode = intent.getStringExtra("access_mode_action");
        if (accessmode != null && accessmode.equals("1")) {
            climateControl.setVisibility(View.GONE);
            doorOpen.setVisibility(View.GONE);
            tiretronics.setVisibility(View.GONE);
            customTextView.toastMessage(this, getString(R.string.accesory_mode));
        } else {
            climateControl.setVisibility(View.VISIBLE);
            tiretronics.setVisibility(View.VISIBLE);
            doorOpen.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handling wearToMobile message response
     *
     * @param payload Response from Mobile.
     */
    @Override
    public void messageSendSuccess(final byte[] payload) {
        // Screen launches from this callback are posted to the main thread. Only payloads equal to
        // "6" or "4" open a screen, matching redirectFuelStatistics and redirectLocationServices,
        // so those two screens depend on a successful send.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Arrays.equals(payload, "6".getBytes())) {
                    startActivity(new Intent(MainActivity.this, FuelStatisticsActivity.class));
                }
                if (Arrays.equals(payload, "4".getBytes())) {
                    startActivity(new Intent(MainActivity.this, LocationServiceActivity.class));
                }
            }
        });
    }

    /**
     * Check whether device paired with mobile or not
     *
     * @return is Wear Paired With Mobile
     */
    private boolean isWearPairedWithMobile() {
        // Two checks run in order: at least one bonded Bluetooth device, then the stored
        // connection_status flag. Each failure shows its own toast and returns false, so callers
        // animate, vibrate and navigate only on true.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.getBondedDevices().isEmpty()) {
            customTextView.toastMessage(this, getString(R.string.msg_pair_mobile));
            return false;
        }
        if (!SharedPreferenceManager.instance.getBooleanFromPreference("connection_status")) {
            customTextView.toastMessage(this, getString(R.string.msg_connect_infotainment));
            return false;
        }
        return true;
    }

    /**
     * Handling device not reachable
     */
    @Override
    public void messageSendFailure() {
        // Only shows the pairing hint; unlike LocationServiceActivity, the home screen stays open.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customTextView.toastMessage(MainActivity.this, getString(R.string.msg_pair_mobile));
            }
        });
    }
}
