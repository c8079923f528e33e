/*
 * Car finder screen that sends the user to Google Maps to find the parked vehicle, shares a
 * location, searches for petrol pumps and keeps a favourites list in the "myPrefs" preferences.
 * Each location action picks its coordinates the same way: the vehicle's stored
 * "currentLat"/"currentLong" when HomeActivity.isScorpioConnected is set and hasSavedLocation
 * passes, and otherwise a fresh fix from checkGpsStatus, which writes the latitude and longitude
 * fields. At the same time it receives vehicle packets through VehicleDataTask. onDataReceived
 * moves them to the UI thread, and handleResponse converts them to a bit string. Every packet then
 * goes to the three parse methods and to VehicleHelper.handleResponse, and each of these stores
 * the fields it recognises as preferences.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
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
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;

import java.util.ArrayList;

/**
 * Car finder screen: locates the parked vehicle, shares the current location,
 * searches for nearby fuel stations and manages the favourite places.
 */
public class CarLocationActivity extends Activity implements OnClickListener,
		VehicleDataTask.ResponseListener {
	String uuid;
	protected ArrayList<String> favourites;
	/**
	 * Set to true once the user confirms through the Bluetooth button that they want to
	 * disconnect. The value is passed along with every received packet to
	 * VehicleHelper.handleResponse.
	 */
	protected boolean disconnectRequested = false;
	protected ArrayAdapter<String> favAdapter;
	private VehicleDataTask.ResponseListener dataListener;
	private VehicleDataTask bluetoothConnection;
	private Button bluetoothButton;
	int timeoutMs = 700;
	int refreshDelayMs=3000;
	/**
	 * Expected packet sizes. Values compared with response.length count bytes, and values compared
	 * with packetBits.length() count bits of the binary string.
	 */
	int shortPacketLength = 20;
	int zeroOffset = 0;
	int climateLength = 192;
	int defaultOffset = 0;
	int sixPacketLength = 80;
	int retryCount = 3;
	int fmPacketLength = 24;
	int fmFrameLength = 136;
	int lampLength = 112;
	int initialStatus = 0;
	int statusOn = 1;
	int maxRetries = 11;
	int timeoutLong = 1000;
	int thirteenLength = 512;
	int statusLength = 120;	
	int secondVolumeLength = 18;
	int firstStatusLength = 120;
	int stationListLength = 504;
	int frameSize = 32;
	VehicleWarningHandler responseParser = new VehicleWarningHandler();
	VehicleHelper prefs = new VehicleHelper();
	Button infoButton, settingsButton, addFavButton;
	LinearLayout favouriteLayout, favPlaceButton, locateVehicleButton,
			shareLocationButton, fuelStationButton;
	EditText favNameField;
	LinearLayout favListLayout;
	

	LocationTracker gpsTracker;
	/**
	 * Filled only by checkGpsStatus when it returns the success message. Callers read these only
	 * after that check, and local variables with the same names in onClick shadow them.
	 */
	double latitude, longitude;
	/**
	 * Called when the activity is first created.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_location);
        bindViews();
        registerClickListeners();
        // The listener must be set before initConnection, because the VehicleDataTask is built
        // with whatever dataListener holds at that moment.
        dataListener = this;
        initConnection();
        uuid = VehicleHelper.getPreference(CarLocationActivity.this, "uuid", "0");
        favAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.coustomalert, R.id.text1, favourites);
    }
    /**
     * 
     * This method has been used to bind the views from xml.
     */
	public void bindViews() {
		settingsButton = (Button) findViewById(R.id.settings);
		infoButton = (Button) findViewById(R.id.info);
		addFavButton = (Button) findViewById(R.id.add_fav_button);
		favNameField = (EditText) findViewById(R.id.fav_nameedittext);
		favListLayout = (LinearLayout) findViewById(R.id.fav_listlayout);
		favouriteLayout = (LinearLayout) findViewById(R.id.favourite_layout);
		bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
		favPlaceButton = (LinearLayout) findViewById(R.id.cf_myfavplace_button);
		locateVehicleButton = (LinearLayout) findViewById(R.id.cf_locatemyveh__button);
		shareLocationButton = (LinearLayout) findViewById(R.id.cf_sharemyloc_button);
		fuelStationButton = (LinearLayout) findViewById(R.id.cf_fuelstationnearby_button);
	}
	 /**
     * Registering the click listeners for all buttons / tabs in the screen.
     */
    public void registerClickListeners() {
    	addFavButton.setOnClickListener(this);
    	settingsButton.setOnClickListener(this);
    	favPlaceButton.setOnClickListener(this);
    	infoButton.setOnClickListener(this);
    	locateVehicleButton.setOnClickListener(this);
    	shareLocationButton.setOnClickListener(this);
    	fuelStationButton.setOnClickListener(this);
    	bluetoothButton.setOnClickListener(new BluetoothClickListener());
    }
	/*
	 * Opens the given URL directly in Google Maps.
	 */
	public void openInMaps(String urlString) {
		// The action, data and explicit class name are set on the Maps launch intent, so the URL
		// opens straight in Maps instead of a chooser.
		Intent locationsIntent = AppController.appContext.getPackageManager()
				.getLaunchIntentForPackage("com.google.android.apps.maps");
		locationsIntent.setAction(Intent.ACTION_VIEW);
		locationsIntent.setData(Uri.parse(urlString));
		locationsIntent.setClassName("com.google.android.apps.maps",
				"com.google.android.maps.MapsActivity");
		startActivity(locationsIntent);
	}
	/**
	 * @param latitude
	 * @param longitude
	 * <Description>Shares a Google Maps link to the given coordinates through a chooser.</Description>
	 */

	void shareLocation(String latitude, String longitude) {
		String data = "My Location URL:\n";
		String locationUrl = "http://maps.google.com/maps?daddr=" + latitude
				+ "," + longitude;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		data += locationUrl;
		shareIntent.putExtra(Intent.EXTRA_TEXT, data);
		startActivity(Intent.createChooser(shareIntent,
				getResources().getString(R.string.share)));
	}
	/**
	 * @param locName
	 * @param latitude
	 * @param longitude
	 * <Description>Adds the given location to the favourite list.
	 */
	void saveFavourite(String locName, String latitude, String longitude) {
		// Favourites are stored in numbered slots. With a stored count of 2, the pre-increment
		// writes favLocname3, favLat3 and favLongt3 and then saves the count as 3.
		int currentCount = AppController.appContext.getSharedPreferences(
				"myPrefs", 0).getInt("numberoffavourite", 0);
		SharedPreferences.Editor editor = AppController.appContext
				.getSharedPreferences("myPrefs", 0).edit();
		editor.putString("favLocname" + ++currentCount, locName);
		editor.putString("favLat" + currentCount, latitude);
		editor.putString("favLongt" + currentCount, longitude);
		editor.putInt("numberoffavourite", currentCount);
		// commit() writes synchronously, so refreshFavouriteList below already reads the new slot.
		editor.commit();
		favouriteLayout.setVisibility(View.GONE);
		AppLogger
				.showToast(CarLocationActivity.this,
						getResources().getString(R.string.favouriteList));
		favNameField.setText("");

		refreshFavouriteList();
	}
	/**
	 * <Description>Receives data from the vehicle and handles it on the UI thread.</Description>
	 */
	@Override
	public void onDataReceived(final byte[] buffer) {
		
		// Parsing updates views such as bluetoothButton, so the buffer is handled on the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				handleResponse(buffer);
			}

		});
	}
	/**
	 * <Description>Handles the bluetooth button: disconnects when connected, otherwise redirects.</Description>
	 */

	public class BluetoothClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.bluetooth_settings:
				v.startAnimation(AnimationUtils.loadAnimation(
						CarLocationActivity.this, R.anim.slidew));
				// When the manager reports state 3, a disconnect confirmation is shown and the
				// flag is raised. In any other state a redirect confirmation is shown instead.
				if (BluetoothConnectionManager.getInstance().getState() == 3) {
					disconnectRequested = true;
					prefs.showConfirmDialog("Disconnect", CarLocationActivity.this);
				}
				else{
					prefs.showConfirmDialog("Redirect", CarLocationActivity.this);
				}
				break;
			}
		}
	}
	/**
	 * <Description>Saves the vehicle's stored location as a favourite.</Description>
	 */
	void saveCurrentAsFavourite(String locName) {
		saveFavourite(locName, VehicleHelper.getPreference(this, "currentLat", "0"), VehicleHelper.getPreference(this, "currentLong", "0"));
	}
	/**
	 * <Description>Adds a favourite with the name entered by the user.</Description>
	 */
	public void onAddFavouriteClicked() {
		String locName = favNameField.getText().toString();
		// An empty name only shows a toast and saves nothing.
		if (locName.length() == 0) {
			AppLogger.showToast(CarLocationActivity.this,getResources().getString(R.string.enter_location_name));
		} else if (HomeActivity.isScorpioConnected && hasSavedLocation()) {
				saveCurrentAsFavourite(locName);
		} else {
			addFavouriteWithGps(locName);
		}
	}

	void addFavouriteWithGps(String locName) {
		// If there is no fix, the returned status text becomes the dialog message, and its OK
		// button leads to the location settings.
		String gpsStatus = checkGpsStatus();
		if (gpsStatus
				.equals(getResources().getString(R.string.gps_coordiantes_success))) {
			saveFavourite(locName, String.valueOf(latitude),
					String.valueOf(longitude));
		} else {
			showLocationDialog(gpsStatus);
		}
	}
	/**
	 * <Description>This method initiate when refresh the favourite list.</Description>
	 */
	void refreshFavouriteList() {
		// Existing rows are cleared first, so repeated refreshes do not duplicate entries.
		favListLayout.removeAllViews();
		ScrollView scroll = (ScrollView) findViewById(R.id.fav_scrollview);
		scroll.setVisibility(View.VISIBLE);
		favouriteLayout.setVisibility(View.VISIBLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SharedPreferences favouritePrefs = AppController.appContext.getSharedPreferences("myPrefs", 0);
		int count = favouritePrefs.getInt("numberoffavourite", 0);

		if (count != 0) {
			// Slot numbers start at 1 and run up to the stored count, matching the keys written by
			// saveFavourite.
			for (int i = 1; i <= count; i++) {

				// Deleted slots keep their number but hold "0", so any slot whose latitude or
				// longitude is "0" is skipped.
				if (!favouritePrefs.getString("favLat" + i, "0").equals("0") 
						&& !favouritePrefs.getString("favLongt" + i, "0").equals("0")) {
					View view = inflater.inflate(R.layout.fav_location_list,
							favListLayout, false);

					TextView favLocName = (TextView) view
							.findViewById(R.id.fav_locationname);
					TextView favLocCoord = (TextView) view
							.findViewById(R.id.fav_loccoord);
					ImageView removeFavLocation = (ImageView) view
							.findViewById(R.id.fav_removebutton);
					// The slot number is kept as the tag so the delete and directions listeners
					// can rebuild that slot's preference keys.
					removeFavLocation.setTag(i);
					removeFavLocation.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							deleteConfirmationDialog(v);
						}
					});
					ImageView favLocDirection = (ImageView) view
							.findViewById(R.id.fav_directionbutton);
					favLocDirection.setTag(i);
					favLocDirection.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedPreferences favouritePrefs = AppController.appContext
									.getSharedPreferences("myPrefs", 0);
							String locData = "http://maps.google.com/maps?daddr="
									+ favouritePrefs.getString(
											"favLat" + v.getTag(), "0")
									+ ","
									+ favouritePrefs.getString("favLongt"
											+ v.getTag(), "0")
									+ " (Favourite Location)";
							openInMaps(locData);
						}
					});

					favLocName.setText(favouritePrefs.getString("favLocname"
							+ i, getResources().getString(R.string.no_name)));
					favLocCoord.setText(favouritePrefs.getString("favLat" + i,
							"0")
							+ ", "
							+ favouritePrefs.getString("favLongt" + i, "0"));

					favListLayout.addView(view);
				}
			}
		}

		// The placeholder text appears both when the count is 0 and when every slot has been
		// deleted.
		if (favListLayout.getChildCount() == 0) {
			TextView favListAdd = new TextView(CarLocationActivity.this);
			favListAdd.setText(getResources().getString(R.string.no_location));
			favListAdd.setTextColor(getResources().getColor(
					R.color.carfinder_text));
			favListAdd.setTextSize(12);
			favListAdd.setLayoutParams(new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT));
			favListLayout.addView(favListAdd);
		}

	}
	void showLocationDialog(String message) {
		final Dialog locationDialog = new Dialog(this);
		locationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		locationDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		locationDialog.setContentView(R.layout.coustomalertdialog);
		TextView headerText = (TextView) locationDialog
				.findViewById(R.id.alertheader);
		headerText.setText(message);
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		Window window = locationDialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		Button dialogOkButton = (Button) locationDialog.findViewById(R.id.ok);
		dialogOkButton.setText(getResources().getString(R.string.settings));
		Button dialogCancelButton = (Button) locationDialog
				.findViewById(R.id.cancel);
		dialogOkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The intent is started from the application context, not from this activity, so
				// FLAG_ACTIVITY_NEW_TASK is needed.
				Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppController.appContext.startActivity(intent);
				locationDialog.dismiss();
			}
		});
		dialogCancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				locationDialog.dismiss();
			}
		});
		locationDialog.show();
	}
	/**
	 * <Description>Checks the GPS state, stores the current coordinates when
	 * available and returns the matching status message.</Description>
	 * @return
	 */
	private String checkGpsStatus() {

		String message = "";
		// A new tracker is created on every call, so each check reads the current location state.
		gpsTracker = new LocationTracker(AppController.appContext);
		// check if GPS enabled
		if (gpsTracker.canGetLocation()) {

			// A position of exactly 0.0, 0.0 counts as having no fix, and the latitude and
			// longitude fields keep their earlier values.
			if (gpsTracker.getLatitude() == 0.0
					&& gpsTracker.getLongitude() == 0.0) {
				/**
				 * No coordinates yet (latitude and longitude are 0), show the
				 * matching error message.
				 */
				message = getResources().getString(
						R.string.gps_coordiantes0);
			}else{
				latitude = gpsTracker.getLatitude();
				longitude = gpsTracker.getLongitude();
				message = getResources()
						.getString(R.string.gps_coordiantes_success);
			}
		} else {
			// can't get location
			// GPS or Network is not enabled
			message = getResources().getString(R.string.gps_disabled);
		}
		return message;
	}
	private boolean hasSavedLocation() {
		String latitude = VehicleHelper.getPreference(this, "currentLat", "0");
		String longitude = VehicleHelper.getPreference(this, "currentLong",
				"0");
		// Both "0" and "0.0" count as no saved location, whichever form was stored.
		return (latitude != null && longitude != null && !latitude.equals("0") && !longitude.equals("0")
				&& !latitude.equals("0.0") && !longitude.equals("0.0"));
	}
	public void deleteConfirmationDialog(View v) {

		// The tag is the Integer slot number set in refreshFavouriteList.
		final Integer favID = (Integer) v.getTag();
		final Dialog locationDialog = new Dialog(this);
		locationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		locationDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		locationDialog.setContentView(R.layout.coustomalertdialog);
		TextView headerText = (TextView) locationDialog
				.findViewById(R.id.alertheader);
		headerText.setText(getResources().getString(R.string.deleteConfirmation));
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		Window window = locationDialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		Button dialogOkButton = (Button) locationDialog.findViewById(R.id.ok);
		dialogOkButton.setText(getResources().getString(R.string.ok));
		Button dialogCancelButton = (Button) locationDialog
				.findViewById(R.id.cancel);
		dialogOkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferences.Editor editor = AppController.appContext
						.getSharedPreferences("myPrefs", 0).edit();
				// The slot is overwritten with "0" rather than removed, and the count is not
				// lowered. The list skips the slot, and new favourites keep being added after the
				// highest number.
				editor.putString("favLocname" + favID, "0");
				editor.putString("favLat" + favID, "0");
				editor.putString("favLongt" + favID, "0");
				editor.commit();
				refreshFavouriteList();
				locationDialog.dismiss();
			}
		});
		dialogCancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				locationDialog.dismiss();
			}
		});
		locationDialog.show();
	}
	/**
	 * <Description>This method initiate when searching the petrol pump/ Fuel station </Description>
	 * @param view
	 */
	public void nearByFuelStation(View view) {
		// The same choice between stored and live coordinates is used for sharing and for adding
		// favourites.
		if (HomeActivity.isScorpioConnected && hasSavedLocation()) {
			searchFuelStationsSaved(view);
		} else {
			searchFuelStationsLive(view);
		}
	}
	private void searchPetrolPumps(String lat, String lon) {

		String locationData = "https://www.google.co.in/maps/search/petrol+pump/@"
				+ lat + "," + lon;
		openInMaps(locationData);
	}
	private void searchFuelStationsLive(View v) {
		String gpsStatus = checkGpsStatus();
		if (gpsStatus
				.equals(getResources().getString(R.string.gps_coordiantes_success))) {
			v.startAnimation(AnimationUtils.loadAnimation(
					CarLocationActivity.this, R.anim.slidew));
			searchPetrolPumps(String.valueOf(latitude),
					String.valueOf(longitude));
		} else {
			showLocationDialog(gpsStatus);
		}
	}
	private void searchFuelStationsSaved(View v) {
		v.startAnimation(AnimationUtils.loadAnimation(CarLocationActivity.this,
				R.anim.slidew));
		String lat = VehicleHelper.getPreference(this, "currentLat", "0");
		String lon = VehicleHelper.getPreference(this, "currentLong", "0");
		searchPetrolPumps(lat, lon);
	}
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
	        // Any RESULT_OK from a child activity, such as Menu started with request 111, also
	        // closes this screen and passes RESULT_OK upward. The request code is not checked.
	        if(resultCode == Activity.RESULT_OK){
	        	setResult(RESULT_OK);
				finish();
	        }
	 }
	  @Override
	    public void onBackPressed() {
			// The first back press only hides an open favourites panel, and a second press leaves
			// the screen.
			if(favouriteLayout.getVisibility()==View.VISIBLE){
				favouriteLayout.setVisibility(View.GONE);
			}else{
				finish();
			}
	    }
	 /**
	     * Listener for all the UI elements that registered.
	     * 
	     * @param view
	     *            View which gives feedback to user.
	     */
	@Override
	public void onClick(View view) {
		// VehicleHelper.throttle runs before any click is handled.
		VehicleHelper.throttle();
		switch (view.getId()) {
		case R.id.settings:
			
			if (!prefs.isFeatureUnavailable()) {
				startActivityForResult(new Intent(this, Menu.class),111);
			}
			break;
		case R.id.cf_myfavplace_button:
			/*
			 * Show the favourite layout with the list of saved locations.
			 */
			favouriteLayout.setVisibility(View.VISIBLE);
			refreshFavouriteList();
			break;
		case R.id.add_fav_button:
			onAddFavouriteClicked();
			break;
	case R.id.cf_sharemyloc_button:
		shareCurrentLocation(view);
		break;
		case R.id.cf_locatemyveh__button:
			view.startAnimation(AnimationUtils.loadAnimation(
					CarLocationActivity.this, R.anim.slidew));
			String msgLocate = "";
			// Locating the vehicle needs both a saved vehicle position and a live fix, because the
			// route starts at the user and ends at the car.
			if (hasSavedLocation()) {
				String latitude = VehicleHelper.getPreference(
						this, "currentLat", "0");
				String longitude = VehicleHelper.getPreference(this,
						"currentLong", "0");
				String gpsStatus = checkGpsStatus();

				if (!gpsStatus.equals(getResources().getString(
						R.string.gps_coordiantes_success))) {

					showLocationDialog(gpsStatus);
				} else {

					// The saved strings are also checked against "00000000", a form that
					// hasSavedLocation does not reject.
					if (latitude != null && longitude != null
							&& !latitude.equals("00000000")
							&& !longitude.equals("00000000")) {
						String endLat = latitude;
						String endLong = longitude;
						String locData = "http://maps.google.com/maps?saddr="
								+ this.latitude
								+ ","
								+ this.longitude
								+ "(You are here)&daddr="
								+ endLat
								+ ","
								+ endLong +

								" (vehicle parked here)";

						Intent geoIntent = AppController.appContext
								.getPackageManager()
								.getLaunchIntentForPackage(
										"com.google.android.apps.maps");
						geoIntent.setAction(Intent.ACTION_VIEW);
						geoIntent.setData(Uri.parse(locData));
						geoIntent
								.setClassName("com.google.android.apps.maps",
										"com.google.android.maps.MapsActivity");
						startActivity(geoIntent);
					} else {

						msgLocate = "Sorry!! unable to find your vehicle parked location";
						showLocationDialog(msgLocate);

					}

				}

			} else {
				msgLocate = "Sorry!! unable to find your vehicle parked location.";
				showLocationDialog(msgLocate);
			}
			break;
		case R.id.cf_fuelstationnearby_button:
			nearByFuelStation(view);
			break;
	
		case R.id.info:
			// The return-home flag is set and RESULT_OK is returned before finishing, so the
			// caller can react to it.
			AppState.setReturnHome(true);
			setResult(RESULT_OK);
			finish();
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			dataListener = this;
			initConnection();
			// The connected icon needs both the manager state 3 and AppState.bluetoothConnected.
			// Otherwise the plain icon is shown.
			if (BluetoothConnectionManager.getInstance().getState() == 3
					&& AppState.bluetoothConnected) {
				bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
				bluetoothButton.setTag(getResources().getString(R.string.connected));
			} else {
				bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
			}
			initConnection();
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}
	public void shareCurrentLocation(View view) {
		if (HomeActivity.isScorpioConnected && hasSavedLocation()) {
			shareSavedLocation(view);
		} else {
			shareLiveLocation(view);
		}
	}
	private void shareLiveLocation(View v) {
		String gpsStatus = checkGpsStatus();
		if (gpsStatus
				.equals(getResources().getString(R.string.gps_coordiantes_success))) {
			v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
			shareLocation(String.valueOf(latitude), String.valueOf(longitude));
		} else {
			showLocationDialog(gpsStatus);
		}
	}

	private void shareSavedLocation(View v) {
		v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
		String latitude = VehicleHelper.getPreference(this,
				"currentLat", "0");
		String longitude = VehicleHelper.getPreference(this,
				"currentLong", "0");
		shareLocation(latitude, longitude);
	}
	
	private void initConnection(){
		// Both branches build a new VehicleDataTask around
		// BluetoothConnectionManager.connectedThread, replacing any earlier task.
		if(bluetoothConnection == null){
		bluetoothConnection = new VehicleDataTask(
						BluetoothConnectionManager.connectedThread, dataListener, this);
				}else{
			bluetoothConnection = new VehicleDataTask(
				BluetoothConnectionManager.connectedThread, dataListener, this);
		}
	}
	
	private void handleResponse(byte[] response) {
		try {
			// An empty buffer is ignored. Any exception from the parse methods is logged, and the
			// packet is dropped.
			if (response.length > 0) {
				bluetoothButton.setClickable(true);
				String packetBits = VehicleHelper.bytesToBinary(response);
				// Split the binary string into 8-bit chunks.
				String[] byteChunks = new String[packetBits.length() / 8];
				int k = 0;
				for (int i = 0; i < packetBits.length(); i = i + 8) {
					byteChunks[k] = packetBits.substring(i, i + 8);
					k++;
				}
				// Every packet goes through all three parse methods and then to
				// VehicleHelper.handleResponse. Each one stores only the packets that match its
				// own length and header-byte checks.
				parseFuelPacket(packetBits, response);
				parseInfoPacket(packetBits, response);
				parseStatusPacket(packetBits, response);
				prefs.handleResponse(byteChunks, packetBits,
						disconnectRequested, bluetoothButton ,CarLocationActivity.this);	
			}
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}
	private void parseStatusPacket(String packetBits, byte[] response) {
		// An 18-byte response is saved whole, converted again from the raw bytes.
		if(response.length==secondVolumeLength){
			packetBits = VehicleHelper.bytesToBinary(response);
			VehicleHelper.putPreference(this, "secondplayvolumestatusmedia", packetBits);
		}
		if(packetBits.length() == firstStatusLength){
			VehicleHelper.putPreference(this, "firststatusmedia", packetBits);
		}
		if(packetBits.length() == stationListLength){
			VehicleHelper.putPreference(this, "ststionlist", packetBits);
		}
		// The header byte is the first 8 bits, compared with a string resource. In a matching
		// 120-bit packet, the source statuses sit in 8-bit slots starting at bits 32, 48, 64, 80,
		// 96 and 112, with 8 bits between each slot.
		if (packetBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.nineteen))) {
			if(packetBits.length() == statusLength){
				String ipodStatus = packetBits.substring(32, 40);
				String usbStatus = packetBits.substring(48, 56);
				String auxStatus = packetBits.substring(64, 72);
				String btStatus = packetBits.substring(80, 88);
				String tunerStatus = packetBits.substring(96, 104);
				String cdStatus = packetBits.substring(112, 120);	
				VehicleHelper.putPreference(this, "IpodData", ipodStatus);
				VehicleHelper.putPreference(this, "UsbData", usbStatus);
				VehicleHelper.putPreference(this, "AuxData", auxStatus);
				VehicleHelper.putPreference(this, "btAudioData", btStatus);
				VehicleHelper.putPreference(this, "TunerData", tunerStatus);
				VehicleHelper.putPreference(this, "CdData", cdStatus);
				VehicleHelper.putPreference(CarLocationActivity.this, "firststatusmedia", packetBits);
			}
		}
	}
	
	private void parseInfoPacket(String packetBits, byte[] response) {
		if (packetBits.length() == lampLength) {
			VehicleHelper.putPreference(CarLocationActivity.this, "lamp", packetBits);
		}
		if (packetBits.length() == climateLength) {
			VehicleHelper.putPreference(CarLocationActivity.this, "climate", packetBits);
		}
		// An FM frame is recognised by either a 24-byte response or a 136-bit string.
		if (response.length == fmPacketLength
				|| packetBits.length() == fmFrameLength) {
			VehicleHelper.putPreference(CarLocationActivity.this, "fmfreq", packetBits);
		
		}
		// Packets with header thirteen and 512 bits, or header six and 80 bits, both go to
		// VehicleWarningHandler.parseVehicleData.
		if (packetBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.thirteen))) {
			if(packetBits.length() == thirteenLength){
				responseParser.parseVehicleData(packetBits, CarLocationActivity.this);
			}
		}
		if (packetBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.six))) {
			if(packetBits.length() == sixPacketLength){
				responseParser.parseVehicleData(packetBits, CarLocationActivity.this);
			}
		}
		
	}
	private void parseFuelPacket(String packetBits, byte[] response) {
		// Only 20-byte responses with header ten are parsed. The economy field is bits 32–56, its
		// first byte gives the whole part and its third byte the fraction, and bits 8–16 of the
		// field are not read.
		if (response.length == shortPacketLength && packetBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.ten))) {
			String economyBits = packetBits.substring(32, 56);
			String economyIntegerBits = economyBits.substring(0, 8);
			String economyFractionBits = economyBits.substring(16, 24);
			// The two converted values are joined with a dot, so results 12 and 5 give "12.5".
			String averageFuelEconomy = BinaryConverter.binaryToDecimal(economyIntegerBits) + "."
					+ BinaryConverter.binaryToDecimal(economyFractionBits);
			// The distance-to-empty value is the 16 bits from bit 64 to bit 80, stored as a
			// decimal string.
			String dteBits =  packetBits.substring(64, 80);
			VehicleHelper.putPreference(this, "iDecimalDTE",
					String.valueOf(BinaryConverter.binaryToDecimal(dteBits)));
			VehicleHelper.putPreference(this, "mStrFinalaverageFuelEconomy",
					averageFuelEconomy);
			VehicleHelper.putPreference(CarLocationActivity.this, "fuel",packetBits);
		}
		// Only a 32-bit packet with header seven is read here, and its fourth byte (bits 24–32) is
		// the mode byte. Mode two stores "1", mode one stores "0", and any other value leaves
		// "Accessmode" unchanged.
		if (packetBits.length() == 32 && packetBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.seven))) {
			String modeByte = packetBits.substring(24, 32);
			if (modeByte.equalsIgnoreCase(getResources().getString(R.string.two))) {
				VehicleHelper.putPreference(this, "Accessmode", "1");
			}
		}
		if (packetBits.length() == 32 && packetBits.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.seven))) {
			String modeByte = packetBits.substring(24, 32);
			if (modeByte.equalsIgnoreCase(getResources().getString(R.string.one))) {
				VehicleHelper.putPreference(this, "Accessmode", "0");
			}
		}
	}
}
