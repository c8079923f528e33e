/*
 * Offers location features for a parked vehicle: opening its spot in Google Maps, sharing a
 * location link, searching nearby fuel stations, and keeping a numbered list of favourite places
 * in the "myPrefs" shared preferences. Coordinates come from the stored "currentLat"/"currentLong"
 * preferences when HomeActivity.isScorpioConnected is set and hasLocationFix passes; otherwise
 * fetchGpsStatus reads the phone's position into the latitude/longitude fields. As a
 * VehicleDataTask.ResponseListener, the activity also receives byte frames, posts them to the UI
 * thread, turns them into bit strings, and matches them by length and leading byte. Matched frames
 * are copied into preferences or change the Bluetooth button state. One Dialog is reused for every
 * popup, and a broadcast receiver that lives from onCreate to onDestroy lets other components
 * trigger the location actions, recreate this screen or finish it.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.location.LocationTracker;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BinaryConverter;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.PermissionHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;

import java.util.ArrayList;

/**
 * Class to handle car finder related functionality
 */
public class CarFinderNew extends Activity implements OnClickListener,
        VehicleDataTask.ResponseListener {

    /**
     * Replaced by a new tracker on every fetchGpsStatus call.
     */
    LocationTracker gpsHelper;
    /**
     * Phone coordinates, written only by fetchGpsStatus when it returns the success status, so
     * callers must run it first and check that status before reading these.
     */
    double latitude, longitude;
    Button addFavButton;
    EditText favNameInput;
    LinearLayout locateLayout;
    LinearLayout shareLayout,favouriteLayout;
    LinearLayout favPlaceLayout;
    LinearLayout fuelStationLayout;
    LinearLayout favListLayout;
    Button btnsetting;


    /**
     * The single popup reused by every alert; each show method dismisses it if open, then resets
     * its content view and button listeners.
     */
    private Dialog alertDialog;
    protected ArrayList<String> favouriteNames;
    private Button bluetoothButton, infoButton;
    protected ArrayAdapter<String> listAdapter;
    String uuid;
    /**
     * Decides which Bluetooth status frame handleBluetoothStatus accepts: a connect frame only
     * while false, a disconnect frame only while true.
     */
    protected boolean isConnected = false;
    private PermissionHelper permissionHelper;
    /**
     * Recreated by rebuildConnection in onCreate, onResume and after a disconnect command, so
     * incoming frames keep reaching this activity.
     */
    private VehicleDataTask connection;
    private Handler handler;
    /**
     * Bytes of the disconnect command built in BluetoothClickListener; left unchanged when
     * binaryToBytes returns null.
     */
    private byte[] pendingCommand;
    /**
     * Shared scratch values: verifyChecksum overwrites them for each received frame, and the
     * disconnect command builder overwrites them when building its header.
     */
    private String crc, header;
    int crcSum;
    private Button settingsButtonAlt;
    private String vehicleCommand;
    int shortDelayMs = 700;
    int longDelayMs = 3000;
    // Fuel details
    private String fuelData;
    private String averageFuel;
    private String economyIntegerBits;
    private String economyDecimalBits;
    // Display Screen Data
    private String ipodData;
    private String usbData;
    private String auxData;
    private String btAudioData;
    private String tunerData;
    private String cdData;
    /**
     * Size in bytes (not bits) of the fuel frame that parseFuelFrame recognises.
     */
    int fuelLength = 20;
    int retryCount = 11;
    int pollInterval = 1000;
    /**
     * Byte count of the frame that parseStatusFrame stores as "secondplayvolumestatusmedia".
     */
    int bytesLength = 18;
    /**
     * Bit length of the frame stored as "firststatusmedia".
     */
    int initialStatusDataLength = 120;

    // Receiver for wear location actions
    private BroadcastReceiver locationReceiver;
    /**
     * Handle wear action based on action code received
     */
    private void handleWearAction(Intent action) {
        // The "location_action" extra picks the feature: "1" locates the vehicle, "2" shares a
        // location, "3" opens fuel stations. Each case passes the matching layout view so the same
        // animation runs as on a tap. Any other code does nothing.
        switch (action.getStringExtra("location_action")) {
            case "1":
                locateVehicle(findViewById(R.id.cf_locatemyveh__button));
                break;
            case "2":
                shareLocation(findViewById(R.id.cf_sharemyloc_button));
                break;
            case "3":
                findFuelStations(findViewById(R.id.cf_fuelstationnearby_button));
                break;
        }
    }

    /**
     * Handles the 512-bit and 80-bit frames that parseMediaFrame matches.
     */
    VehicleWarningHandler mediaParser=new VehicleWarningHandler();

    private void locateVehicle(View view) {//Locate my vehicle feature
        // Both fine and coarse location permissions must be granted; if either is missing, a
        // request is made and nothing else happens on this tap.
        if (!permissionHelper.hasPermission(CarFinderNew.this,
                Manifest.permission.ACCESS_FINE_LOCATION) ||
                !permissionHelper.hasPermission(CarFinderNew.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissionHelper.requestPermission(CarFinderNew.this, 243);
        } else {
            view.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.slidew));
            // A stored vehicle fix is required first; after that, fetchGpsStatus refreshes the
            // phone position, which becomes the route's start point.
            if (hasLocationFix()) {
                String gpsStatus = fetchGpsStatus();
                String currentLat = VehicleHelper.getPreference(this, "currentLat", "0");
                String currentLong = VehicleHelper.getPreference(this, "currentLong", "0");
                // Only the success status guarantees that latitude/longitude were just written;
                // any other status text is shown in the settings alert.
                if (gpsStatus.equals(getResources().getString(R.string.gps_coordiantes_success))) {
                    // Rejects the literal "00000000" as well, which hasLocationFix does not test
                    // for.
                    if (currentLat != null && currentLong != null
                            && !currentLat.equals("00000000")
                            && !currentLong.equals("00000000")) {
                        // Route from phone to vehicle; e.g. phone 12.9,77.6 and stored 13.0,77.7
                        // give "...saddr=12.9,77.6(You are here)&daddr=13.0,77.7 (vehicle parked
                        // here)".
                        String uri = "http://maps.google.com/maps?saddr="
                                + latitude + "," + longitude + "(You are here)"
                                + "&daddr=" + currentLat + "," + currentLong + " (vehicle parked here)";//To Find vehicle lat and long
                        // The launch intent of the Maps package is re-aimed as an ACTION_VIEW of
                        // the URI at its MapsActivity class.
                        Intent intent = AppController.instance.getPackageManager()
                                .getLaunchIntentForPackage("com.google.android.apps.maps");
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(uri));
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        startActivity(intent);
                    } else {// stored vehicle location is invalid
                        showInfoAlert("Sorry!! unable to find your vehicle parked location.");
                    }
                } else {// GPS location not available
                    showLocationSettingsAlert(gpsStatus);
                }
            } else {//Unable to find location
                showInfoAlert("Sorry!! unable to find your vehicle parked location.");
            }
        }
    }

    private void shareLocation(View view) {//share location
        // Shares the stored vehicle coordinates when connected with a stored fix; otherwise shares
        // a fresh phone GPS reading.
        if (HomeActivity.isScorpioConnected && hasLocationFix()) {
            shareStoredLocation(view);
        } else {
            shareGpsLocation(view);
        }
    }

    /**
     * Open fuel stations in google maps
     *
     * @param lat : latitude of current location
     * @param lng : longitude of current location
     */
    private void openFuelStationsMap(String lat, String lng) {
        // Search centred on the given coordinates; e.g. "12.97" and "77.59" give
        // ".../maps/search/petrol+pump/@12.97,77.59".
        String uri = "https://www.google.co.in/maps/search/petrol+pump/@" + lat + "," + lng; // to find fuel stations near by
        Intent intent = AppController.instance.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps");
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // A first back press only closes the favourites panel; a back press with the panel closed
        // clears the "foreground_activity" marker and leaves the screen.
        if (favouriteLayout.getVisibility() == View.VISIBLE) {
            favouriteLayout.setVisibility(View.GONE);
        } else {
            AppController.setPrefString("foreground_activity", "");
            finish();
        }
    }

    /**
     * Same permission gate as locateVehicle; the coordinate source is then picked the same way as
     * in shareLocation.
     */
    private void findFuelStations(View view) {//To find fuel station near by
        if (!permissionHelper.hasPermission(CarFinderNew.this,
                Manifest.permission.ACCESS_FINE_LOCATION) ||
                !permissionHelper.hasPermission(CarFinderNew.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissionHelper.requestPermission(CarFinderNew.this, 243);
        } else {
            if (HomeActivity.isScorpioConnected && hasLocationFix()) {
                openStoredFuelStations(view);
            } else {
                openGpsFuelStations(view);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Runs before every click handled here, whichever button was tapped.
        VehicleHelper.throttle();
        switch (v.getId()) {
            case R.id.add_fav_button:
                String favNameString = favNameInput.getText().toString();
                // An empty name only shows a toast; nothing is saved.
                if (favNameString.length() != 0) {
                    // With a connected vehicle and a stored fix, the favourite gets the vehicle's
                    // stored coordinates; otherwise it gets a fresh phone reading.
                    if (HomeActivity.isScorpioConnected && hasLocationFix()) {
                        addCurrentFavourite(favNameString);
                    } else {

                        addFavouriteFromInput(favNameString);
                    }
                } else {
                    AppLogger.showToast(CarFinderNew.this, "Please enter location name");
                }
                break;
            case R.id.cf_myfavplace_button:// show favourite locations
                favouriteLayout.setVisibility(View.VISIBLE);
                // Rebuilds the rows from preferences each time the panel opens, so the panel
                // reflects additions and deletions.
                reloadFavourites();
                break;
            case R.id.cf_locatemyveh__button:
                locateVehicle(v);
                break;
            case R.id.cf_sharemyloc_button:
                shareLocation(v);
                break;
            case R.id.cf_fuelstationnearby_button:
                findFuelStations(v);
                break;
            case R.id.settings:
                openMenu();
                break;
            case R.id.info:
                // Marks a return to home and reports RESULT_OK so the launching screen can act on
                // it.
                AppState.setReturnHome(true);
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK from a child, such as Menu started with request code 111, is passed up to
        // this screen's caller and this screen finishes. The request code is not checked.
        if (Activity.RESULT_OK == resultCode) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void openMenu() {
        // When HomeActivity.vehicleConfig equals "00000000" (ignoring case), a toast is shown
        // instead of opening Menu.
        if (("00000000".equalsIgnoreCase(HomeActivity.vehicleConfig)
                && HomeActivity.vehicleConfig != "0")) {
            VehicleDataTask.showToast("Feature Not Available");
        } else {
            startActivityForResult(new Intent(this, Menu.class), 111);
        }
    }

    /**
     * Method to fetch the current GPS location and return its status message
     */
    private String fetchGpsStatus() {
        // A new tracker each call, so the reading is current. A reading of exactly 0.0,0.0 counts
        // as no fix. On any non-success path the latitude/longitude fields keep their earlier
        // values.
        gpsHelper = new LocationTracker(AppController.instance);
        String gpsStatus;
        if (gpsHelper.canGetLocation()) {
            if (gpsHelper.getLatitude() == 0.0
                    && gpsHelper.getLongitude() == 0.0) {
                gpsStatus = getResources().getString(R.string.gps_coordiantes0);
            } else {
                latitude = gpsHelper.getLatitude();
                longitude = gpsHelper.getLongitude();
                gpsStatus = getResources().getString(R.string.gps_coordiantes_success);
            }
        } else {
            gpsStatus = getResources().getString(R.string.gps_disabled);
        }
        return gpsStatus;
    }

    /**
     * Reuses the shared dialog with the two-button layout; the positive button is relabelled
     * "Settings" and opens the system location settings.
     */
    void showLocationSettingsAlert(final String gpsStatus) {
        dismissAlertDialog();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.coustomalertdialog);
        TextView textView = (TextView) alertDialog
                .findViewById(R.id.alertheader);
        textView.setText(gpsStatus);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        Window window = alertDialog.getWindow();
        window.setLayout(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        Button okButton = (Button) alertDialog.findViewById(R.id.ok);
        okButton.setText("Settings");
        Button cancelButton = (Button) alertDialog.findViewById(R.id.cancel);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent settingsIntent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Required because the settings screen is started from the application context
                // rather than from this activity.
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppController.instance.startActivity(settingsIntent);
                alertDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }


    /**
     * Both branches leave a fresh VehicleDataTask bound to
     * BluetoothConnectionManager.connectedThread and dataListener, replacing any earlier task.
     * dataListener must already be set or the task gets null.
     */
    private void rebuildConnection() {// recreate the bluetooth data task
        if (null == connection) {
            connection = new VehicleDataTask(
                    BluetoothConnectionManager.connectedThread, dataListener, this);
        } else {
            connection = null;
            connection = new VehicleDataTask(
                    BluetoothConnectionManager.connectedThread, dataListener, this);
        }
    }

    /**
     * Always this activity; assigned before each rebuildConnection call.
     */
    private VehicleDataTask.ResponseListener dataListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_location);
        favPlaceLayout = (LinearLayout) findViewById(R.id.cf_myfavplace_button);
        favPlaceLayout.setOnClickListener(this);
        fuelStationLayout = (LinearLayout) findViewById(R.id.cf_fuelstationnearby_button);
        fuelStationLayout.setOnClickListener(this);
        // Created before any listener can fire, because every popup path dereferences it.
        alertDialog = new Dialog(this);
        settingsButtonAlt = (Button) findViewById(R.id.settings);
        locateLayout = (LinearLayout) findViewById(R.id.cf_locatemyveh__button);
        locateLayout.setOnClickListener(this);
        shareLayout = (LinearLayout) findViewById(R.id.cf_sharemyloc_button);
        shareLayout.setOnClickListener(this);
        favNameInput = (EditText) findViewById(R.id.fav_nameedittext);
        addFavButton = (Button) findViewById(R.id.add_fav_button);
        addFavButton.setOnClickListener(this);
        favListLayout = (LinearLayout) findViewById(R.id.fav_listlayout);
        favouriteLayout = (LinearLayout) findViewById(R.id.favourite_layout);
        permissionHelper = new PermissionHelper();
        // Must come before rebuildConnection so the new task reports to this activity.
        dataListener = this;
        rebuildConnection();
        btnsetting=(Button) findViewById(R.id.settings);
        btnsetting.setOnClickListener(this);
        bluetoothButton= (Button) findViewById(R.id.bluetooth_settings);
        bluetoothButton.setOnClickListener(new BluetoothClickListener());
        dataListener = this;
        infoButton = (Button) findViewById(R.id.info);
        infoButton.setOnClickListener(this);
        uuid = VehicleHelper.getPreference(this, "uuid", "0");
        handler = new Handler();
        listAdapter = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.coustomalert, R.id.text1, favouriteNames);
        // When the stored configuration equals R.string.two, the command is a fixed line followed
        // by the uuid; otherwise it is the uuid alone. The value stays null if both configuration
        // and uuid are the default.
        String vehicleConfig = VehicleHelper.getPreference(this,
                "vehicleconfiguration", "0");
        try {
            if (vehicleConfig != "0") {
                if (vehicleConfig
                        .equalsIgnoreCase(getString(R.string.two))) {
                    vehicleCommand = "5443433839787800\n" + uuid;
                } else {
                    vehicleCommand = uuid;
                }
            } else if (uuid != "0") {
                vehicleCommand = uuid;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Initialize our receiver
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent action) {
                if (action.getAction().equals("/xuv_500_wear_location_actions")) {
                    handleWearAction(action);
                } else if (action.getAction().equals("recreate_location_activity")) {
                    recreate();
                } else if (action.getAction().equals("finish_activity")) {
                    finish();
                }
            }
        };

        // Lists the same three actions that onReceive tests for.
        IntentFilter intentAction = new IntentFilter("/xuv_500_wear_location_actions");
        intentAction.addAction("finish_activity");
        intentAction.addAction("recreate_location_activity");
        // register broadcast receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(locationReceiver, intentAction, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(locationReceiver, intentAction, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // Marks this screen as the foreground one; both onBackPressed and onDestroy clear the
        // marker.
        AppController.setPrefString("foreground_activity", "location_service_activity");
        // The "GreenDrive" preference alone decides whether the locate-vehicle row is shown.
        if (!AppController.getPrefBoolean("GreenDrive")) {
            findViewById(R.id.locatemyveh_ll).setVisibility(View.GONE);
        } else {
            findViewById(R.id.locatemyveh_ll).setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; skipping it would leak the receiver beyond this
        // activity.
        unregisterReceiver(locationReceiver);
        AppController.setPrefString("foreground_activity", "");
    }

    void addCurrentFavourite(String locationName) {//Add current favourite
        // Copies whatever is stored under "currentLat"/"currentLong" (default "0") into a new
        // favourite slot.
        saveFavourite(locationName, VehicleHelper.getPreference(this, "currentLat", "0"), VehicleHelper.getPreference(this, "currentLong", "0"));
    }

    void shareLocationLink(String lat, String lng) {
        String data = "My Location:" + "\n" + "http://maps.google.com/maps?daddr=" + lat + "," + lng;
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, data);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(Intent.createChooser(sendIntent, "Share Using"));
    }

    /**
     * Favourites use 1-based numbered keys; with a stored count of 2, the new entry goes under
     * favLocname3/favLat3/favLongt3 and the count becomes 3. The count only grows, so deleted
     * slots are never reused.
     */
    void saveFavourite(final String name, final String latitude, final String longitude) {
        SharedPreferences launchPreferences = AppController.instance.getSharedPreferences("myPrefs", 0);
        int favouriteCount = launchPreferences.getInt("numberoffavourite", 0);
        SharedPreferences.Editor editor = AppController.instance.getSharedPreferences("myPrefs", 0).edit();
        editor.putString("favLocname" + (favouriteCount + 1), name);
        editor.putString("favLat" + (favouriteCount + 1), latitude);
        editor.putString("favLongt" + (favouriteCount + 1), longitude);
        editor.putInt("numberoffavourite", (favouriteCount + 1));
        // commit writes synchronously, so the reloadFavourites call below already sees the new
        // slot.
        editor.commit();
        favouriteLayout.setVisibility(View.GONE);
        AppLogger.showToast(CarFinderNew.this, "Succesfully added to favourite list");
        favNameInput.setText("");
        reloadFavourites();

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            dataListener = this;
            rebuildConnection();
            if ((BluetoothConnectionManager.getInstance().getState() == connectedState) && (AppState.bluetoothConnected)) {
                bluetoothButton
                        .setBackgroundResource(R.drawable.bluetooth_connected);
                // The tag records the displayed state as text; handleDisconnectFrame later sets it
                // to "Not Connected".
                bluetoothButton.setTag("Connected");
            } else {
                bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
            }
            rebuildConnection();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onDataReceived(final byte[] result) {
        // Parsing touches views, so the frame is run on the UI thread; the byte array is handed
        // over as received.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                processReceivedData(result);
            }
        });

    }

    /**
     * An empty array is ignored. Any exception thrown by a parser is caught here and stops the
     * remaining parsers for that frame.
     */
    private void processReceivedData(byte[] result) {
        try {
            if (result.length > 0) {
                // Re-enables the Bluetooth button once any frame arrives.
                bluetoothButton.setClickable(true);
                String binaryResponse = VehicleHelper
                        .bytesToBinary(result);
                String[] binaryResponseArray = new String[binaryResponse
                        .length() / 8];
                // Setting the received Binary Data
                int responseIndex = 0;
                // Splits the bit string into 8-character groups; e.g. 32 characters yield four
                // entries, index 0 for the first group. verifyChecksum reads this array.
                for (int binaryIndex = 0; binaryIndex < binaryResponse
                        .length(); binaryIndex = binaryIndex + 8) {
                    binaryResponseArray[responseIndex] = binaryResponse
                            .substring(binaryIndex, binaryIndex + 8);
                    responseIndex++;
                }
                // All four parsers see every frame; each tests its own length and leading byte, so
                // one frame can update several preferences.
                parseFuelFrame(binaryResponse, result);
                parseMediaFrame(binaryResponse, result);
                parseStatusFrame(binaryResponse, result);
                handleResponseFrame(binaryResponseArray, binaryResponse);

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Fuel details and vehicle access frame parsing
     * @param binaryResponse
     * @param result
     */
    private void parseFuelFrame(String binaryResponse, byte[] result) {
        // Matches a 20-byte frame whose first 8 bits equal R.string.ten. The economy integer is
        // bits 32-40 and the decimal part is bits 48-56, joined with a dot. E.g. 00001100 and
        // 00000101 give "12.5".
        if (result.length == fuelLength && binaryResponse.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.ten))) {
            fuelData = binaryResponse.substring(32, 56);
            economyIntegerBits = fuelData.substring(0,
                    8);
            economyDecimalBits = fuelData.substring(16,
                    24);
            averageFuel = String.valueOf(BinaryConverter
                    .binaryToDecimal(economyIntegerBits))
                    + "."
                    + String.valueOf(
                    BinaryConverter
                            .binaryToDecimal(economyDecimalBits));
            // Bits 64-80 read as one 16-bit number; e.g. 0000000100101100 stores "300" under
            // "iDecimalDTE".
            VehicleHelper.putPreference(this, "iDecimalDTE", String.valueOf(BinaryConverter.binaryToDecimal(binaryResponse.substring(64,
                    80))));
            VehicleHelper.putPreference(this, "mStrFinalaverageFuelEconomy", averageFuel);
            VehicleHelper.putPreference(this, "fuel", binaryResponse);

        }
        // For a 32-bit frame led by R.string.seven, a last byte equal to R.string.two sets
        // Accessmode "1" and one equal to R.string.one sets "0"; any other value leaves it
        // untouched.
        if (binaryResponse.length() == 32 && binaryResponse.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.seven))) {
            if (binaryResponse.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.two))) {
                VehicleHelper.putPreference(this, "Accessmode", "1");
            }
        }
        if (binaryResponse.length() == 32 && binaryResponse.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.seven))) {
            if (binaryResponse.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.one))) {
                VehicleHelper.putPreference(this, "Accessmode", "0");
            }
        }
    }
    /**
     * These are bit lengths, except fmFrameBytes, which is a byte count. tagByte, modeFlag and
     * stateFlag form the disconnect command, and connectedState is compared with
     * BluetoothConnectionManager's state.
     */
    int tagByte = 0, modeFlag = 1, stateFlag = 1,
            idleValue = 0, sixFrameLength = 80,
            connectedState = 3,
            fmFrameBytes = 24, fmFrameLength = 136,
            lampFrameLength = 112, idleCount = 0, enabledFlag = 1,
            frameLength = 32,
            navFrameLength = 512, statusFrameLength = 120,
            stationListLength = 504,climateLength=192;
    /**
     * Media frame and other frame parsing
     * @param binaryResponse
     * @param result
     */
    private void parseMediaFrame(String binaryResponse, byte[] result) {
        // Lamp (112 bits) and climate (192 bits) frames are recognised by length alone, with no
        // header check.
        if (binaryResponse.length() == lampFrameLength) {//Lamp Status
            VehicleHelper.putPreference(this, "lamp", binaryResponse);
        }
        if(binaryResponse.length()==climateLength)
        {
            VehicleHelper.putPreference(this, "climate", binaryResponse);
        }
        // Either 24 bytes or 136 bits is taken as an FM frequency frame.
        if (result.length == fmFrameBytes || binaryResponse.length() == fmFrameLength) {//FM frequency
            VehicleHelper.putPreference(this, "fmfreq", binaryResponse);
        }
        // Frames with a given header and length are passed whole to mediaParser together with this
        // context.
        if ((binaryResponse.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.thirteen))) && (binaryResponse.length() == navFrameLength)) {
            mediaParser.parseVehicleData(binaryResponse, this);
        }
        if ((binaryResponse.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.six))) && (binaryResponse.length() == sixFrameLength)) {
            mediaParser.parseVehicleData(binaryResponse, this);
        }
    }
    /**
     * Status frame parsing
     * @param binaryResponse
     * @param result
     */
    private void parseStatusFrame(String binaryResponse, byte[] result) {
        // The 18-byte frame is turned into bits again and stored. Because the result is reassigned
        // to binaryResponse, the length checks below test that string.
        if (result.length == bytesLength) {
            binaryResponse = VehicleHelper.bytesToBinary(result);
            VehicleHelper.putPreference(this, "secondplayvolumestatusmedia", binaryResponse);
        }
        if (binaryResponse.length() == initialStatusDataLength) {
            VehicleHelper.putPreference(this, "firststatusmedia", binaryResponse);
        }
        if (binaryResponse.length() == stationListLength) {//Get Station List
            VehicleHelper.putPreference(this, "ststionlist", binaryResponse);
        }
        // For a 120-bit frame led by R.string.nineteen, the odd-numbered bytes 5 through 15 (bit
        // ranges 32-40, 48-56 and so on) are stored one per source. The whole frame then replaces
        // "firststatusmedia".
        if (binaryResponse.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.nineteen)) && binaryResponse.length() == statusFrameLength) {   // SETTING SECOND STATUS DATA
            ipodData = binaryResponse.substring(32, 40);
            VehicleHelper.putPreference(this, "IpodData", ipodData);
            usbData = binaryResponse.substring(48, 56);
            VehicleHelper.putPreference(this, "UsbData", usbData);
            auxData = binaryResponse.substring(64, 72);
            VehicleHelper.putPreference(this, "AuxData", auxData);
            btAudioData = binaryResponse.substring(80, 88);
            VehicleHelper.putPreference(this, "btAudioData", btAudioData);
            tunerData = binaryResponse.substring(96, 104);
            VehicleHelper.putPreference(this, "TunerData", tunerData);
            cdData = binaryResponse.substring(112, 120);
            VehicleHelper.putPreference(this, "CdData", cdData);
            VehicleHelper.putPreference(this, "firststatusmedia", binaryResponse);
        }
    }

    /**
     * Handle disconnect and bluetooth status frames
     * @param binaryResponseArray
     * @param binaryResponse
     */
    private void handleResponseFrame(String[] binaryResponseArray, String binaryResponse) {
        // A 32-bit frame whose first and fourth bytes both equal R.string.four forces the
        // disconnect path before the checksum step.
        if ((binaryResponse.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.four))) && (binaryResponse.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.four))) && binaryResponse.length() == frameLength) {
            disconnectBluetooth();
        }
        // Status frames are acted on only when the checksum in byte 1 matches.
        if (verifyChecksum(binaryResponseArray)) {
            handleBluetoothStatus(binaryResponse);
        }
    }

    /**
     * connectionState becomes -1 on both branches, but disconnect is called only when the manager
     * reports connectedState.
     */
    private void disconnectBluetooth() {
        BluetoothConnectionManager.connectionState = -1;
        if (BluetoothConnectionManager.getInstance().getState() == connectedState) {
            BluetoothConnectionManager.getInstance().disconnect();
            AppLogger.showToast(CarFinderNew.this, getString(R.string.disconnestedscorpio));
        } else {
            AppLogger.showToast(CarFinderNew.this, getString(R.string.disconnestedscorpio));
            BluetoothConnectionManager.connectionState = -1;
        }
        bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        AppState.setReturnHome(true);
        setResult(Activity.RESULT_OK);
        finish();
        // Still runs, because finish() only schedules the close and does not stop this method.
        AppState.bluetoothConnected = false;
    }

    /**
     * Byte 0 is the header and byte 1 the received CRC. The sum of all other bytes plus the header
     * is kept to its last 8 binary characters. E.g. a sum of 310 (100110110) compares as 00110110,
     * which is the sum modulo 256. A frame shorter than two bytes throws here.
     */
    private boolean verifyChecksum(String[] binaryResponseArray) {
        header = binaryResponseArray[0];//Get Header
        crc = binaryResponseArray[1];//Get Received CRC
        crcSum = 0;
        for (int i = 2; i < binaryResponseArray.length; i++) {
            AppLogger.logDebug("Result Firest Value:::::" + crcSum);
            crcSum += Integer.parseInt((binaryResponseArray[i]), 2);//Calculate CRC
            AppLogger.logDebug("Result Value:::::" + crcSum);
        }
        crcSum += Integer.parseInt(header, 2);
        String calculatedCRC = VehicleHelper.padBinary(crcSum);//Get Calculated CRC Value
        AppLogger.logDebug("REceived CRC length::::::" + crc.length());
        if (calculatedCRC.length() > 8) {
            calculatedCRC = calculatedCRC.substring(calculatedCRC.length() - 8, calculatedCRC.length());
            AppLogger.logDebug("REceived CRC String::::::" + crc + "Calculated CRC String::" + calculatedCRC);
        }
        return crc.equalsIgnoreCase(calculatedCRC);
    }

    /**
     * Opens the map only on a successful phone reading; otherwise shows the settings alert with
     * the status text.
     */
    private void openGpsFuelStations(View view) {// find fuel stations near the GPS location
        String gpsStatus = fetchGpsStatus();
        if (gpsStatus.equals(getResources().getString(R.string.gps_coordiantes_success))) {
            view.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.slidew));
            openFuelStationsMap(String.valueOf(latitude), String.valueOf(longitude));
        } else {
            showLocationSettingsAlert(gpsStatus);
        }
    }

    /**
     * Uses the stored vehicle coordinates without re-checking them, because findFuelStations
     * already required hasLocationFix.
     */
    private void openStoredFuelStations(View view) {//find fuel station in map
        view.startAnimation(AnimationUtils.loadAnimation(
                CarFinderNew.this, R.anim.slidew));
        openFuelStationsMap(VehicleHelper.getPreference(this, "currentLat", "0"), VehicleHelper.getPreference(this,
                "currentLong", "0"));
    }

    /**
     * Needs a 32-bit frame led by R.string.two. A fourth byte of R.string.zero counts only while
     * disconnected, and R.string.two only while connected, so each change of state is handled
     * once.
     */
    private void handleBluetoothStatus(String data) {
        if (!isConnected && (data.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))) && data.length() == frameLength
                && data.substring(24, 32).equals(getResources().getString(R.string.zero))) {
            handleConnectFrame(data);
        } else if (isConnected && (data.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))) && data.length() == frameLength
                && data.substring(24, 32).equals(getResources().getString(R.string.two))) {
            handleDisconnectFrame(data);
        }
    }

    /**
     * Method to update bluetooth connect status in bluetooth settings
     * @param data
     */
    private void handleConnectFrame(String data) {
        // The third byte (bits 16-24) must equal R.string.one before the button switches to
        // connected.
        if (data.substring(16, 24).equals(getResources().getString(R.string.one))) {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
            bluetoothButton.setTag("Connected");
            isConnected = true;
        }
    }

    /**
     * Method to update bluetooth disconnect status in bluetooth settings
     * @param data
     */
    private void handleDisconnectFrame(String data) {
        // The tag change and toast happen whenever the third byte equals R.string.one.
        // Disconnecting and finishing happen only if the manager still reports connectedState.
        if (data.substring(16, 24).equals(getResources().getString(R.string.one))) {
            bluetoothButton.setTag("Not Connected");
            AppLogger.showToast(CarFinderNew.this, getString(R.string.disconnestedscorpio));
            BluetoothConnectionManager.connectionState = -1;
            if (BluetoothConnectionManager.getInstance().getState() == connectedState) {
                BluetoothConnectionManager.getInstance().disconnect();
                bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
                isConnected = false;
                AppState.setReturnHome(true);
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Single-button variant on the custom_cfpopup layout; OK only closes it.
     */
    void showInfoAlert(String dialogMessage) {
        dismissAlertDialog();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.custom_cfpopup);
        TextView textView = (TextView) alertDialog
                .findViewById(R.id.alertheader);
        textView.setText(dialogMessage);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        Window window = alertDialog.getWindow();
        window.setLayout(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        Button okButton = (Button) alertDialog.findViewById(R.id.ok);
        okButton.setText("Ok");

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Dismisses only a popup that is showing; the Dialog object itself is kept for reuse.
     */
    private void dismissAlertDialog() {
        if (null != alertDialog && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog.cancel();
        }
    }

    /**
     * Shares the stored vehicle coordinates, which shareLocation has already checked with
     * hasLocationFix.
     */
    private void shareStoredLocation(View view) {// share the stored current location
        view.startAnimation(AnimationUtils.loadAnimation(
                CarFinderNew.this, R.anim.slidew));
        shareLocationLink(VehicleHelper.getPreference(this,
                "currentLat", "0"), VehicleHelper.getPreference(this, "currentLong", "0"));

    }

    /**
     * Mirrors openGpsFuelStations but shares a link instead of opening the map.
     */
    private void shareGpsLocation(View view) {// share the GPS location
        String gpsStatus = fetchGpsStatus();
        if (gpsStatus.equals(getResources().getString(R.string.gps_coordiantes_success))) {
            view.startAnimation(AnimationUtils.loadAnimation(
                    CarFinderNew.this, R.anim.slidew));
            shareLocationLink(String.valueOf(latitude),
                    String.valueOf(longitude));
        } else {
            showLocationSettingsAlert(gpsStatus);
        }

    }

    /**
     * Method to check current GPS location is available in shared preference
     */
    private boolean hasLocationFix() {
        // Missing keys read as "0", so an absent and a zeroed coordinate both return false; "0.0"
        // is rejected too.
        String currentLat = VehicleHelper.getPreference(this, "currentLat", "0");
        String currentLong = VehicleHelper.getPreference(this, "currentLong", "0");
        return currentLat != null && currentLong != null
                && !currentLat.equals("0") && !currentLong.equals("0") && !currentLat.equals("0.0") && !currentLong.equals("0.0");
    }

    // Method to load list of favourite places stored in app
    void reloadFavourites() {
        // Gated on both location permissions. The list is cleared and refilled from slots 1 to the
        // stored count; a slot whose latitude or longitude is "0" counts as deleted and is
        // skipped.
        if (!permissionHelper.hasPermission(CarFinderNew.this,
                Manifest.permission.ACCESS_FINE_LOCATION) ||
                !permissionHelper.hasPermission(CarFinderNew.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissionHelper.requestPermission(CarFinderNew.this, 243);
        } else {
            favListLayout.removeAllViews();
            ((ScrollView) findViewById(R.id.fav_scrollview)).setVisibility(View.VISIBLE);
            favouriteLayout.setVisibility(View.VISIBLE);
            SharedPreferences launchPreferences = AppController.instance.getSharedPreferences("myPrefs", 0);
            Editor editor = launchPreferences.edit();
            int favouriteCount = launchPreferences.getInt("numberoffavourite", 0);
            if (favouriteCount != 0) {
                for (int numberOfFav = 1; numberOfFav <= favouriteCount; numberOfFav++) {
                    if (!launchPreferences.getString("favLat" + numberOfFav, "0").equals("0") && !launchPreferences.getString("favLongt" + numberOfFav, "0").equals("0")) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View favView = inflater.inflate(R.layout.fav_locationlist, favListLayout, false);
                        TextView favNameLabel = (TextView) favView.findViewById(R.id.fav_locationname);
                        TextView favLatLongLabel = (TextView) favView.findViewById(R.id.fav_loccoord);
                        ImageView removeFavButton = (ImageView) favView.findViewById(R.id.fav_removebutton);
                        // The slot number in the tag lets the delete handler address that slot's
                        // keys.
                        removeFavButton.setTag(numberOfFav);
                        removeFavButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final Integer favButtonId = (Integer) view.getTag();
                                dismissAlertDialog();
                                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                alertDialog.setContentView(R.layout.coustomalertdialog);
                                TextView textView = (TextView) alertDialog
                                        .findViewById(R.id.alertheader);
                                textView.setText("Are you sure want to delete from favourite?");
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                                Window window = alertDialog.getWindow();
                                window.setLayout(LayoutParams.WRAP_CONTENT,
                                        LayoutParams.WRAP_CONTENT);
                                window.setGravity(Gravity.CENTER);
                                Button okButton = (Button) alertDialog.findViewById(R.id.ok);
                                okButton.setText("Ok");
                                Button cancelButton = (Button) alertDialog.findViewById(R.id.cancel);
                                okButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        Editor editor = AppController.instance.getSharedPreferences("myPrefs", 0).edit();
                                        // Deleting writes "0" to the slot instead of removing keys
                                        // or lowering the count, so other slot numbers stay valid
                                        // and the reload skips this one.
                                        editor.putString("favLocname" + String.valueOf(favButtonId), "0");
                                        editor.putString("favLat" + String.valueOf(favButtonId), "0");
                                        editor.putString("favLongt" + String.valueOf(favButtonId), "0");
                                        editor.commit();
                                        reloadFavourites();
                                        alertDialog.dismiss();
                                    }
                                });

                                cancelButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog.show();

                            }
                        });
                        ImageView directionButton = (ImageView) favView.findViewById(R.id.fav_directionbutton);
                        directionButton.setTag(numberOfFav);
                        directionButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SharedPreferences launchPreferences = AppController.instance.getSharedPreferences(
                                        "myPrefs", 0);
                                final String favLatAppend = "favLat";
                                final String startTag = "http://maps.google.com/maps?daddr=";
                                final String endTag = " (Favourite Location)";
                                String uri = startTag
                                        + launchPreferences.getString(favLatAppend
                                        + v.getTag(), "0") + ","
                                        + launchPreferences.getString("favLongt"
                                        + v.getTag(), "0") + endTag;
                                Intent intent = AppController.instance.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps");
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(uri));
                                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                                startActivity(intent);
                            }
                        });
                        favNameLabel.setText(launchPreferences.getString("favLocname" + numberOfFav, "No name"));
                        favLatLongLabel.setText(launchPreferences.getString("favLat"
                                + numberOfFav, "0") + ", "
                                + launchPreferences.getString("favLongt" + numberOfFav, "0"));
                        favListLayout.addView(favView);
                    }
                }
            }
            // The placeholder appears whenever no row was added, whether the count is 0 or every
            // slot is deleted.
            if (favListLayout.getChildCount() == 0) {
                TextView favNotFoundLabel = new TextView(this);
                favNotFoundLabel.setText(" No Location marked as Favourite yet");
                favNotFoundLabel.setTextColor(getResources().getColor(
                        R.color.carfinder_text));
                favNotFoundLabel.setTextSize(12);
                favNotFoundLabel.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
                favListLayout.addView(favNotFoundLabel);
                return;
            }
        }
    }

    /**
     * Method to add a favourite at the current GPS location
     */
    void addFavouriteFromInput(String favNameString) {

        // Unlike the other entry points, this one checks that permissions are granted first; the
        // favourite gets the freshly read phone coordinates.
        if (permissionHelper.hasPermission(CarFinderNew.this,
                Manifest.permission.ACCESS_FINE_LOCATION) &&
                permissionHelper.hasPermission(CarFinderNew.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String gpsStatus = fetchGpsStatus();
            if (gpsStatus.equals(getResources().getString(R.string.gps_coordiantes_success))) {
                saveFavourite(favNameString,  String.valueOf(latitude),
                        String.valueOf(longitude));
            } else {
                showLocationSettingsAlert(gpsStatus);
            }
        } else {
            permissionHelper.requestPermission(CarFinderNew.this, 243);
        }
    }

    /**
     * Button Click Listener for Bluetooth Button
     */
    public class BluetoothClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // When the manager reports connectedState, asks to confirm a disconnect; otherwise
            // offers to return to the home screen, where connection happens.
            switch (v.getId()) {
                case R.id.bluetooth_settings:
                    v.startAnimation(AnimationUtils.loadAnimation(CarFinderNew.this,
                            R.anim.slidew));
                    if (BluetoothConnectionManager.getInstance().getState() == connectedState) {
                        isConnected = true;
                        dismissAlertDialog();
                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        alertDialog.setContentView(R.layout.coustomalertdialog);
                        TextView textView = (TextView) alertDialog
                                .findViewById(R.id.alertheader);
                        textView.setText("Proceed to Disconnect?");
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                        Window window = alertDialog.getWindow();
                        window.setLayout(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        window.setGravity(Gravity.CENTER);
                        Button okButton = (Button) alertDialog.findViewById(R.id.ok);
                        Button cancelButton = (Button) alertDialog.findViewById(R.id.cancel);
                        okButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Recorded in AppState before the command is sent.
                                AppState.pendingCommand = 3;
                                // Uses the checksum layout that verifyChecksum expects: CRC =
                                // header plus following bytes. With tagByte 0, modeFlag 1 and
                                // stateFlag 1, the sum is 2, and the frame is tag, CRC 2, mode,
                                // state.
                                crcSum = Integer.parseInt(
                                        VehicleHelper.padBinary(tagByte), 2)
                                        + Integer.parseInt(
                                        VehicleHelper.padBinary(modeFlag), 2)
                                        + Integer.parseInt(
                                        VehicleHelper.padBinary(stateFlag), 2);
                                crc = VehicleHelper.padBinary(crcSum);
                                header = VehicleHelper.padBinary(tagByte) + crc
                                        + VehicleHelper.padBinary(modeFlag)
                                        + VehicleHelper.padBinary(stateFlag);
                                pendingCommand = VehicleHelper.binaryToBytes(header);
                                // If the conversion yields null, nothing is sent, but the task is
                                // still rebuilt.
                                if (pendingCommand != null) {
                                    VehicleHelper.sendRequest(pendingCommand, getApplicationContext());
                                }
                                // A fresh task makes sure the reply to this command reaches this
                                // activity.
                                rebuildConnection();
                                alertDialog.dismiss();
                            }
                        });
                        cancelButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } else {
                        dismissAlertDialog();
                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                                Color.TRANSPARENT));
                        alertDialog.setContentView(R.layout.coustomalertdialog);
                        TextView textView = (TextView) alertDialog
                                .findViewById(R.id.alertheader);
                        textView.setText("Please click the bluetooth button from home page. Redirect to home page?");
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                        Window window = alertDialog.getWindow();
                        window.setLayout(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        window.setGravity(Gravity.CENTER);
                        Button okButton = (Button) alertDialog.findViewById(R.id.ok);
                        Button cancelButton = (Button) alertDialog.findViewById(R.id.cancel);
                        okButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Returning RESULT_OK with the home flag lets the caller take the
                                // user to the home screen.
                                AppState.setReturnHome(true);
                                setResult(Activity.RESULT_OK);
                                finish();
                                alertDialog.dismiss();
                            }
                        });
                        cancelButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }

                    break;
            }

        }


    }
}
