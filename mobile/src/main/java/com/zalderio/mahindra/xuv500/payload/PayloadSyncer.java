/*
 * Uploads locally stored trip records to a sync service in three kinds of batches: trip headers,
 * finished-trip histories and periodic data rows. Each send method reads unsynced rows from
 * DbHelper, turns each row into a JSON object, encrypts it to a hex string and posts the list
 * through PayloadPostTask. It keeps the row keys in a field so that onResponse can mark those rows
 * synced when the reply reports success. A numeric syncStep runs from 1 to 4: scheduleSync moves
 * steps 1 and 2 straight to 3, step 3 starts a Timer that sends data batches every 30 s while the
 * Bluetooth connection state is 3, and step 4 returns to 1. Every reply and every empty query
 * advances the step and calls scheduleSync again, and only one data batch is in flight at a time.
 */
package com.zalderio.mahindra.xuv500.payload;

import android.content.ContentValues;
import android.os.Handler;

import com.zalderio.mahindra.xuv500.crypto.AesCrypto;
import com.zalderio.mahindra.xuv500.database.DbHelper;
import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener of each PayloadPostTask it creates, so replies to all three batch kinds
 * arrive through the one onResponse method, which also accepts a null reply.
 */
public class PayloadSyncer implements PayloadPostTask.TaskListener {


    /**
     * Created afresh each time data sending starts at step 3, and cancelled from inside its own
     * task once the connection state is no longer 3.
     */
    private Timer timer;
    /**
     * Used as a running flag: it is 1 while a data Timer exists and reset to 0 when a tick cancels
     * that timer, so step 3 never starts a second timer beside a live one.
     */
    int timerRuns = 0;
    /**
     * One instance encrypts each row's JSON separately for all three batch kinds.
     */
    private AesCrypto cipher;
    /**
     * Holds the trip_ids of the last header batch built. onResponse marks exactly these on a
     * successful header reply, so building a new header batch before the reply arrives replaces
     * them.
     */
    private String[] tripIds;
    /**
     * Kept apart from tripIds so that a history batch and the header batch posted 2 s later by
     * startHistorySync can both wait for replies.
     */
    private String[] historyTripIds;
    /**
     * Holds the payload_id of each row in the last data batch, in row order; dataPostPending keeps
     * a newer batch from overwriting it before its reply is handled.
     */
    private int[] payloadIds;
    /**
     * Outer envelope of the batch being built; every send method rebuilds it, so it only ever
     * holds the latest batch.
     */
    private JSONObject payloadJson;
    private DbHelper database;
    /**
     * Steps 1 and 2 pass straight to 3, step 3 runs the data timer, and step 4 resets to 1. A call
     * to scheduleSync with 1, 2 or 3 leaves it at 3, and a call with 4 leaves it at 1.
     */
    private int syncStep = 1;
    /**
     * Timer delays in milliseconds: the first data tick comes 1 s after step 3 starts, then one
     * every 30 s at a fixed rate.
     */
    int initialDelay = 1000;
    int period = 30000;
    /**
     * Set per data row: true when the row's trip_id equals the one saved for the row before it,
     * which lets unchanged fields be left out.
     */
    private boolean sameAsPreviousTrip = false;
    /**
     * Goes into every payload object. It is re-read from the vinvalues preference on each
     * scheduleSync and start call, so a changed preference shows up once one of those runs.
     */
    private String vin;
    /**
     * True from a data post until onResponse handles its reply or a null reply. Timer ticks in
     * between send nothing, so rows are not posted twice and payloadIds keeps the keys of the
     * batch awaiting its reply.
     */
    private boolean dataPostPending = false;

    /**
     * Starts at step 1 with the synchronizing preference cleared; nothing is sent until
     * scheduleSync or a start method is called.
     */
    public PayloadSyncer(){

        syncStep = 1;
        cipher = new AesCrypto();
        database = DbHelper.getInstance();
        AppController.setPrefBoolean("prefIsServerSynchronizing", false);
        vin = AppController.getPrefString("vinvalues");
    }

    /**
     * Posts one batch with every unsynced header row. When there are none, it advances syncStep
     * and calls scheduleSync instead. Any exception, whether from the query, JSON building,
     * encryption or the post, is logged and leaves the step unchanged.
     */
    private void sendHeaderPayloads(){

        try{

            ContentValues[] headers = database.getUnsyncedHeaders();
            int headersLength = headers.length;
            if(headersLength > 0){
                // Sized to the row count and filled in row order, giving onResponse the keys it
                // marks.
                tripIds = new String[headersLength];
                payloadJson = new JSONObject();
                payloadJson.put("payload_type","header_payload");
                JSONArray encryptedHeaders = new JSONArray();

                for(int h=0; h<headersLength; h++) {
                    JSONObject headerObject = new JSONObject();

                    tripIds[h] = headers[h].getAsString("trip_id");
                    headerObject.put("trip_id", headers[h].getAsString("trip_id"));
                    headerObject.put("start_time", headers[h].getAsString("start_time"));
                    headerObject.put("start_date", headers[h].getAsString("start_date"));
                    // Coordinates and source address go in only for rows whose location_tracking
                    // is "yes". A null value there throws, and the whole batch ends in the catch
                    // without being posted.
                    if(headers[h].getAsString("location_tracking").equals("yes"))
                    {
                        headerObject.put("currentlocationcoordinates",headers[h].getAsString("currentlocationcoordinates"));
                        AppLogger.log("current location in header"+headers[h].getAsString("currentlocationcoordinates"));
                        headerObject.put("source_address",headers[h].getAsString("source_location"));

                    }
                    // Device fields come from preferences rather than from the row, so every
                    // header in a batch carries the current device's values.
                    headerObject.put("device_manufacturer", AppController.getPrefString("device_manufacturer"));
                    headerObject.put("device_model", AppController.getPrefString("device_model"));
                    headerObject.put("device_id", AppController.getPrefString("device_id"));

                    headerObject.put("distance_covered", headers[h].getAsFloat("distance_covered"));
                    headerObject.put("trip_score", headers[h].getAsInteger("trip_score"));
                    headerObject.put("trip_duration", headers[h].getAsString("trip_duration"));
                    headerObject.put("fuel_economy", headers[h].getAsFloat("fuel_economy"));
                    headerObject.put("max_speed", headers[h].getAsInteger("max_speed"));
                    headerObject.put("avg_speed", headers[h].getAsInteger("avg_speed"));

                    headerObject.put("aggressive_acceleration", headers[h].getAsInteger("aggressive_acceleration"));
                    headerObject.put("aggressive_braking", headers[h].getAsInteger("aggressive_braking"));
                    headerObject.put("unwanted_idling", headers[h].getAsInteger("unwanted_idling"));
                    headerObject.put("clutch_override", headers[h].getAsInteger("clutch_override"));
                    headerObject.put("gear_rpm_mismatch", headers[h].getAsInteger("gear_rpm_mismatch"));
                    headerObject.put("overspeeding", headers[h].getAsInteger("overspeeding"));
                    headerObject.put("idling_duration", headers[h].getAsInteger("idling_duration"));
                    headerObject.put("driver_name", AppController.getPrefString("prefDefaultDriverName"));
                    headerObject.put("vin",vin);
                    // Labels the object's kind inside the encrypted text: 01 for headers, 11 for
                    // history and 10 for data rows.
                    headerObject.put("payload_identifier","01");
                    // A zero press reading, "0" or "0.00", on a trip whose distance is above 0 is
                    // sent as "Negligible"; otherwise the stored string is passed on. For example,
                    // distance 12.5 with clutchpress "0.00" gives "Negligible", while distance 0
                    // with "0" sends "0".
                    headerObject.put("clutchpress",(headers[h].getAsFloat("distance_covered")>0.0 && (("0".equals(headers[h].getAsString("clutchpress")))||("0.00".equals(headers[h].getAsString("clutchpress")))))?"Negligible":headers[h].getAsString("clutchpress"));
                    headerObject.put("brakepress", (headers[h].getAsFloat("distance_covered")>0.0 && (("0".equals(headers[h].getAsString("brakepress")))||("0.00".equals(headers[h].getAsString("brakepress")))))? "Negligible" : headers[h].getAsString("brakepress"));
                    headerObject.put("startstopduration",headers[h].getAsString("startstopduration"));
                    headerObject.put("location_tracking_info",headers[h].getAsInteger("location_tracking_info"));
                    // Each object is encrypted on its own and sent as hex text with all whitespace
                    // removed, so the payloads array holds one string per row.
                    String encryptedHeader = AesCrypto.bytesToHex(cipher.encrypt(headerObject.toString())).replaceAll("\\s+","");
                    encryptedHeaders.put(encryptedHeader);
                }

                payloadJson.put("payloads", encryptedHeaders);

                //send headers batch
                List<NameValuePair> params = new ArrayList<>();
                // The whole envelope travels as the form field mobile; payload_type stays
                // unencrypted beside the hex strings.
                params.add(new BasicNameValuePair("mobile", payloadJson.toString()));
                params.add(new BasicNameValuePair("mobile_type", "android"));
                // The URL is the prefSyncServiceUrl preference or the built-in default. The step
                // is not advanced here; onResponse does that when the reply comes back.
                PayloadPostTask payloadPostTask = new PayloadPostTask(this, AppController.getPrefStringOrDefault("prefSyncServiceUrl", "https://sync.example/mobileapi/mobileservice"), false);
                payloadPostTask.execute(params);
            }
            else{
                // With no unsynced headers, the step advances at once, as if a reply had come,
                // which keeps the cycle moving.
                syncStep++;
                scheduleSync();
            }

        }
        catch (Exception e){

            ALog.logError("PayloadPostExecutor", e.getMessage(), e);
        }
    }
    /**
     * Same flow as sendHeaderPayloads for the finished trips not yet synced, adding end date, end
     * time and destination fields. Their trip_ids are kept in historyTripIds.
     */
    private void sendHistoryPayloads(){

        try{

            ContentValues[] historyEntries = database.getUnsyncedHistoryAloneTrips();
            int historiesLength = historyEntries.length;
            if(historiesLength > 0){
                // As with headers, these ids are kept in row order for onResponse to mark on a
                // successful history reply.
                historyTripIds = new String[historiesLength];
                payloadJson = new JSONObject();
                payloadJson.put("payload_type","history_payload");
                JSONArray encryptedHistories = new JSONArray();

                for(int h=0; h<historiesLength; h++) {

                    JSONObject historyObject = new JSONObject();

                    historyTripIds[h] = historyEntries[h].getAsString("trip_id");

                    historyObject.put("trip_id", historyEntries[h].getAsString("trip_id"));

                    historyObject.put("start_time", historyEntries[h].getAsString("start_time"));
                    historyObject.put("start_date", historyEntries[h].getAsString("start_date"));
                    historyObject.put("end_date", historyEntries[h].getAsString("end_date"));
                    historyObject.put("end_time",historyEntries[h].getAsString("end_time"));
                    // History rows add destination coordinates and destination address to the
                    // location block, again only when location_tracking is "yes".
                    if(historyEntries[h].getAsString("location_tracking").equals("yes"))
                    {

                        historyObject.put("currentlocationcoordinates",historyEntries[h].getAsString("currentlocationcoordinates"));
                        AppLogger.log("current location in history"+historyEntries[h].getAsString("currentlocationcoordinates"));
                        historyObject.put("destination_coordinates", historyEntries[h].getAsString("destination_coordinates"));
                        AppLogger.log("destination location in history"+historyEntries[h].getAsString("destination_coordinates"));

                        historyObject.put("source_address",historyEntries[h].getAsString("source_location"));
                        historyObject.put("destination_address",historyEntries[h].getAsString("destination_location"));


                    }

                    historyObject.put("device_manufacturer", AppController.getPrefString("device_manufacturer"));
                    historyObject.put("device_model", AppController.getPrefString("device_model"));
                    historyObject.put("device_id", AppController.getPrefString("device_id"));

                    historyObject.put("distance_covered", historyEntries[h].getAsFloat("distance_covered"));
                    historyObject.put("trip_score", historyEntries[h].getAsInteger("trip_score"));
                    historyObject.put("trip_duration", historyEntries[h].getAsString("trip_duration"));
                    historyObject.put("fuel_economy", historyEntries[h].getAsFloat("fuel_economy"));
                    historyObject.put("max_speed", historyEntries[h].getAsInteger("max_speed"));
                    historyObject.put("avg_speed", historyEntries[h].getAsInteger("avg_speed"));

                    historyObject.put("aggressive_acceleration", historyEntries[h].getAsInteger("aggressive_acceleration"));
                    historyObject.put("aggressive_braking", historyEntries[h].getAsInteger("aggressive_braking"));
                    historyObject.put("unwanted_idling", historyEntries[h].getAsInteger("unwanted_idling"));
                    historyObject.put("clutch_override", historyEntries[h].getAsInteger("clutch_override"));
                    historyObject.put("gear_rpm_mismatch", historyEntries[h].getAsInteger("gear_rpm_mismatch"));
                    historyObject.put("overspeeding", historyEntries[h].getAsInteger("overspeeding"));
                    historyObject.put("idling_duration", historyEntries[h].getAsInteger("idling_duration"));
                    // driver_name comes from the row here, whereas headers use the default driver
                    // preference.
                    historyObject.put("driver_name",historyEntries[h].getAsString("driver_name"));
                    historyObject.put("clutchpress", (historyEntries[h].getAsFloat("distance_covered")>0.0 && (("0".equals(historyEntries[h].getAsString("clutchpress")))||("0.00".equals(historyEntries[h].getAsString("clutchpress")))))?"Negligible":historyEntries[h].getAsString("clutchpress"));
                    historyObject.put("brakepress", (historyEntries[h].getAsFloat("distance_covered")>0.0 && (("0".equals(historyEntries[h].getAsString("brakepress")))||("0.00".equals(historyEntries[h].getAsString("brakepress")))))? "Negligible" : historyEntries[h].getAsString("brakepress"));
                    historyObject.put("startstopduration", historyEntries[h].getAsString("startstopduration"));
                    historyObject.put("vin",vin);
                    historyObject.put("payload_identifier","11");
                    historyObject.put("location_tracking_info",historyEntries[h].getAsInteger("location_tracking_info"));
                    String encryptedHistory = AesCrypto.bytesToHex(cipher.encrypt(historyObject.toString()))
                                                                                                .replaceAll("\\s+","");
                    encryptedHistories.put(encryptedHistory);
                }

                payloadJson.put("payloads", encryptedHistories);

                //send history batch
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("mobile", payloadJson.toString()));
                params.add(new BasicNameValuePair("mobile_type", "android"));
                PayloadPostTask payloadPostTask = new PayloadPostTask(this, AppController.getPrefStringOrDefault("prefSyncServiceUrl", "https://sync.example/mobileapi/mobileservice"), false);
                payloadPostTask.execute(params);
            }
            else{
                // With no unsynced history, the step advances and scheduleSync runs, just as an
                // empty header query does.
                syncStep++;
                scheduleSync();
            }

        }
        catch (Exception e){
            ALog.logError("PayloadPostExecutor", e.getMessage(), e);
        }
    }

    /**
     * Runs on the Timer's thread. The shared lock with scheduleSync and onResponse keeps the
     * pending flag, payloadIds and syncStep consistent among them.
     */
    private synchronized void sendDataPayloads(){

        // While an earlier data batch waits for its reply, this tick sends nothing.
        if(dataPostPending){
            return;
        }

        try{

            ContentValues[] dataPayloads = database.getUnsyncedDataPayloads();
            int dataPayloadsLength = dataPayloads.length;

            if(dataPayloadsLength > 0){

                payloadIds = new int[dataPayloadsLength];

                payloadJson = new JSONObject();
                payloadJson.put("payload_type","data_payload");
                JSONArray encryptedPayloads = new JSONArray();

                for(int h=0; h<dataPayloadsLength; h++) {

                    JSONObject dataObject = new JSONObject();


                    // The row's trip_id is compared with the one saved for the row before and then
                    // saved in its place. Within a batch each row is therefore compared with its
                    // predecessor, and the first row with the last row of the earlier batch.
                    if(dataPayloads[h].getAsString("trip_id").equals(AppController.getPrefString("prefDataPreviousTripId")))
                    {
                        sameAsPreviousTrip=true;
                    }
                    else{
                        sameAsPreviousTrip=false;
                    }
                    AppController.setPrefString("prefDataPreviousTripId",dataPayloads[h].getAsString("trip_id"));

                    payloadIds[h] = dataPayloads[h].getAsInteger("payload_id");

                    dataObject.put("trip_id", dataPayloads[h].getAsString("trip_id"));
                    // current_time carries the row's end_time.
                    dataObject.put("current_time", dataPayloads[h].getAsString("end_time"));
                    dataObject.put("end_date", dataPayloads[h].getAsString("end_date"));

                    if(dataPayloads[h].getAsString("location_tracking").equals("yes"))
                    {
                        dataObject.put("current_location",dataPayloads[h].getAsString("currentlocationcoordinates"));
                        AppLogger.log("current location in data"+dataPayloads[h].getAsString("currentlocationcoordinates"));

                        dataObject.put("current_address",dataPayloads[h].getAsString("destination_location"));

                    }

                    // This rule repeats for most fields: the value is sent when it differs from
                    // the saved previous value or when the trip changed, and the saved value is
                    // overwritten either way. Example: rows of one trip with trip_score 70, 70, 72
                    // send it in the first row if that row starts a new trip, omit it in the
                    // second and send it again in the third.
                    if(((AppController.getPrefInt("prefDataPreviousTripScore")!= dataPayloads[h].getAsInteger("trip_score")) )|| !sameAsPreviousTrip)
                    {
                        dataObject.put("trip_score", dataPayloads[h].getAsInteger("trip_score"));
                    }
                    AppController.setPrefInt("prefDataPreviousTripScore",dataPayloads[h].getAsInteger("trip_score"));

                    // trip_duration is compared as text with equals, unlike the integer fields
                    // around it.
                    if(!AppController.getPrefString("prefDataPreviousTripDuration").equals(dataPayloads[h].getAsString("trip_duration"))|| !sameAsPreviousTrip)
                    {
                        dataObject.put("trip_duration", dataPayloads[h].getAsString("trip_duration"));
                    }
                    AppController.setPrefString("prefDataPreviousTripDuration",dataPayloads[h].getAsString("trip_duration"));
                    // fuel_economy is sent on every row, whatever the saved value.
                    dataObject.put("fuel_economy", dataPayloads[h].getAsFloat("fuel_economy"));
                    AppController.setPrefInt("prefDataPreviousFuelEconomy",dataPayloads[h].getAsInteger("fuel_economy"));

                    if((AppController.getPrefInt("prefDataPreviousMaxSpeed") != dataPayloads[h].getAsInteger("max_speed")) || !sameAsPreviousTrip)
                    {
                        dataObject.put("max_speed",dataPayloads[h].getAsInteger("max_speed"));
                        ALog.logDebug("Max Speed to web server", String.valueOf(dataPayloads[h].getAsInteger("max_speed")));
                    }
                    AppController.setPrefInt("prefDataPreviousMaxSpeed",dataPayloads[h].getAsInteger("max_speed"));

                    if(((AppController.getPrefInt("prefDataPreviousAvgSpeed") != dataPayloads[h].getAsInteger("avg_speed")) )|| !sameAsPreviousTrip)
                    {
                        dataObject.put("avg_speed", dataPayloads[h].getAsInteger("avg_speed"));
                    }
                    AppController.setPrefInt("prefDataPreviousAvgSpeed",dataPayloads[h].getAsInteger("avg_speed"));

                    if((AppController.getPrefInt("prefDataPreviousAggressiveAcceleration")!= dataPayloads[h].getAsInteger("aggressive_acceleration")) || !sameAsPreviousTrip)
                    {
                        dataObject.put("aggressive_acceleration", dataPayloads[h].getAsInteger("aggressive_acceleration"));
                    }
                    AppController.setPrefInt("prefDataPreviousAggressiveAcceleration",dataPayloads[h].getAsInteger("aggressive_acceleration"));

                    if((AppController.getPrefInt("prefDataPreviousAggressiveBraking")!= dataPayloads[h].getAsInteger("aggressive_braking")) || !sameAsPreviousTrip)
                    {
                        dataObject.put("aggressive_braking",dataPayloads[h].getAsInteger("aggressive_braking"));
                    }
                    AppController.setPrefInt("prefDataPreviousAggressiveBraking",dataPayloads[h].getAsInteger("aggressive_braking"));

                    // unwanted_idling is always sent.
                    dataObject.put("unwanted_idling", dataPayloads[h].getAsInteger("unwanted_idling"));
                    AppController.setPrefInt("prefDataPreviousUnwantedIdling",dataPayloads[h].getAsInteger("unwanted_idling"));

                    if((AppController.getPrefInt("prefDataPreviousClutchOverride")!= dataPayloads[h].getAsInteger("clutch_override"))|| !sameAsPreviousTrip)
                    {
                        dataObject.put("clutch_override", dataPayloads[h].getAsInteger("clutch_override"));
                    }
                    AppController.setPrefInt("prefDataPreviousClutchOverride",dataPayloads[h].getAsInteger("clutch_override"));

                    if((AppController.getPrefInt("prefDataPreviousGearRpmMismatch")!= dataPayloads[h].getAsInteger("gear_rpm_mismatch")) || !sameAsPreviousTrip)
                    {
                        dataObject.put("gear_rpm_mismatch", dataPayloads[h].getAsInteger("gear_rpm_mismatch"));
                    }
                    AppController.setPrefInt("prefDataPreviousGearRpmMismatch",dataPayloads[h].getAsInteger("gear_rpm_mismatch"));
                    if((AppController.getPrefInt("prefDataPreviousOverSpeeding")!= dataPayloads[h].getAsInteger("overspeeding")) || !sameAsPreviousTrip)
                    {
                        dataObject.put("overspeeding", dataPayloads[h].getAsInteger("overspeeding"));
                    }
                    AppController.setPrefInt("prefDataPreviousOverSpeeding",dataPayloads[h].getAsInteger("overspeeding"));

                    if((AppController.getPrefInt("prefDataPreviousIdlingDuration")!= dataPayloads[h].getAsInteger("idling_duration"))|| !sameAsPreviousTrip)
                    {
                        dataObject.put("idling_duration", dataPayloads[h].getAsInteger("idling_duration"));
                    }
                    AppController.setPrefInt("prefDataPreviousIdlingDuration",dataPayloads[h].getAsInteger("idling_duration"));


                    // prefCurrentTripIdling keeps the last data row's unwanted_idling.
                    AppController.setPrefInt("prefCurrentTripIdling",dataPayloads[h].getAsInteger("unwanted_idling"));

                    // distance_covered, both press fields, startstopduration, vin and
                    // location_tracking_info are also sent on every row without delta checks.
                    dataObject.put("distance_covered", dataPayloads[h].getAsFloat("distance_covered"));
                    dataObject.put("clutchpress",(dataPayloads[h].getAsFloat("distance_covered")>0.0 && (("0".equals(dataPayloads[h].getAsString("clutchpress")))||("0.00".equals(dataPayloads[h].getAsString("clutchpress")))))?"Negligible":dataPayloads[h].getAsString("clutchpress"));
                    dataObject.put("brakepress",  (dataPayloads[h].getAsFloat("distance_covered")>0.0 && (("0".equals(dataPayloads[h].getAsString("brakepress")))||("0.00".equals(dataPayloads[h].getAsString("brakepress")))))? "Negligible" : dataPayloads[h].getAsString("brakepress"));
                    dataObject.put("startstopduration", dataPayloads[h].getAsString("startstopduration"));
                    dataObject.put("vin",vin);
                    // Data rows use identifier 10, which sets them apart from header and history
                    // objects.
                    dataObject.put("payload_identifier","10");
                    dataObject.put("location_tracking_info",dataPayloads[h].getAsInteger("location_tracking_info"));
                    String encryptedData = AesCrypto.bytesToHex(cipher.encrypt(dataObject.toString())).replaceAll("\\s+","");
                    encryptedPayloads.put(encryptedData);
                }

                payloadJson.put("payloads", encryptedPayloads);

                //send data batch
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("mobile", payloadJson.toString()));
                params.add(new BasicNameValuePair("mobile_type", "android"));
                // Posted like the other batches. dataPostPending is set after execute and stays
                // set until onResponse clears it.
                PayloadPostTask payloadPostTask = new PayloadPostTask(this, AppController.getPrefStringOrDefault("prefSyncServiceUrl", "https://sync.example/mobileapi/mobileservice"), false);
                payloadPostTask.execute(params);
                dataPostPending = true;
            }
            else{
                // With no unsynced data at step 3, the step goes to 4, which scheduleSync turns
                // back into 1 while clearing the synchronizing preference; the timer keeps
                // ticking.
                syncStep++;
                scheduleSync();
            }

        }
        catch (Exception e){
            ALog.logError("PayloadPostExecutor", e.getMessage(), e);
        }
    }



    /**
     * Drives the step counter and is re-entered after every reply and every empty query. Each call
     * first marks synchronizing as true, and step 4 clears it again within the same call.
     */
    public synchronized void scheduleSync(){

        vin = AppController.getPrefString("vinvalues");
        AppController.setPrefBoolean("prefIsServerSynchronizing", true);

        // Steps 1 and 2 do no work and recurse: a call at step 1 reaches step 3 after two
        // recursive calls.
        if(syncStep == 1 || syncStep == 2){
            syncStep++;
            scheduleSync();
        }
        else if(syncStep == 3){

            // If a timer is already running (timerRuns is 1), this call does nothing more.
            if(timerRuns == 0){

                timerRuns++;
                timer = new Timer();

                // Sends data payloads periodically while the connection state is 3
                TimerTask dataSendTask = new TimerTask() {
                    public void run() {
                        // While the connection state is 3, ticks keep sending. Any other state
                        // cancels the timer from inside its own task, making this run the last,
                        // and resets timerRuns so a later call at step 3 can start a new timer.
                        if(BluetoothConnectionManager.getInstance().getState() == 3)
                        {
                            sendDataPayloads();
                        }
                        else{
                            // Locking the syncer keeps this reset from interleaving with
                            // scheduleSync's check of timerRuns.
                            synchronized (PayloadSyncer.this) {
                                timerRuns = 0;
                                timer.cancel();
                                timer.purge();
                            }
                        }
                    }
                };

                // At a fixed rate, runs are timed from the first one, so a delayed tick is
                // followed by catch-up runs rather than shifting later ones.
                timer.scheduleAtFixedRate(dataSendTask, initialDelay, period);
            }
        }
        else if(syncStep == 4){

            // Step 4 ends a cycle: the step goes back to 1 and the synchronizing preference is
            // cleared.
            syncStep = 1;
            AppController.setPrefBoolean("prefIsServerSynchronizing", false);
        }

    }

    /**
     * Called once per post. The reply's payload_type tells which batch it answers: header replies
     * are marked by trip_id in the header table, history by trip_id in the history table, and
     * data by payload_id. Rows of a batch whose reply is not a success stay unmarked, so they are
     * picked up again by the next query.
     */
    @Override
    public synchronized void onResponse(JSONObject response) {

        // A data reply, or a failed post while a data batch waits, frees the next data batch. If
        // that batch did not succeed, the stored trip_id is cleared so its resent rows carry every
        // field again.
        boolean dataReply = response == null ? dataPostPending : "data_payload".equals(response.optString("payload_type"));
        if(dataReply){
            dataPostPending = false;
            if(response == null || !"success".equals(response.optString("message"))){
                AppController.setPrefString("prefDataPreviousTripId", "");
            }
        }

        // A null reply changes no rows, though it still advances the step below.
        if(response != null){

            if("header_payload".equals(response.optString("payload_type"))){

                try{
                    // getString throws when message is missing; this is logged, and the rows stay
                    // unmarked.
                    if(response.has("payload_type") && response.getString("payload_type").equals("header_payload")){
                        if(response.getString("message").equals("success")){
                            // Marks every trip_id saved when the last header batch was built, one
                            // update per id.
                            for(int h=0; h<tripIds.length; h++){
                                ContentValues values = new ContentValues();
                                values.put("trip_id", tripIds[h]);
                                values.put("server_sync", "yes");
                                 database.updateHeader(values);
                            }
                        }
                    }
                }catch (Exception e){
                    ALog.logError("PayloadPostExecutor", e.getMessage(), e);
                }
            }
            else if("history_payload".equals(response.optString("payload_type"))){                                                 //History Response Code

                try{
                    if(response.getString("payload_type").equals("history_payload")){
                        if(response.getString("message").equals("success")){
                            // Uses the history ids, so a header batch built meanwhile does not
                            // change which history rows are marked.
                            for(int h=0; h<historyTripIds.length; h++){
                                ContentValues values = new ContentValues();
                                values.put("trip_id", historyTripIds[h]);
                                values.put("server_sync", "yes");
                                database.updateHistoryAlone(values);
                            }
                        }
                    }
                }
                catch (Exception e){
                    ALog.logError("PayloadPostExecutor", e.getMessage(), e);
                }
            }
            else if("data_payload".equals(response.optString("payload_type"))){
                try{
                    if(response.getString("payload_type").equals("data_payload")){
                        if(response.getString("message").equals("success")){
                            // Marks each payload_id of the batch that was waiting for this reply;
                            // rows read later are not touched.
                            for(int h=0; h<payloadIds.length; h++){
                                ContentValues values = new ContentValues();
                                values.put("payload_id", payloadIds[h]);
                                values.put("server_sync", "yes");
                                database.updateDataPayload(values);
                            }
                        }
                    }
                }catch (Exception e){
                    ALog.logError("PayloadPostExecutor", e.getMessage(), e);
                }
            }
        }

        // Every reply advances the step, whatever its type or outcome. A data reply at step 3 thus
        // gives 4 and a reset to 1, while the timer goes on ticking.
        syncStep++;
        scheduleSync();
    }

    /**
     * Posts headers at the current syncStep; the reply is handled as headers by its payload_type,
     * whatever the step.
     */
    public void startHeaderSync(){

        // vin is refreshed before building, so headers carry the current preference.
        vin = AppController.getPrefString("vinvalues");
        sendHeaderPayloads();
    }

    /**
     * Posts history first, then headers 2 s later through a Handler tied to the calling thread's
     * Looper, so it must be called from a thread that has one. Each of the two replies goes
     * through onResponse and advances the step.
     */
    public void startHistorySync(){

        vin = AppController.getPrefString("vinvalues");
        sendHistoryPayloads();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendHeaderPayloads();
            }
        }, 2000);

    }

}
