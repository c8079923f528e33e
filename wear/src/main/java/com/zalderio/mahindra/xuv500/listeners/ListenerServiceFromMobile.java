/*
 * Receives messages from the paired phone and turns each one into a local broadcast, a stored
 * flag, a static field or a notification, chosen by the message path. onMessageReceived posts each
 * event to the main thread. There a three-stage dispatch runs: its own switch first, then
 * handleMessageFromMobile, then handleAudioControlMessage, each passing unknown paths to the next.
 * Payload bytes are usually decoded to a String and put under a per-path extra key. Connection
 * state is written to SharedPreferenceManager under "connection_status" and re-validated with the
 * phone when peers connect or disconnect. Access-mode and green-drive values are kept in static
 * fields read by the static checks.
 */
package com.zalderio.mahindra.xuv500.listeners;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.SplashActivity;
import com.zalderio.mahindra.xuv500.utils.IDataLayerInterface;
import com.zalderio.mahindra.xuv500.utils.LogMessage;
import com.zalderio.mahindra.xuv500.utils.SendMessageToPhone;
import com.zalderio.mahindra.xuv500.utils.SharedPreferenceManager;
import com.zalderio.mahindra.xuv500.utils.Utils;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

public class ListenerServiceFromMobile extends WearableListenerService implements IDataLayerInterface {
    /**
     * Created in onCreate, so it exists before any message callback runs. It targets the main
     * looper so that handlers run on the UI thread.
     */
    Handler mainHandler;
    /**
     * The value that isAccessMode compares against the last access-mode payload.
     */
    public static String accessmodeaction = "1";
    //    Access mode.
    public static String accessmode;
    /**
     * The value that isNotATVehicle compares against the last green-drive payload.
     */
    public static String atVehicle = "1";
    public static String isATVehicle;
    private Utils utils;

    /**
     * Returns true only when the last access-mode payload was exactly "1". Before any payload
     * arrives, accessmode is null and equals returns false.
     */
    public static boolean isAccessMode() {
        return accessmodeaction.equals(accessmode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(getMainLooper());
        utils = new Utils();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        try {
            // Messages arrive on a background thread and are handed to the main thread. Because
            // processing happens later, the catch below only covers posting, not the handling
            // itself.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String eventPath = messageEvent.getPath();
                    Log.i("eventPath 123", "eventPath " + eventPath);

                    switch (eventPath) {
                        case "/xuv_500_wear_connection_validation":
                            updateConnectionStatus(messageEvent);
                            break;
                        case "/xuv_500_wear_home_connection_control":
                            updateConnectionStatusFromHome(messageEvent);
                            break;
                        case "/xuv_500_wear_climate_actions_control":
                            updateClimateAction(messageEvent);
                            break;
                        case "/xuv_500_wear_climate_action_temp_change":
                            updateTempChange("/xuv_500_wear_climate_action_temp_change", messageEvent);
                            break;
                        case "/u321_access_mode_validation":
                            updateAccessMode(messageEvent);
                            break;
                        case "/xuv_500_green_drive_status":
                            updateGreenDriveStatus(messageEvent);
                            break;
                        case "/xuv_500_wear_audio_control_response":
                            // Unlike the other paths, the raw payload bytes are broadcast as-is,
                            // without decoding to a String.
                            Intent intentAudio = new Intent("audio_control_response_data");
                            intentAudio.putExtra("audio_control_response_data", messageEvent.getData());
                            sendBroadcast(intentAudio);
                            break;
                        default:
                            // Paths not matched here go on to the second stage.
                            handleMessageFromMobile(messageEvent, eventPath);
                            break;
                    }
                }
            });
        } catch (Exception e) {
            LogMessage.e(e);
        }
    }

    private void handleMessageFromMobile(MessageEvent messageEvent, String eventPath) {
        try {
            // The path is first mapped to a local code, then the code picks the handler. A path
            // matching none of the cases keeps -1 and falls to the default branch.
            int number = -1;
            switch (eventPath) {
                case "/xuv_500_wear_door_open_warning":
                    number = 0;
                    break;
                case "/xuv_500_wear_climate_action_out_temp_change":
                    number = 1;
                    break;
                case "/xuv_500_wear_climate_action_alert":
                    number = 2;
                    break;
                case "/xuv_500_wear_fuel_economy_data_change":
                    number = 3;
                    break;
                case "/xuv_500_wear_fuel_distance_to_empty_data_change":
                    number = 4;
                    break;
                case "/xuv_500_wear_emergency_call_sms":
                    number = 5;
                    break;
            }
            switch (number) {
                case 0:
                    sendDoorOpenWarningData("/xuv_500_wear_door_open_warning", messageEvent);
                    break;
                case 1:
                    updateTempChange("/xuv_500_wear_climate_action_out_temp_change", messageEvent);
                    break;
                case 2:
                    sendClimateAlertMessage(messageEvent);
                    break;
                case 3:
                    sendFuelData("/xuv_500_wear_fuel_economy_data_change", messageEvent);
                    break;
                case 4:
                    sendFuelData("/xuv_500_wear_fuel_distance_to_empty_data_change", messageEvent);
                    break;
                case 5:
                    sendEmergencyCallSmsData("/xuv_500_wear_emergency_call_sms", messageEvent);
                    break;
                default:
                    // Paths unknown to this stage go to the third stage,
                    // handleAudioControlMessage.
                    handleAudioControlMessage(messageEvent, eventPath);
                    break;
            }
        } catch (Exception e) {
            LogMessage.e(e);
        }
    }

    private void sendDoorOpenWarningData(String event, MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();
        // The bytes are decoded with the platform default charset, as in the other handlers below.
        String message = new String(rawData);
        Intent intentDoor = new Intent(event);
        intentDoor.putExtra("door_open_action", message);
        sendBroadcast(intentDoor);
    }

    private void handleAudioControlMessage(MessageEvent messageEvent, String eventPath) {
        try {
            // Codes here are local to this method and unrelated to the numbers in
            // handleMessageFromMobile. A path matching none of the cases keeps -1, and the second
            // switch has no default for it, so the message is dropped without any effect.
            int number = -1;
            switch (eventPath) {
                case "/xuv_500_wear_tire_pressure_warning":
                    number = 6;
                    break;
                case "/xuv_500_wear_tire_pressure_warning_notification":
                    number = 8;
                    break;
                case "/xuv_500_audio_unavail":
                    number = 5;
                    break;
                case "/xuv_500_wear_audio_volume_control":
                    number = 2;
                    break;
                case "/xuv_500_wear_audio_band_song_control":
                    number = 3;
                    break;
                case "/xuv_500_wear_door_open_warning_notification":
                    number = 7;
                    break;
                case "/xuv_500_wear_audio_actions_control":
                    number = 0;
                    break;
                case "/xuv_500_wear_audio_selection_control":
                    number = 1;
                    break;
                case "/xuv_500_audio_avail":
                    number = 4;
                    break;
            }
            switch (number) {
                case 0:
                    updateAudioAction("/xuv_500_wear_audio_actions_control", messageEvent);
                    break;
                case 1:
                    updateAudioSelection("/xuv_500_wear_audio_selection_control", messageEvent);
                    break;
                case 2:
                    updateAudioVolume("/xuv_500_wear_audio_volume_control", messageEvent);
                    break;
                case 3:
                    updateBandSong("/xuv_500_wear_audio_band_song_control", messageEvent);
                    break;
                case 4:
                    updateAudioAvailRes("/xuv_500_audio_avail", messageEvent);
                    break;
                case 5:
                    updateAudioUnAvailRes("/xuv_500_audio_unavail", messageEvent);
                    break;
                case 6:
                    handleTirePressureWarning("/xuv_500_wear_tire_pressure_warning", messageEvent);
                    break;
                case 7:
                // Both notification paths use the same handler. Inside it, the payload, not the
                // path, decides which warning is shown.
                case 8:
                    handleWarningNotification(messageEvent);
                    break;
            }
        } catch (Exception e) {
            LogMessage.e(e);
        }
    }

    private void updateAudioAvailRes(String event, MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();
        String message = new String(rawData);
        Intent intentAudio = new Intent(event);
        intentAudio.putExtra("/xuv_500_audio_avail_action", message);
        sendBroadcast(intentAudio);
    }

    private void updateAudioUnAvailRes(String event, MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();
        String message = new String(rawData);
        Intent intentAudio = new Intent(event);
        intentAudio.putExtra("/xuv_500_audio_unavail_action", message);
        sendBroadcast(intentAudio);
    }

    /**
     * Builds a warning notification that opens SplashActivity. The payload text picks the message
     * and an id: 100 for door-open, 200 for tire pressure. Any other payload keeps an empty
     * message and id 0. The id is used both as the notification id and as the PendingIntent
     * request code. So a new door warning replaces the previous door warning instead of stacking,
     * and the two warning types never share a pending intent. The SplashActivity intent carries
     * the id as "event_id".
     */
    private void handleWarningNotification(MessageEvent messageEvent) {
        // On Android O and later a notification must name a channel, so this branch creates one
        // and attaches its id. Older versions skip channels and post through
        // NotificationManagerCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String message = "";
            int event_id = 0;
            byte[] rawData = messageEvent.getData();
            String warningAction = new String(rawData);
            if (warningAction.equals("/xuv_500_wear_door_open_warning_notification")) {
                message = getString(R.string.msg_door_open_warning);
                event_id = 100;
            } else if (warningAction.equals("/xuv_500_wear_tire_pressure_warning_notification")) {
                message = getString(R.string.msg_tire_pressure_warning);
                event_id = 200;
            }
            Intent intent = new Intent(ListenerServiceFromMobile.this, SplashActivity.class);
            intent.putExtra("event_id", event_id);
            PendingIntent pendingIntent = PendingIntent.getActivity(ListenerServiceFromMobile.this, event_id, intent, PendingIntent.FLAG_IMMUTABLE);
            //            For new version devices.
            String channelId = "my_channel_01";
            CharSequence name = channelId;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel;
            mChannel = new NotificationChannel(channelId, name, importance);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ListenerServiceFromMobile.this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.title_warning_alert))
                    .setContentText(message)
                    .setChannelId(channelId)
                    .setContentIntent(pendingIntent);
            if (SharedPreferenceManager.instance
                    .getBooleanFromPreference("is_vibration_enabled")) {
                // A vibration pattern alternates off and on durations in milliseconds. Here that
                // is 1 s wait, 1 s vibrate, 1 s wait, 1 s vibrate, 1 s wait. The all-zero pattern
                // in the else branch gives no vibration.
                long[] vibrationPattern = new long[]{1000, 1000, 1000, 1000, 1000};
                mBuilder.setVibrate(vibrationPattern);
            } else {
                long[] vibrationPattern = new long[]{0, 0, 0, 0, 0};
                mBuilder.setVibrate(vibrationPattern);
            }

            // Register the channel with the system.
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            // Registering a channel id that already exists does not create a duplicate, so calling
            // this for every warning is allowed.
            notificationManager.createNotificationChannel(mChannel);
            notificationManager.notify(event_id, mBuilder.build());
        } else {
            String message = "";
            int event_id = 0;
            byte[] rawData = messageEvent.getData();
            String warningAction = new String(rawData);
            if (warningAction.equals("/xuv_500_wear_door_open_warning_notification")) {
                message = getString(R.string.msg_door_open_warning);
                event_id = 100;
            } else if (warningAction.equals("/xuv_500_wear_tire_pressure_warning_notification")) {
                message = getString(R.string.msg_tire_pressure_warning);
                event_id = 200;
            }
            Intent intent = new Intent(ListenerServiceFromMobile.this, SplashActivity.class);
            intent.putExtra("event_id", event_id);
            PendingIntent pendingIntent = PendingIntent.getActivity(ListenerServiceFromMobile.this, event_id, intent, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ListenerServiceFromMobile.this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.title_warning_alert))
                    .setContentText(message)
                    .setContentIntent(pendingIntent);
            if (SharedPreferenceManager.instance
                    .getBooleanFromPreference("is_vibration_enabled")) {
                long[] vibrationPattern = new long[]{1000, 1000, 1000, 1000, 1000};
                mBuilder.setVibrate(vibrationPattern);
            } else {
                long[] vibrationPattern = new long[]{0, 0, 0, 0, 0};
                mBuilder.setVibrate(vibrationPattern);
            }
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ListenerServiceFromMobile.this);
            notificationManager.notify(event_id,
                    mBuilder.build());
        }
    }

    private void handleTirePressureWarning(String event, MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();
        String message = new String(rawData);
        Intent intentTire = new Intent(event);
        intentTire.putExtra("tire_pressure_action", message);
        sendBroadcast(intentTire);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);
        // Asks the phone to re-validate the connection with an empty payload. The reply comes back
        // on the connection-validation path and updates the stored status.
        new SendMessageToPhone("/xuv_500_wear_connection_validation", "".getBytes(), this).execute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPeerDisconnected(Node node) {
        super.onPeerDisconnected(node);
        // The flag is cleared at once, before any reply, so readers see the connection as down
        // right away.
        SharedPreferenceManager.instance.storeBooleanInPreference("connection_status", false);
        new SendMessageToPhone("/xuv_500_wear_connection_validation", "".getBytes(),
                this).execute();
    }

    /**
     * This method will update the connection status to share preference.
     *
     * @param messageEvent - message event
     */
    private void updateConnectionStatus(MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();
        String message = new String(rawData);
        Log.i("connectionResult", "connectionResult" + message);

        // "100" stores connected and "400" stores disconnected. Any other payload leaves the
        // stored value unchanged.
        if (message.equals("100"))
            SharedPreferenceManager.instance.storeBooleanInPreference("connection_status", true);
        else if (message.equals("400")) {
            SharedPreferenceManager.instance.storeBooleanInPreference("connection_status", false);
        }
    }

    /**
     * This method will update the connection status to share preference.
     *
     * @param messageEvent - message event
     */
    private void updateConnectionStatusFromHome(MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();
        String message = new String(rawData);

        if (message.equals("100"))
            SharedPreferenceManager.instance.storeBooleanInPreference("connection_status", true);
        else if (message.equals("400")) {
            SharedPreferenceManager.instance.storeBooleanInPreference("connection_status", false);
        }

        // Unlike updateConnectionStatus, this sends a "connection_status" broadcast with no extras
        // for every payload, even an unrecognised one. Receivers therefore re-read the stored flag
        // themselves.
        Intent intent = new Intent("connection_status");
        sendBroadcast(intent);
    }

    /**
     * Update climate action.
     *
     * @param messageEvent Message event.
     */
    private void updateClimateAction(MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();
        String message = new String(rawData);

        Intent intentClimate = new Intent("/xuv_500_wear_climate_actions_control");
        intentClimate.putExtra("climate_action", message);
        sendBroadcast(intentClimate);
    }

    /**
     * Climate temparature update.
     *
     * @param messageEvent Message event.
     */
    private void updateTempChange(String event, MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();
        String message = new String(rawData);

        // The same extra key "climate_temp" is used for both the cabin and the outside temperature
        // paths. Receivers tell them apart by the intent action.
        Intent intentClimate = new Intent(event);
        intentClimate.putExtra("climate_temp", message);
        sendBroadcast(intentClimate);
    }

    private void sendClimateAlertMessage(MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();
        String message = new String(rawData);

        Intent intentClimate = new Intent("/xuv_500_wear_climate_action_alert");
        intentClimate.putExtra("climate_alert_message", message);
        sendBroadcast(intentClimate);
    }

    private void sendFuelData(String event, MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();
        // The payload is value and unit joined by "@". For example, "14.2@km/l" gives data "14.2"
        // and unit "km/l". Without an "@", the unit is empty. An empty payload still yields one
        // empty element, so message[0] is always present.
        String[] message = new String(rawData).split("@");
        Intent intentFuel = new Intent(event);
        intentFuel.putExtra("fuel_statistics_data", message[0]);
        intentFuel.putExtra("fuel_statistics_data_unit", message.length > 1 ? message[1] : "");
        sendBroadcast(intentFuel);
    }

    private void sendEmergencyCallSmsData(String event, MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();

        String message = new String(rawData);
        Intent intentEmergency = new Intent(event);
        intentEmergency.putExtra("emergency_call_action", message);
        sendBroadcast(intentEmergency);
    }

    /**
     * Update audio volume.
     */
    private void updateAudioVolume(String event, MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();
        String message = new String(rawData);

        Intent intentVolume = new Intent(event);
        intentVolume.putExtra("audio_volume", message);
        sendBroadcast(intentVolume);
    }

    /**
     * Update audio band song.
     */
    private void updateBandSong(String event, MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();
        String message = new String(rawData);

        Intent intentSong = new Intent(event);
        intentSong.putExtra("audio_band_song", message);
        sendBroadcast(intentSong);
    }

    /**
     * Update audio action.
     */
    private void updateAudioAction(String event, MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();
        String message = new String(rawData);

        Intent intentActions = new Intent(event);
        intentActions.putExtra("audio_action", message);
        sendBroadcast(intentActions);
    }

    /**
     * Update audio selection.
     */
    private void updateAudioSelection(String action, MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();
        String message = new String(rawData);

        Intent intentSelection = new Intent(action);
        intentSelection.putExtra("audio_selection", message);
        sendBroadcast(intentSelection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void messageSendSuccess(byte[] response) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void messageSendFailure() {

    }

    /**
     * Get access mode status from app.
     *
     * @param messageEvent message event data from app.
     */
    private void updateAccessMode(MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();
        String message = new String(rawData);
        // Stored in a static field so that isAccessMode can read it without access to this service
        // instance. The broadcast lets open screens react at once.
        accessmode = message;
        Log.i("accessmodewear", "accessmode" + accessmode);
        Intent intentSelection = new Intent("/u321_access_mode_action_control");
        intentSelection.putExtra("access_mode_action", message);
        sendBroadcast(intentSelection);
    }

    private void updateGreenDriveStatus(MessageEvent messageEvent) {
        byte[] rawData = messageEvent.getData();
        String message = new String(rawData);
        // Only stored and logged; unlike the other handlers, no broadcast is sent.
        isATVehicle = message;
        Log.i("Green drive status:", isATVehicle);
    }

    /**
     * Returns true only when the last green-drive payload was exactly "1". Before any status
     * arrives, isATVehicle is null and the result is false.
     */
    public static boolean isNotATVehicle() {
        Log.i("Green drive check:", isATVehicle + " - " + atVehicle);
        return atVehicle.equals(isATVehicle);
    }
}
