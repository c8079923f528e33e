/*
 * Decodes a binary-string vehicle frame into warnings. A 512-character frame is sliced into door,
 * tyre pressure, tyre temperature and service-due fields, which are saved to shared preferences; a
 * frame of any other length is read as a speed frame. parseVehicleData keeps the decoded values in
 * instance fields. Only when warningSetting is 0 does it compare each value with the last one held
 * in AppState; on a change it adds a message to the static alertMessages list and calls
 * showWarning, which opens WarningDialog and may vibrate. The static alertAdapter is rebuilt over
 * that list at the end of each parse.
 */
package com.zalderio.mahindra.xuv500.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.ArrayAdapter;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.state.AppState;

import java.util.ArrayList;

/**
 * Vehicle warning handler functions.
 */
public class VehicleWarningHandler {


    /** The service due value. */
    protected int serviceDueValue;
    /** The low tyre pressure value. */
    protected int lowTyrePressureValue;
    /** The high tyre pressure value. */
    protected int highTyrePressureValue;
    /** The alert messages. */

    public static ArrayList<String> alertMessages;
    
    /** The alert adapter. */
    public static ArrayAdapter<String> alertAdapter;
    
    /** The high tyre temp value. */
    protected int highTyreTempValue;

    /**
     * The door offset start, door start, tyre start Warning parse variable.
     */
    static int doorStart = 32, doorEnd = 48, doorOffsetStart = 8, doorOffsetEnd = 16, tyreStart = 56, tyreEnd = 72;

    /** The over speed count. */
    protected int overSpeedCount;
    
    /** The speed bits. */
    protected String speedBits;
    
    /** The alert type. */
    protected String alertType;
    
    /** The speed. */
    protected int speed;
    
    /** The over speed limitText. */
    protected String overSpeedLimitText;
    
    /** The over speed limit. */
    protected int overSpeedLimit;
    
    /** The  tyre status Segment. */
    protected String  tyreStatusSegment;
    
    /** The  temp Segment. */
    protected String tempSegment;
    
    /** The low tyre pressure. */
    protected String lowTyrePressure;
    
    /** The Service Due. */
    protected String serviceDue;
    
    /** The high tyre pressure. */
    protected String  highTyrePressure;
    
    /** The high tyre temperature. */
    protected String  highTyreTemp;
    
    /** The doorOpen. */
    protected String doorOpen;
    
    /** The warning state. */
    protected String warningState;
    
    /** The Warning switch value. */
    protected int warningSetting;
    
    /** The Application Settings value. */
    protected String  doorStatus, tyreTempStatus,  tyrePressureStatus, serviceStatus, brakePadStatus;
    
    /** The  door open Count. */
    protected int doorOpenCount;
    
    /** The door and tyre segments. */
    protected String doorSegment, tyreSegment;


    /**
     * Show warning dialog.
     * 
     * @param context the Context.
     */
    public void showWarning(Context context) {
        String selected = "";

        Vibrator vibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        selected = VehicleHelper.getPreference(context, "selected", "0");
        // warningSetting comes from the "setting" preference, which is read only when a
        // 512-character frame is parsed. Its default there is 1, so nothing is shown until that
        // preference is "0".
        if(warningSetting == 0) {
            warningState = "";
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity Context such as
            // the Application context. SINGLE_TOP and REORDER_TO_FRONT bring an existing
            // WarningDialog forward instead of stacking another copy for each alert in the same
            // frame.
            Intent dialog = new Intent(context, WarningDialog.class);
            dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            context.startActivity(dialog);
            // Vibrates for 700 ms only while the "selected" preference is "0", which is also its
            // default. The repeated warningSetting test always holds inside this block.
            if ("0".equals(selected) && warningSetting == 0)
                vibrator.vibrate(700);
        }
    }
    
    /**
     * Parse vehicle data.
     * 
     * @param result  the vehicle string value.
     * @param context the Context.
     */
    public void parseVehicleData(String result, Context context) {

        // alertMessages and alertAdapter are static and shared by all instances. The list is kept
        // until WarningDialog has shown and cleared it, so a second parse of the same frame (the
        // central path, then the open screen) cannot empty it before the pop-up reads it.
        if (alertMessages == null) alertMessages = new ArrayList<String>();
        // Offsets are character positions in the bit string. The door count is characters 40 to 47
        // (32 plus 8 to 32 plus 16). High tyre pressure is 67 to 71, low tyre pressure 91 to 95,
        // tyre temperature 115 to 119 and service due 440 to 447.
        if(result.length() == 512 ) {
            doorSegment = result.substring(doorStart, doorEnd);
            doorOpen = doorSegment.substring(doorOffsetStart, doorOffsetEnd);
            VehicleHelper.putPreference(context, "warningdoor", doorOpen);
            tyreSegment = result.substring(tyreStart, tyreEnd);
            highTyrePressure = tyreSegment.substring(11, 16);

            tyreStatusSegment = result.substring(80, 96);
            lowTyrePressure = tyreStatusSegment.substring(11, 16);

            tempSegment = result.substring(104, 120);
            serviceDue = result.substring(440, 448);
            highTyreTemp = tempSegment.substring(11, 16);
            // Any Context will do here: the central path passes the Application context.
            VehicleHelper.putPreference(context, "ServiceDue", serviceDue);
            VehicleHelper.putPreference(context, "HighTyreTemp", highTyreTemp);
            VehicleHelper.putPreference(context, "dooropen", doorOpen);
            VehicleHelper.putPreference(context, "hightyrepress", highTyrePressure);
            VehicleHelper.putPreference(context, "lowtyrepress", lowTyrePressure);


            doorStatus = VehicleHelper.getPreference(context,"doorstatus", "true" );
            tyreTempStatus = VehicleHelper.getPreference(context,"tiretempstatus", "true" );
            tyrePressureStatus = VehicleHelper.getPreference(context,"tpressstatus", "true" );
            serviceStatus = VehicleHelper.getPreference(context,"servicestatus", "true");
            brakePadStatus = VehicleHelper.getPreference(context, "brakepadstatus", "false");


            // These fields are parsed as base-10 numbers, not binary. For example, "00000011"
            // gives 11, and "00010" gives 10. The code only tests them for being at least 1, so
            // any 1 bit counts as set. A field holding a character other than a digit throws
            // NumberFormatException.
            doorOpenCount = Integer.parseInt(doorOpen);
            serviceDueValue = Integer.parseInt(serviceDue);
            lowTyrePressureValue = Integer.parseInt(lowTyrePressure);
            highTyrePressureValue = Integer.parseInt(highTyrePressure);
            highTyreTempValue = Integer.parseInt(highTyreTemp);


            // Speed frames skip this read, so they reuse the setting from the last full frame. On
            // a new instance it stays at the int default of 0.
            warningSetting = (Integer.parseInt(VehicleHelper.getPreference(context, "setting", "1")));
        }
        else{
            // Any length other than 512 is taken as a speed frame and must be at least 48
            // characters long. Characters 32 to 47 are read as binary; for example,
            // "0000000001010000" is 80.
            alertType = "Over";
            speedBits = result.substring(32, 48);
            speed = Integer.parseInt(speedBits, 2);

            VehicleHelper.putPreference(context, "OverSpeedint", String.valueOf(speed));
            // The limit defaults to 60. A stored value that is not a number throws
            // NumberFormatException.
            overSpeedLimitText = VehicleHelper.getPreference(context,"OverSpeed", "60" );
            overSpeedLimit = Integer.parseInt(overSpeedLimitText);


        }
        if (warningSetting == 0) {
            if(result.length() == 512 ) {
                // Each check alerts only when the value differs from the one last alerted and
                // stored in AppState. When the condition is off, the else branch resets the stored
                // value to "0", so the same value alerts again once it comes back. The reset also
                // happens when the user has turned the status preference off.
                if (serviceDueValue >=1 &&  "true".equalsIgnoreCase(serviceStatus)) {
                    if (!AppState.lastServiceDue.equalsIgnoreCase(serviceDue)) {
                        alertMessages.add("Service Due");
                        warningState = "warning";
                        showWarning(context);
                        AppState.lastServiceDue = serviceDue;
                    }
                }
                else
                {
                    AppState.lastServiceDue = "0";
                }

                // Besides the pop-up, a new door-open value sends a message with the same path to
                // a paired wearable.
                if (doorOpenCount >= 1 && "true".equalsIgnoreCase(doorStatus)) {
                    if (!AppState.lastDoorOpen.equalsIgnoreCase(doorOpen)) {
                        // notify the wearable
                        AppController.getAppInstance().sendPayloadToWear("/xuv_500_wear_door_open_warning_notification", "/xuv_500_wear_door_open_warning_notification".getBytes());

                        alertMessages.add("Door(s) Open");
                        warningState = "warning";
                        showWarning(context);
                        AppState.lastDoorOpen = doorOpen;
                    }
                }
                else
                {
                    AppState.lastDoorOpen = "0";
                }
                // Low and high tyre pressure both depend on the single "tpressstatus" switch.
                if (lowTyrePressureValue >= 1 && "true".equalsIgnoreCase(tyrePressureStatus)) {
                    if (!AppState.lastLowTyrePressure.equalsIgnoreCase(lowTyrePressure)) {
                        // notify the wearable
                        AppController.getAppInstance().sendPayloadToWear("/xuv_500_wear_tire_pressure_warning_notification", "/xuv_500_wear_tire_pressure_warning_notification".getBytes());
                        alertMessages.add("Low Tyre Pressure");
                        warningState = "warning";
                        showWarning(context);
                        AppState.lastLowTyrePressure =  lowTyrePressure;
                    }
                }
                else
                {
                    AppState.lastLowTyrePressure =  "0";
                }
                if (highTyrePressureValue >= 1 && "true".equalsIgnoreCase(tyrePressureStatus)) {
                    if (!AppState.lastHighTyrePressure.equalsIgnoreCase(highTyrePressure)) {
                        alertMessages.add("High Tyre Pressure");
                        warningState = "warning";
                        showWarning(context);
                        AppState.lastHighTyrePressure = highTyrePressure;
                    }

                }
                else
                {
                    AppState.lastHighTyrePressure =  "0";
                }
                if (highTyreTempValue >= 1 && "true".equalsIgnoreCase(tyreTempStatus)) {
                    if (!AppState.lastHighTyreTemp.equalsIgnoreCase(highTyreTemp)) {
                        alertMessages.add("High Tyre Temperature");
                        warningState = "warning";
                        showWarning(context);
                        AppState.lastHighTyreTemp = highTyreTemp;

                    }

                }
                else
                {
                    AppState.lastHighTyreTemp =  "0";
                }

            }
            else
            {
                // Over-speed needs brakePadStatus to be "true". That value is read only from full
                // frames, and its default is "false". On an instance that has never parsed a full
                // frame it is null, so no over-speed alert is raised.
                if (speed >= overSpeedLimit && alertType == "Over" && "true".equalsIgnoreCase(brakePadStatus)) {
                    // overSpeedCount counts qualifying frames and is not reset when the speed
                    // drops, so the frames need not be consecutive. Trace: starting from 0, frames
                    // 1 to 30 each add one; the 31st qualifying frame finds 30, raises the alert
                    // and resets the count to 0.
                    if (speed >= overSpeedLimit && overSpeedCount == 30) {
                        overSpeedCount = 0;
                        alertMessages.add("Over Speed");
                        warningState = "warning";
                        showWarning(context);

                    } else {
                        overSpeedCount += 1;
                    }
                }
            }
        }
        // A new adapter is built on each call, but all of them wrap the same shared alertMessages
        // list. Code that holds alertAdapter therefore sees the messages added so far.
        alertAdapter = new ArrayAdapter<String>(context,
                R.layout.coustomalert, R.id.text1, alertMessages);
    }
}
