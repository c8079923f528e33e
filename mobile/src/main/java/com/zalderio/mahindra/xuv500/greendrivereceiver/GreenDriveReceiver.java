/*
 * Handles broadcasts for device boot, connectivity changes, trip payloads from the vehicle link
 * and social share requests. onReceive stores the broadcast's context and its "msg" extra in
 * fields and then routes by action. Boot starts the foreground service. Connectivity changes show
 * or clear an internet notification and may start a server sync. VIN, history, header, data and
 * share payloads are parsed as JSON, but only while the auto-sync preference is on. Trip payloads
 * are written through the shared database helper and mirrored into preferences, which later
 * payloads and the share path read back: the current trip id, the share time and the saved trip
 * JSON. After storing a trip, the handlers rebroadcast the raw message on the UI-update intent,
 * and server syncing is delegated to the shared payload syncer.
 */
package com.zalderio.mahindra.xuv500.greendrivereceiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.HomeActivity;
import com.zalderio.mahindra.xuv500.bluetooth.BluetoothMessage;
import com.zalderio.mahindra.xuv500.database.DbHelper;
import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;
import com.zalderio.mahindra.xuv500.greendreiveutils.DeviceUtils;
import com.zalderio.mahindra.xuv500.greendriveactivities.GreenHomeActivity;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.greendriveservice.GreenDriveService;
import com.zalderio.mahindra.xuv500.greendrivesocialnw.TwitterLoginHelper;
import com.zalderio.mahindra.xuv500.payload.PayloadSyncer;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiver for green drive trip payloads, connectivity changes and social share requests.
 */
public class GreenDriveReceiver extends BroadcastReceiver implements TwitterLoginHelper.LoginListener {

    /**
     * One intent object is reused for every UI-update broadcast; performAction overwrites its
     * "msg" extra each time, so the receiver sees the latest payload.
     */
    private Intent tripUpdateIntent = new Intent("com.mahindra.greendrive.action.ACTION_CURRENT_TRIP_UI_UPDATE");
    /**
     * Carries the share acknowledgement JSON; handleSocialShare sets its "msg" extra and sends it
     * through performAction only when the network is down.
     */
    private Intent shareAckIntent = new Intent("com.mahindra.greendrive.action.ACTION_SOCIAL_SHARE_REQUEST_ACK");
    /**
     * Static helpers are created once by initHelpers and shared by every instance of this
     * receiver.
     */
    private static DbHelper dbHelper;
    double lastLat;
    double lastLong;
    private static TwitterLoginHelper twitterLoginHelper;
    private static PayloadSyncer payloadSyncer;
    /**
     * The acknowledgement being built by handleSocialShare or buildInternetAck; onReceive sets
     * ackJson back to null at the start of each broadcast.
     */
    private static JSONObject ackJson;
    private static JSONObject ackData;
    /**
     * Non-null while a delayed history sync is pending; it acts as a guard so that a burst of
     * history payloads schedules only one sync.
     */
    private static Handler mHandler;
    /**
     * Scratch state that each handler overwrites for the payload it is processing; nothing here
     * survives between broadcasts except through preferences and the database.
     */
    private JSONObject json;
    private JSONObject currentTripJson;
    private String tripId;
    private String currentLocation;
    private String twitterShareMsg;
    private int score;
    /**
     * The raw "msg" extra of the latest broadcast; handlers parse it and rebroadcast it unchanged.
     */
    private String msg = "";
    /**
     * Context of the latest onReceive call, used for broadcasts, activity starts and network
     * checks, including inside the delayed runnables.
     */
    private Context mainContext;
    private ContentValues values;
    /**
     * Set when the enable-internet notification is shown; syncServer clears it and runs a one-off
     * history and header sync once the network is back.
     */
    private static boolean showNwNotice;
    /**
     * Source location for the share flow; it is first read from the payload, then replaced by the
     * one in the saved trip JSON.
     */
    private String srcLocation;


    /**
     * Message showing Trip IS Ongoing
     *
     * @param startTime     :  get StartTime of the trip.
     * @param tripScore    :  TripScore of the current Trip.
     * @param distance      :  get Current distance of the trip.
     * @param averageSpeed :  get Average speed of the trip.
     * @return Special prepared message including all the above parameter
     */
    private String tripIsOngoing(String startTime, int tripScore, String distance, String averageSpeed) {

        // Uses startTime as given, with no formatting, and is the fallback when no location is
        // known. For example, start "08:15", score 80, distance "12.4" and speed "40" give
        // "Driving since 08:15 in ... #Ecoscore of 80 across 12.4 kms averaging 40 kmph.
        // #GoGreen".
        String messageToSend = "Driving since " + startTime + " in #XUV500. #Ecoscore of " + tripScore + " across " + distance + " kms averaging " + averageSpeed + " kmph. #GoGreen";
        Log.d("Shared Message", messageToSend);
        return messageToSend;
    }


    /**
     * Message showing Trip IS Ongoing With Location.
     *
     * @param currentLocation : get currenLocation of the trip.
     * @param srcLocation     : get the SourceLocation of the message source.
     * @param startTime       :   get the StartTime of the trip.
     * @param tripScore      :    get the TripScore of the trip.
     * @param distance        :   get the Distance of the current trip.
     * @param averageSpeed   :  get the AverageSpeed of the current trip.
     * @return : Special prepared message to send it as a trip message.
     */
    private String tripIsOngoingWithLocation(String currentLocation, String srcLocation, String startTime, int tripScore, String distance, String averageSpeed) {
        // Unlike tripIsOngoing, this passes startTime through VehicleHelper.formatTime and states
        // the score out of 100; both locations are inserted in full, with no truncation.
        return "At " + currentLocation + ", driving from "
                + srcLocation  +" in #MahindraXUV500 since "+ VehicleHelper.formatTime(startTime) + " #Ecoscore of " + tripScore + "/100 across "
                + distance + " kms averaging " + averageSpeed
                + " kmph. #Ecosense";

    }

    /**
     * @param currentLocation : get currenLocation of the trip.
     * @param srcLocation     : get the SourceLocation of the message source.
     * @param startTime       :   get the StartTime of the trip.
     * @param tripScore      :    get the TripScore of the trip.
     * @param distance        :   get the Distance of the current trip.
     * @param averageSpeed   :  get the AverageSpeed of the current trip.
     * @param maxLocationLength      :  maximum length of each location.
     * @return : Special prepared message to send it as a trip message.
     */
    private String tripIsOngoingWithShortLocation(String currentLocation, String srcLocation, String startTime, int tripScore, String distance, String averageSpeed, int maxLocationLength) {
        // Each location is cut to maxLocationLength characters. The time is rebuilt before
        // formatTime: when startTime is longer than 3 characters, characters 0-1 become the hour
        // and 3-4 the minute, or "0" plus character 3 when the string is shorter than 5, with
        // colons stripped from each part; otherwise "NA" is formatted. Trace: "9:05" gives "9:"
        // stripped to "9", then "0"+"5", so "9:05"; "08:15:00" gives "08:15".
        String messageToSend = "At " + ((currentLocation.length() > maxLocationLength) ? currentLocation
                .substring(0, maxLocationLength) : currentLocation) + ", driving from "
                + ((srcLocation.length() > maxLocationLength) ? srcLocation
                .substring(0, maxLocationLength) : srcLocation) + " in #MahindraXUV500 since " + VehicleHelper.formatTime((startTime.length() > 3) ? stripColons(startTime.substring(0, 2)) + ":" + stripColons(((startTime.length() >= 5) ? startTime.substring(3, 5) : "0" + startTime.substring(3, 4))) : "NA") + " #Ecoscore of " + tripScore
                + "/100 across " + distance + " kms averaging " + averageSpeed
                + " kmph. #GoGreen";
        Log.d("Shared Message", messageToSend);
        return messageToSend;
    }


    /**
     * Lazily creates the shared helpers. It runs at the top of every onReceive, so every handler
     * can use them without null checks.
     */
    private void initHelpers() {

        if (dbHelper == null)
            dbHelper = dbHelper.getInstance();
        if (twitterLoginHelper == null)
            twitterLoginHelper = new TwitterLoginHelper(this);
        if (payloadSyncer == null) {
            payloadSyncer = new PayloadSyncer();
        }

    }

    /**
     * Attaches msg as the "msg" extra and broadcasts the given intent from the latest context.
     * Because the intents are fields, any other extras set earlier stay on them.
     */
    private void performAction(Intent intent, String msg) {

        intent.putExtra("msg", msg);
        mainContext.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cleared per broadcast so an acknowledgement built for an earlier share is not carried
        // into this one.
        ackJson = null;
        mainContext = context;
        String action = intent.getAction();
        // The extra may be null for boot and connectivity broadcasts; only the payload branches
        // parse it.
        msg = intent.getStringExtra("msg");
        initHelpers();
        // From API 26, an app in the background has to start a service with
        // startForegroundService, which obliges the service to call startForeground soon after;
        // older releases use startService.
        if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            // Start GreenDrive ForegroundService on device booted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mainContext.startForegroundService(new Intent(AppController.getAppContext(), GreenDriveService.class));
            } else {
                mainContext.startService(new Intent(AppController.getAppContext(), GreenDriveService.class));

            }
        }
        // Connectivity is acted on only while the Bluetooth connection manager reports state 3.
        // With no network and HomeActivity.connectionState equal to 1, notification 4375 opening
        // system settings is posted and showNwNotice is set. In every other case that notification
        // is cancelled and, once the user policy is accepted, syncServer runs.
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {

            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                if (!DeviceUtils.isNetworkConnected(context) && HomeActivity.connectionState == 1) {
                    Intent internetIntent = new Intent(Settings.ACTION_SETTINGS);
                    DeviceUtils.showNotification(AppController.getAppContext(), 4375, context.getString(R.string.notification_to_enable_internet), internetIntent);
                    showNwNotice = true;
                } else {
                    DeviceUtils.cancelNotification(4375);
                    if (VehicleHelper.isUserPolicyAccepted(context)) {
                        syncServer();
                    }
                }
            }
        }
        // Every payload action below is ignored unless "prefAutoSync" is true; the boot and
        // connectivity handling above does not depend on it.
        if (AppController.getPrefBoolean("prefAutoSync")) {

            if (action.equals("com.mahindra.greendrive.action.ACTION_VIN_PAYLOAD_RECEIVED")) {
                //VIN Received
                try {
                    // The VIN is saved to preferences, where trip rows pick it up, and added to
                    // the database if absent; on a JSON error it is logged and the saved VIN stays
                    // as it was.
                    json = new JSONObject(msg);
                    AppController.setPrefString("prefVIN", json.getString("vin"));
                    dbHelper.insertVinIfAbsent(json.getString("vin"));
                } catch (JSONException excep) {
                    ALog.logError("GreenDriveReceiver", excep.getMessage(), excep);
                }
            } else if (action.equals("com.mahindra.greendrive.action.ACTION_HISTORY_PAYLOAD_RECEIVED")) {
                //History trip received
                try {

                    // On the alone path, the first history payload after a header (count 0) clears
                    // the alone and summary tables, but only while the connection state is 3.
                    // count then rises, so later payloads in the same batch append.
                    // handleTripStart resets both the counter and the flag.
                    if (BluetoothMessage.isViaAlone) {
                        if (BluetoothMessage.count == 0) {
                            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                                dbHelper.clearAloneAndSummary();
                            }
                        }
                        BluetoothMessage.count++;
                    }
                    if (AppController.getPrefBoolean("prefLocationTracking")) {
                        currentLocation = AppController.getPrefStringOrDefault("prefLastKnownLocation", "0.0");
                    } else {
                        currentLocation = "0.0";
                    }
                    // Each field is read with getString, so a missing key throws JSONException and
                    // a non-numeric count throws NumberFormatException. Both are caught below, and
                    // the payload is then dropped with no database write and no UI update.
                    json = new JSONObject(msg);
                    tripId = json.getString("trip_id");
                    score = Integer.parseInt(json.getString("trip_score"));
                    // Saved as the previous trip score before the row is built.
                    AppController.setPrefInt("prefPreviousTripScore", score);
                    values = new ContentValues();
                    values.put("trip_id", tripId);
                    values.put("start_time", json.getString("start_time"));
                    values.put("start_date", json.getString("start_date"));
                    values.put("end_date", json.getString("end_date"));
                    values.put("end_time", json.getString("end_time"));
                    values.put("distance_covered", json.getString("distance_covered"));
                    values.put("trip_score", score);
                    values.put("trip_duration", json.getString("trip_duration"));
                    values.put("currentlocationcoordinates", json.getString("source_coordinates"));
                    values.put("destination_coordinates", json.getString("destination_coordinates"));
                    // "--" marks a missing value. Fuel economy is stored as text either way, while
                    // avg_speed is stored as an integer unless it is "--", in which case the
                    // string itself is stored.
                    if (!"--".equalsIgnoreCase(json.getString("fuel_economy"))) {
                        values.put("fuel_economy", json.getString("fuel_economy"));
                    } else
                        values.put("fuel_economy", "--");
                    if (!"--".equalsIgnoreCase(json.getString("avg_speed")))
                        values.put("avg_speed", Integer.parseInt(json.getString("avg_speed")));
                    else
                        values.put("avg_speed", "--");
                    // These counters have to be integer strings; a value such as "--" here throws
                    // and drops the whole payload.
                    values.put("max_speed", Integer.parseInt(json
                            .getString("max_speed")));
                    values.put("aggressive_acceleration", Integer.parseInt(json
                            .getString("aggressive_acceleration")));
                    values.put("aggressive_braking", Integer.parseInt(json
                            .getString("aggressive_braking")));
                    values.put("unwanted_idling", Integer.parseInt(json
                            .getString("unwanted_idling")));
                    values.put("idling_duration", json
                            .getString("idling_duration"));
                    values.put("clutch_override", Integer.parseInt(json
                            .getString("clutch_override")));
                    values.put("gear_rpm_mismatch", Integer.parseInt(json
                            .getString("gear_rpm_mismatch")));
                    values.put("overspeeding", Integer.parseInt(json
                            .getString("overspeeding")));
                    // New rows start unsynced and not current, tagged with the saved VIN.
                    // ContentValues keeps only the last value put for a key, so location_tracking
                    // ends up "yes".
                    values.put("server_sync", "no");
                    values.put("location_tracking", "no");
                    values.put("vin", AppController.getPrefString("prefVIN"));
                    values.put("current_trip", "no");
                    values.put("location_tracking", "yes");
                    //New parameters
                    values.put("source_location", json
                            .getString("source_location"));
                    values.put("destination_location", json
                            .getString("destination_location"));
                    values.put("clutchpress", json
                            .getString("clutchpress"));
                    values.put("brakepress", json
                            .getString("brakepress"));
                    values.put("startstopduration", json
                            .getString("startstopduration"));
                    //Locations_traking_info
                    values.put("location_tracking_info", json.getString("location_tracking_info"));


                    // The trip is upserted into the summary by trip id and then always appended to
                    // the history-alone table, so one payload touches both tables.
                    if (dbHelper.hasSummaryTrip(tripId)) {

                        values.put("location_tracking", "yes");

                        dbHelper.updateSummary(values);
                    } else {
                        dbHelper.insertSummary(values);

                    }
                    dbHelper.insertHistoryAlone(values);
                    // A completed history trip clears the ongoing flag before the UI is told to
                    // refresh.
                    AppController.setPrefBoolean("prefIsTripOngoing", false);
                    performAction(tripUpdateIntent, msg);
                    // The first history payload schedules syncServerIfOnline 7000 ms later on the
                    // calling thread's looper. Payloads arriving inside that window find mHandler
                    // set and schedule nothing more. The runnable clears the field once the sync
                    // call returns.
                    if (mHandler == null) {
                        mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                syncServerIfOnline();
                                mHandler = null;
                            }
                        }, 7000);
                    }
                } catch (Exception e) {
                    ALog.logError("GreenDriveReceiver", e.getMessage(), e);
                }
            } else if (action.equals("com.mahindra.greendrive.action.ACTION_HEADER_PAYLOAD_RECEIVED1")) {
                // Current trip header
                try {
                    // While the connection state is 3, the stored header payload is cleared before
                    // handleTripStart records the new trip; any failure is logged and the header
                    // is skipped.
                    if (BluetoothConnectionManager.getInstance().getState() == 3) {
                        DbHelper.getInstance().clearHeaderPayload();
                    }
                    handleTripStart();
                } catch (Exception e) {
                    ALog.logError("GreenDriveReceiver", e.getMessage(), e);
                }
            } else if (action.equals("com.mahindra.greendrive.action.ACTION_DATA_PAYLOAD_RECEIVED")) {
                // Current trip data

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 2000 ms after receipt on the main looper, and it reads the msg and
                        // mainContext fields when it runs, not when the broadcast arrived.
                        handleDataPayload();
                    }
                }, 2000);

            }

            else if (action.equals("com.mahindra.greendrive.action.ACTION_SOCIAL_SHARE_REQUEST")) {
               //Social share request payload received
                handleSocialShare();
            }

        }
    }
    /**
     * Starts a new current trip from a header payload. It resets the alone-history batch state and
     * closes the previous trip if one was still flagged ongoing. It then builds the share messages
     * and saves the trip metrics to preferences. The header row is upserted and mirrored into the
     * summary as the current trip. Finally, a compact trip JSON is saved under prefJson, which the
     * data and share handlers require.
     */
    private  void handleTripStart(){
        BluetoothMessage.count = 0;
        BluetoothMessage.isViaAlone = false;
        // The previous trip's end is recorded using the id still saved in preferences, before
        // prefCurrentTripID is overwritten further down.
        if (AppController.getPrefBoolean("prefIsTripOngoing")) {
            String currentTripId = AppController.getPrefString("prefCurrentTripID");
            // updating current trip end time before starting a new trip
            dbHelper.updateTripEnded(currentTripId);
        }
        if (AppController.getPrefBoolean("prefLocationTracking")) {
            currentLocation = AppController.getPrefStringOrDefault("prefLastKnownLocation", "0.0");
        } else {
            currentLocation = "0.0";
        }
        lastLat = AppController.getPrefDouble("prefLastKnownLatitude");
        lastLong = AppController.getPrefDouble("prefLastKnownLongitude");
        try {
            json = new JSONObject(msg);
            String startTime = json.getString("start_time");
            AppController.setPrefString("prefCurrentTripShareTime", startTime);
            int tripScore = Integer.parseInt(json.getString("trip_score"));
            String distance = json.getString("distance_covered");
            String avgSpeed = json.getString("avg_speed");
            // For Location Message Converting
            String msgLoc = currentLocation;
            String source = json.getString("source_location");
            String locMsg;
            String shortLocMsg;
            // A coordinates value of exactly "0.0" means no location, so both messages fall back
            // to the plain text. Otherwise, locations for the short message are first cut to 9
            // characters plus ".." when longer than 10. For example, "Whitefield Road" becomes
            // "Whitefiel..", which is 11 characters and so passes the 15-character limit
            // unchanged.
            if (json.getString("currentlocationcoordinates").equals("0.0")) {
                locMsg = tripIsOngoing(startTime, tripScore, distance, avgSpeed);
                shortLocMsg = locMsg;
            } else {
                locMsg = tripIsOngoingWithLocation(msgLoc, source, startTime, tripScore, distance, avgSpeed);
                String tempLoc = (msgLoc.length() > 10) ? (msgLoc.substring(0, 9) + "..") : msgLoc;
                String tempSrc = (source.length() > 10) ? (source.substring(0, 9) + "..") : source;
                shortLocMsg = tripIsOngoingWithShortLocation(tempLoc, tempSrc, startTime, tripScore, distance, avgSpeed, 15);

            }
            // The long message and the short message are stored separately; handleDataPayload
            // refreshes both keys as new data arrives.
            AppController.setPrefString("prefCurrentTripShareMessage", locMsg);
            AppController.setPrefString("prefCurrentTripTwitterShareMessage", shortLocMsg);
            AppController.setPrefBoolean("prefIsTripOngoing", true);
            // The same metric keys are rewritten by handleDataPayload, so these hold the header
            // values only until the first data payload.
            AppController.setPrefInt("prefCurrentTripScore", Integer.parseInt(json.getString("trip_score")));
            AppController.setPrefInt("prefCurrentTripBraking", Integer.parseInt(json.getString("aggressive_braking")));
            AppController.setPrefInt("prefCurrentTripAcceleration", Integer.parseInt(json.getString("aggressive_acceleration")));
            AppController.setPrefInt("prefCurrentTripGearSelection", Integer.parseInt(json.getString("gear_rpm_mismatch")));
            AppController.setPrefInt("prefCurrentTripClutchOverride", Integer.parseInt(json.getString("clutch_override")));
            AppController.setPrefString("prefCurrentTripFuel", json.getString("fuel_economy"));
            AppController.setPrefInt("prefCurrentTripIdling", Integer.parseInt(json.getString("unwanted_idling")));
            AppController.setPrefInt("prefCurrentOverspeed", Integer.parseInt(json.getString("overspeeding")));
            AppController.setPrefString("prefSourceLocation", json.getString("source_location"));
            // The source is read back right after being written, and an empty source is left out
            // of the row entirely rather than stored empty.
            String srcLocation = AppController.getPrefString("prefSourceLocation");
            tripId = json.getString("trip_id");
            AppController.setPrefString("prefCurrentTripStartTime", json.getString("start_time"));
            AppController.setPrefBoolean("prefCurrentTripLocationTracking", true);
            values = new ContentValues();
            values.put("start_time", json.getString("start_time"));
            // A start_date of "0" or "--" is stored as "--". Any other value is parsed as
            // ddMMMyyyy with English month names and re-formatted in upper case, so the month
            // abbreviation ends up capitalised. A parse failure also stores "--" in both the row
            // and the preference.
            if (!"0".equals(json.getString("start_date")) && !"--".equals(json.getString("start_date"))) {

                SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);
                try {
                    Date date = sdf.parse(json.getString("start_date"));
                    values.put("start_date", sdf.format(date).toUpperCase());
                    AppController.setPrefString("start_date", sdf.format(date).toUpperCase());
                } catch (ParseException e) {
                    ALog.logError("GreenDriveReceiver", e.getMessage(), e);
                    values.put("start_date", "--");
                    AppController.setPrefString("start_date", "--");
                }
            } else {
                values.put("start_date", "--");
                AppController.setPrefString("start_date", "--");
            }
            values.put("distance_covered", json.getString("distance_covered"));
            values.put("trip_score", json.getString("trip_score"));
            values.put("trip_duration", json.getString("trip_duration"));
            values.put("fuel_economy", json.getString("fuel_economy"));
            values.put("max_speed", json.getString("max_speed"));
            values.put("avg_speed", json.getString("avg_speed"));
            values.put("aggressive_acceleration", json.getString("aggressive_acceleration"));
            values.put("aggressive_braking", json.getString("aggressive_braking"));
            values.put("clutch_override", json.getString("clutch_override"));
            values.put("gear_rpm_mismatch", json.getString("gear_rpm_mismatch"));
            values.put("overspeeding", json.getString("overspeeding"));
            values.put("unwanted_idling", json.getString("unwanted_idling"));
            values.put("idling_duration", json.getString("idling_duration"));
            values.put("location_tracking_info", json.getString("location_tracking_info"));
            if (!TextUtils.isEmpty(srcLocation))
                values.put("source_location", srcLocation);
            values.put("currentlocationcoordinates", json.getString("currentlocationcoordinates"));
            // location_tracking is put several times; ContentValues keeps the last put, so the row
            // ends up "yes".
            values.put("location_tracking", "yes");
            values.put("server_sync", "no");
            values.put("location_tracking", "no");
            values.put("vin", AppController.getPrefString("prefVIN"));
            //new Parameters
            values.put("clutchpress", json
                    .getString("clutchpress"));
            values.put("brakepress", json
                    .getString("brakepress"));
            values.put("startstopduration", json
                    .getString("startstopduration"));

            values.put("location_tracking", "yes");
            // The header is upserted by trip id; trip_id is added in both branches only now, so it
            // is not among the earlier puts.
            if (dbHelper.hasHeaderTrip(tripId)) {
                values.put("trip_id", tripId);
                dbHelper.updateHeader(values);
            } else {
                values.put("trip_id", tripId);
                dbHelper.insertHeader(values);
            }
            // The id is saved before the summary mirror; handleDataPayload returns early while
            // this preference is empty.
            AppController.setPrefString("prefCurrentTripID", tripId);
            if (dbHelper.hasHeaderTrip(tripId)) {
                // insertCurrentTrip adds current_trip "yes" to this same values object before the
                // summary upsert.
                insertCurrentTrip(tripId, values);
            }
            // Source latitude and longitude default to 0.0 and tracking to "no", and are replaced
            // with the last known coordinates when location tracking is on. start_date here is the
            // raw payload value, not the normalised one stored in the row.
            currentTripJson = new JSONObject();
            currentTripJson.put("trip_id", tripId);
            currentTripJson.put("start_time", startTime);
            currentTripJson.put("start_date", json.getString("start_date"));
            currentTripJson.put("source_location", currentLocation);
            currentTripJson.put("source_latitude", 0.0);
            currentTripJson.put("source_longitude", 0.0);
            currentTripJson.put("location_tracking", "no");
            if (AppController.getPrefBoolean("prefLocationTracking")) {
                currentTripJson.put("source_latitude", AppController.getPrefDouble("prefLastKnownLatitude"));
                currentTripJson.put("source_longitude", AppController.getPrefDouble("prefLastKnownLongitude"));
                currentTripJson.put("location_tracking", "yes");
            }
            AppController.setPrefString("prefJson", currentTripJson.toString());
        } catch (JSONException excep) {
            ALog.logError("GreenDriveReceiver", excep.getMessage(), excep);
        }


        // These run after the try completes or a JSONException is caught; a NumberFormatException
        // skips them and reaches the catch in onReceive.
        performAction(tripUpdateIntent, msg);
        AppController.setPrefString("prefHeaderFrameOneJson", "");
    }
    /**
     * Applies a current-trip data payload and does nothing until a header has set
     * prefCurrentTripID. The row goes to the data payload table, then, with location_tracking_info
     * added, into the summary as the current trip. Preferences and share messages are then
     * refreshed, and a server sync is attempted.
     */
    private void handleDataPayload() {
        if (TextUtils.isEmpty(AppController.getPrefString("prefCurrentTripID"))) {
            return;
        }

        if (AppController.getPrefBoolean("prefLocationTracking")) {
            currentLocation = AppController.getPrefStringOrDefault("prefLastKnownLocation", "0.0");
        } else {
            currentLocation = "0.0";
        }
        try {
            json = new JSONObject(msg);
            // Saved first because it is read back below as the current location for the share
            // messages.
            AppController.setPrefString("prefCurrentlocation", json.getString("current_location"));
            values = new ContentValues();
            // Rows are keyed by the trip id saved from the header, not by any id in this payload.
            values.put("trip_id", AppController.getPrefString("prefCurrentTripID"));
            values.put("end_date", json.getString("end_date"));
            values.put("end_time", json.getString("end_time"));
            values.put("distance_covered", json.getString("distance_covered"));
            values.put("trip_score", json.getString("trip_score"));
            values.put("trip_duration", json.getString("trip_duration"));
            values.put("fuel_economy", json.getString("fuel_economy"));
            values.put("max_speed", json.getString("max_speed"));
            values.put("avg_speed", json.getString("avg_speed"));
            values.put("aggressive_acceleration", json.getString("aggressive_acceleration"));
            values.put("unwanted_idling", json.getString("unwanted_idling"));
            values.put("clutch_override", json.getString("clutch_override"));
            values.put("gear_rpm_mismatch", json.getString("gear_rpm_mismatch"));
            values.put("overspeeding", json.getString("overspeeding"));
            values.put("idling_duration", json.getString("idling_duration"));
            values.put("aggressive_braking", json.getString("aggressive_braking"));
            values.put("vin", AppController.getPrefString("prefVIN"));
            values.put("destination_location", json.getString("current_location"));
            AppLogger.log("Location receiving in  data payload: " + json.getString("current_location"));
            AppController.setPrefString("current_location_ecall", json.getString("current_location"));
            values.put("currentlocationcoordinates", json.getString("currentlocationcoordinates"));
            values.put("clutchpress", json
                    .getString("clutchpress"));
            values.put("brakepress", json
                    .getString("brakepress"));
            values.put("startstopduration", json
                    .getString("startstopduration"));

            values.put("location_tracking", "yes");
            dbHelper.insertDataPayload(values);
            values.remove("current_latitude");
            values.remove("end_time");
            values.remove("current_longitude");
            // end_time is removed and put back with the same value, and location_tracking_info is
            // added only for the summary row, not for the data payload row inserted above.
            values.put("end_time", json.getString("end_time"));
            values.put("location_tracking_info", json.getString("location_tracking_info"));
            insertCurrentTrip(AppController.getPrefString("prefCurrentTripID"), values);
            AppController.setPrefBoolean("prefIsTripOngoing", true);
            AppController.setPrefInt("prefCurrentTripScore", Integer.parseInt(json.getString("trip_score")));
            AppController.setPrefInt("prefCurrentTripBraking", Integer.parseInt(json.getString("aggressive_braking")));
            AppController.setPrefInt("prefCurrentTripAcceleration", Integer.parseInt(json.getString("aggressive_acceleration")));
            AppController.setPrefInt("prefCurrentTripGearSelection", Integer.parseInt(json.getString("gear_rpm_mismatch")));
            AppController.setPrefInt("prefCurrentTripClutchOverride", Integer.parseInt(json.getString("clutch_override")));
            AppController.setPrefString("prefCurrentTripFuel", json.getString("fuel_economy"));
            AppController.setPrefInt("prefCurrentTripIdling", Integer.parseInt(json.getString("unwanted_idling")));
            AppController.setPrefInt("prefCurrentOverspeed", Integer.parseInt(json.getString("overspeeding")));
            // Share messages are rebuilt only once a header has saved prefJson. The start time
            // comes from the header's saved share time, while score, distance and speed come from
            // this payload; if either location is "0.0", the plain message is used.
            if (!TextUtils.isEmpty(AppController.getPrefString("prefJson"))) {
                String startTime = AppController.getPrefString("prefCurrentTripShareTime");
                int tripScore = Integer.parseInt(json.getString("trip_score"));
                String distance = json.getString("distance_covered");
                String avgSpeed = json.getString("avg_speed");
                String recLocation = AppController.getPrefString("prefCurrentlocation");
                // For Location Message Converting
                String locMsg;
                String shortLocMsg;
                String recSrcLoc = AppController.getPrefString("prefSourceLocation");
                if (recLocation.equals("0.0") || recSrcLoc.equals("0.0")) {
                    locMsg = tripIsOngoing(startTime, tripScore, distance, avgSpeed);
                    shortLocMsg = locMsg;
                } else {
                    locMsg = tripIsOngoingWithLocation(recLocation, recSrcLoc, startTime, tripScore, distance, avgSpeed);
                    String tempLoc = (recLocation.length() > 10) ? (recLocation.substring(0, 9) + "..") : recLocation;
                    String tempSrc = (recSrcLoc.length() > 10) ? (recSrcLoc.substring(0, 9) + "..") : recSrcLoc;
                    shortLocMsg = tripIsOngoingWithShortLocation(tempLoc, tempSrc, startTime, tripScore, distance, avgSpeed, 15);

                }
                AppController.setPrefString("prefCurrentTripShareMessage", locMsg);
                AppController.setPrefString("prefCurrentTripTwitterShareMessage", shortLocMsg);

            }
            performAction(tripUpdateIntent, msg);
        } catch (JSONException excep) {
            ALog.logError("GreenDriveReceiver", excep.getMessage(), excep);
        }
        // This sits outside the try, so the sync is still attempted after a JSONException.
        if (VehicleHelper.isUserPolicyAccepted(mainContext)) {
            syncServer();
        }
    }

    /**
     * Builds a share message from a share request and hands it to GreenHomeActivity with an
     * acknowledgement. social_identifier equal to "1" selects the short message; otherwise, single
     * characters at indexes 5, 7 and 6 pick the share target. Nothing is started unless a header
     * has saved prefJson.
     */
    private void handleSocialShare() {

        if (AppController.getPrefBoolean("prefLocationTracking")) {
            currentLocation = AppController.getPrefStringOrDefault("prefLastKnownLocation", "0.0");
        } else {
            currentLocation = "0.0";
        }
        try {
            json = new JSONObject(msg);
            String startString = String.valueOf(json.getString("start_time"));
            int score = Integer.parseInt(json.getString("trip_score"));
            String currentDistance = json.getString("distance_covered");
            String avg = json.getString("avg_speed");

            // A first body is chosen from the payload's source location; it is replaced below once
            // the saved trip JSON is available.
            String bodyMessage = "";
            String messageType = json.getString("social_identifier");
            srcLocation = json.getString("source_location");

            if (messageType
                    .equals("1")) {
                bodyMessage = tripIsOngoingWithShortLocation(currentLocation,
                        srcLocation, startString, score, currentDistance, avg, 15);

            } else {
                bodyMessage = tripIsOngoingWithLocation(currentLocation,
                        srcLocation, startString, score, currentDistance, avg);

            }
            // Without a saved trip JSON, nothing further happens: no acknowledgement and no
            // activity. With one, the source comes from that JSON, which holds the last known
            // location text or "0.0".
            if (!TextUtils.isEmpty(AppController.getPrefString("prefJson"))) {
                currentTripJson = new JSONObject(AppController.getPrefString("prefJson"));
                srcLocation = currentTripJson.getString("source_location");
                // With either location missing, the plain message is used and the acknowledgement
                // carries function "0x09", length "0x01" and payload identifier "1000".
                if (currentLocation.equals("0.0") || srcLocation.equals("0.0")) {
                    bodyMessage = tripIsOngoing(startString, score, currentDistance, avg);
                    ackJson = new JSONObject();
                    ackData = new JSONObject();
                    ackJson.put("message_number", "0x00");
                    ackJson.put("type", "0x11");
                    ackJson.put("featureID", "0x06");
                    ackJson.put("functionID", "0x09");
                    ackJson.put("length", "0x01");
                    ackData.put("payload_identifier", "1000");
                    ackJson.put("data", ackData);
                    shareAckIntent.putExtra("msg", ackJson.toString());
                } else {
                    if (messageType
                            .equals("1")) {
                        bodyMessage = tripIsOngoingWithShortLocation(currentLocation,
                                srcLocation, startString, score,
                                currentDistance, avg, 15);
                        // twitterShareMsg is assigned only in this short-message branch.
                        twitterShareMsg = bodyMessage;
                    } else {
                        bodyMessage = tripIsOngoingWithLocation(currentLocation,
                                srcLocation, startString, score,
                                currentDistance, avg);
                    }
                    // With both locations known, the acknowledgement carries function "0x08",
                    // length "0x03", identifier "0111" and both location names.
                    ackJson = new JSONObject();
                    ackData = new JSONObject();
                    ackJson.put("message_number", "0x00");
                    ackJson.put("type", "0x11");
                    ackJson.put("featureID", "0x06");
                    ackJson.put("functionID", "0x08");
                    ackJson.put("length", "0x03");
                    // Each location is capped at 20 characters in the acknowledgement; a
                    // 25-character name keeps its first 20.
                    if (srcLocation.length() > 20) {
                        ackData.put("source_location", srcLocation.substring(0, 20));
                    } else {
                        ackData.put("source_location", srcLocation);
                    }
                    if (currentLocation.length() > 20) {
                        ackData.put("current_location", currentLocation.substring(0, 20));
                    } else {
                        ackData.put("current_location", currentLocation);
                    }
                    ackData.put("payload_identifier", "0111");
                    ackJson.put("data", ackData);
                    shareAckIntent.putExtra("msg", ackJson.toString());
                }
                // When offline, a toast is shown and ackJson is replaced by the internet
                // acknowledgement, which is sent on shareAckIntent. The activity below is still
                // started, and it receives that replaced acknowledgement.
                if (!DeviceUtils.isNetworkConnected(mainContext)) {
                    Toast.makeText(AppController.getAppContext(),
                            AppController.getAppContext().getString(R.string.toast_please_enable_internet),
                            Toast.LENGTH_LONG).show();
                    buildInternetAck();
                    performAction(shareAckIntent,
                            ackJson.toString());
                }
                // Indexes are checked in the order 5, 7, 6, and the first "1" wins. Indexes 5 and
                // 7 pass the message and acknowledgement with extraNeedToShare true. Index 6
                // passes "true" as the message with extraNeedToShare false. If none is set, the
                // method returns before shareInProgress is touched.
                if (String.valueOf(messageType.charAt(5)).equals("1")) {
                    Intent intent = new Intent(AppController.getAppContext(),
                            GreenHomeActivity.class);
                    intent.putExtra("extraShareMessage", bodyMessage);
                    intent.putExtra("extraAckJson", ackJson.toString());
                    intent.putExtra("extraNeedToShare", true);
                    intent.putExtra("NWCHECK", "WHATSAPP");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    mainContext.startActivity(intent);

                } else if (String.valueOf(messageType.charAt(7)).equals("1")) {
                    Intent intent = new Intent(AppController.getAppContext(),
                            GreenHomeActivity.class);
                    intent.putExtra("extraShareMessage", bodyMessage);
                    intent.putExtra("extraAckJson", ackJson.toString());
                    intent.putExtra("extraNeedToShare", true);
                    intent.putExtra("NWCHECK", "FACEBOOK");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    mainContext.startActivity(intent);
                } else if (String.valueOf(messageType.charAt(6)).equals("1")) {
                    Intent intent = new Intent(AppController.getAppContext(),
                            GreenHomeActivity.class);
                    intent.putExtra("extraNeedToShare", false);
                    intent.putExtra("extraShareMessage", "true");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("NWCHECK", "TWITTER");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    mainContext.startActivity(intent);
                } else {
                    return;
                }

                // Set only after one of the three activity starts above.
                GreenHomeActivity.shareInProgress = true;
            }
        } catch (
                Exception exp) {
            // Any exception from parsing, string indexing or building the intents is logged, and
            // the request is dropped.
            ALog.logError("GreenDriveReceiver", exp.getMessage(), exp);
        }
    }


    /**
     * Acts only when "prefServerUpdate" is true and the network is up. After an offline notice, a
     * history and header sync is started once and showNwNotice is cleared. A regular sync is then
     * scheduled. The user policy is checked before each syncer call.
     */
    private void syncServer() {
        DeviceUtils.getBatteryLevel(AppController.getAppContext());
        if (AppController.getPrefBoolean("prefServerUpdate")) {
            if (DeviceUtils.isNetworkConnected(mainContext)) {
                if (showNwNotice) {
                    // Network came back after a notice: sync pending history and headers first
                    showNwNotice = false;
                    if (VehicleHelper.isUserPolicyAccepted(mainContext)) {
                        payloadSyncer.startHistorySync();
                        payloadSyncer.startHeaderSync();
                    }
                }
                if (VehicleHelper.isUserPolicyAccepted(mainContext)) {
                    payloadSyncer.scheduleSync();
                }
            }
        }
    }

    /**
     * Mutates the caller's values by adding current_trip "yes", then upserts the summary row for
     * trip_id.
     */
    private void insertCurrentTrip(String trip_id, ContentValues values) {

        Log.d("Current Insert Trip Id", trip_id);
        values.put("current_trip", "yes");
        if (dbHelper.hasSummaryTrip(trip_id)) {
            dbHelper.updateSummary(values);
        } else {
            dbHelper.insertSummary(values);
        }

    }

    /**
     * Used by the delayed history runnable; it starts only the history sync, schedules nothing,
     * and leaves showNwNotice alone.
     */
    private void syncServerIfOnline() {
        DeviceUtils.getBatteryLevel(AppController.getAppContext());
        if (AppController.getPrefBoolean("prefServerUpdate")) {
            if (DeviceUtils.isNetworkConnected(mainContext) && VehicleHelper.isUserPolicyAccepted(mainContext)) {
                payloadSyncer.startHistorySync();

            }
        }
    }

    @Override
    public void onLoginResult(boolean result) {
        // The login result is not used by this receiver.
    }

    /**
     * Replaces ackJson and ackData with the internet acknowledgement: function "0x0A", length
     * "0x01", identifier "1001". A JSON error is logged and leaves the object partly filled.
     */
    private void buildInternetAck() {
        ackJson = new JSONObject();
        ackData = new JSONObject();
        try {
            ackJson.put("message_number", "0x00");
            ackJson.put("type", "0x11");
            ackJson.put("featureID", "0x06");
            ackJson.put("functionID", "0x0A");
            ackJson.put("length", "0x01");
            ackData.put("payload_identifier", "1001");
            ackJson.put("data", ackData);

        } catch (JSONException e) {
            ALog.logError("GreenDriveReceiver", e.getMessage(), e);
        }

    }

    /**
     * Removes every colon and returns input without colons unchanged; for example, "9:" becomes
     * "9", which lets the short message rebuild a time from fixed positions.
     */
    public String stripColons(String str) {
        if (str.contains(":")) {
            return str.replace(":", "");
        } else return str;
    }
}
