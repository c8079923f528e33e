package com.zalderio.mahindra.xuv500.greendriveapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zalderio.mahindra.xuv500.greendreiveutils.DeviceUtils;

/**
 * Plain Activity base of the green-drive screens (and of VehicleHelper) with the checks they
 * share: network, location, a running service and Google Play services.
 */
public class BaseActivity extends Activity {

    /** Width in pixels available to this screen's dialogs (the screen width), set in onCreate. */
    protected int dialogWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogWidth = getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * @param context any context
     * @return whether a network connection is up
     */
    public boolean isNetworkAvailable(Context context) {
        return DeviceUtils.isNetworkConnected(context);
    }

    /**
     * @param context any context
     * @return whether the GPS or the network location provider is switched on
     */
    public boolean isLocationEnabled(Context context) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * @param context   any context
     * @param className the full class name of the service
     * @return whether that service of this app is running
     */
    public boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param activity the asking screen
     * @return whether Google Play services are installed and usable on this device
     */
    public boolean checkPlayServices(Activity activity) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
                == ConnectionResult.SUCCESS;
    }
}
