/*
 * Remote control screen for the car's audio: it shows the selected source, which sources are
 * available, the track name, the volume and the play state reported by the phone, and turns the
 * user's taps into message-layer requests. Outgoing requests go through SendMessageToPhone with
 * this activity as the callback; incoming state arrives as broadcasts that onStart registers and
 * onStop unregisters, and handleBroadcastActions routes each one to a handler by its action. Taps
 * never change the display directly: highlights, volume and icons change only when the phone's
 * answer arrives as a broadcast. Any failed send closes the screen.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.customviews.CustomTextView;
import com.zalderio.mahindra.xuv500.utils.IDataLayerInterface;
import com.zalderio.mahindra.xuv500.utils.LogMessage;
import com.zalderio.mahindra.xuv500.utils.SendMessageToPhone;
import com.zalderio.mahindra.xuv500.utils.Utils;

/**
 * Audio option selection class handles selection operation in app and it
 * performs communication with phone using BroadcastReceiver
 */
public class AudioControlActivity extends WearableActivity implements View.OnClickListener,IDataLayerInterface {

    private BroadcastReceiver broadcastReceiver;// Instance of <class>BroadcastReceiver</class>

    /**
     * Source labels; their text colour encodes state: white for available, available_source for
     * the selected one, audio_unselected_color for unavailable.
     */
    private CustomTextView btAudio, band, usb, aux, ipod;//Instance of <class>CustomTextView</class>
    private SeekBar audioVolume;//Instance of <class>SeekBar</class>
    private ProgressBar progressBar;//Instance of <class>ProgressBar</class>
    private ImageView imgVolumeUp, imgVolumeDown, btPlayPause;//Instance of <class>ImageView</class>
    private CustomTextView audioName;//Instance of <class>CustomTextView</class>
    private CustomTextView customTextView;//instance of <class>CustomTextView</class>
    private Utils utils;//Instance of <class>Utils</class>

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_control);
        btPlayPause = (ImageView) findViewById(R.id.img_audio_control);
        audioName = (CustomTextView) findViewById(R.id.audio_name);
        audioVolume = (SeekBar) findViewById(R.id.audio_volume);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        imgVolumeUp = (ImageView) findViewById(R.id.img_volume_up);
        imgVolumeDown = (ImageView) findViewById(R.id.img_volume_down);
        ImageView nextButton = ((ImageView) findViewById(R.id.bt_next));
        ImageView prevButton = ((ImageView) findViewById(R.id.bt_prev));
        btAudio = (CustomTextView) findViewById(R.id.tv_bt_audio);
        band = (CustomTextView) findViewById(R.id.tv_band);
        usb = (CustomTextView) findViewById(R.id.tv_usb);
        aux = (CustomTextView) findViewById(R.id.tv_aux);
        ipod = (CustomTextView) findViewById(R.id.tv_ipod);
        customTextView = new CustomTextView(this);
        utils = new Utils();
        // The slider only displays the volume the phone reports; the user changes volume with the
        // up and down icons instead.
        audioVolume.setEnabled(false);

        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        btPlayPause.setOnClickListener(this);
        btAudio.setOnClickListener(this);
        band.setOnClickListener(this);
        usb.setOnClickListener(this);
        aux.setOnClickListener(this);
        ipod.setOnClickListener(this);
        imgVolumeUp.setOnClickListener(this);
        imgVolumeDown.setOnClickListener(this);
        // Asks the phone for a connection update as soon as the screen is created; a failed send
        // reaches messageSendFailure.
        new SendMessageToPhone("bt_connection", "bt_connection_data".getBytes(), this)
                .execute();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent dataItem) {
                handleBroadcastActions(dataItem);
            }
        };

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Shown after creation and hidden by the first broadcast of any registered action, so it
        // spins until the phone answers.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the spinner on every broadcast before dispatching, and wraps the dispatch so a
     * malformed extra in any handler is logged instead of escaping the receiver.
     */
    private void handleBroadcastActions(Intent dataItem) {

        try {
            Log.i("audact","audact"+dataItem.getAction());
            progressBar.setVisibility(View.GONE);
            // Each of the seven actions registered in onStart has a case here; anything else falls
            // to default and is ignored.
            switch (dataItem.getAction()) {

                case "/xuv_500_wear_audio_selection_control":
                    handleSelectionControl(dataItem);
                    break;

                case "/xuv_500_audio_avail":
                    handleAvailableResource(dataItem);
                    break;

                case "/xuv_500_audio_unavail":
                    handleUnAvailableResource(dataItem);
                    break;

                case "connection_status":
                    // Connection status is handled by the shared Utils helper, the same call the
                    // tire-pressure screen uses.
                    utils.handleConnectionStatus(this, customTextView);
                    break;

                case "/xuv_500_wear_audio_volume_control":
                    // The volume arrives as decimal text, e.g. "12" sets progress 12; a missing or
                    // non-numeric value throws and is only logged by the catch below.
                    audioVolume.setProgress(Integer.parseInt(dataItem.getStringExtra("audio_volume")));
                    break;

                case "/xuv_500_wear_audio_actions_control":
                    handleAudioActionControl(dataItem);
                    break;

                case "/xuv_500_wear_audio_band_song_control":
                    // The track label is cleared before the new name is set; a missing name leaves
                    // it empty.
                    audioName.setText("");
                    audioName.setText(dataItem.getStringExtra("audio_band_song"));
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            LogMessage.e(e);
        }

    }

    private void handleSelectionControl(Intent dataItem) {
        try {
            // Every selection first clears the previous highlight through resetAudioBackground,
            // then marks the chosen label in the available_source colour and bold, so at most one
            // source is highlighted at a time. The feature-not-available value shows a toast and
            // leaves the highlights as they are.
            switch (dataItem.getStringExtra("audio_selection")) {
                case "audio_bt_selection":
                    resetAudioBackground();
                    btAudio.setTextColor(ContextCompat.getColor(this, R.color.available_source));
                    btAudio.setTypeface(btAudio.getTypeface(), Typeface.BOLD);
                    break;


                case "audio_band_selection":
                    resetAudioBackground();
                    band.setTextColor(ContextCompat.getColor(this, R.color.available_source));
                    band.setTypeface(band.getTypeface(), Typeface.BOLD); // choose the bold style
                    break;

                case "audio_usb_selection":
                    resetAudioBackground();
                    usb.setTextColor(ContextCompat.getColor(this, R.color.available_source));
                    usb.setTypeface(usb.getTypeface(), Typeface.BOLD);
                    break;


                case "audio_aux_selection":
                    resetAudioBackground();
                    aux.setTextColor(ContextCompat.getColor(this, R.color.available_source));
                    aux.setTypeface(aux.getTypeface(), Typeface.BOLD);

                    break;


                case "audio_ipod_selection":
                    resetAudioBackground();
                    ipod.setTextColor(ContextCompat.getColor(this, R.color.available_source));
                    ipod.setTypeface(ipod.getTypeface(), Typeface.BOLD); // choose the bold style
                    break;

                case "audio_feature not available":
                    customTextView.toastMessage(this,getString(R.string.msg_feature_not_available));
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            LogMessage.e(e);
        }

    }

    private void handleAvailableResource(Intent dataItem) {
        try {
            // Marks a source as available by painting its label white; the value names the source,
            // e.g. "/xuv_500_usb_avail" whitens the USB label. A null extra throws inside the
            // switch and is logged.
            switch (dataItem.getStringExtra("/xuv_500_audio_avail_action")) {
                case "/xuv_500_ipod_avail":
                    ipod.setTextColor(ContextCompat.getColor(this, R.color.white));
                    break;

                case "/xuv_500_usb_avail":
                    usb.setTextColor(ContextCompat.getColor(this, R.color.white));
                    break;

                case "/xuv_500_bt_avail":
                    btAudio.setTextColor(ContextCompat.getColor(this, R.color.white));
                    break;

                case "/xuv_500_band_avail":
                    band.setTextColor(ContextCompat.getColor(this, R.color.white));
                    break;

                case "/xuv_500_aux_avail":
                    aux.setTextColor(ContextCompat.getColor(this, R.color.white));
                    break;
            }
        } catch (Exception e) {
            LogMessage.e(e);
        }
    }

    private void handleUnAvailableResource(Intent dataItem) {
        try {
            // Uses the same source values as the available handler but under the
            // "/xuv_500_audio_unavail_action" key, and greys the label with
            // audio_unselected_color, a colour resetAudioBackground leaves untouched.
            switch (dataItem.getStringExtra("/xuv_500_audio_unavail_action")) {
                case "/xuv_500_ipod_avail":
                    ipod.setTextColor(ContextCompat.getColor(this, R.color.audio_unselected_color));
                    break;

                case "/xuv_500_usb_avail":
                    usb.setTextColor(ContextCompat.getColor(this, R.color.audio_unselected_color));
                    break;

                case "/xuv_500_bt_avail":
                    btAudio.setTextColor(ContextCompat.getColor(this, R.color.audio_unselected_color));
                    break;

                case "/xuv_500_band_avail":
                    band.setTextColor(ContextCompat.getColor(this, R.color.audio_unselected_color));
                    break;

                case "/xuv_500_aux_avail":
                    aux.setTextColor(ContextCompat.getColor(this, R.color.audio_unselected_color));
                    break;

            }
        } catch (Exception e) {
            LogMessage.e(e);
        }
    }

    private void handleAudioActionControl(Intent dataItem) {

        try {
            // Swaps the single control icon to the drawable named after the reported action;
            // unknown values leave the icon as it is.
            switch (dataItem.getStringExtra("audio_action")) {
                case "audio_play_action":
                    btPlayPause.setImageResource(R.drawable.ic_playbut_144);
                    break;

                case "audio_pause_action":
                    btPlayPause.setImageResource(R.drawable.ic_pausebut_144);
                    break;

                case "audio_mute_action":
                    btPlayPause.setImageResource(R.drawable.ic_mutebut_144);
                    break;

                case "audio_unmute_action":
                    btPlayPause.setImageResource(R.drawable.ic_unmutebut_144);
                    break;
            }
        } catch (Exception e) {
            LogMessage.e(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits updates to the time the screen is
        // visible; this action list must stay in step with the cases in handleBroadcastActions.
        IntentFilter filter = new IntentFilter("/xuv_500_wear_audio_actions_control");
        filter.addAction("/xuv_500_wear_audio_selection_control");
        filter.addAction("/xuv_500_wear_audio_volume_control");
        filter.addAction("/xuv_500_wear_audio_band_song_control");
        filter.addAction("/xuv_500_audio_avail");
        filter.addAction("/xuv_500_audio_unavail");
        filter.addAction("connection_status");
        registerReceiver(broadcastReceiver, filter);
    }


    /**
     * Stop listening to events on stop of activity.
     */
    @Override
    protected void onStop() {
        // Unregisters the receiver registered in onStart so no broadcasts reach a stopped screen.
        super.onStop();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Each tap first gives haptic feedback through utils.vibratorOnClick, then sends one request
     * to the phone; an exception is logged and the tap is otherwise dropped.
     */
    @Override
    public void onClick(View view) {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            switch (view.getId()) {

                case R.id.img_volume_up:
                    utils.vibratorOnClick(vibrator);
                    // Requests a volume two steps above the displayed progress, sent as decimal
                    // text: progress 10 sends "12". The slider is not moved here; it updates when
                    // the phone broadcasts the new volume.
                    String volumeUpText = String.valueOf(audioVolume.getProgress() + 2);
                    new SendMessageToPhone("/xuv_500_wear_audio_volume_control", volumeUpText.getBytes(), this)
                            .execute();
                    break;

                case R.id.img_volume_down:
                    utils.vibratorOnClick(vibrator);
                    // Same as volume up, two steps down: progress 10 sends "8".
                    String volumeDownText = String.valueOf(audioVolume.getProgress() - 2);
                    new SendMessageToPhone("/xuv_500_wear_audio_volume_control", volumeDownText.getBytes(), this)
                            .execute();
                    break;

                case R.id.bt_prev:
                    utils.vibratorOnClick(vibrator);
                    // Track and playback commands share one message path and are told apart only
                    // by the payload string.
                    new SendMessageToPhone("/xuv_500_wear_audio_request_control_data", "audio_previous".getBytes(), this)
                            .execute();
                    break;


                case R.id.bt_next:
                    utils.vibratorOnClick(vibrator);
                    new SendMessageToPhone("/xuv_500_wear_audio_request_control_data", "audio_next".getBytes(), this)
                            .execute();
                    break;

                case R.id.img_audio_control:
                    utils.vibratorOnClick(vibrator);
                    // One payload serves the centre icon; the icon itself changes only when the
                    // phone reports the resulting state through an audio_action broadcast.
                    new SendMessageToPhone("/xuv_500_wear_audio_request_control_data", "audio_pause_mute_unmute".getBytes(), this)
                            .execute();
                    break;

                default:
                    // Every other view with this listener is one of the five source labels,
                    // handled in a separate method.
                    handleAudioOptionSelection(view, vibrator);
            }

        } catch (Exception e) {
            LogMessage.e(e);
        }
    }
    /**
     * Following method handles UI operation for audio option selection
     */
    private void handleAudioOptionSelection(View view, Vibrator vibrator) {
        try {
            // Sends a selection request named after the tapped source; the highlight changes only
            // when the phone answers with an audio_selection broadcast.
            switch (view.getId()) {
                case R.id.tv_bt_audio:
                    utils.vibratorOnClick(vibrator);
                    new SendMessageToPhone("/xuv_500_wear_audio_request_control_data", "audio_bt_selection".getBytes(), this)
                            .execute();
                    break;

                case R.id.tv_band:
                    utils.vibratorOnClick(vibrator);
                    new SendMessageToPhone("/xuv_500_wear_audio_request_control_data", "audio_band_selection".getBytes(), this)
                            .execute();
                    break;

                case R.id.tv_usb:
                    utils.vibratorOnClick(vibrator);
                    new SendMessageToPhone("/xuv_500_wear_audio_request_control_data", "audio_usb_selection".getBytes(), this)
                            .execute();
                    break;

                case R.id.tv_aux:
                    utils.vibratorOnClick(vibrator);
                    new SendMessageToPhone("/xuv_500_wear_audio_request_control_data", "audio_aux_selection".getBytes(), this)
                            .execute();
                    break;

                case R.id.tv_ipod:
                    utils.vibratorOnClick(vibrator);
                    new SendMessageToPhone("/xuv_500_wear_audio_request_control_data", "audio_ipod_selection".getBytes(), this)
                            .execute();
                    break;
            }

        } catch (Exception e) {
            LogMessage.e(e);
        }
    }


    private void resetAudioBackground() {

        // setTypeface with style NORMAL keeps a bold typeface as given, so a normal-style variant
        // of each label's typeface is created first and applied.
        for (CustomTextView label : new CustomTextView[]{btAudio, band, usb, aux, ipod}) {
            label.setTypeface(Typeface.create(label.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
        }

        // Only labels that are selected (available_source) or available (white) turn white; labels
        // greyed as unavailable keep their colour. Example: with USB selected and AUX unavailable,
        // a band selection turns USB white, leaves AUX grey, and the caller then highlights the
        // band label.
        if (btAudio.getCurrentTextColor() == ContextCompat.getColor(this, R.color.available_source) ||
                btAudio.getCurrentTextColor() == ContextCompat.getColor(this, R.color.white)) {
            btAudio.setTextColor(ContextCompat.getColor(this, R.color.white));
        }

        if (band.getCurrentTextColor() == ContextCompat.getColor(this, R.color.available_source) ||
                band.getCurrentTextColor() == ContextCompat.getColor(this, R.color.white)) {
            band.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
        if (usb.getCurrentTextColor() == ContextCompat.getColor(this, R.color.available_source) ||
                usb.getCurrentTextColor() == ContextCompat.getColor(this, R.color.white)) {
            usb.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
        if (ipod.getCurrentTextColor() == ContextCompat.getColor(this, R.color.available_source) ||
                ipod.getCurrentTextColor() == ContextCompat.getColor(this, R.color.white)) {
            ipod.setTextColor(ContextCompat.getColor(this, R.color.white));

        }

        if (aux.getCurrentTextColor() == ContextCompat.getColor(this, R.color.available_source) ||
                aux.getCurrentTextColor() == ContextCompat.getColor(this, R.color.white)) {
            aux.setTextColor(ContextCompat.getColor(this, R.color.white));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each time the screen resumes, a connection check is sent to the phone; if it cannot be
        // delivered, messageSendFailure closes the screen.
        new SendMessageToPhone("/xuv_500_wear_connection_validation", "".getBytes(), this)
                .execute();
    }

    @Override
    public void messageSendFailure() {
        // Posted to the UI thread so the toast and back navigation run there whichever thread
        // reports the failure; any failed send, including a volume or track tap, ends on this
        // path.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customTextView.toastMessage(AudioControlActivity.this, getString(R.string.msg_pair_mobile));
                onBackPressed();
            }
        });
    }

    @Override
    public void messageSendSuccess(byte[] data) {

    }
}
