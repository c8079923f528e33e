package com.zalderio.mahindra.xuv500.location;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.PermissionHelper;

/**
 * Service that is also its own LocationListener. Its location callbacks are empty, so the fields
 * only change when getLocation or the getters run.
 */
public class LocationTracker extends Service implements
		LocationListener {

	private final Context context;
	private PermissionHelper permissions;

	// Flag for GPS status
	boolean gpsEnabled = false;

	// Flag for network status
	boolean networkEnabled = false;

	// Flag for whether any location provider is enabled
	boolean locationAvailable = false;

	double latitude; // Latitude
	double longitude; // Longitude

	Location lastLocation;

	// Declaring a Location Manager
	protected LocationManager locationManager;

	public LocationTracker(Context context) {
		this.context = context;
		permissions = new PermissionHelper();
		getLocation();
	}

	/**
	 * Needs both coarse and fine location permission. Without them a message is shown and the
	 * previous lastLocation is returned, which is null on the first call. Any exception is logged
	 * and swallowed, so callers must handle null.
	 */
	public Location getLocation() {
		try {
			if (permissions.hasPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
					&& permissions.hasPermission(context,
							android.Manifest.permission.ACCESS_FINE_LOCATION)) {

				locationManager = (LocationManager) context
						.getSystemService(LOCATION_SERVICE);

				// Getting GPS status
				gpsEnabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);

				// Getting network status
				networkEnabled = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				// With both providers off the dialog is shown and locationAvailable keeps its old
				// value, which is false on a first call.
				if (!gpsEnabled && !networkEnabled) {
					showSettingsAlert();

				} else {
					this.locationAvailable = true;

					// First get location from Network Provider
					if (networkEnabled) {
						// Updates are asked at most every 6000000 ms (100 minutes) and only after
						// moving 10 m. They are removed once a fix is known.
						locationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, 6000000,
								10, this);
						Log.d("Network", "Network");
						if (locationManager != null) {
							lastLocation = locationManager
									.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if (lastLocation != null) {
								latitude = lastLocation.getLatitude();
								longitude = lastLocation.getLongitude();
							}
						}
					}

					// if GPS Enabled get lat/long using GPS Services
					if (gpsEnabled) {
						// GPS is only asked when the network provider gave no cached fix, so a
						// network fix wins when both exist.
						if (lastLocation == null) {
							locationManager.requestLocationUpdates(
									LocationManager.GPS_PROVIDER, 6000000,
									10, this);
							Log.d("GPS Enabled", "GPS Enabled");
							if (locationManager != null) {
								lastLocation = locationManager
										.getLastKnownLocation(LocationManager.GPS_PROVIDER);
								if (lastLocation != null) {
									latitude = lastLocation.getLatitude();
									longitude = lastLocation.getLongitude();
								}
							}
						}
					}
					if (lastLocation != null) {
						locationManager.removeUpdates(this);
					}
				}

			}else {
				AppLogger.showToast(context,context.getString(R.string.msg_enable_location_permission));
			}
		} catch (Exception e) {
			AppLogger.logException(e);
		}

		return lastLocation;
	}

	/**
	 * Function to get latitude
	 * */
	public double getLatitude() {
		// Without a fix the last stored value is returned, or 0.0 if none was ever read.
		if (lastLocation != null) {
			latitude = lastLocation.getLatitude();
		}

		// return latitude
		return latitude;
	}

	/**
	 * Function to get longitude
	 * */
	public double getLongitude() {
		if (lastLocation != null) {
			longitude = lastLocation.getLongitude();
		}

		// return longitude
		return longitude;
	}

	/**
	 * Function to check GPS/wifi enabled
	 * 
	 * @return boolean
	 * */
	public boolean canGetLocation() {
		// True once either provider was enabled, even if no fix was found, in which case latitude
		// and longitude stay 0.0.
		return this.locationAvailable;
	}

	/**
	 * Function to show settings alert dialog On pressing Settings button will
	 * lauch Settings Options
	 * */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		// Setting Dialog Title
		alertDialog.setTitle(context.getResources().getString(R.string.gps_settings_alert));

		// Setting Dialog Message
		alertDialog
				.setMessage(context.getResources().getString(R.string.enable_gps));

		// On pressing Settings button
		alertDialog.setPositiveButton(context.getResources().getString(R.string.gps_settings),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						context.startActivity(intent);
					}
				});

		// on pressing cancel button
		alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		// The first fix refreshes the provider's cached location, so updates stop here.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}
