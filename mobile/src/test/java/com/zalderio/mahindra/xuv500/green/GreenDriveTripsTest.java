package com.zalderio.mahindra.xuv500.green;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.wearable.PeerNode;
import com.google.android.gms.wearable.WearableNetwork;
import com.zalderio.mahindra.xuv500.CarHost;
import com.zalderio.mahindra.xuv500.PhoneHost;
import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.Settings;
import com.zalderio.mahindra.xuv500.database.DbHelper;
import com.zalderio.mahindra.xuv500.greendriveactivities.GreenHomeActivity;
import com.zalderio.mahindra.xuv500.greendriveactivities.HistoryActivity;
import com.zalderio.mahindra.xuv500.greendriveactivities.SettingsActivity;
import com.zalderio.mahindra.xuv500.greendriveactivities.SummaryActivity;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.greendriveview.CacheImageView;
import com.zalderio.mahindra.xuv500.stubs.CarStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Green drive trips: the car's trip frames on the eco home, the summary and history
 * screens, the settings, and a new vehicle id from the car.
 */
@RunWith(RobolectricTestRunner.class)
public class GreenDriveTripsTest {

    /**
     * Sent as the car's vehicle id in the first and last tests; the first test expects it copied
     * onto the stored summary row.
     */
    private static final String VIN = "MA1TESTVIN0000001";

    private Application app;

    @Before
    public void setUp() {
        // GreenCar.setUp runs before every test and GreenCar.tearDown after it, so each test
        // starts from what setUp builds.
        GreenCar.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        GreenCar.tearDown();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the drawable resource the ImageView's image was created from, read through its
     * Robolectric shadow; the tests use it for the leaves and for the settings check mark.
     */
    private static int leaf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The SVG frame a gauge shows: the resource its drawable was cached under. */
    private static int gaugeFrame(Activity activity, int id) throws Exception {
        // The gauge's cache is private, so reflection opens the drawableCache field. A snapshot
        // copy is searched so that lookups do not count as cache accesses.
        CacheImageView gauge = activity.findViewById(id);
        Field cache = CacheImageView.class.getDeclaredField("drawableCache");
        cache.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Integer, Drawable> frames = ((LruCache<Integer, Drawable>) cache.get(gauge)).snapshot();
        for (Map.Entry<Integer, Drawable> frame : frames.entrySet()) {
            // Compares by identity: the shown drawable is the very object cached under its
            // resource key.
            if (frame.getValue() == gauge.getDrawable()) {
                return frame.getKey();
            }
        }
        // No cached entry matches the shown drawable, so the assertion that follows fails on 0.
        return 0;
    }

    private static int[] gaugeFrames(Activity activity) throws Exception {
        // The order overspeed, gear, acceleration, idling must match the order of the expected
        // arrays in the first test.
        return new int[] {gaugeFrame(activity, R.id.overspeed), gaugeFrame(activity, R.id.gearselection),
                gaugeFrame(activity, R.id.accelaration), gaugeFrame(activity, R.id.vehicleidling)};
    }

    /** A finished trip as the receiver stores it at the trip's end. */
    private static ContentValues trip(String id, int score, float distance, String from, String to) {
        // Every stored trip gets the same times, top speed 95, average speed 40 and economy 15.5;
        // only id, score, distance and places vary.
        ContentValues trip = new ContentValues();
        trip.put("trip_id", id);
        trip.put("trip_score", score);
        trip.put("distance_covered", distance);
        trip.put("start_time", "08:30");
        trip.put("end_time", "09:15");
        trip.put("max_speed", 95);
        trip.put("avg_speed", 40);
        trip.put("fuel_economy", 15.5f);
        trip.put("source_location", from);
        trip.put("destination_location", to);
        // Marked as not the current trip, so the row stands as a finished one.
        trip.put("current_trip", "no");
        return trip;
    }

    private static void storeFinishedTrips() {
        DbHelper db = DbHelper.getInstance();
        // Two finished trips, scores 61 and 88, are inserted in this order; the summary arrows and
        // the history list are checked against that order.
        for (ContentValues trip : new ContentValues[] {trip("01-01DEC2026", 61, 10.5f, "Pune", "Mumbai"),
                trip("02-02DEC2026", 88, 22.0f, "Mumbai", "Nashik")}) {
            // Each trip goes into both the summary table and the history table, so every screen
            // and the clearing test see the same two rows.
            db.insertSummary(trip);
            db.insertHistoryAlone(trip);
        }
    }

    @Test
    public void tripFramesBecomeCurrentTripThenSummaryAndHistoryRows() throws Exception {
        CarStandIn car = GreenCar.connectWithService();
        // The service must already run in the foreground with a notification before the eco home
        // is opened.
        assertNotNull(shadowOf(GreenCar.service).getLastForegroundNotification());
        GreenCar.home.findViewById(R.id.green_drive).performClick();
        // Clicking the home tile only starts an activity; PhoneHost.follow builds the activity
        // that was started so its views can be read.
        GreenHomeActivity home = (GreenHomeActivity) PhoneHost.follow(GreenCar.home);

        // The vehicle id, the trip header and the driver frame arrive first, then 100 ms of idling
        // lets the receiver update the screen.
        car.send(GreenCar.vin(VIN));
        car.send(GreenCar.header(73, 150, 40, 60, 20, 50, "Pune"));
        car.send(GreenCar.header2("Ravi"));
        GreenCar.idle(100);

        // The trip id is expected as "05-" followed by the start_date preference that the header
        // frame sets.
        String tripId = "05-" + AppController.getPrefString("start_date");
        assertEquals(tripId, text(home, R.id.txtTripId));
        assertEquals("73", text(home, R.id.txtScore));
        // Score 73 lights the third leaf but leaves the fourth grey; the next frame, with 84, must
        // turn the fourth green.
        assertEquals(R.drawable.leaf_green, leaf(home, R.id.leafthree));
        assertEquals(R.drawable.leaf_grey, leaf(home, R.id.leaffour));
        // The header's 150 is shown as 15.0, so the test expects the economy value in tenths;
        // likewise 162 becomes 16.2 below.
        assertEquals("15.0", text(home, R.id.txtFuelEconomy));
        // Each gauge its own value (overspeeding 20, gear 60, acceleration 40, idling 50), from
        // the trip broadcast and again from the stored current trip when the eco home opens.
        int[] gauges = {R.raw.img_overspeed_2, R.raw.img_gearselection_6, R.raw.img_accelerator_4, R.raw.img_braking_5};
        assertArrayEquals(gauges, gaugeFrames(home));
        // A fresh eco home, built with no broadcast, must show the same four frames.
        assertArrayEquals(gauges, gaugeFrames(Robolectric.buildActivity(GreenHomeActivity.class).setup().get()));

        car.send(GreenCar.data(84, 162, 180, "Lonavala"));
        // The running-data frame is checked only after 2.1 s of simulated time has passed.
        GreenCar.idle(2100);
        assertEquals("84", text(home, R.id.txtScore));
        assertEquals(R.drawable.leaf_green, leaf(home, R.id.leaffour));
        assertEquals("16.2", text(home, R.id.txtFuelEconomy));

        // The summary frame carries score 86 and distance 250; the history frame carries the
        // destination. Both are merged into one stored trip.
        car.send(GreenCar.summary(86, 250, "Pune"));
        car.send(GreenCar.history("Mumbai"));
        GreenCar.idle(100);

        DbHelper db = DbHelper.getInstance();
        // One trip in, one summary row out: the two frames must not create separate rows.
        assertEquals(1, db.getSummaryCount());
        ContentValues summary = db.getSummaryTrips()[0];
        assertEquals(tripId, summary.getAsString("trip_id"));
        assertEquals(86, (int) summary.getAsInteger("trip_score"));
        assertEquals("Mumbai", summary.getAsString("destination_location"));
        assertEquals(VIN, summary.getAsString("vin"));
        ContentValues[] history = db.getHistoryAloneTrips();
        assertEquals(1, history.length);
        assertEquals(tripId, history[0].getAsString("trip_id"));
        // The 250 from the summary frame is stored as 25.0 km, scaled by ten like the economy.
        assertEquals(25.0f, history[0].getAsFloat("distance_covered"), 0.01f);
        // Once the trip is stored, the ongoing-trip flag must be cleared.
        assertEquals(false, AppController.getPrefBoolean("prefIsTripOngoing"));
    }

    @Test
    public void summaryShowsTripAndArrowsStepThroughTrips() {
        storeFinishedTrips();
        // The summary screen opens on the trip named by the extraTripId extra, here the second
        // stored trip.
        Intent open = new Intent(app, SummaryActivity.class).putExtra("extraTripId", "02-02DEC2026");
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, open).setup().get();

        assertEquals("02-02DEC2026", text(summary, R.id.txtTripId));
        assertEquals("88", text(summary, R.id.txtTripScore));
        // The stored 22.0f distance is shown with one decimal and a " km" suffix.
        assertEquals("22.0 km", text(summary, R.id.txtDistanceCovered));
        assertEquals("Mumbai", text(summary, R.id.txtSourceLocation));
        assertEquals("Nashik", text(summary, R.id.txtDestinationLocation));
        assertEquals("95", text(summary, R.id.txtTopSpeed));

        // The right arrow moves to the trip inserted first, and the left arrow comes back.
        summary.findViewById(R.id.imgArrowRight).performClick();
        assertEquals("01-01DEC2026", text(summary, R.id.txtTripId));
        assertEquals("61", text(summary, R.id.txtTripScore));

        summary.findViewById(R.id.imgArrowLeft).performClick();
        assertEquals("02-02DEC2026", text(summary, R.id.txtTripId));
    }

    @Test
    public void historyListsLastTripsAndTapOpensSummary() {
        storeFinishedTrips();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.historyListView);
        // Robolectric does no layout pass, so populateItems is needed for the ListView to create
        // its child rows.
        shadowOf(list).populateItems();

        assertEquals(2, list.getAdapter().getCount());
        // Row 1 holds the second stored trip, so the list keeps insertion order here.
        View second = list.getChildAt(1);
        assertEquals("02-02DEC2026", ((TextView) second.findViewById(R.id.txtTripId)).getText().toString());
        assertEquals("88", ((TextView) second.findViewById(R.id.txtTripScore)).getText().toString());

        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(history).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), started.getComponent().getClassName());
        // The summary is built from the very intent the list tap started, which checks that the
        // tapped trip's id is passed on.
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, started).setup().get();
        assertEquals("02-02DEC2026", text(summary, R.id.txtTripId));
        assertEquals("Nashik", text(summary, R.id.txtDestinationLocation));
    }

    private static void enterDriver(SettingsActivity settings, String name) {
        // Opens the driver dialog, types the name and confirms, the same way a user adds a driver.
        settings.findViewById(R.id.layoutChangeDriver).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtDriverName)).setText(name);
        dialog.findViewById(R.id.txtOk).performClick();
    }

    @Test
    public void settingsTogglesDriversAndTripReset() throws Exception {
        CarStandIn car = GreenCar.connectWithService();
        // GPS is enabled and location tracking starts off, so a single tap on its row must turn
        // tracking on.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppController.setPrefBoolean("prefLocationTracking", false);
        Settings phoneSettings = Robolectric.buildActivity(Settings.class).setup().get();
        phoneSettings.findViewById(R.id.greendrive).performClick();
        // The green-drive row on the phone's own settings screen opens the eco home.
        assertEquals(GreenHomeActivity.class.getName(),
                shadowOf(phoneSettings).getNextStartedActivity().getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The starting values are read first, so each toggle is checked as a flip whatever it
        // started as.
        boolean autoSync = AppController.getPrefBoolean("prefAutoSync");
        boolean serverUpdate = AppController.getPrefBoolean("prefServerUpdate");

        settings.findViewById(R.id.layoutAutoSync).performClick();
        settings.findViewById(R.id.layoutServerUpdate).performClick();
        settings.findViewById(R.id.layoutLocationTracking).performClick();
        assertEquals(!autoSync, AppController.getPrefBoolean("prefAutoSync"));
        assertEquals(!serverUpdate, AppController.getPrefBoolean("prefServerUpdate"));
        assertTrue(AppController.getPrefBoolean("prefLocationTracking"));
        assertEquals(R.drawable.ic_check, leaf(settings, R.id.imgLocationTrackingCheck));

        // The first name entered becomes the default driver preference.
        enterDriver(settings, "Ravi");
        assertEquals("Ravi", AppController.getPrefString("prefDefaultDriverName"));
        for (String name : new String[] {"Asha", "Meera", "John", "Kiran", "Dev"}) {
            enterDriver(settings, name);
        }
        // The test pins both the stored driver count and the label after six names in all.
        assertEquals(4, DbHelper.getInstance().getDriverCount());
        assertEquals("Ravi and 4 more", text(settings, R.id.txtDriverNames));
        // An empty name and a name already entered each give their own toast.
        enterDriver(settings, "");
        assertEquals(app.getString(R.string.toast_empty_driver_name), toastText());
        enterDriver(settings, "Dev");
        assertEquals(app.getString(R.string.toast_driver_name_exist), toastText());

        AppController.setPrefBoolean("prefIsTripOngoing", true);
        // Clearing first leaves only the bytes the reset sends, which the assertion then searches.
        car.clearReceived();
        settings.findViewById(R.id.resetlay).performClick();
        // The reset runs only after its confirm dialog is accepted; settle lets the bytes reach
        // the car.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        CarHost.settle();
        assertTrue(car.receivedHex().toString(), car.receivedHex().contains("2C 30 02 01 01"));
    }

    private static String toastText() {
        // The toast's text is read from its view, which the cast requires to be a TextView.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void newVehicleIdClearsTripsAndTellsWatchGreenDriveIsOff() throws Exception {
        // The watch is connected before the car, so it can receive the status message that the
        // vehicle id change sends.
        PeerNode watch = WearableNetwork.connectPeer(app, "watch-node", "Watch");
        CarStandIn car = GreenCar.connectWithService();
        car.send(GreenCar.vin(VIN));
        CarHost.settle();
        storeFinishedTrips();
        // The watch's earlier messages are cleared, so only what the second vehicle id causes is
        // checked.
        watch.clearReceived();

        // A vehicle id unlike the stored one must empty both trip tables and switch green drive
        // off.
        car.send(GreenCar.vin("MA1OTHERVIN000002"));
        CarHost.settle();

        assertEquals(0, DbHelper.getInstance().getSummaryCount());
        assertEquals(0, DbHelper.getInstance().getHistoryAloneCount());
        assertEquals(false, AppController.getPrefBoolean("GreenDrive"));
        // The test waits up to 5000 ms for the status message, then requires one of the texts on
        // that path to be "0".
        assertNotNull(watch.awaitMessage("/xuv_500_green_drive_status", 5000));
        assertTrue(watch.receivedTexts("/xuv_500_green_drive_status").contains("0"));
    }
}
