package com.zalderio.mahindra.xuv500.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.wearable.PeerNode;
import com.google.android.gms.wearable.WearableNetwork;
import com.zalderio.mahindra.xuv500.CarHost;
import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.CarFinderNew;
import com.zalderio.mahindra.xuv500.activities.EcallActivity;
import com.zalderio.mahindra.xuv500.activities.HomeActivity;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.stubs.CarStandIn;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Executors;

/** Car finder (locate, share, fuel stations, favourites) and emergency call (numbers, SOS, eCall frame). */
@RunWith(RobolectricTestRunner.class)
public class CarFinderEcallTest {

    /**
     * Package registered in setUp, and expected in the route Intent's component.
     */
    private static final String MAPS = "com.google.android.apps.maps";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // the Maps app is installed
        PackageInfo maps = new PackageInfo();
        maps.packageName = MAPS;
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = MAPS;
        shadowOf(app.getPackageManager()).installPackage(maps);
        ComponentName activity = new ComponentName(MAPS, "com.google.android.maps.MapsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, launcher);
    }

    @After
    public void tearDown() {
        CarHost.reset();
    }

    /** Location permission granted and the phone's position known to the network provider. */
    private void phoneAt(double lat, double lng) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The fix carries the current wall time and elapsed-realtime nanos so it reads as fresh;
        // calling phoneAt again replaces the position, which job4 uses to save its second
        // favourite elsewhere.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(here);
    }

    /** Taps the home screen's tile and returns the Intent it starts (which must open the screen). */
    private static Intent fromHome(int tile, Class<?> screen) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(tile).performClick();
        // Home starts these screens for a result, so the Intent comes from the for-result queue;
        // returning it lets the test build the screen with the same Intent.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private CarFinderNew openFinder() {
        return Robolectric.buildActivity(CarFinderNew.class).setup().get();
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void job1_locateCar_opensMapsRouteFromHereToTheCar() {
        phoneAt(18.52, 73.85);
        // The car's saved position in these preferences becomes the route's destination;
        // GreenDrive is set, and with it the locate-vehicle row is expected to be visible.
        VehicleHelper.putPreference(app, "currentLat", "12.98539");
        VehicleHelper.putPreference(app, "currentLong", "77.2428");
        AppController.setPrefBoolean("GreenDrive", true);
        CarFinderNew finder = Robolectric.buildActivity(CarFinderNew.class,
                fromHome(R.id.car_finder, CarFinderNew.class)).setup().get();
        assertEquals(View.VISIBLE, finder.findViewById(R.id.locatemyveh_ll).getVisibility());

        finder.findViewById(R.id.cf_locatemyveh__button).performClick();
        Intent route = started();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals(new ComponentName(MAPS, "com.google.android.maps.MapsActivity"), route.getComponent());
        // The start is the phone's fix and the destination is the saved strings exactly as
        // written.
        assertEquals("http://maps.google.com/maps?saddr=18.52,73.85(You are here)"
                + "&daddr=12.98539,77.2428 (vehicle parked here)", route.getDataString());
    }

    @Test
    public void job2_shareMyLocation_sendsMapsLinkText() {
        phoneAt(18.52, 73.85);
        openFinder().findViewById(R.id.cf_sharemyloc_button).performClick();
        // The share goes through a chooser whose wrapped EXTRA_INTENT carries the plain-text link.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("My Location:\nhttp://maps.google.com/maps?daddr=18.52,73.85",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void job3_fuelStationsNearby_opensMapsSearchHere() {
        phoneAt(18.52, 73.85);
        openFinder().findViewById(R.id.cf_fuelstationnearby_button).performClick();
        Intent search = started();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("https://www.google.co.in/maps/search/petrol+pump/@18.52,73.85", search.getDataString());
    }

    private void addFavourite(CarFinderNew finder, String name) {
        ((EditText) finder.findViewById(R.id.fav_nameedittext)).setText(name);
        finder.findViewById(R.id.add_fav_button).performClick();
    }

    private String favName(LinearLayout list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.fav_locationname)).getText().toString();
    }

    @Test
    public void job4_favourites_addListDirectionsDelete_emptyNameRefused() {
        phoneAt(18.52, 73.85);
        CarFinderNew finder = openFinder();
        finder.findViewById(R.id.cf_myfavplace_button).performClick();
        // An empty name adds no row and only raises a toast.
        addFavourite(finder, "");
        assertEquals("Please enter location name", ShadowToast.getTextOfLatestToast());

        addFavourite(finder, "Office");
        // Moving the phone before the second add gives Home different coordinates; 18.60 then
        // prints as 18.6 in its direction link.
        phoneAt(18.60, 73.70);
        addFavourite(finder, "Home");
        finder.findViewById(R.id.cf_myfavplace_button).performClick();
        LinearLayout list = finder.findViewById(R.id.fav_listlayout);
        assertEquals(2, list.getChildCount());
        assertEquals("Office", favName(list, 0));
        assertEquals("Home", favName(list, 1));

        // Cleared so started() returns the direction Intent rather than one queued earlier.
        shadowOf(app).clearNextStartedActivities();
        list.getChildAt(1).findViewById(R.id.fav_directionbutton).performClick();
        assertEquals("http://maps.google.com/maps?daddr=18.6,73.7 (Favourite Location)", started().getDataString());

        list.getChildAt(0).findViewById(R.id.fav_removebutton).performClick();
        // Removal happens only on the dialog's OK; after it one row is left and Home moves to row
        // 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(1, list.getChildCount());
        assertEquals("Home", favName(list, 0));
    }

    @Test
    public void job5_emergencyNumbers_savedWhenTenDigits_shortOneRefused() {
        EcallActivity ecall = Robolectric.buildActivity(EcallActivity.class,
                fromHome(R.id.ecall, EcallActivity.class)).setup().get();
        ((EditText) ecall.findViewById(R.id.emergency_number)).setText("9876543210");
        ((EditText) ecall.findViewById(R.id.emergency_number_2)).setText("98765");
        // The second number has 5 digits, so the update is refused and the emergency preference
        // keeps its default of 0.
        ecall.findViewById(R.id.btn_emergency_update).performClick();
        assertEquals(ecall.getString(R.string.second_mobile_error), ShadowToast.getTextOfLatestToast());
        assertEquals("0", VehicleHelper.getPreference(app, "emergency", "0"));

        ((EditText) ecall.findViewById(R.id.emergency_number_2)).setText("9123456780");
        ecall.findViewById(R.id.btn_emergency_update).performClick();
        assertEquals(ecall.getString(R.string.contact_updated), ShadowToast.getTextOfLatestToast());
        assertEquals("9876543210", VehicleHelper.getPreference(app, "emergency", "0"));
        assertEquals("9123456780", VehicleHelper.getPreference(app, "emergency2", "0"));
        // Once both numbers have ten digits, both are saved and the screen finishes.
        assertTrue(ecall.isFinishing());
    }

    private static void touch(View view, int action) {
        // Dispatches at (5, 5) with down time and event time both now; the event is not recycled.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
    }

    private static ShadowSmsManager.TextSmsParams lastSms() {
        // Returns the parameters of the last text the shadow SmsManager sent; null while none has
        // been sent.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void job6_sosLongPress_sendsCarFrameAndSms_tapCallsFromPanel() throws Exception {
        // AsyncTasks of earlier screens (3 s reads each) must not hold up the watch message
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        // Pairing and connecting with the application sets up the link for the SOS frame, and the
        // watch peer joins before the press so the SMS notice can reach it.
        CarStandIn car = CarHost.pairCar();
        CarHost.connect(app);
        PeerNode watch = WearableNetwork.connectPeer(app, "watch-node", "Watch");
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE);
        // The SMS text is expected to end with the VIN's last eight characters, V5001234 of
        // MA1TA2XUV5001234, then these saved coordinates.
        VehicleHelper.putPreference(app, "emergency", "9876543210");
        VehicleHelper.putPreference(app, "currentLat", "12.98539");
        VehicleHelper.putPreference(app, "currentLong", "77.2428");
        AppController.setPrefString("vinvalues", "MA1TA2XUV5001234");
        AppController.setPrefBoolean("is_gps_exist", true);
        EcallActivity ecall = Robolectric.buildActivity(EcallActivity.class).setup().get();
        View sos = ecall.findViewById(R.id.soscall_relativelayout);

        touch(sos, MotionEvent.ACTION_DOWN); // a cancelled touch sends no SMS
        touch(sos, MotionEvent.ACTION_CANCEL);
        // 150 rounds of 20 ms real sleep plus 100 ms of looper time, 15 s of looper time in all,
        // well past the 3 s delay, show that the cancelled press never sends.
        for (int i = 0; i < 150; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNull(lastSms());

        car.clearReceived();
        touch(sos, MotionEvent.ACTION_DOWN); // held: the ring turns (about 1.6 s), 3 s later the SMS goes
        CarHost.settle();
        // The frame to the car goes out on the press itself, before any delay.
        assertTrue(car.receivedHex().toString(), car.receivedHex().contains("03 34 01 30"));
        // Waits up to 400 rounds for the delayed SMS, stopping as soon as one has been sent.
        for (int i = 0; i < 400 && lastSms() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(lastSms());
        // The SMS goes to 5550100199, not to the saved 9876543210.
        assertEquals("5550100199", lastSms().getDestinationAddress());
        assertEquals(ecall.getString(R.string.accidentmessage_to_mea) + " V5001234 12.98539,77.2428",
                lastSms().getText());
        assertNotNull(watch.awaitMessage("/xuv_500_wear_emergency_call_sms", 2000));

        touch(sos, MotionEvent.ACTION_DOWN); // a tap opens the call panel
        touch(sos, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, ecall.findViewById(R.id.clickoutside).getVisibility());
        // Cleared so the next started Intent is the call.
        shadowOf(app).clearNextStartedActivities();
        ecall.findViewById(R.id.call_108icon).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:108", call.getDataString());
    }

    /**
     * Writes each char's code into data from index at onward and returns the same array, so fields
     * are filled in place.
     */
    private static int[] text(int[] data, int at, String text) {
        for (int i = 0; i < text.length(); i++) {
            data[at + i] = text.charAt(i);
        }
        return data;
    }

    @Test
    public void job7_carEcallFrame_updatesHomeStatusAndSendsSms() throws Exception {
        // Home is built and connected so it is the screen that receives the eCall frame and shows
        // its status.
        CarStandIn car = CarHost.pairCar();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        VehicleHelper.putPreference(app, "emergency", "9876543210");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        CarHost.connect(home);

        // 32-byte eCall frame: GPS present (byte 4), "1259.1234" N, "07714.5678" E, status 1 (byte 31)
        int[] data = new int[29];
        data[1] = 1;
        text(data, 3, "1259.1234");
        data[13] = 'N';
        text(data, 15, "07714.5678");
        data[26] = 'E';
        data[28] = 1;
        // The latitude 1259.1234 is read as degrees and minutes: the expected 12.985 matches 12 +
        // 59.1234 / 60 = 12.98539.
        car.send(CarStandIn.frame(0x1E, data));
        CarHost.settle();
        assertEquals(home.getString(R.string.home_ecall_active),
                ((TextView) home.findViewById(R.id.ecall)).getText().toString());

        // Six seconds of looper time let the delayed SMS go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotNull(lastSms());
        assertEquals("9876543210", lastSms().getDestinationAddress());
        assertTrue(lastSms().getText(), lastSms().getText().contains("https://maps.google.com/maps?q=loc:12.985"));

        // south and west give negative coordinates
        data[13] = 'S';
        // Only the hemisphere letters change, so the same digits must now give -12.985 and a saved
        // longitude near -77.24, from 77 + 14.5678 / 60 = 77.2428.
        data[26] = 'W';
        car.send(CarStandIn.frame(0x1E, data));
        CarHost.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(lastSms().getText(), lastSms().getText().contains("loc:-12.985"));
        assertEquals(-77.24, Double.parseDouble(VehicleHelper.getPreference(app, "currentLong", "0")), 0.01);

        // A long one-line place from the car: the care number's text is cut to one SMS, not emptied.
        VehicleHelper.putPreference(app, "emergency", "0");
        // With the emergency number set to 0 the SMS goes to the care number instead, and this
        // long saved place would push the text past one SMS.
        VehicleHelper.putPreference(app, "ecallloc", "Plot 7, Example Industrial Area, Sector 12, "
                + "Near the Old Water Tank, Opposite the Bus Depot, Example Nagar, Pune 411001");
        car.send(CarStandIn.frame(0x1E, data));
        CarHost.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("5550100199", lastSms().getDestinationAddress());
        // The text is cut to exactly 160 characters, one SMS, and still begins with the SOS
        // message.
        assertEquals(160, lastSms().getText().length());
        assertTrue(lastSms().getText(), lastSms().getText().startsWith(home.getString(R.string.accidentmessage_to_sos)));
    }
}
