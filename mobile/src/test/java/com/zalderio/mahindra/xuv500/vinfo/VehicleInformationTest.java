/*
 * Checks the vehicle information screens against frames sent through CarStandIn and the texts that
 * a watch peer receives. Each test pairs and connects the car in setUp and sends frames through
 * sendFrame, which waits on CarHost.settle. It then reads views, tick drawables, preferences or
 * the watch's messages; awaitWatchText waits for those messages with a deadline. Frames are built
 * with CarStandIn.frame from a type code and data values whose first entry sits at logical byte 3,
 * so data index n is logical byte n + 3. The fuel log tests fill DigitalFuelLogNewEntry through
 * its date picker and fields, then resume the log and read the recomputed rows and totals.
 */
package com.zalderio.mahindra.xuv500.vinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PeerNode;
import com.google.android.gms.wearable.WearableNetwork;
import com.zalderio.mahindra.xuv500.CarHost;
import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.AutoWiperLampStatus;
import com.zalderio.mahindra.xuv500.activities.DigitalFuelLog2;
import com.zalderio.mahindra.xuv500.activities.DigitalFuelLogNewEntry;
import com.zalderio.mahindra.xuv500.activities.FuelLevelStatistics;
import com.zalderio.mahindra.xuv500.activities.HomeActivity;
import com.zalderio.mahindra.xuv500.activities.TirePressure;
import com.zalderio.mahindra.xuv500.activities.VehicleInformation;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.stubs.CarStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Executors;

/**
 * The vehicle information area: the hub's tiles, fuel statistics, tyre pressure, lamp and wiper
 * status and the digital fuel log, driven as a user does with the car stand-in playing the car
 * and a watch peer receiving what the phone sends.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleInformationTest {

    /**
     * These are the paths on which the phone sends to the watch; awaitWatchText waits for a given
     * text on one of them.
     */
    private static final String FUEL_ECONOMY_PATH = "/xuv_500_wear_fuel_economy_data_change";
    private static final String DTE_PATH = "/xuv_500_wear_fuel_distance_to_empty_data_change";
    private static final String TYRE_WARNING_PATH = "/xuv_500_wear_tire_pressure_warning";

    /**
     * setUp replaces the car for each test; frames sent through it reach whichever screens are
     * open.
     */
    private CarStandIn car;
    private PeerNode watch;

    @Before
    public void setUp() {
        // The screens' car reads wait 3 s each on AsyncTask's serial executor; the watch messages
        // (also AsyncTasks) need not queue behind them.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        car = CarHost.pairCar();
        CarHost.connect(RuntimeEnvironment.getApplication());
        // The watch peer is connected before any screen is built, so the messages those screens
        // send have a receiver.
        watch = WearableNetwork.connectPeer(RuntimeEnvironment.getApplication(), "watch-node", "Watch");
    }

    @After
    public void tearDown() {
        CarHost.reset();
        // Both CarHost and WearableNetwork are reset after each test.
        WearableNetwork.reset();
    }

    @Test
    public void tilesOpenTheirScreens() throws Exception {
        // Home's tile opens the hub.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.vehicle_information).performClick();
        Intent hubIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(VehicleInformation.class.getName(), hubIntent.getComponent().getClassName());
        VehicleInformation hub =
                Robolectric.buildActivity(VehicleInformation.class, hubIntent).setup().get();
        // No tyre frame stored yet: no tyre tile.
        assertEquals(View.GONE, hub.findViewById(R.id.tiretronics_button).getVisibility());
        // The lamp tile, unlike the tyre tile, is shown without any stored frame.
        assertEquals(View.VISIBLE, hub.findViewById(R.id.lamp_button).getVisibility());

        // Each tile is checked by tapping it and reading the activity it starts.
        assertOpens(hub, R.id.fuel_statistics, FuelLevelStatistics.class);
        assertOpens(hub, R.id.lamp_button, AutoWiperLampStatus.class);
        assertOpens(hub, R.id.dfl_button, DigitalFuelLog2.class);

        // The car's tyre frame is stored; the hub opened again shows the tyre tile.
        sendFrame(tyreFrame());
        // A new hub is built because the first one was set up before the tyre frame was stored.
        hub = Robolectric.buildActivity(VehicleInformation.class).setup().get();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.tiretronics_button).getVisibility());
        assertOpens(hub, R.id.tiretronics_button, TirePressure.class);

        // Accessory mode hides the tyre and lamp tiles, also when the hub is opened again.
        sendFrame(CarStandIn.frame(0x07, 0x02));
        // The hub that is already open reacts to the accessory-mode frame live and hides both
        // tiles without being reopened.
        assertEquals(View.GONE, hub.findViewById(R.id.tiretronics_button).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.lamp_button).getVisibility());
        // A hub opened after the frame reads the stored mode and hides the same tiles, while the
        // fuel statistics tile stays visible.
        hub = Robolectric.buildActivity(VehicleInformation.class).setup().get();
        assertEquals(View.GONE, hub.findViewById(R.id.tiretronics_button).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.lamp_button).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.fuel_statistics).getVisibility());
    }

    @Test
    public void fuelStatisticsShowsEconomyAndDistanceInTheChosenUnitAndTellsTheWatch() throws Exception {
        ActivityController<FuelLevelStatistics> controller =
                Robolectric.buildActivity(FuelLevelStatistics.class).setup();
        FuelLevelStatistics screen = controller.get();
        TextView economy = screen.findViewById(R.id.fuel_data_level);
        TextView distance = screen.findViewById(R.id.fuel_kms);
        // The screen shows "--" until a fuel frame arrives.
        assertEquals("--", economy.getText().toString());

        // Fuel frame: economy 12.5 (bytes 4 and 6), distance to empty 300 (bytes 8 and 9).
        sendFrame(CarStandIn.frame(0x0A, 0, 12, 0, 5, 0, 0x01, 0x2C));
        // Data index n is logical byte n + 3, so the 12 and the 5 give 12.5, and 0x01 and 0x2C
        // read high byte first give 256 + 44 = 300.
        assertEquals("12.5 Kmpl", economy.getText().toString());
        assertEquals("300 Km", distance.getText().toString());
        // Each figure goes to the watch on its own path, as value and unit joined by '@'.
        awaitWatchText(FUEL_ECONOMY_PATH, "12.5@Kmpl");
        awaitWatchText(DTE_PATH, "300@Km");
        // The watch listener reads which screen is in front from this preference.
        assertEquals("fuel_statistics_activity", AppController.getPrefString("foreground_activity"));

        // The car's unit frame chooses miles.
        sendFrame(CarStandIn.frame(0x21, 0, 1));
        // The unit frame changes only the labels: the figures stay 12.5 and 300 with no
        // conversion.
        assertEquals("12.5 Mpg", economy.getText().toString());
        assertEquals("300 mi", distance.getText().toString());
        awaitWatchText(FUEL_ECONOMY_PATH, "12.5@Mpg");
        awaitWatchText(DTE_PATH, "300@mi");

        // Back from another screen, the figures stay.
        controller.pause().resume();
        assertEquals("12.5 Mpg", economy.getText().toString());
        assertEquals("300 mi", distance.getText().toString());

        // Opened again, the screen shows the stored figures, and the car's unit frame keeps them.
        controller.pause().stop().destroy();
        // The reopened screen starts from the stored figures instead of "--"; the next frame, with
        // unit 0, switches the labels back to kilometres.
        screen = Robolectric.buildActivity(FuelLevelStatistics.class).setup().get();
        sendFrame(CarStandIn.frame(0x21, 0, 0));
        assertEquals("12.5 Kmpl", text(screen, R.id.fuel_data_level));
        assertEquals("300 Km", text(screen, R.id.fuel_kms));
    }

    @Test
    public void tyrePressureShowsEachTyreAndSendsTheRedWarningsToTheWatch() throws Exception {
        TirePressure screen = Robolectric.buildActivity(TirePressure.class).setup().get();
        assertEquals("--", text(screen, R.id.front_left_pressure));

        sendFrame(tyreFrame());
        // Each tyre shows its pressure as whole.fraction and its temperature with a degree sign,
        // in tyreFrame's slot order: pressure, then temperature, for front left, front right, rear
        // left and rear right.
        assertEquals("32.5", text(screen, R.id.front_left_pressure));
        assertEquals("30.1\u00B0C", text(screen, R.id.front_left_temp));
        assertEquals("33.2", text(screen, R.id.front_right_pressure));
        assertEquals("31.3\u00B0C", text(screen, R.id.front_right_temp));
        assertEquals("34.4", text(screen, R.id.rear_left_pressure));
        assertEquals("32.5\u00B0C", text(screen, R.id.rear_left_temp));
        assertEquals("35.6", text(screen, R.id.rear_right_pressure));
        assertEquals("33.7\u00B0C", text(screen, R.id.rear_right_temp));

        // Warning frame: high pressure on the front left tyre, low pressure on the rear left one.
        int[] warnings = new int[61];
        // Only these two values are set; every other warning byte stays zero.
        warnings[5] = 0x01;
        warnings[8] = 0x08;
        sendFrame(CarStandIn.frame(0x0D, warnings));
        // The tick switches to the warning drawable only for the two tyres the frame flagged.
        assertWarning(screen, R.id.front_left_tick, true);
        assertWarning(screen, R.id.rear_left_tick, true);
        assertWarning(screen, R.id.front_right_tick, false);

        // The screen opened again shows the stored readings and sends the red tyres to the watch.
        screen = Robolectric.buildActivity(TirePressure.class).setup().get();
        // The reopened screen shows the stored readings without a new tyre frame.
        assertEquals("34.4", text(screen, R.id.rear_left_pressure));
        // Each red tyre reaches the watch as its own text on the warning path; the rear left tyre
        // is sent under the name back_left_door_open_tire_pressure.
        awaitWatchText(TYRE_WARNING_PATH, "front_left_tire_pressure");
        awaitWatchText(TYRE_WARNING_PATH, "back_left_door_open_tire_pressure");
        // The front right tyre has no warning, so it must not be sent.
        assertFalse(watch.receivedTexts(TYRE_WARNING_PATH).contains("front_right_tire_pressure"));
    }

    @Test
    public void wiperAndLampStatusFollowTheCarsFrame() throws Exception {
        AutoWiperLampStatus screen = Robolectric.buildActivity(AutoWiperLampStatus.class).setup().get();
        assertEquals("--", text(screen, R.id.autowiper_status));

        // Lamp frame: wiper (byte 4), lamp (byte 6), park lamp (byte 8), outside temperature.
        sendFrame(CarStandIn.frame(0x0B, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 25));
        // Data indexes 1, 3 and 5 are logical bytes 4, 6 and 8, so wiper 1, lamp 0 and park lamp 1
        // read ON, OFF, ON.
        assertEquals("ON", text(screen, R.id.autowiper_status));
        assertEquals("OFF", text(screen, R.id.autolamp_status));
        assertEquals("ON", text(screen, R.id.parklamp_status));

        // The second frame swaps the values to 0, 1 and 0, so every status flips.
        sendFrame(CarStandIn.frame(0x0B, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 25));
        assertEquals("OFF", text(screen, R.id.autowiper_status));
        assertEquals("ON", text(screen, R.id.autolamp_status));
        assertEquals("OFF", text(screen, R.id.parklamp_status));
    }

    @Test
    public void fuelLogAddsEditsDeletesAndClearsFills() throws Exception {
        ActivityController<DigitalFuelLog2> logController =
                Robolectric.buildActivity(DigitalFuelLog2.class).setup();
        DigitalFuelLog2 log = logController.get();

        // An entry with an empty field is refused with its message.
        DigitalFuelLogNewEntry entry = openNewEntry(log);
        // All fields are still empty, so saving shows the mandatory-fields toast and keeps the
        // screen open.
        entry.findViewById(R.id.ok).performClick();
        assertEquals("All Fields are Mandatory", ShadowToast.getTextOfLatestToast());
        assertFalse(entry.isFinishing());
        // The refused entry is finished by hand before the next entry screen is opened.
        entry.finish();

        // Two full fills: 40 L at 100 with the odometer at 1000, then 30 L at 100 at 1450. Months
        // are zero-based, so 0 is January.
        addFill(logController, 2020, 0, 5, "40", "100", "1000", false);
        addFill(logController, 2020, 0, 20, "30", "100", "1450", false);
        LinearLayout rows = log.findViewById(R.id.dfl_item_linearlayout);
        assertEquals(2, rows.getChildCount());
        // Newest (highest odometer) first: 450 km on 30 litres.
        assertEquals("1450", rowText(rows, 0, R.id.odometerreading));
        // The fill date is shown as day, short month and two-digit year.
        assertEquals("20Jan20", rowText(rows, 0, R.id.fuelfilleddate));
        // Economy is the distance since the previous full fill over this fill's litres, (1450 −
        // 1000) / 30 = 15.00; the first fill has no earlier fill and shows "-".
        assertEquals("15.00", rowText(rows, 0, R.id.afevalue1));
        assertEquals("-", rowText(rows, 1, R.id.afevalue1));
        // Total cost is 40 × 100 + 30 × 100 = 7000.0, and the cost per km of 15.56 matches 7000 /
        // 450 rounded to two places.
        assertEquals("15.00", text(log, R.id.average_afe));
        assertEquals("7000.0", text(log, R.id.totalcost4fuel));
        assertEquals("15.56", text(log, R.id.costperkm_txtvw));

        // Edit the second fill: 25 litres instead of 30.
        rows.getChildAt(0).performClick();
        // Tapping a row starts the entry screen with the "edit" flag set and the fill's values
        // loaded.
        Intent editIntent = shadowOf(log).getNextStartedActivity();
        assertTrue(editIntent.getBooleanExtra("edit", false));
        entry = Robolectric.buildActivity(DigitalFuelLogNewEntry.class, editIntent).setup().get();
        EditText litres = entry.findViewById(R.id.nooffuelfilled);
        assertEquals("30", litres.getText().toString());
        litres.setText("25");
        entry.findViewById(R.id.ok).performClick();
        assertTrue(entry.isFinishing());
        // The log reloads its rows on resume, so the row container is looked up again afterwards.
        logController.pause().resume();
        rows = log.findViewById(R.id.dfl_item_linearlayout);
        assertEquals(2, rows.getChildCount());
        // After the edit, 450 / 25 = 18.00, and the total drops to 4000 + 2500 = 6500.0.
        assertEquals("18.00", rowText(rows, 0, R.id.afevalue1));
        assertEquals("18.00", text(log, R.id.average_afe));
        assertEquals("6500.0", text(log, R.id.totalcost4fuel));

        // Delete the second fill (long press, confirm).
        rows.getChildAt(0).performLongClick();
        // Confirming deletes the newer fill, which leaves the 1000 km fill and its 40 × 100 =
        // 4000.0 cost.
        confirmLatestDialog();
        assertEquals(1, rows.getChildCount());
        assertEquals("1000", rowText(rows, 0, R.id.odometerreading));
        assertEquals("4000.0", text(log, R.id.totalcost4fuel));

        // Clear all.
        log.findViewById(R.id.clear).performClick();
        confirmLatestDialog();
        assertEquals(0, rows.getChildCount());
        // With no fills left, the table header is hidden but still takes up its space.
        assertEquals(View.INVISIBLE, log.findViewById(R.id.table_header).getVisibility());
    }

    @Test
    public void fuelLogRefusesALowerOdometerAndCountsPartialFillsIntoTheNextFullOne() {
        ActivityController<DigitalFuelLog2> logController =
                Robolectric.buildActivity(DigitalFuelLog2.class).setup();
        addFill(logController, 2020, 0, 5, "40", "100", "1000", false);

        // 900 is below the last odometer reading of 1000, so the entry refuses to save and shows a
        // dialog that names the bound, not a toast.
        DigitalFuelLogNewEntry entry =
                fillEntry(logController.get(), 2020, 0, 8, "30", "100", "900", false);
        assertFalse(entry.isFinishing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.alertheader);
        assertEquals("Please enter Odometer value greater than 1000", message.getText().toString());
        entry.finish();

        // A partial fill of 10 L at 1200 is followed by a full fill of 20 L at 1500.
        addFill(logController, 2020, 0, 10, "10", "100", "1200", true);
        addFill(logController, 2020, 0, 20, "20", "100", "1500", false);
        // 500 km since the last full fill, on the 10 + 20 litres filled since.
        LinearLayout rows = logController.get().findViewById(R.id.dfl_item_linearlayout);
        // The full fill's economy reaches back to the last full fill at 1000 and counts the
        // partial litres, 500 / 30 = 16.67; the partial row itself shows "-".
        assertEquals("16.67", rowText(rows, 0, R.id.afevalue1));
        assertEquals("-", rowText(rows, 1, R.id.afevalue1));
    }

    @Test
    public void fuelLogEntryScreenFollowsTheCarsConnectReply() throws Exception {
        DigitalFuelLog2 log = Robolectric.buildActivity(DigitalFuelLog2.class).setup().get();
        DigitalFuelLogNewEntry entry = openNewEntry(log);

        // The car's connect reply reaches the entry screen opened from the log, and the connection
        // state is read from the view's tag.
        sendFrame(CarStandIn.CONNECTED_REPLY);
        assertEquals("Connected", entry.findViewById(R.id.bluetooth_settings).getTag());
    }

    // --- helpers -------------------------------------------------------------------------------

    /** Tyre frame: eight readings (pressure, temperature per tyre) as 15-bit whole + fraction. */
    private static int[] tyreFrame() {
        // The array is sized to cover the highest index used, 1 + 5 × 7 + 3 = 39.
        int[] data = new int[50];
        // Eight whole and fraction pairs: slot n belongs to tyre n / 2, with even slots for
        // pressure and odd slots for temperature. For example, slot 1 gives 30.1 °C for the front
        // left tyre.
        int[][] readings = {{32, 5}, {30, 1}, {33, 2}, {31, 3}, {34, 4}, {32, 5}, {35, 6}, {33, 7}};
        for (int slot = 0; slot < readings.length; slot++) {
            // Slot n starts at logical byte 4 + 5n; data starts at logical byte 3.
            int at = 1 + 5 * slot;
            // The whole part sits one place into the slot and the fraction three places in; slot 0
            // puts 32 at data[2] and 5 at data[4].
            data[at + 1] = readings[slot][0];
            data[at + 3] = readings[slot][1];
        }
        return CarStandIn.frame(0x0C, data);
    }

    private void sendFrame(int[] frame) throws Exception {
        // The car sends the frame, and CarHost.settle returns before any view is read, so the
        // assertions see the handled frame.
        car.send(frame);
        CarHost.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(LinearLayout rows, int index, int id) {
        return ((TextView) rows.getChildAt(index).findViewById(id)).getText().toString();
    }

    private static void assertWarning(Activity activity, int id, boolean warning) {
        ImageView tick = activity.findViewById(id);
        int expected = warning ? R.drawable.tyretronicswarning : R.drawable.tiretonics_tick;
        // The tick is identified by the resource its drawable was created from, read through the
        // drawable's shadow.
        assertEquals(expected, shadowOf(tick.getDrawable()).getCreatedFromResId());
    }

    private static void assertOpens(Activity from, int tileId, Class<? extends Activity> screen) {
        from.findViewById(tileId).performClick();
        // Idling 400 ms lets a start that the click posts with a short delay run before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("tile opened nothing", started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private void awaitWatchText(String path, String expected) {
        // A single 20-second deadline covers the whole wait, however many other messages arrive
        // first.
        long end = System.currentTimeMillis() + 20000;
        while (!watch.receivedTexts(path).contains(expected)) {
            // Each wait uses the time left, but at least 1 ms, so a deadline that has just passed
            // still gets one last check; a null message means nothing arrived in time.
            MessageEvent next = watch.awaitMessage(path, Math.max(1, end - System.currentTimeMillis()));
            if (next == null) {
                throw new AssertionError("watch did not get " + expected + " on " + path + "; got "
                        + watch.receivedTexts(path));
            }
        }
    }

    private static DigitalFuelLogNewEntry openNewEntry(DigitalFuelLog2 log) {
        log.findViewById(R.id.addfuellog).performClick();
        // This uses the same 400 ms idle as assertOpens before the entry screen's intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent intent = shadowOf(log).getNextStartedActivity();
        assertEquals(DigitalFuelLogNewEntry.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DigitalFuelLogNewEntry.class, intent).setup().get();
    }

    private static void addFill(ActivityController<DigitalFuelLog2> logController, int year, int month,
                                int day, String litres, String price, String odometer, boolean partial) {
        DigitalFuelLogNewEntry entry =
                fillEntry(logController.get(), year, month, day, litres, price, odometer, partial);
        // The latest toast goes into the failure message, so a refused entry shows why it was
        // refused.
        assertTrue("entry refused: " + ShadowToast.getTextOfLatestToast(), entry.isFinishing());
        // Pausing and resuming the log makes it reload and show the new fill.
        logController.pause().resume();
    }

    /** Opens the entry screen from the log, types one fill (date through the picker) and saves. */
    private static DigitalFuelLogNewEntry fillEntry(DigitalFuelLog2 log, int year, int month, int day,
                                                    String litres, String price, String odometer,
                                                    boolean partial) {
        DigitalFuelLogNewEntry entry = openNewEntry(log);
        // The date is set through the picker dialog, whose positive button passes it to the entry
        // screen; idling then runs any update that was posted.
        entry.findViewById(R.id.fuelfilleddate2).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) entry.findViewById(R.id.nooffuelfilled)).setText(litres);
        ((EditText) entry.findViewById(R.id.fuelpriceperltrs)).setText(price);
        ((EditText) entry.findViewById(R.id.currentodometervalue)).setText(odometer);
        ((EditText) entry.findViewById(R.id.nooflitrs_bfrefilling)).setText("5");
        ((CheckBox) entry.findViewById(R.id.partialfill)).setChecked(partial);
        // No outcome is asserted here, so callers can check for a refusal as well as a save.
        entry.findViewById(R.id.ok).performClick();
        return entry;
    }

    private static void confirmLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // OK confirms the action, and idling lets the resulting list update run before callers
        // count rows.
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
