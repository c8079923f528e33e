package com.zalderio.mahindra.xuv500.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks and requests. The request codes follow the app's convention: 240 call,
 * 241 SMS, 242 storage, 243 location, 246 camera; the answer arrives in the calling Activity's
 * onRequestPermissionsResult under the same code.
 */
public class PermissionHelper {

    /**
     * Tells whether the permission is granted.
     *
     * @param context    any context of the app
     * @param permission a Manifest.permission name
     * @return true when granted
     */
    public boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permissions that belong to the request code: 243 the location permissions,
     * 240 call, 241 SMS, 246 camera, any other code the storage permissions.
     *
     * @param activity    the asking screen
     * @param requestCode the app's request code
     */
    public void requestPermission(Activity activity, int requestCode) {
        switch (requestCode) {
            case 240:
                requestCallPermission(activity, requestCode);
                break;
            case 241:
                requestSmsPermission(activity, requestCode);
                break;
            case 243:
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
                break;
            case 246:
                requestCameraPermission(activity, requestCode);
                break;
            default:
                requestStoragePermission(activity, requestCode);
                break;
        }
    }

    /**
     * Asks for reading and writing external storage.
     *
     * @param activity    the asking screen
     * @param requestCode the code echoed to onRequestPermissionsResult
     */
    public void requestStoragePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Asks for the camera.
     *
     * @param activity    the asking screen
     * @param requestCode the code echoed to onRequestPermissionsResult
     */
    public void requestCameraPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    /**
     * Asks for placing phone calls.
     *
     * @param activity    the asking screen
     * @param requestCode the code echoed to onRequestPermissionsResult
     */
    public void requestCallPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, requestCode);
    }

    /**
     * Asks for sending SMS and reading the phone state, which the emergency SMS needs.
     *
     * @param activity    the asking screen
     * @param requestCode the code echoed to onRequestPermissionsResult
     */
    public void requestSmsPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE}, requestCode);
    }
}
