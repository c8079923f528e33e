/*
 * Shows one trip summary at a time from an array of trip records, taken from the local summary
 * table or from the history screen's records depending on the history_filter extra. initViews sets
 * needsReload, so onResume calls loadCurrentTrip, which chooses tripPosition and passes it to
 * showTrip to fill the labels. The arrows and horizontal flings step through the array with
 * wrap-around, and a tap on the trip score opens the home screen with the trip's fields as extras.
 * A broadcast receiver can also start a load while loadPending is still true. As a task listener,
 * onResponse stores a server page of history into the summary table, and onDataReceived turns raw
 * vehicle bytes into a bit string and saves values cut from it to preferences.
 */
package com.zalderio.mahindra.xuv500.greendriveactivities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.adapters.DriverNameAdapter;
import com.zalderio.mahindra.xuv500.crypto.AesCrypto;
import com.zalderio.mahindra.xuv500.database.DbHelper;
import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.greendriveapp.BaseActivity;
import com.zalderio.mahindra.xuv500.payload.PayloadPostTask;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for showing a trip summary.
 */
public class SummaryActivity extends BaseActivity implements
        View.OnClickListener, PayloadPostTask.TaskListener, VehicleDataTask.ResponseListener {

    /**
     * Overlay that onResponse hides once a server reply arrives.
     */
    private LinearLayout loadingLayout;
    private TextView tripId, startTime, endTime, startDate, endDate, distanceCovered,
            sourceLocation, destinationLocation, topSpeed, avgSpeed, idleTime, tripScore,
            fuelEconomy, fuelEconomyUnits, clutchPress, brakePress, clutchPressUnits, brakePressUnits;
    /**
     * Unit labels next to the speed and idle values; showTrip hides each one when its value is
     * shown as "--".
     */
    TextView topSpeedKmph,avgSpeedKmph,idleTimeKmph;
    /**
     * Index into trips of the record on screen; every navigation method and openTripDetails read
     * trips at this index.
     */
    private int tripPosition = 0;
    /**
     * Number of usable records; for the history filter it comes from the extraLength extra rather
     * than from trips.length.
     */
    private int tripCount = 0;

    /**
     * Set by initViews and onNewIntent so the next onResume runs loadCurrentTrip, which clears it
     * again.
     */
    private boolean needsReload = false;

    /**
     * True until loadCurrentTrip first runs; the broadcast receiver only loads while it is still
     * true.
     */
    private boolean loadPending = true;

    private Boolean hasIntent = false;

    /**
     * Current records, each holding one trip's columns keyed by the names showTrip reads.
     */
    private ContentValues[] trips;

    /**
     * Intent the screen was opened with, replaced in onNewIntent; loadCurrentTrip and
     * openTripDetails read their extras from it.
     */
    private Intent intent;
    /**
     * Kept as a field so the popup returned by toggleOptionsPopup can be dismissed in onDestroy.
     */
    private PopupWindow menuPopup;
    private ImageView menuIcon;

    private ALog logger;

    /**
     * Fling handler attached through the touch listener on the main layout.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A horizontal travel of more than 50 pixels counts as a swipe: a start at x 300 and
            // an end at x 200 moves left by 100 and shows the next trip, while the reverse shows
            // the previous one; shorter flings do nothing.
            if (e1.getX() - e2.getX() > 50) {
                showNextTrip();
            } else if (e2.getX() - e1.getX() > 50) {
                showPreviousTrip();
            }

            // Reports the fling as handled even when neither threshold was passed.
            return true;
        }
    };

    private AesCrypto aesCrypto = new AesCrypto();


    /**
     * Used to decode the converted binary to ascii value .
     */
    private String decodeBits(String bits) {
        // Empty input returns null; otherwise the input is read as 8-bit groups, so 160 bits give
        // 20 groups, and the result may be an empty string when no group is kept.
        if (bits.length() > 0) {
            String[] temp = new String[bits.length() / 8];
            String uuid = "";
            int k = 0;
            for (int i = 0; i < bits.length(); ) {
                // The end index is computed by assigning i = i + 8, which also advances the loop;
                // parseByte with radix 2 throws NumberFormatException for a group starting with 1,
                // because its value is above 127, and a length that is not a multiple of 8 ends in
                // StringIndexOutOfBoundsException.
                temp[k] = VehicleHelper.toHexByte(Byte.parseByte(bits.substring(i, i = i + 8), 2));
                // Only groups whose text from toHexByte begins with "0" add a character, namely
                // the second one; every other group is skipped and adds nothing.
                if (temp[k].startsWith("0")) {
                    temp[k] = temp[k].substring(1, 2);
                    uuid += temp[k];
                }
                k++;
            }
            return uuid;
        }
        return null;
    }

    /**
     * This method is used to initialize the UI elements included in XMl layout.
     */
    private void initViews() {

        // The content view must already be set, because each lookup below searches the inflated
        // activity_summary layout.
        loadingLayout = (LinearLayout) findViewById(R.id.layoutLoading);

        ImageView homeImage = (ImageView) findViewById(R.id.imgHome);
        menuIcon = (ImageView) findViewById(R.id.imgMenu);
        ImageView arrowLeft = (ImageView) findViewById(R.id.imgArrowLeft);
        ImageView arrowRight = (ImageView) findViewById(R.id.imgArrowRight);
        TextView driverNames = (TextView) findViewById(R.id.txtDriverNames);
        tripId = (TextView) findViewById(R.id.txtTripId);
        startTime = (TextView) findViewById(R.id.txtStartTime);
        endTime = (TextView) findViewById(R.id.txtEndTime);
        startDate = (TextView) findViewById(R.id.txtStartDate);
        endDate = (TextView) findViewById(R.id.txtEndDate);
        distanceCovered = (TextView) findViewById(R.id.txtDistanceCovered);

        sourceLocation = (TextView) findViewById(R.id.txtSourceLocation);
        destinationLocation = (TextView) findViewById(R.id.txtDestinationLocation);

        topSpeed = (TextView) findViewById(R.id.txtTopSpeed);
        avgSpeed = (TextView) findViewById(R.id.txtAverageSpeed);
        idleTime = (TextView) findViewById(R.id.txtIdleTime);

        tripScore = (TextView) findViewById(R.id.txtTripScore);
        fuelEconomy = (TextView) findViewById(R.id.txtFuelEconomy);

        LinearLayout tripScoreLayout = (LinearLayout) findViewById(R.id.layoutTripScore);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.layoutMain);

        fuelEconomyUnits = (TextView) findViewById(R.id.summary_kmph_txt);
        clutchPress = (TextView) findViewById(R.id.txtClutchPress);
        brakePress = (TextView) findViewById(R.id.txtBrakePress);

        clutchPressUnits = (TextView) findViewById(R.id.clutch_press_units);
        brakePressUnits = (TextView) findViewById(R.id.brakePress_units);
        topSpeedKmph = (TextView) findViewById(R.id.topSpeedKmph);
        avgSpeedKmph = (TextView) findViewById(R.id.avgSpeedKmph);
        idleTimeKmph = (TextView) findViewById(R.id.idleTime);

        // Every clickable view shares onClick, which dispatches on the view id.
        homeImage.setOnClickListener(this);
        menuIcon.setOnClickListener(this);
        arrowLeft.setOnClickListener(this);
        arrowRight.setOnClickListener(this);

        driverNames.setOnClickListener(this);

        tripScoreLayout.setOnClickListener(this);

        // Created empty here so that onDestroy can call isShowing before the menu is ever opened.
        menuPopup = new PopupWindow(this);
        logger = new ALog(this);

        final GestureDetector gestureDetector = new GestureDetector(this, gestureListener);

        // Touches on the main layout go to the gesture detector, which turns horizontal flings
        // into trip navigation.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning true consumes each event, including ACTION_DOWN, so the layout keeps
                // receiving the rest of the gesture and the detector can see the fling.
                return true;
            }
        });
        // Registered here and unregistered in onDestroy; the receiver loads the trip only while
        // loadPending is true.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mahindra.greendrive.action.ACTION_CURRENT_TRIP_UI_UPDATE");
        registerReceiver(uiUpdateReceiver, intentFilter);

        intent = getIntent();

        if (intent != null) {
            hasIntent = true;
        }

        // Makes the first onResume after onCreate call loadCurrentTrip.
        needsReload = true;
    }

    /**
     * This method used to show a trip summary.
     */
    private void showTrip(int position) {

        try {

            // An empty array leaves every label unchanged; an invalid position or a missing column
            // throws, and the catch below logs it, leaving the labels that were already set.
            if (trips.length > 0) {

                // The right arrow, which steps to the previous trip, is hidden while the record on
                // screen is the trip still in progress.
                if (AppController.getPrefBoolean("prefIsTripOngoing")
                        && AppController.getPrefString("prefCurrentTripID").equals(
                        trips[position].getAsString("trip_id"))) {
                    findViewById(R.id.imgArrowRight).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.imgArrowRight).setVisibility(View.VISIBLE);
                }

                AppLogger.log("position at set info " + position);

                String start = trips[position].getAsString("start_time");
                String end = trips[position].getAsString("end_time");

                String startDate = trips[position].getAsString("start_date");
                String endDate = trips[position].getAsString("end_date");

                // Ids beginning with "--" are shown as "--"; an id shorter than two characters
                // throws in substring and ends the update here.
                if ("--".equals(trips[position].getAsString("trip_id").substring(0, 2))) {
                    tripId.setText("--");
                } else {
                    tripId.setText(trips[position].getAsString("trip_id"));
                }

                // String.valueOf of a float gives "0.0" or "-0.0" for zero, so both mean no
                // distance; 12.5 is shown as "12.5" followed by the kilometre unit string.
                if ("0.0".equalsIgnoreCase(String.valueOf(trips[position].getAsFloat("distance_covered"))) || "-0.0".equalsIgnoreCase(String.valueOf(trips[position].getAsFloat("distance_covered")))) {
                    distanceCovered.setText("--");
                } else {
                    distanceCovered.setText(trips[position].getAsFloat("distance_covered") + " " + getString(R.string.unit_kms));
                }


                sourceLocation.setText(trips[position].getAsString("source_location"));
                destinationLocation.setText(trips[position].getAsString("destination_location"));

                tripScore.setText(String.valueOf(trips[position].getAsInteger("trip_score")));


                // A zero top speed, average speed or idle duration shows "--" and removes its unit
                // label with GONE, so it takes no space.
                if (!"0".equals(String.valueOf(trips[position].getAsInteger("max_speed")))) {
                    topSpeed.setText(String.valueOf(trips[position].getAsInteger("max_speed")));
                    topSpeedKmph.setVisibility(View.VISIBLE);
                } else {
                    topSpeed.setText("--");
                    topSpeedKmph.setVisibility(View.GONE);
                }

                if (!"0".equals(String.valueOf(trips[position].getAsInteger("avg_speed")))) {
                    avgSpeed.setText(String.valueOf(trips[position].getAsInteger("avg_speed")));
                    avgSpeedKmph.setVisibility(View.VISIBLE);
                } else {
                    avgSpeed.setText("--");
                    avgSpeedKmph.setVisibility(View.GONE);

                }

                if (!"0".equals(String.valueOf(trips[position].getAsInteger("idling_duration")))) {
                    idleTime.setText(String.valueOf(trips[position].getAsInteger("idling_duration")));
                    idleTimeKmph.setVisibility(View.VISIBLE);
                } else {
                    idleTime.setText("--");
                    idleTimeKmph.setVisibility(View.GONE);

                }
                // Three cases: a value other than "0", "0.00" or "no" is shown with its unit; a
                // zero value on a trip with distance above 0 shows "Negligible"; anything else,
                // such as "no" or zero on a zero-distance trip, shows "--". The clutch block below
                // follows the same rules.
                if (!TextUtils.isEmpty(String.valueOf(trips[position].getAsString("brakepress"))) &&
                        !"0".equals(trips[position].getAsString("brakepress")) &&
                        !"0.00".equals(trips[position].getAsString("brakepress")) &&
                        (!"no".equals(trips[position].getAsString("brakepress")))) {
                    brakePressUnits.setVisibility(View.VISIBLE);
                    brakePress.setText(String.valueOf(trips[position].getAsString("brakepress")));
                } else if (trips[position].getAsFloat("distance_covered") > 0 && ("0".equals(trips[position].getAsString("brakepress")) || "0.00".equals(trips[position].getAsString("brakepress")))) {
                    brakePressUnits.setVisibility(View.GONE);
                    brakePress.setText("Negligible");
                } else {
                    brakePressUnits.setVisibility(View.GONE);
                    brakePress.setText("--");
                }

                if (!TextUtils.isEmpty(String.valueOf(trips[position].getAsString("clutchpress"))) &&
                        !"0".equals(trips[position].getAsString("clutchpress")) &&
                        !"0.00".equals(trips[position].getAsString("clutchpress")) &&
                        (!"no".equals(trips[position].getAsString("clutchpress")))) {
                    clutchPressUnits.setVisibility(View.VISIBLE);
                    clutchPress.setText(String.valueOf(trips[position].getAsString("clutchpress")));
                } else if (trips[position].getAsFloat("distance_covered") > 0 && ("0".equals(trips[position].getAsString("clutchpress")) || "0.00".equals(trips[position].getAsString("clutchpress")))) {
                    clutchPressUnits.setVisibility(View.GONE);
                    clutchPress.setText("Negligible");
                } else {
                    clutchPressUnits.setVisibility(View.GONE);
                    clutchPress.setText("--");
                }

                Log.i("Fuel Value", trips[position].getAsFloat("fuel_economy") + "");
                // Same zero test as distance; here the unit is made INVISIBLE instead of GONE, so
                // it still keeps its space in the layout.
                if (!"0.0".equalsIgnoreCase(String.valueOf(trips[position].getAsFloat("fuel_economy"))) && !"-0.0".equalsIgnoreCase(String.valueOf(trips[position].getAsFloat("fuel_economy")))) {
                    fuelEconomy.setText(String.valueOf(trips[position].getAsFloat("fuel_economy")));
                    fuelEconomyUnits.setVisibility(View.VISIBLE);
                } else {
                    fuelEconomy.setText("--");
                    fuelEconomyUnits.setVisibility(View.INVISIBLE);
                }
                // Both "--" and "NA" mark a missing time; other values are formatted with
                // VehicleHelper.formatTime.
                if ("--".equals(start) || start.equals("NA")) {
                    startTime.setText("--");
                } else {
                    startTime.setText(VehicleHelper.formatTime(start));
                }

                if (end.equals("NA") || "--".equals(end)) {
                    endTime.setText("--");
                } else {
                    endTime.setText(VehicleHelper.formatTime(end));
                }

                // The local startDate and endDate strings hide the fields of the same name, so the
                // views must be reached through this.
                this.startDate.setText(startDate);
                this.endDate.setText(endDate);

            }

        } catch (Exception e) {
            ALog.logError("SummaryActivity", e.getMessage(),
                    e);
        }
    }

    /**
     * Builds one bit string from the bytes, padding each value on the left to at least 4 digits,
     * not 8.
     */
    public static String toBinaryString(byte[] bytes) {
        String s = "";
        for (int i = 0; i < bytes.length; i++) {
            // A byte is widened to int, so a negative byte gives 32 digits: -1 gives thirty-two
            // 1s, 5 gives "101" and is padded to "0101", and 20 gives "10100" unchanged.
            String val = Integer.toBinaryString(Integer.parseInt("" + bytes[i]));
            if (val.length() < 4) {
                int diff = 4 - val.length();
                for (int j = 0; j < diff; j++) {
                    val = "0" + val;
                }
            }
            s = s + val;
        }

        // The split into 8-character groups only completes when the total length is a multiple of
        // 8; bytes {5, 20} give 9 characters and throw StringIndexOutOfBoundsException at
        // substring(8, 16).
        String[] temp = new String[s.length() / 8];
        int k = 0;
        for (int i = 0; i < s.length(); ) {

            temp[k] = s.substring(i, i = i + 8);
            k++;
        }
        // Only the joined bit string is returned; onDataReceived checks its length and slices it.
        return s;
    }

    /**
     * This method is used to open the trip details.
     */
    private void openTripDetails() {
        // Outside the history filter, trips are re-read from the summary table, so tripPosition
        // is used as an index into that list here.
        if (!intent.getBooleanExtra("history_filter", false)) {
            trips = DbHelper.getInstance()
                    .getSummaryTrips();
        }
        // This local hides the intent field; the field was read above for the history_filter
        // check.
        Intent intent;

        // The trip still in progress is not passed as extras; the home screen is brought up on its
        // own.
        if (AppController.getPrefBoolean("prefIsTripOngoing")
                && AppController.getPrefString("prefCurrentTripID").equals(
                trips[tripPosition].getAsString("trip_id"))) {

            intent = new Intent(SummaryActivity.this, GreenHomeActivity.class);

            // CLEAR_TOP closes any activities above an existing home screen in the task, so that
            // instance comes to the front.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        } else {

            intent = new Intent(SummaryActivity.this, GreenHomeActivity.class);
            // Each extra is built with "" + value, so numbers reach the home screen as strings,
            // and a missing column arrives as the text "null".
            intent.putExtra("history_filter", true);

            intent.putExtra("trip_id",
                    "" + trips[tripPosition].getAsString("trip_id"));
            intent.putExtra("trip_score",
                    "" + trips[tripPosition].getAsInteger("trip_score"));

            intent.putExtra("aggressive_braking",
                    "" + trips[tripPosition].getAsInteger("aggressive_braking"));
            intent.putExtra("aggressive_acceleration",
                    "" + trips[tripPosition].getAsInteger("aggressive_acceleration"));
            intent.putExtra("gear_rpm_mismatch",
                    "" + trips[tripPosition].getAsInteger("gear_rpm_mismatch"));
            intent.putExtra("clutch_override",
                    "" + trips[tripPosition].getAsInteger("clutch_override"));
            intent.putExtra("overspeeding",
                    "" + trips[tripPosition].getAsInteger("overspeeding"));
            intent.putExtra("unwanted_idling",
                    "" + trips[tripPosition].getAsInteger("unwanted_idling"));

            intent.putExtra("source_location",
                    "" + trips[tripPosition].getAsString("source_location"));
            intent.putExtra("destination_location",
                    "" + trips[tripPosition].getAsString("destination_location"));
            intent.putExtra("start_time",
                    "" + trips[tripPosition].getAsString("start_time"));
            intent.putExtra("end_time",
                    "" + trips[tripPosition].getAsString("end_time"));
            intent.putExtra("avg_speed",
                    "" + trips[tripPosition].getAsInteger("avg_speed"));

            // Distance and fuel economy go out as float text, for example "12.5".
            intent.putExtra("distance_covered",
                    trips[tripPosition].getAsFloat("distance_covered")
                            + "");

            intent.putExtra("start_date",
                    "" + trips[tripPosition].getAsString("start_date"));
            intent.putExtra("end_date",
                    "" + trips[tripPosition].getAsString("end_date"));

            Log.d("Sendind Trip Id", trips[tripPosition].getAsString("trip_id"));

            // previous_score is the score of the entry after this one in the array; it is left out
            // when this is entry tripCount - 1, which has no next entry. Both branches send the
            // same value.
            if ("--".equals(trips[tripPosition].getAsString("trip_id").substring(0, 2))) {
                if (tripPosition != (tripCount - 1)) {
                    String str = Integer.toString(trips[tripPosition + 1]
                            .getAsInteger("trip_score"));
                    intent.putExtra("previous_score", str);
                }
            } else {
                if (tripPosition != (tripCount - 1)) {
                    intent.putExtra("previous_score",
                            "" + trips[tripPosition + 1].getAsInteger("trip_score"));
                }
            }

            intent.putExtra("fuel_economy",
                    "" + trips[tripPosition].getAsFloat("fuel_economy"));

        }

        startActivity(intent);
    }


    /**
     * Stores the trip history page by page by using the JSON response from server.
     */
    private void saveHistoryPage(JSONObject response) {
        try {
            // Pages are stored only when the type is history_payload_page and the message is
            // success; other replies are ignored.
            if (response.getString("payload_type").equals("history_payload_page")) {
                if (response.getString("message").equals("success")) {
                    JSONArray payload = response.getJSONArray("payloads");
                    String currentPage = response.getString("currentPage");
                    int start = 0;

                    // On page 1 the first five entries are skipped: a first page of 12 entries
                    // stores indexes 5 to 11, seven trips, while later pages store every entry.
                    if (Integer.parseInt(currentPage) == 1) {
                        start = 5;
                    }

                    // A missing key throws JSONException, which stops the loop, but the entries
                    // already stored stay saved; a non-numeric currentPage throws
                    // NumberFormatException, which is not caught here.
                    for (int i = start; i < payload.length(); i++) {
                        JSONObject jsonObject = payload.getJSONObject(i);

                        ContentValues trip = new ContentValues();
                        String tripId = jsonObject.getString("trip_id");
                        trip.put("trip_id", jsonObject.getString("trip_id"));
                        trip.put("start_time", jsonObject.getString("start_time"));
                        trip.put("end_time", jsonObject.getString("end_time"));

                        trip.put("start_date", jsonObject.getString("start_date"));
                        trip.put("end_date", jsonObject.getString("end_date"));

                        // Distance and fuel economy keep their fractional part.
                        trip.put("distance_covered", jsonObject.getDouble("distance_covered"));
                        trip.put("trip_score", jsonObject.getInt("trip_score"));
                        trip.put("trip_duration", jsonObject.getString("trip_duration"));
                        trip.put("fuel_economy", jsonObject.getDouble("fuel_economy"));
                        trip.put("max_speed", jsonObject.getInt("max_speed"));
                        trip.put("avg_speed", jsonObject.getInt("avg_speed"));
                        trip.put("aggressive_acceleration", jsonObject.getInt("aggressive_acceleration"));
                        trip.put("aggressive_braking", jsonObject.getInt("aggressive_braking"));
                        trip.put("unwanted_idling", jsonObject.getInt("unwanted_idling"));
                        trip.put("clutch_override", jsonObject.getInt("clutch_override"));
                        trip.put("gear_rpm_mismatch", jsonObject.getInt("gear_rpm_mismatch"));
                        trip.put("overspeeding", jsonObject.getInt("overspeeding"));
                        trip.put("idling_duration", jsonObject.getInt("idling_duration"));
                        trip.put("source_location", jsonObject.getString("source_location"));
                        trip.put("destination_location", jsonObject.getString("destination_location"));

                        // Upsert by trip_id: an existing row is updated and also gets
                        // location_tracking set to "yes", while a new trip is inserted without
                        // that column.
                        if (DbHelper.getInstance().hasSummaryTrip(tripId)) {
                            trip.put("location_tracking", "yes");
                            DbHelper.getInstance().updateSummary(trip);
                        } else {
                            DbHelper.getInstance().insertSummary(trip);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to load the current trip and renew that summary to View.
     */
    private void loadCurrentTrip() {
        // Read before the branch because it serves as the start index for the history filter and
        // for trip ids of "--".
        String position = intent.getStringExtra("tripposition");
        // Once any load has run, the broadcast receiver no longer triggers one. Because onResume
        // loads when a reload is pending, the broadcast only matters before the first resume.
        loadPending = false;
        // Opened from history: the records come from HistoryActivity with the count and index
        // passed as extras, and the id search below is skipped; a missing or non-numeric
        // tripposition makes parseInt throw.
        if (intent.getBooleanExtra("history_filter", false)) {
            trips = HistoryActivity.getTripRecords();
            tripCount = intent.getIntExtra("extraLength", 0);
            tripPosition = Integer.parseInt(position);
            needsReload = false;
        } else {
            // Otherwise the summary table is read again, and needsReload is set so that the block
            // below chooses the index.
            trips = DbHelper.getInstance().getSummaryTrips();
            tripCount = trips.length;
            needsReload = true;
        }

        if (needsReload) {
            // Without an extraTripId the method returns before showTrip, so the labels keep what
            // they last showed.
            tripPosition = 0;
            needsReload = false;
            if (intent.getStringExtra("extraTripId") == null) {
                return;
            }
            String id = intent.getStringExtra("extraTripId");
            if (!"--".equals(id)) {
                // A linear search by trip id; when no record matches, the index stays 0, and when
                // several match, the last one is used.
                for (int i = 0; i < tripCount; i++) {
                    if (trips[i] != null) {
                        if (trips[i].getAsString("trip_id").equals(id)) {
                            tripPosition = i;
                        }
                    }
                }
            } else if (!intent.getBooleanExtra("history_filter", false)) {
                // An id of "--" takes the index from tripposition and switches the records to
                // getHistoryAloneTrips, while tripCount keeps the summary table length.
                tripPosition = Integer.parseInt(position);
                trips = DbHelper.getInstance().getHistoryAloneTrips();
            }

        }

        AppLogger.log("position at load info " + tripPosition);
        showTrip(tripPosition);
    }

    /**
     * This method is used to display driver names to in a layout as dialog.
     */
    private void showDriverNames() {
        try {
            Dialog dialog = AppController.getApplication().createDialog(
                    SummaryActivity.this, R.layout.dialog_driver_name_list, dialogWidth,
                    true);

            ListView driverNameList = (ListView) dialog.findViewById(R.id.driverNameList);

            String driverName = trips[tripPosition].getAsString("driver_name");

            // The stored names are a comma-separated list: "A,B" gives two rows. A missing
            // driver_name throws, and the catch below logs it.
            String driverNames[] = driverName.split(",");

            DriverNameAdapter driverNameAdapter = new DriverNameAdapter(
                    SummaryActivity.this, driverNames);

            driverNameList.setAdapter(driverNameAdapter);

            dialog.show();
        } catch (Exception e) {
            ALog.logError("SummaryActivity",
                    e.getMessage(), e);
        }
    }

    /**
     * This method is used for showing the next trip.
     */
    private void showNextTrip() {
        // Each step reads the summary table again, even when the screen was opened with the
        // history filter, so navigation always works on that table.
        trips = DbHelper.getInstance().getSummaryTrips();
        tripCount = trips.length;

        // Wraps from the last entry to the first: with 4 trips, position 3 goes to 0.
        if (tripPosition == tripCount - 1) {
            tripPosition = 0;
        } else {
            tripPosition++;
        }

        showTrip(tripPosition);

        AppLogger.log("position at next trip "
                + tripPosition
                + " length "
                + tripCount
                + " history db "
                + String.valueOf(DbHelper.getInstance()
                .getSummaryCount() - 1));
    }

    /**
     * This method is used for showing the previous trip.
     */
    private void showPreviousTrip() {
        trips = DbHelper.getInstance().getSummaryTrips();
        tripCount = trips.length;

        // Wraps from the first entry to the last: with 4 trips, position 0 goes to 3.
        if (tripPosition > 0) {
            tripPosition--;
        } else if (tripPosition == 0) {
            tripPosition = tripCount - 1;
        }

        AppLogger.log("position at prev trip to set info " + tripPosition);

        showTrip(tripPosition);
    }


    @Override
    public void onResponse(JSONObject response) {
        // The overlay is hidden and touches are accepted again whether or not the request
        // succeeded.
        loadingLayout.setVisibility(View.GONE);
        // Clearing FLAG_NOT_TOUCHABLE lets the window receive touch events again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // A null reply means the load failed and shows an error bar; a non-null one is stored, and
        // the labels on screen are not refreshed.
        if (response == null) {
            logger.showErrorBar(getString(R.string.toast_failed_to_load_data));

        } else {
            saveHistoryPage(response);
        }

    }

    @Override
    public void onDataReceived(final byte[] data) {
        // The work is posted to the main thread, and any exception is caught and printed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String uuidBits = "";
                    String vin = "";
                    if (data.length > 0) {
                        // The bit string from toBinaryString; its length depends on each byte's
                        // value, not only on how many bytes there are.
                        String bits = toBinaryString(data);
                        String temp[] = new String[bits.length() / 8];
                        int k = 0;
                        for (int i = 0; i < bits.length(); ) {
                            temp[k] = bits.substring(i, i = i + 8);
                            k++;
                        }
                        // Only a bit string of exactly 384 characters whose first 8 bits match the
                        // string resource is used; any other data is ignored.
                        if (bits.length() == 384 && bits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.five))) {
                            // Bits 32 to 191 (20 groups) go to decodeBits, and bits 248 to 383 (17
                            // groups) go to VehicleHelper.binaryToText.
                            uuidBits = bits.substring(32, 192);
                            vin = bits.substring(248, 384);
                            String uuid = decodeBits(uuidBits);
                            vin = VehicleHelper.binaryToText(vin);
                            VehicleHelper.getPreference(SummaryActivity.this, "echasis", null);
                            // The last 8 characters of the text are stored under "echasis"; text
                            // shorter than 8 makes substring throw, and the catch below prints it.
                            if (!vin.isEmpty()) {
                                VehicleHelper.putPreference(SummaryActivity.this, "echasis", vin.substring(vin.length() - 8, vin.length()));
                            }
                            // The full text is kept in app preferences, and the decodeBits result
                            // is stored under "uuid".
                            AppController.setPrefString("vinvalues", vin);
                            VehicleHelper.putPreference(SummaryActivity.this, "uuid", uuid);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // VehicleHelper.throttle runs before any click is handled.
        VehicleHelper.throttle();
        switch (v.getId()) {
            // The left arrow steps forward through the array, and the right arrow steps back,
            // matching the fling directions.
            case R.id.imgArrowLeft:
                showNextTrip();
                break;
            case R.id.imgArrowRight:
                showPreviousTrip();
                break;
            case R.id.imgHome:
                AppController.openHomeActivity(this);
                break;
            case R.id.imgMenu:
                // The popup that toggleOptionsPopup returns replaces the field, so onDestroy can
                // dismiss whichever popup is current.
                menuPopup = AppController.getApplication().toggleOptionsPopup(this, menuPopup, menuIcon,
                        logger, true);
                break;
            case R.id.layoutTripScore:
                // The animation is started and openTripDetails runs at once; startActivity does
                // not wait for the animation to finish.
                v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
                openTripDetails();
                break;
            case R.id.txtDriverNames:
                showDriverNames();
                break;

            default:
                break;
        }
    }

    /**
     * UI update receiver.
     */
    private BroadcastReceiver uiUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast loads the trip only while loadPending is true, that is, until the first
            // loadCurrentTrip.
            if (intent.getAction().equals("com.mahindra.greendrive.action.ACTION_CURRENT_TRIP_UI_UPDATE") && loadPending) {
                loadCurrentTrip();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews looks up its views.
        setContentView(R.layout.activity_summary);
        initViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() keeps returning the old intent unless setIntent is called, so the new one is
        // stored in the field that loadCurrentTrip reads.
        this.intent = intent;
        needsReload = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onNewIntent runs before onResume, so a new intent is loaded here, as is the first one
        // set up by initViews.
        if (needsReload) {
            loadCurrentTrip();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a menu popup that is still showing so it is not left attached to the closing
        // window.
        if (menuPopup.isShowing()) {
            menuPopup.dismiss();
        }
        // Pairs with registerReceiver in initViews.
        unregisterReceiver(uiUpdateReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides any bar the logger is showing when the screen goes to the background.
        if (logger != null) {
            logger.hide();
        }
    }
}
