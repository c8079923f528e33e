package com.zalderio.mahindra.xuv500.green;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.CarHost;
import com.zalderio.mahindra.xuv500.PhoneHost;
import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.database.DbHelper;
import com.zalderio.mahindra.xuv500.greendriveactivities.GreenHomeActivity;
import com.zalderio.mahindra.xuv500.greendriveactivities.HistoryActivity;
import com.zalderio.mahindra.xuv500.greendriveactivities.RankActivity;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.stubs.CarStandIn;
import com.zalderio.mahindra.xuv500.stubs.greendrive.GreenDriveWebService;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;

/**
 * Green drive and its web services: the trip and data sync, the history search, the
 * rank, and sharing a trip; the services are the stand-in on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class GreenDriveServicesTest {

    /**
     * Seventeen characters, exactly the span the vehicle-id frame gives the VIN: a 48-entry array
     * with text from index 31 fills 31..47.
     */
    private static final String VIN = "MA1TESTVIN0000001";

    private Application app;
    private GreenDriveWebService service;

    @Before
    public void setUp() throws Exception {
        // Runs before anything touches the application, so database handles, the sync timer and
        // receiver helpers left by an earlier test are dropped first.
        GreenCar.setUp();
        app = RuntimeEnvironment.getApplication();
        service = new GreenDriveWebService(0).start();
        AppController.setPrefString("prefTripServiceUrl", service.url());
        AppController.setPrefString("prefSyncServiceUrl", service.url());
    }

    @After
    public void tearDown() {
        // GreenCar.tearDown cancels the sync timer and resets the car link before the server goes
        // away.
        GreenCar.tearDown();
        service.stop();
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
     * is not on that screen.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Marks every network disconnected and also clears the active one, so code that checks either
     * the active network or the list of networks sees no connection.
     */
    private void networkOff() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** A trip the service already holds: trip {@code number} of the day {@code daysAgo} back. */
    private static JSONObject heldTrip(String vin, int daysAgo, int number, int score, String driver)
            throws Exception {
        // The date is upper-cased English ddMMMyyyy; number 7 gives a trip_id starting "07-"
        // followed by that date, so equal number and day always give equal ids.
        LocalDate day = LocalDate.now().minusDays(daysAgo);
        String date = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH)
                .format(java.sql.Date.valueOf(day)).toUpperCase(Locale.ENGLISH);
        return new JSONObject().put("trip_id", String.format("%02d-%s", number, date)).put("vin", vin)
                .put("start_date", date).put("end_date", date).put("start_time", "08:30")
                .put("end_time", "09:15").put("trip_score", score).put("distance_covered", 20.5)
                .put("source_address", "Pune").put("destination_address", "Mumbai").put("driver_name", driver);
    }

    /** Opens green drive from the home screen and answers the consent dialog that it shows. */
    private static void answerUserPolicy(int button) {
        // Clicks green drive, follows the activity it starts, answers the latest alert dialog and
        // then lets frames and queued main-looper work run via idle(0).
        GreenCar.home.findViewById(R.id.green_drive).performClick();
        PhoneHost.follow(GreenCar.home);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        GreenCar.idle(0);
    }

    @Test
    public void finishedTripAndDataRowsAreSyncedAndMarked() throws Exception {
        CarStandIn car = GreenCar.connectWithService();
        // Declined, sync stays off and green drive asks again; then the user accepts.
        answerUserPolicy(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(VehicleHelper.isUserPolicyAccepted(app));
        answerUserPolicy(DialogInterface.BUTTON_POSITIVE);
        assertTrue(VehicleHelper.isUserPolicyAccepted(app));
        // The vehicle-id frame goes first; the finished trip checked below must carry this VIN.
        car.send(GreenCar.vin(VIN));
        car.send(GreenCar.header(73, 150, 20, 20, 20, 20, "Pune"));
        car.send(GreenCar.header2("Ravi"));
        car.send(GreenCar.data(84, 162, 180, "Lonavala"));
        // 2.1 seconds of simulated looper time run before await starts polling in real time, for
        // at most 10 seconds.
        GreenCar.idle(2100);
        DbHelper db = DbHelper.getInstance();
        assertTrue("data rows synced", GreenCar.await(() -> service.dataRows().size() == 1
                && db.getUnsyncedDataPayloads().length == 0, 10000));

        // The summary and its second part end the trip; the two idles then let delayed looper work
        // run, 7.1 and 2.1 simulated seconds.
        car.send(GreenCar.summary(86, 250, "Pune"));
        car.send(GreenCar.history("Mumbai"));
        GreenCar.idle(7100);
        GreenCar.idle(2100);
        assertTrue("trip synced", GreenCar.await(() -> service.finishedTrips().size() == 1
                && db.getUnsyncedHistoryAloneTrips().length == 0 && db.getUnsyncedHeaders().length == 0, 10000));

        JSONObject trip = service.finishedTrips().get(0);
        assertEquals(VIN, trip.getString("vin"));
        // 86 comes from the summary frame, not the header's 73 or the live data's 84.
        assertEquals(86, trip.getInt("trip_score"));
        assertEquals("Mumbai", trip.getString("destination_address"));
        // The header writes 125 into its two-byte field at index 12; read as tenths that gives
        // 12.5.
        assertEquals(12.5, service.headers().get(0).getDouble("distance_covered"), 0.01);
        assertEquals("android", service.requests().get(0).get("mobile_type"));
        assertEquals(84, service.dataRows().get(0).getInt("trip_score"));
    }

    @Test
    public void withoutNetworkTheNotificationAsksForIt() throws Exception {
        CarStandIn car = GreenCar.connectWithService();
        networkOff();

        car.send(GreenCar.header(73, 150, 20, 20, 20, 20, "Pune"));
        // Lets the header frame reach the service, whose missing network shows as notification
        // 4375.
        CarHost.settle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(manager).getNotification(4375);
        assertNotNull(notice);
        // The notification uses a custom layout, so it is inflated to read its message text.
        View shown = notice.contentView.apply(app, null);
        assertEquals(app.getString(R.string.notification_to_enable_internet), text(shown, R.id.txtNotificationMessage));
    }

    private static void pickDate(HistoryActivity history, int field, LocalDate day) {
        history.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence the minus one on getMonthValue.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GreenCar.idle(0);
    }

    @Test
    public void historySearchListsHeldTripsTenAPageAndRefusesBadRanges() throws Exception {
        // Trip i lies i days back with score 60 + i: the newest, from yesterday, scores 61 and the
        // oldest, 12 days back, scores 72.
        for (int i = 1; i <= 12; i++) {
            service.putFinishedTrip(heldTrip(VIN, i, i, 60 + i, "Ravi"));
        }
        // A trip of another VIN that must not join the list, so the count stays at 12.
        service.putFinishedTrip(heldTrip("OTHERVIN000000002", 1, 1, 99, "Asha"));
        AppController.setPrefString("vinvalues", VIN);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        LocalDate today = LocalDate.now();

        // Seven months back exceeds the 180-day limit named by the toast.
        pickDate(history, R.id.txtFromDateSelector, today.minusMonths(7));
        assertEquals(app.getString(R.string.toast_date_not_more_than_180), text(history.getWindow().getDecorView(),
                R.id.txtToastMessage));
        // A from date after the to date is refused only when the search is clicked.
        pickDate(history, R.id.txtFromDateSelector, today.minusDays(20));
        pickDate(history, R.id.txtToDateSelector, today.minusDays(30));
        history.findViewById(R.id.imgSearch).performClick();
        assertEquals(app.getString(R.string.toast_please_check_dates), text(history.getWindow().getDecorView(),
                R.id.txtToastMessage));

        pickDate(history, R.id.txtToDateSelector, today);
        history.findViewById(R.id.imgSearch).performClick();
        ListView list = history.findViewById(R.id.historyListView);
        assertTrue(GreenCar.await(() -> list.getAdapter().getCount() == 10, 10000));
        // The first record is trip 1 of yesterday; the driver argument plays no part in the
        // trip_id.
        assertEquals(heldTrip(VIN, 1, 1, 61, "").getString("trip_id"), HistoryActivity.getTripRecords()[0]
                .getAsString("trip_id"));

        // Reports the last of 10 items visible, which loads the next page: the remaining 2 trips,
        // so 12 in all.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, 10, 10);
        assertTrue(GreenCar.await(() -> list.getAdapter().getCount() == 12, 10000));
        // Record 11 is the oldest trip, number 12, with 60 + 12 = 72.
        assertEquals(72, (int) HistoryActivity.getTripRecords()[11].getAsInteger("trip_score"));
    }

    @Test
    public void rankFromServiceIsShownAndKept() throws Exception {
        // This VIN averages (70 + 80) / 2 = 75 against the other's 91, so it ranks 2, and the best
        // score 92 is Asha's.
        service.putFinishedTrip(heldTrip(VIN, 0, 1, 70, "Ravi"));
        service.putFinishedTrip(heldTrip(VIN, 0, 2, 80, "Ravi"));
        service.putFinishedTrip(heldTrip("OTHERVIN000000002", 0, 1, 92, "Asha"));
        service.putFinishedTrip(heldTrip("OTHERVIN000000002", 0, 2, 90, "Asha"));
        AppController.setPrefString("vinvalues", VIN);

        View rank = Robolectric.buildActivity(RankActivity.class).setup().get().getWindow().getDecorView();
        assertTrue(GreenCar.await(() -> "2".equals(text(rank, R.id.txtvaluerank)), 10000));
        assertEquals("75", text(rank, R.id.txtvalavgscre));
        assertEquals("92", text(rank, R.id.txtvaluebestscore));
        assertEquals("Asha", text(rank, R.id.topscorername));
        String month = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(new Date());
        assertEquals(month, text(rank, R.id.txtranktitle));

        // With no network the second screen must show the same values, so they come from what the
        // first one kept.
        networkOff();
        View again = Robolectric.buildActivity(RankActivity.class).setup().get().getWindow().getDecorView();
        assertEquals("2", text(again, R.id.txtvaluerank));
        assertEquals("75", text(again, R.id.txtvalavgscre));
        assertEquals(month, text(again, R.id.txtranktitle));
    }

    /**
     * Registers the package with the shadow package manager so a share can target it.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void tripCardIsSharedFromHomeAndAtTheCarsRequest() throws Exception {
        // Storage permissions let the trip card image be written before it is shared.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        install("com.whatsapp");
        install("com.facebook.katana");
        install("com.twitter.android");
        CarStandIn car = GreenCar.connectWithService();
        car.send(GreenCar.header(73, 150, 20, 20, 20, 20, "Pune"));
        car.send(GreenCar.header2("Ravi"));
        GreenCar.idle(100);
        GreenHomeActivity home = Robolectric.buildActivity(GreenHomeActivity.class).setup().get();

        // On a device the public Pictures folder lies in the external storage the provider serves.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // This button's share is asserted to go to the WhatsApp package.
        home.findViewById(R.id.imgShareGooglePlus).performClick();
        Intent shared = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.whatsapp", shared.getPackage());
        Uri image = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zalderio.mahindra.xuv500.provider", image.getAuthority());
        // savedImageFile is private, so it is read by reflection to check the card was written to
        // GreenDriveShots.
        java.lang.reflect.Field saved = GreenHomeActivity.class.getDeclaredField("savedImageFile");
        saved.setAccessible(true);
        File card = (File) saved.get(home);
        assertTrue(card.getPath(), card.isFile() && card.getParentFile().getName().equals("GreenDriveShots"));
        home.findViewById(R.id.imgShareTwitter).performClick();
        assertEquals("com.twitter.android", shadowOf(home).getNextStartedActivity().getPackage());

        // Clears what the car received so far, so the check at the end sees only the reply to this
        // request.
        car.clearReceived();
        car.send(GreenCar.shareDetails(84, 0b00000001));
        car.send(GreenCar.shareRequest());
        CarHost.settle();
        // The share request starts an activity from the application with NWCHECK set; that intent
        // then builds the second home screen.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("FACEBOOK", request.getStringExtra("NWCHECK"));
        GreenHomeActivity asked = Robolectric.buildActivity(GreenHomeActivity.class, request).setup().get();
        GreenCar.idle(2100);

        Intent toFacebook = shadowOf(asked).getNextStartedActivity();
        assertEquals("com.facebook.katana", toFacebook.getPackage());
        // The phone's reply to the car must contain this byte run; on failure the message shows
        // everything received.
        assertTrue(car.receivedHex().toString(), car.receivedHex().contains("2C 2F 02 00 01"));
    }
}
