/*
 * Polls the vehicle link on a timer and shows the fields of each reply frame as raw unsigned
 * numbers. Tapping the get-data button replaces pollTimer with a new Timer whose task sends a
 * fixed eight-byte request every 500 ms through sendDataRequest, which writes only while the
 * connection manager reports state 3. The stop button and onDestroy cancel that Timer. Replies
 * arrive through onDataReceived, which moves to the UI thread, turns the bytes into a bit string,
 * checks its length and header, and parses fixed bit ranges into the static TextViews that
 * onCreate binds. Because those views are static and shared, onCreate must run before any reply is
 * parsed, or the first setText throws and the frame is dropped.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Test screen that polls the vehicle link every 500 ms and shows each field of the reply frame as
 * a raw integer in its own TextView.
 */
public class TestActivity extends Activity implements View.OnClickListener, VehicleDataTask.ResponseListener
{
    /**
     * onCreate attaches this activity as the click listener for both buttons, and onClick tells
     * them apart by view id rather than by these references.
     */
    Button   getDataButton;
    Button stopTimerButton;
    String  lastStatus  = "";
    /**
     * onClick and onDestroy both use this field, and each cancels whatever Timer it holds at that
     * moment. A start always cancels the current schedule before replacing it, so at most one
     * polling task is alive. The Timer created here is cancelled on the first start without ever
     * receiving a task.
     */
    Timer pollTimer  = new Timer();
    /**
     * These views are static, so they belong to the class rather than to one screen. Each is null
     * until the first onCreate assigns it, and a reply parsed before that throws inside the try in
     * onDataReceived and is only logged.
     */
    static TextView ignitionStatusText;
    static TextView brakeFluidLevelText;
    static TextView passengerSeatBeltText;
    static TextView driverSeatBeltText;
    static TextView doorStatusText;
    static TextView brakeVacuumPressureText;
    static TextView brakeWearText;
    static TextView highTyrePressureText;
    static TextView highTyreTemperatureText;
    static TextView lowTyrePressureText;
    static TextView tpmsLeakageAlertText;
    static TextView tpmsMalfunctionText;
    static TextView tpmsSignalMissingText;
    static TextView rkeBatteryStatusText;
    static TextView flTyrePressureText;
    static TextView frTyrePressureText;
    static TextView rlTyrePressureText;
    static TextView rrTyrePressureText;
    static TextView batteryVoltText;
    static TextView esclInternalFailText;
    static TextView pkeFobLowBatteryText;
    static TextView pkeWarningKeyoutText;
    static TextView srsIndicatorText;
    static TextView crashStatusText;
    static TextView gearActualText;
    static TextView gearTargetText;
    static TextView atMalfunctionText;
    static TextView tgsLeverText;
    static TextView acSwitchText;
    static TextView dispAutoText;
    static TextView dispBlowerText;
    static TextView reqAcCompressorText;
    static TextView rearAcStatusText;
    static TextView airFilterCloggedText;
    static TextView avgKmplText;
    static TextView distToEmptyText;
    static TextView fuelLevelText;
    static TextView lowFuelIndicatorText;
    static TextView instantKmplText;
    static TextView serviceReminderText;
    static TextView waterInFuelText;
    static TextView odometerText;
    static TextView currentGearText;
    static TextView engineTempText;
    static TextView brakePedalText;
    static TextView engineSpeedText;
    static TextView acCompressorStatusText;
    static TextView accPedalText;
    static TextView clutchStatusText;
    static TextView engineOilPressureText;
    static TextView milIndicatorText;
    static TextView systemLampIndicatorText;
    /**
     * The three VIN data views show plain unsigned numbers of 56, 24 and 56 bits, not decoded
     * characters.
     */
    static TextView vinData0Text;
    static TextView vinData1Text;
    static TextView vinData2Text;
    static TextView vinIndexText;
    static TextView engineOnTimeText;
    static TextView targetGearGsiText;
    static TextView batteryChargeLampText;
    static TextView escStatusText;
    static TextView absStatusText;
    static TextView ebdStatusText;
    static TextView hdcStatusText;
    static TextView hhcStatusText;
    static TextView vehicleSpeedText;
    static TextView itmMalfunctionText;
    /**
     * Sends only while the connection manager reports state 3; in any other state the request is
     * dropped without a retry or a log of the skip.
     */
    private void sendDataRequest(Context context, byte[] data) {
        // The bytes are logged before the state check, so every attempt appears in the log whether
        // or not it is written.
        Log.i("Test Activity:::::", "IS data Request:::"+ Arrays.toString(data));
        // state 3: connected
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            // The write runs on whatever thread calls this method. For polling, that is the
            // Timer's background thread, not the UI thread.
            BluetoothConnectionManager.getInstance().write(data);
        }
    }

    /**
     * The data parameter is final so the posted Runnable can read the same array later, after this
     * method has returned.
     */
    @Override
    public void onDataReceived(final byte[] data) {
        Log.i("Test Activity:::::", "Response");
        // TextViews may only be changed on the UI thread, so all parsing and setText calls are
        // posted there rather than run on the calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Any exception, including a null array, is only logged. A parse failure partway
                // through leaves that field and every later field showing their previous text.
                try {
                    // An empty reply is ignored and all fields keep their last values.
                    if (data.length > 0) {
                        // If this emits eight characters per byte, the length check below matches
                        // a 158-byte reply, and the header check tests only the first byte.
                        String result = VehicleHelper.bytesToBinary(data);
                        // Rejected frames are skipped with no message, so this logged length is
                        // the main clue when replies stop updating the screen.
                        Log.i("Test Activity:::::", "Response Value:"+result.length());
                        // A frame is accepted only if its binary string is exactly 1264 characters
                        // and the first 8 bits are 00111100. Anything else is skipped, so a change
                        // to the frame length needs this check updated too.
                        if(result != null && !("0".equalsIgnoreCase(result))&& result.length()==1264 && result.substring(0,8).equalsIgnoreCase("00111100")) {
                            // Fields start at bit 32, and each value is followed by 8 unread bits
                            // before the next begins. Inserting or widening a field shifts every
                            // offset after it.
                            currentGearText.setText("Current Gear: "+Integer.parseInt(result.substring(32,40),2));
                            // Each 8-bit field is read as an unsigned byte with no scaling or
                            // offset, so the screen shows the raw count. For example, bits 48 to
                            // 55 of 01011010 display as 90.
                            engineTempText.setText("Engine Temp: "+ Integer.parseInt(result.substring(48,56),2));
                            brakePedalText.setText("Brake Pedal: "+Integer.parseInt(result.substring(64,72),2));
                            // This is a 16-bit field read as unsigned, so it ranges from 0 to
                            // 65535. For example, bits 0000000111110100 display as 500.
                            engineSpeedText.setText("Engine Speed: "+Integer.parseInt(result.substring(80,96),2));
                            // This 8-bit field starts at 104 because the 16-bit engine speed ends
                            // at 96 and is followed by the usual 8-bit gap.
                            acCompressorStatusText.setText("STS AC Com: "+Integer.parseInt(result.substring(104,112),2));
                            accPedalText.setText("ACC PED: "+Integer.parseInt(result.substring(120,128),2));
                            clutchStatusText.setText("Clutch Sts: "+Integer.parseInt(result.substring(136,144),2));
                            engineOilPressureText.setText("ENG Oil Pressue: "+Integer.parseInt(result.substring(152,160),2));
                            milIndicatorText.setText("INDC MIL: "+Integer.parseInt(result.substring(168,176),2));
                            systemLampIndicatorText.setText("INDC SYS LAMP: "+Integer.parseInt(result.substring(184,192),2));
                            // These 56 bits are parsed with Long.parseLong because they can exceed
                            // the int range. Integer.parseInt would throw NumberFormatException
                            // above 2147483647 and stop parsing of every later field in the frame.
                            vinData0Text.setText("Vin data 0: "+Long.parseLong(result.substring(200,256),2));
                            // This middle VIN field is 24 bits wide, with a maximum of 16777215,
                            // so it fits in an int.
                            vinData1Text.setText("Vin data 1: "+Integer.parseInt(result.substring(264,288),2));
                            // This is a second 56-bit field parsed as a long, starting after the
                            // 8-bit gap that follows bit 288.
                            vinData2Text.setText("Vin data 2: "+Long.parseLong(result.substring(296,352),2));
                            vinIndexText.setText("Vin index: "+Integer.parseInt(result.substring(360,368),2));
                            // Engine on time is another 16-bit field, running from 376 to 392. The
                            // next field starts at 400.
                            engineOnTimeText.setText("Engine on time: "+Integer.parseInt(result.substring(376,392),2));
                            targetGearGsiText.setText("Target Gear GSI: "+Integer.parseInt(result.substring(400,408),2));
                            batteryChargeLampText.setText("BATT Charge Lamp Indc: "+Integer.parseInt(result.substring(416,424),2));
                            escStatusText.setText("STS ESC: "+Integer.parseInt(result.substring(432,440),2));
                            absStatusText.setText("STS ABS: "+Integer.parseInt(result.substring(448,456),2));
                            ebdStatusText.setText("STS EBD: "+Integer.parseInt(result.substring(464,472),2));
                            hdcStatusText.setText("STS HDC: "+Integer.parseInt(result.substring(480,488),2));
                            hhcStatusText.setText("STS HHC: "+Integer.parseInt(result.substring(496,504),2));
                            // This is a 16-bit field, like engine speed, ending at bit 528; the
                            // next field starts at 536.
                            vehicleSpeedText.setText("Vehicle Speed: "+Integer.parseInt(result.substring(512,528),2));
                            itmMalfunctionText.setText("INDC ITM MALF: "+Integer.parseInt(result.substring(536,544),2));
                            ignitionStatusText.setText("STS IGN:"+Integer.parseInt(result.substring(552,560),2));
                            brakeFluidLevelText.setText("STS BRAKE FLUID: "+Integer.parseInt(result.substring(568,576),2));
                            passengerSeatBeltText.setText("STS SEAT BLT PSGR: "+Integer.parseInt(result.substring(584,592),2));
                            driverSeatBeltText.setText("STS SEAT BLT DRVR: "+Integer.parseInt(result.substring(600,608),2));
                            doorStatusText.setText("STS Door: "+Integer.parseInt(result.substring(616,624),2));
                            brakeVacuumPressureText.setText("Brake Vaccum Pressure: "+Integer.parseInt(result.substring(632,640),2));
                            brakeWearText.setText("STS Brake Wear: "+Integer.parseInt(result.substring(648,656),2));
                            highTyrePressureText.setText("High tyre pressure: "+Integer.parseInt(result.substring(664,672),2));
                            highTyreTemperatureText.setText("High tyre temperature: "+Integer.parseInt(result.substring(680,688),2));
                            lowTyrePressureText.setText("Low tyre pressure: "+Integer.parseInt(result.substring(696,704),2));
                            tpmsLeakageAlertText.setText("TPMS Leakage alert: "+Integer.parseInt(result.substring(712,720),2));
                            tpmsMalfunctionText.setText("TPMS Malfunction: "+Integer.parseInt(result.substring(728,736),2));
                            tpmsSignalMissingText.setText("TPMS signal missing: "+Integer.parseInt(result.substring(744,752),2));
                            rkeBatteryStatusText.setText("STS RKE Batt: "+Integer.parseInt(result.substring(760,768),2));
                            // The four tyre pressures take consecutive 8-bit slots from 776 to 832
                            // in FL, FR, RL, RR order, each followed by its 8-bit gap.
                            flTyrePressureText.setText("FL Tyre Pressure: "+Integer.parseInt(result.substring(776,784),2));
                            frTyrePressureText.setText("FR Tyre Pressure: "+Integer.parseInt(result.substring(792,800),2));
                            rlTyrePressureText.setText("RL Tyre Pressure: "+Integer.parseInt(result.substring(808,816),2));
                            rrTyrePressureText.setText("RR Tyre Pressure: "+Integer.parseInt(result.substring(824,832),2));
                            // The battery voltage field is shown as its raw byte, from 0 to 255,
                            // with no conversion to volts.
                            batteryVoltText.setText("BATT Volt: "+Integer.parseInt(result.substring(840,848),2));
                            esclInternalFailText.setText("ESCL INTRNL FAIL: "+Integer.parseInt(result.substring(856,864),2));
                            pkeFobLowBatteryText.setText("PKE FOB LOW BATT: "+Integer.parseInt(result.substring(872,880),2));
                            pkeWarningKeyoutText.setText("PKE Warning Keyout: "+Integer.parseInt(result.substring(888,896),2));
                            srsIndicatorText.setText("INDC SRS: "+Integer.parseInt(result.substring(904,912),2));
                            crashStatusText.setText("STS CRASH: "+Integer.parseInt(result.substring(920,928),2));
                            gearActualText.setText("GEAR Actual: "+Integer.parseInt(result.substring(936,944),2));
                            gearTargetText.setText("GEAR Target: "+Integer.parseInt(result.substring(952,960),2));
                            atMalfunctionText.setText("INDC AT MALFUNC: "+Integer.parseInt(result.substring(968,976),2));
                            tgsLeverText.setText("TGS LEVER:"+Integer.parseInt(result.substring(984,992),2));
                            acSwitchText.setText("AC Switch: "+Integer.parseInt(result.substring(1000,1008),2));
                            dispAutoText.setText("DISP AUTO: "+Integer.parseInt(result.substring(1016,1024),2));
                            dispBlowerText.setText("DISP BLOWER: "+Integer.parseInt(result.substring(1032,1040),2));
                            reqAcCompressorText.setText("REQ AC COMPR: "+Integer.parseInt(result.substring(1048,1056),2));
                            rearAcStatusText.setText("STS REAR AC: "+Integer.parseInt(result.substring(1064,1072),2));
                            airFilterCloggedText.setText("AIR FILTER CLOG: "+Integer.parseInt(result.substring(1080,1088),2));
                            // The next three fields are 16 bits wide. The other fuel indicators
                            // are 8 bits.
                            avgKmplText.setText("AVG KMPL: "+Integer.parseInt(result.substring(1096,1112),2));
                            // Distance to empty is 16 bits, from 1120 to 1136. Its maximum is
                            // 65535.
                            distToEmptyText.setText("DIST TO EMPTY: "+Integer.parseInt(result.substring(1120,1136),2));
                            fuelLevelText.setText("FUEL LEVEL: "+Integer.parseInt(result.substring(1144,1160),2));
                            lowFuelIndicatorText.setText("INDC LOW FUEL: "+Integer.parseInt(result.substring(1168,1176),2));
                            // Instant KMPL is 16 bits as well, from 1184 to 1200. It sits between
                            // the 8-bit low-fuel and service-reminder fields, so its width differs
                            // from its neighbours.
                            instantKmplText.setText("INSTANT KMPL: "+Integer.parseInt(result.substring(1184,1200),2));
                            serviceReminderText.setText("SERVICE REMINDER: "+Integer.parseInt(result.substring(1208,1216),2));
                            waterInFuelText.setText("STS WATER IN FUEL: "+Integer.parseInt(result.substring(1224,1232),2));
                            // The odometer is the only 24-bit field, with a maximum of 16777215.
                            // It ends at bit 1264, which is exactly the frame length the header
                            // check requires.
                            odometerText.setText("ODOMTR READING: "+Integer.parseInt(result.substring(1240,1264),2));
                        }
                    }
                } catch (Exception e) {
                    // The trace goes only to the log, and the screen shows no error. A frame that
                    // fails partway therefore leaves a mix of new and old values with nothing to
                    // tell them apart.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * This one listener serves both buttons and picks the branch by view id.
     */
    @Override
    public void onClick(View v)
    {
        // A cancelled Timer cannot schedule again, so starting creates a fresh Timer each time.
        if(v.getId() == R.id.get_data)
        {
            // Cancelling first stops the previous schedule. Without it, each extra tap would leave
            // another Timer thread sending requests and multiply the request rate. Calling cancel
            // on a Timer that is already cancelled has no effect.
            pollTimer.cancel();
            pollTimer = new Timer();
            // The first request goes out immediately (delay 0), then one every 500 ms at a fixed
            // rate. The task runs on the Timer's own thread, not the UI thread.
            pollTimer.scheduleAtFixedRate(new TimerTask()
            {
                long startTime = System.currentTimeMillis();
                @Override
                public void run()
                {
                    // The same eight-byte request is sent on every tick, in a newly allocated
                    // array each time. Under fixed-rate scheduling, if the Timer thread falls
                    // behind, missed runs fire back to back to hold the average at one per 500 ms,
                    // so requests can go out in a burst.
                    sendDataRequest(TestActivity.this, new byte[]{0, 3, 4, 0, 0, 1, 3, 12});
                }
            }, 0, 500);
        }else if(v.getId() == R.id.stop_timer){
            // This cancels whichever Timer pollTimer currently holds. Before the first start, that
            // is the initial Timer, which has no tasks.
            pollTimer.cancel();
        }
    }
    /**
     * Cancelling here stops the background thread from sending further requests once the screen is
     * destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // Timer.cancel does not interrupt a run already in progress, so one last request may still
        // be written after this call.
        pollTimer.cancel();
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // All view lookups below depend on the layout set next, so the order setContentView, then
        // findViewById, must be kept.
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, or every lookup returns null.
        setContentView(R.layout.test_layout);
        // The cast assumes get_data is a Button in test_layout. A view of another type there would
        // throw ClassCastException during onCreate.
        getDataButton = (Button) findViewById(R.id.get_data);
        // Passing this routes both buttons to onClick, which starts polling for get_data and stops
        // it for stop_timer.
        getDataButton.setOnClickListener(this);
        stopTimerButton = (Button) findViewById(R.id.stop_timer);
        stopTimerButton.setOnClickListener(this);
        // The static TextView fields are reassigned on every onCreate, so the parser always writes
        // to the views of the most recently created instance.
        currentGearText = (TextView) findViewById(R.id.current_gear);
        // Bindings follow the bit order of the frame, from current gear at bit 32 to the odometer
        // at 1240. Each id must exist in test_layout: a missing one leaves its field null, and its
        // setText in onDataReceived throws and cuts short every later field.
        engineTempText = (TextView) findViewById(R.id.engine_temp);
        brakePedalText = (TextView) findViewById(R.id.brk_pedel);
        engineSpeedText = (TextView) findViewById(R.id.eng_spd);
        acCompressorStatusText = (TextView) findViewById(R.id.STS_AC_COMPRESSOR);
        accPedalText = (TextView) findViewById(R.id.ACC_PED);
        clutchStatusText = (TextView) findViewById(R.id.CLUTCH_STS);
        engineOilPressureText = (TextView) findViewById(R.id.ENG_OIL_PRESSURE);
        milIndicatorText = (TextView) findViewById(R.id.INDC_MIL);
        systemLampIndicatorText = (TextView) findViewById(R.id.INDC_SYS_LAMP);
        vinData0Text = (TextView) findViewById(R.id.VIN_DATA_0);
        vinData1Text = (TextView) findViewById(R.id.VIN_DATA_1);
        vinData2Text = (TextView) findViewById(R.id.VIN_DATA_2);
        vinIndexText = (TextView) findViewById(R.id.VIN_INDEX);
        engineOnTimeText = (TextView) findViewById(R.id.ENG_ON_TIME);
        targetGearGsiText = (TextView) findViewById(R.id.TARGET_GEAR_GSI);
        batteryChargeLampText = (TextView) findViewById(R.id.BATT_CHARGE_LAMP_INDC);
        escStatusText = (TextView) findViewById(R.id.STS_ESC);
        absStatusText = (TextView) findViewById(R.id.STS_ABS);
        ebdStatusText = (TextView) findViewById(R.id.STS_EBD);
        hdcStatusText = (TextView) findViewById(R.id.STS_HDC);
        hhcStatusText = (TextView) findViewById(R.id.STS_HHC);
        // The vehicle speed view is bound to VEHICLE_SPEED_ABS and shows the 16-bit value read
        // from bits 512 to 528.
        vehicleSpeedText = (TextView) findViewById(R.id.VEHICLE_SPEED_ABS);
        itmMalfunctionText = (TextView) findViewById(R.id.INDC_ITM_MALF);
        ignitionStatusText = (TextView) findViewById(R.id.STS_IGN);
        brakeFluidLevelText = (TextView) findViewById(R.id.STS_BRAKE_FLUID_LVL);
        passengerSeatBeltText = (TextView) findViewById(R.id.STS_SEAT_BLT_PSGR);
        driverSeatBeltText = (TextView) findViewById(R.id.STS_SEAT_BLT_DRVR);
        doorStatusText = (TextView) findViewById(R.id.STS_DOOR);
        brakeVacuumPressureText = (TextView) findViewById(R.id.BRAKE_VACCUM_PRESSURE);
        brakeWearText = (TextView) findViewById(R.id.STS_BRAKE_WEAR);
        highTyrePressureText = (TextView) findViewById(R.id.HIGH_TYRE_PRESSURE);
        highTyreTemperatureText = (TextView) findViewById(R.id.HIGH_TYRE_TEMPERATURE);
        lowTyrePressureText = (TextView) findViewById(R.id.LOW_TYRE_PRESSURE);
        tpmsLeakageAlertText = (TextView) findViewById(R.id.TPMS_LEAKAGE_ALERT);
        tpmsMalfunctionText = (TextView) findViewById(R.id.TPMS_MALFUNCTION);
        tpmsSignalMissingText = (TextView) findViewById(R.id.TPMS_SIGNAL_MISSING);
        rkeBatteryStatusText = (TextView) findViewById(R.id.STS_RKE_BATT);
        flTyrePressureText = (TextView) findViewById(R.id.FL_TYRE_PRESSURE);
        frTyrePressureText = (TextView) findViewById(R.id.FR_TYRE_PRESSURE);
        rlTyrePressureText = (TextView) findViewById(R.id.RL_TYRE_PRESSURE);
        rrTyrePressureText = (TextView) findViewById(R.id.RR_TYRE_PRESSURE);
        batteryVoltText = (TextView) findViewById(R.id.BATT_VOLT);
        // The ESCL internal failure view is bound to ESCL_INTRNL_FAILURE and receives the 8-bit
        // field at bits 856 to 864.
        esclInternalFailText = (TextView) findViewById(R.id.ESCL_INTRNL_FAILURE);
        pkeFobLowBatteryText = (TextView) findViewById(R.id.PKE_FOB_LOW_BATT);
        pkeWarningKeyoutText = (TextView) findViewById(R.id.PKE_WARNING_KEYOUT);
        srsIndicatorText = (TextView) findViewById(R.id.INDC_SRS);
        crashStatusText = (TextView) findViewById(R.id.STS_CRASH);
        gearActualText = (TextView) findViewById(R.id.GEAR_ACTUAL);
        gearTargetText = (TextView) findViewById(R.id.GEAR_TARGET);
        atMalfunctionText = (TextView) findViewById(R.id.INDC_AT_MALFUNC);
        tgsLeverText = (TextView) findViewById(R.id.TGS_LEVER);
        acSwitchText = (TextView) findViewById(R.id.AC_SWITCH);
        dispAutoText = (TextView) findViewById(R.id.DISP_AUTO);
        dispBlowerText = (TextView) findViewById(R.id.DISP_BLOWER);
        reqAcCompressorText = (TextView) findViewById(R.id.REQ_AC_COMPR);
        rearAcStatusText = (TextView) findViewById(R.id.STS_REAR_AC);
        airFilterCloggedText = (TextView) findViewById(R.id.AIR_FILTER_CLOG);
        avgKmplText = (TextView) findViewById(R.id.AVG_KMPL);
        distToEmptyText = (TextView) findViewById(R.id.DIST_TO_EMPTY);
        fuelLevelText = (TextView) findViewById(R.id.FUEL_LEVEL);
        lowFuelIndicatorText = (TextView) findViewById(R.id.INDC_LOW_FUEL);
        instantKmplText = (TextView) findViewById(R.id.INSTANT_KMPL);
        serviceReminderText = (TextView) findViewById(R.id.SERVICE_REMINDER);
        waterInFuelText = (TextView) findViewById(R.id.STS_WATER_IN_FUEL);
        // Reply parsing is posted to the UI thread, which is also where onCreate runs, so a frame
        // can never be parsed halfway through these bindings.
        odometerText = (TextView) findViewById(R.id.ODOMTR_READING);
    }
}
