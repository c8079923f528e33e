package com.zalderio.mahindra.xuv500.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.HomeActivity;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.greendriveapp.BaseActivity;
import com.zalderio.mahindra.xuv500.state.AppState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The Class VehicleHelper. Performs vehicle related functions.
 */
public class VehicleHelper extends BaseActivity {

    /** Frame length. */
    int frameLength = 32;

    /** Address bits. */
    int addressBits = 0;
    
    /** Command bits. */
    int commandBits = 1;
    
    /** Data bits. */
    int dataBits = 1;


    private VehicleDataTask connection;
    private VehicleDataTask.ResponseListener listener;
    private byte[] frame;

    /**
     * Convert byte to hex.
     * 
     * @param value the byte value.
     * 
     * @return hex value.
     */
    public static String toHexByte(byte value) {
        // Masks to 0..255 so negative bytes still format as two lowercase hex digits; for example
        // (byte) -1 gives "ff" and 10 gives "0a".
        return String.format("%02x", (value & 0xFF));
    }

    /**
     * Convert Binary to bytes.
     * 
     * @param binaryValue the binary value.
     * 
     * @return bytes.
     */
    public static byte[] binaryToBytes(String binaryValue) {

        // Empty input yields an empty array, not null.
        byte[] returnBytes = new byte[0];

        if (binaryValue.length() > 0) {

            // Each group of 4 binary digits becomes one byte holding 0..15. The length must be a
            // multiple of 4 or substring throws. For example "00000010" gives {0, 2}.
            String[] nibbleHex = new String[binaryValue.length() / 4];
            for (int i = 0, k = 0; i < binaryValue.length(); i += 4, k++) {
                byte nibble = Byte.parseByte(binaryValue.substring(i, i + 4), 2);
                nibbleHex[k] = toHexByte(nibble);
                // Dropping the leading zero of the two-digit hex text leaves one digit, so the
                // parse below gets back the nibble value itself.
                if (nibbleHex[k].startsWith("0")) {
                    nibbleHex[k] = nibbleHex[k].substring(1, 2);
                }
            }

            byte[] nibbles = new byte[nibbleHex.length];
            for (int i = 0, j = 0; i < nibbleHex.length; i++, j++) {
                nibbles[j] = Byte.parseByte("" + nibbleHex[i], 16);
            }
            returnBytes = nibbles;
        }
        return returnBytes;
    }

    /**
     * Pad binary.
     * 
     * @param decimal the decimal.
     * 
     * @return binary value.
     */
    public static String padBinary(int decimal) {
        // Pads to at least 8 digits; larger values keep all their digits, e.g. 5 gives "00000101"
        // and 300 gives "100101100". Negative ints give 32 digits.
        String binaryValue = Integer.toBinaryString(decimal);
        if (binaryValue.length() < 8) {
            int diff = 8 - binaryValue.length();
            for (int i = 0; i < diff; i++) {
                binaryValue = "0" + binaryValue;
            }
        }
        return binaryValue;
    }

    /**
     * Bytes to binary.
     *
     * @param bytes the bytes.
     * @return the string.
     */
    public static String bytesToBinary(byte[] bytes) {
        String binary = "";
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is expected to hold a nibble 0..15, the reverse of binaryToBytes: {0, 2}
            // gives "00000010". Values above 15 produce more than 4 digits.
            String binString = Integer.toBinaryString(Integer.parseInt(String.valueOf(bytes[i])));
            if (binString.length() < 4) {
                int diff = 4 - binString.length();
                for (int j = 0; j < diff; j++) {
                    binString = "0" + binString;
                }
            }
            binary = binary + binString;
        }
        // The combined digit count must be a multiple of 8 or the substring call throws, so an
        // even number of nibbles is needed.
        String finalStr[] = new String[binary.length() / 8];
        for (int i = 0, k = 0; i < binary.length(); i += 8, k++) {
            finalStr[k] = binary.substring(i, i + 8);
        }
        return binary;
    }


    /**
     * Checks whether a second has passed since the last click.
     */
    public static void throttle() {
        long lastClickTime = 0;
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        } else {
            lastClickTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Open connection.
     * 
     * @param activity the Activity.
     */
    private void openConnection(Activity activity) {
        // Each call builds a new VehicleDataTask on the current connected thread; the earlier task
        // is only dropped from this field. The car's replies go to the screen that opened it.
        listener = (VehicleDataTask.ResponseListener) activity;
        if (connection == null) {
            connection =
                    new VehicleDataTask(BluetoothConnectionManager.connectedThread, listener, activity);

        } else {
            connection =
                    new VehicleDataTask(BluetoothConnectionManager.connectedThread, listener, activity);
        }

    }

    /**
     * Reset the vehicle configuration preference.
     *
     * @param mContext the Context.
     */
    public static  void resetVehicleConfig(Context mContext){
        putPreference(mContext, "vehicleconfiguration", "0");
    }
    /**
     * to put the preference key.
     *
     * @param mContext
     *            the mContext
     * @param key
     *            the key
     * @param value
     *            the value
     */

    public static void putPreference(Context mContext, String key, String value) {

        // Writes always go to the application's default preferences regardless of mContext, the
        // same file getPreference reads. commit() writes synchronously on the calling thread.
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(AppController.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();

    }

    /**
     * Send emergency sms.
     *
     * @param mContext the Context.
     * @param latgps the lat gps.
     * @param lngps the lng gps.
     * @param num1 the num1.
     * @param num2 the num2.
     */
    public static void sendEmergencySms(Context mContext, String latgps,
                                         String lngps, String num1, String num2) {
        String message = "https://maps.google.com/maps?q=loc:" + latgps + ","
                + lngps;
        String longMessage = "", location = "";
        location = getPreference(mContext, "ecallloc", "0");


        AppLogger.log("Location before removing India while sending SMS " + location);
        AppLogger.log("Location after removing India while sending SMS " + location);

        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";
        // Both PendingIntents use request code 0 but differ in action, so they stay distinct; the
        // same pair is reused for every message below.
        PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0,
                new Intent(SENT), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, 0,
                new Intent(DELIVERED), PendingIntent.FLAG_IMMUTABLE);
        String vinNumber = "";
        if(AppController.getPrefString("vinvalues") != null){
            vinNumber = AppController.getPrefString("vinvalues");
        }
         // Only the last 8 characters of the VIN go into the SOS text; shorter VINs are sent
         // whole.
         if (vinNumber != null && vinNumber.trim().length()>8) {
            vinNumber = vinNumber.substring((vinNumber.trim().length() - 8), vinNumber.trim().length());
        }
        SmsManager smsManager = SmsManager.getDefault();

        // Without the "is_gps_exist" flag no coordinates are sent; the care number gets "NA NA" in
        // their place.
        if(AppController.getPrefBoolean("is_gps_exist")) {
            // A "0.0" coordinate counts the same as an empty one, meaning no fix.
            if ("0.0".equals(latgps) || "0.0".equals(lngps) || TextUtils.isEmpty(latgps) || TextUtils.isEmpty(lngps)) {
                longMessage = mContext.getResources().getString(R.string.accidentmessage);
                String smstoSos = "";
                if (location.isEmpty()) {
                    smstoSos = mContext.getResources().getString(R.string.accidentmessage_to_sos) + " " + vinNumber + " NA NA";

                } else if (!location.isEmpty()) {
                    longMessage += "\nLocation: " + location;
                    smstoSos = mContext.getResources().getString(R.string.accidentmessage_to_sos) + " " + vinNumber + " NA " + "Location: " + location;
                    // Texts over 160 characters, one SMS, are cut to 159 and then back to the last
                    // newline with a period added; see truncateAtNewline for the no-newline case.
                    smstoSos = (smstoSos.length() > 160) ? truncateAtNewline(smstoSos.substring(0, 159)) : smstoSos;
                    longMessage = (longMessage.length() > 160) ? truncateAtNewline(longMessage.substring(0, 159)) : longMessage;
                }
                // The customer-care number always gets a message; a contact number of "0" means
                // that slot is unset and is skipped.
                smsManager.sendTextMessage("5550100199", null, smstoSos, sentPI,
                        deliveredPI);
                if (!"0".equals(num1))
                    smsManager.sendTextMessage(num1, null, longMessage, sentPI,
                            deliveredPI);
                if (!"0".equals(num2))
                    smsManager.sendTextMessage(num2, null, longMessage, sentPI,
                            deliveredPI);
            } else {
                longMessage = mContext.getResources().getString(R.string.accidentmessage) + "\n" + message;
                message = mContext.getResources().getString(R.string.accidentmessage_to_sos);

                message += " " + vinNumber + " " + latgps + ","
                        + lngps;
                if (!location.isEmpty()) {
                    longMessage += "\n" + "Location: " + location;
                    message = message + " " + location;
                }
                message = (message.length() > 160) ? truncateAtNewline(message.substring(0, 159)) : message;
                smsManager.sendTextMessage("5550100199", null, message, sentPI,
                        deliveredPI);
                longMessage = (longMessage.length() > 160) ? truncateAtNewline(longMessage.substring(0, 159)) : longMessage;

                if (!"0".equals(num1))
                    smsManager.sendTextMessage(num1, null, longMessage, sentPI,
                            deliveredPI);
                if (!"0".equals(num2))
                    smsManager.sendTextMessage(num2, null, longMessage, sentPI,
                            deliveredPI);
            }
        } else {
            longMessage = mContext.getResources().getString(R.string.accidentmessage);
            message = mContext.getResources().getString(R.string.accidentmessage_to_sos);
            message += " " + vinNumber + " NA NA";
            smsManager.sendTextMessage("5550100199", null, message, sentPI,
                    deliveredPI);
            if (!"0".equals(num1))
                smsManager.sendTextMessage(num1, null, longMessage, sentPI,
                        deliveredPI);
            if (!"0".equals(num2))
                smsManager.sendTextMessage(num2, null, longMessage, sentPI,
                        deliveredPI);
        }
        // The care toast always shows. When num1 is "0" no contact toast follows; when only num2
        // is "0", only num1 is named.
        Toast.makeText(mContext, "SMS sent to Example Motors Customer Care", Toast.LENGTH_SHORT).show();

        if ( !"0".equals(num1) && !"0".equals(num2)) {

            Toast.makeText(mContext, "SMS sent to " + num1 + " and "
                    + num2, Toast.LENGTH_SHORT).show();

        } else if ("0".equals(num1)) {
            return;
        } else
            Toast.makeText(mContext, "SMS sent to " + num1,
                    Toast.LENGTH_SHORT).show();
    }

    /**
     * Disconnect the vehicle.
     *
     * @param connectBtn             the connect button.
     * @param activity               the Activity.
     */
    private void disconnect(Button connectBtn, Activity activity) {

        // connectionState is set to -1 before, and regardless of, the state check.
        BluetoothConnectionManager.connectionState = -1;
        // Only state 3 calls disconnect(); the disconnected message is shown in both branches.
        if (BluetoothConnectionManager.getInstance().getState() == 3) {

            BluetoothConnectionManager.getInstance().disconnect();
            AppLogger.showToast(activity, activity.getString(R.string.disconnestedscorpio));

        } else {

            AppLogger.showToast(activity, activity.getString(R.string.disconnestedscorpio));
            BluetoothConnectionManager.connectionState = -1;
        }
        connectBtn.setBackgroundResource(R.drawable.bluetooth);
        AppState.setReturnHome(true);
        activity.setResult(Activity.RESULT_OK);
        // finish() does not end this method, so AppState.bluetoothConnected is still cleared after it.
        activity.finish();
        AppState.bluetoothConnected = false;
    }


    /**
     * Storing the device information.
     * @param activity the Home Activity.
     */
    public static void storeDeviceInfo(HomeActivity activity) {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String serial = Build.SERIAL;
        // capitalize turns a null Build value into "".
        AppController.setPrefString("device_manufacturer", capitalize(manufacturer));
        AppController.setPrefString("device_model", capitalize(model));
        AppController.setPrefString("device_id", capitalize(serial));

    }

    /**
     * Update vehicle status.
     * 
     * @param vehicleInfo the vehicle info.
     * @param connectBtn the connect btn.
     * @param isOnline the is online.
     */
    private void dispatchStatus(String vehicleInfo, Button connectBtn,  boolean isOnline, Activity activity) {

        // Frames are 32 binary digits in four 8-digit fields. The && order matters: substring(0,
        // 8) runs before the length test, so input under 8 characters throws, while 8 to 31
        // characters fail the length test before substring(24, 32) is reached.
        if (!isOnline && vehicleInfo.substring(0, 8).equalsIgnoreCase(activity.getResources().getString(R.string.two)) && vehicleInfo.length() == frameLength && vehicleInfo.substring(24, 32).equals(activity.getResources().getString(R.string.zero))) {
            markConnected(vehicleInfo, connectBtn, isOnline, activity);
        } else if (isOnline && vehicleInfo.substring(0, 8).equalsIgnoreCase(activity.getResources().getString(R.string.two)) && vehicleInfo.length() == frameLength && vehicleInfo.substring(24, 32).equals(activity.getResources().getString(R.string.two))) {
            markDisconnected(vehicleInfo, connectBtn, isOnline, activity);
        }

    }


    /**
     * Send request frame.
     * 
     * @param frame the Frame.
     * @param applicationContext the application context.
     */
    public static void sendRequest(byte[] frame, Context applicationContext) {

        Log.i("IS data Request: ", Arrays.toString(frame));
        Log.i("Home Activity:::::", "Sending Request:::" + Arrays.toString(frame));
        // While the "Polling" preference is "00000001" no frame is written and the user gets a
        // busy message.
        if("00000001".equalsIgnoreCase(getPreference(applicationContext, "Polling", "0"))){
            AppLogger.showToast(applicationContext,"Infotainment system is busy. Please try after some time.");
        }
        else {
            // Outside state 3 the frame is dropped without notice.
            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                BluetoothConnectionManager.getInstance().write(frame);
            }
        }
    }


    /**
     * Check crc.
     * 
     * @param splitedByteArray the splited byte array.
     * 
     * @return true if the string equal to crc value.
     */
    private boolean checkCrc(String[] splitedByteArray) {
        // matching CRC
        int result = 0;
        // Layout: entry 0 is the first frame field, entry 1 the received CRC, entries 2 onward the
        // remaining fields. At least two entries are needed, and every entry must be binary digits
        // or parseInt throws.
        String currentCRC = splitedByteArray[0];
        String receivedCRC = splitedByteArray[1];

        for (int i = 2; i < splitedByteArray.length; i++) {
            AppLogger.logDebug("Result First Value:::::" + result);
            result += Integer.parseInt(splitedByteArray[i], 2);
            AppLogger.logDebug("Result Value:::::" + result);
        }
        // The CRC is the sum of every field except entry 1, kept to its low 8 bits: fields 1, 2
        // and 3 give "00000110"; a sum of 300 gives "00101100", i.e. 300 - 256 = 44.
        result += Integer.parseInt(currentCRC, 2);

        String binaryValue = padBinary(result);
        AppLogger.logDebug("Received CRC length::::::" + receivedCRC.length());
        if (binaryValue.length() > 8) {
            binaryValue =
                    binaryValue.substring(
                            binaryValue.length() - 8,
                            binaryValue.length());

            AppLogger.logDebug("Received CRC length::::::" + receivedCRC
                    + "Calculated CRC String::" + binaryValue);
        }
        return receivedCRC.equalsIgnoreCase(binaryValue);
    }

    /**
     * Get preference from the shared preference.
     *
     * @param context      the Context.
     * @param key          the key.
     * @param defaultValue the default value.
     * @return String preference value.
     */
    public static String getPreference(Context context, String key,
                                       String defaultValue) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getString(key, defaultValue);
    }


    /**
     * Binary to text.
     * 
     * @param bin the bin.
     * 
     * @return text.
     */
    public static String binaryToText(String bin) {

        // Reads 8-digit groups as character codes and skips zero bytes, so "0100000100000000"
        // gives "A". Length must be a multiple of 8.
        int[] result = new int[bin.length() / 8];
        String textvalue = "";
        for (int i = 0, k = 0; i < bin.length(); i = i + 8, k++) {
            result[k] = BinaryConverter.binaryToDecimal(bin.substring(i, i + 8));
            if (result[k] != 0) {
                textvalue = textvalue + (char) result[k];
            }
        }
        return textvalue;
    }

    /**
     * Share text.
     * 
     * @param context the Context.
     * @param message the message.
     */
    public static void shareText(Context context, String message) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        List<ResolveInfo> resInfo = context.getPackageManager()
                .queryIntentActivities(share, 0);
        // Each target not excluded gets its own ACTION_SEND with the text and an explicit package.
        for (ResolveInfo info : resInfo) {
            Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
            targetedShare.setType("text/plain");
            if (!info.activityInfo.packageName
                    .equals(context.getString(R.string.facebook_package_name))
                    && !info.activityInfo.packageName.equals(context.getString(R.string.twitter_package_name)) &&
                    !info.activityInfo.packageName.equals(context.getString(R.string.google_plus_package_name))) {
                targetedShare.putExtra(Intent.EXTRA_TEXT, message);
                targetedShare.setPackage(info.activityInfo.packageName);
                targetedShareIntents.add(targetedShare);
            }
        }
        // The first target becomes the chooser's main intent and the rest go in
        // EXTRA_INITIAL_INTENTS; with no targets left, remove(0) throws IndexOutOfBoundsException.
        Intent chooserIntent = Intent.createChooser(
                targetedShareIntents.remove(0), "Share Via");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targetedShareIntents
                        .toArray(new Parcelable[] {}));
        context.startActivity(chooserIntent);
    }


    /**
     * Mark connected for Bluetooth connection.
     *
     * @param vehicleInfo              the vehicle Info.
     * @param connectBtn               the connect button.
     * @param isOnline                 the is online.
     */
    private void markConnected(String vehicleInfo, Button connectBtn,  boolean isOnline, Activity activity) {
        // Digits 16..24 carry the connection flag; only a match with the "one" string changes the
        // button.
        String connectionStr = vehicleInfo.substring(16, 24);
        if (connectionStr.equals(activity.getResources().getString(R.string.one))) {
            connectBtn.setBackgroundResource(R.drawable.bluetooth_connected);
            connectBtn.setTag(activity.getResources().getString(
                    R.string.connected));
        }
    }

    /**
     * Checks whether the stored emergency state is off.
     * @param mContext the Context.
     * @return true or false
     */
    public static boolean isEmergencyInactive(Context mContext) {
        // A missing "emergency" key reads as "0", so inactive is the default.
        return "0".equals(getPreference(mContext, "emergency", "0"));
    }

    /**
     * Print Time in the user design format.
     *
     * @param time the time, as HH:mm.
     * @return time in the formatted way.
     */
    public static String formatTime(String time) {
        // Values containing "-" or "NA" are placeholders and pass through unchanged.
        if (!time.contains("-") && !time.contains("NA")) {
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
            SimpleDateFormat sdf3 = new SimpleDateFormat("hh:mm a");
            Date date1 = null;
            try {
                // 24-hour input becomes 12-hour output, e.g. "14:05" gives "02:05 PM", with the
                // AM/PM text from the default locale. SimpleDateFormat is lenient by default, so
                // "25:00" gives "01:00 AM"; text that fails to parse gives "--".
                date1 = sdf2.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date1 != null) {
                time = sdf3.format(date1);
            }
            else
                time = "--";
        }
        return time;
    }


    /**
     * Mark disconnected from bluetooth connection.
     *
     * @param vehicleInfo              the vehicle Info.
     * @param connectBtn               the connect button.
     * @param isOnline                 the is online.
     */
    private void markDisconnected(String vehicleInfo,
                                  Button connectBtn,  boolean isOnline, Activity activity) {
        String connectionStr = vehicleInfo.substring(16, 24);
        // The tag changes whenever the flag matches; disconnect and finish happen only in state 3.
        if (connectionStr.equals(activity.getResources().getString(R.string.one))) {
            connectBtn.setTag(activity.getResources().getString(
                    R.string.no_connection));
            BluetoothConnectionManager.connectionState = -1;
            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                BluetoothConnectionManager.getInstance().disconnect();
                connectBtn.setBackgroundResource(R.drawable.bluetooth);
                AppState.setReturnHome(true);
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    }

    /**
     * Checking the given packageName is installed or not in the device.
     * @param context the Context.
     * @param packageName the Package Name.
     * @return true if installed else false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Truncate the string before its last \n and append a period.
     * @param fullString the Full String.
     * @return truncated String, or the whole string with a period if there is no \n.
     */
    private static String  truncateAtNewline(String fullString) {
        String res = fullString;

        if(fullString.length()>0) {
            // Example: a 159-character cut whose last newline is at index 120 returns those 120
            // characters plus ".", 121 in all. No newline keeps all 159 plus "."; a newline at index
            // 0 returns "".
            int newlineIndex = fullString.lastIndexOf('\n');
            if (newlineIndex != -1)
                res = fullString.substring(0, newlineIndex);

            if (res.length() > 0)
                res += ".";
        }
        return res;
    }

    /**
     * Capitalize the starting character of the string.
     * @param str the String need to be capitalized.
     * @return capitalized String.
     */
    private static String capitalize(String str)
    {
        // Null or empty input gives ""; only the first character changes, e.g. "samsung" gives
        // "Samsung".
        if(str == null || str.length() == 0)
            return "";
        char first = str.charAt(0);
        if(Character.isUpperCase(first))
            return str;
        else
            return Character.toUpperCase(first) + str.substring(1);
    }

    /**
     * user Policy Status
     *
     * @param context the Context.
     * @return true or false.
     */
    public static boolean isUserPolicyAccepted(Context context) {
        // Only an exact "1" counts as accepted; a missing key reads as "0".
        return "1".equals(getPreference(context, "userPolicy", "0"));
    }


    /**
     * Show the dialog for confirming the disconnection.
     */
    public void showConfirmDialog(final String action, final Activity activity){
        final Dialog dialog = new Dialog(activity);
        // requestWindowFeature must be called before setContentView or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the custom layout drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.coustomalertdialog);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        TextView content = (TextView)dialog.findViewById(R.id.alertheader);
        // Any action other than "Disconnect" (case-insensitive) gets the redirect text and, on OK,
        // finishes with RESULT_OK.
        if (action.equalsIgnoreCase("Disconnect")) {
            content.setText(activity.getResources().getString(R.string.disconnect));
        } else{
            content.setText(activity.getResources().getString(R.string.redirect));
        }

        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        Button ok = (Button)dialog.findViewById(R.id.ok);
        Button cancel=(Button)dialog.findViewById(R.id.cancel);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String crc="";
                if (action.equalsIgnoreCase("Disconnect")) {
                    AppState.pendingCommand = 3;
                    // The CRC is the sum of the address, command and data fields, which is what
                    // checkCrc verifies. With 0, 1 and 1 the sum is 2, giving "00000010"; a sum
                    // over 255 would give more than 8 digits here, as nothing trims it.
                    crc = padBinary(Integer.parseInt(padBinary(addressBits), 2)
                            + Integer.parseInt(padBinary(commandBits), 2)
                            + Integer.parseInt(padBinary(dataBits), 2));

                    // The field order address, CRC, command, data matches checkCrc's layout, with
                    // entry 1 as the CRC. The 32 digits become 8 nibble bytes {0,0,0,2,0,1,0,1}.
                    String frameStr = padBinary(addressBits)
                            + crc + padBinary(commandBits)
                            + padBinary(dataBits);
                    frame = binaryToBytes(frameStr);
                    if (frame != null) {
                        sendRequest(frame,activity.getApplicationContext());
                    }
                    openConnection(activity);
                } else{
                    AppState.setReturnHome(true);
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
                // The dialog is dismissed after either branch, including after finish().
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Handle vehicle response.
     *
     * @param splitedByteArray the splited byte array.
     * @param vehicleInfo the vehicle info.
     * @param isOnline the is online.
     * @param connectBtn the connect button.
     * @param activity the Activity.
     */
    public void handleResponse(String[] splitedByteArray, String vehicleInfo, boolean isOnline, Button connectBtn,
                               Activity activity) {

        // This disconnect test runs before, and independently of, the CRC check below.
        if (vehicleInfo.substring(0, 8).equalsIgnoreCase(activity.getResources().getString(R.string.four)) && vehicleInfo.substring(24, 32).equalsIgnoreCase(activity.getResources().getString(R.string.four)) && vehicleInfo.length() == frameLength) {
            disconnect(connectBtn, activity);
        }

        // verify the CRC before updating the status
        boolean crcMatches = checkCrc(splitedByteArray);
        if (crcMatches) {
            dispatchStatus(vehicleInfo, connectBtn,  isOnline, activity);
        }
    }

    /**
     * Feature enabling status
     *
     * @return true or false
     */
    public boolean isFeatureUnavailable(){
        // Only the config "00000000" blocks the feature and shows the toast.
        if("00000000".equalsIgnoreCase(HomeActivity.vehicleConfig) && HomeActivity.vehicleConfig != "0")//Feature notavailabe configuration
        {
            VehicleDataTask.showToast(AppController.getAppContext().getString(R.string.featurenotavailabe));

            return true;
        }
        else
            return false;
    }
}
