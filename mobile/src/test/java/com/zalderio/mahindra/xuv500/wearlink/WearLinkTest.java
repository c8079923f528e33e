package com.zalderio.mahindra.xuv500.wearlink;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PeerNode;
import com.google.android.gms.wearable.WearableNetwork;
import com.zalderio.mahindra.xuv500.CarHost;
import com.zalderio.mahindra.xuv500.PhoneHost;
import com.zalderio.mahindra.xuv500.activities.AudioControl;
import com.zalderio.mahindra.xuv500.activities.CarFinderNew;
import com.zalderio.mahindra.xuv500.activities.ClimateControl;
import com.zalderio.mahindra.xuv500.activities.DoorOpenWarnings;
import com.zalderio.mahindra.xuv500.activities.EcallActivity;
import com.zalderio.mahindra.xuv500.activities.FuelLevelStatistics;
import com.zalderio.mahindra.xuv500.activities.TirePressure;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.greendriveservice.GreenDriveService;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.stubs.CarStandIn;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's side of the watch link: a peer node plays the watch on the Wear
 * stand-in, delivering the watch's messages to WearMessageListener and recording what the phone
 * sends back; the car stand-in plays the car.
 */
@RunWith(RobolectricTestRunner.class)
public class WearLinkTest {

    private static final String VALIDATION = "/xuv_500_wear_connection_validation";
    private static final String HOME_CLICK = "/xuv_500_wear_home_click_control";

    private Application app;
    private PeerNode watch;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The screens' car reads wait 3 s each on AsyncTask's serial executor; the messages to
        // the watch (also AsyncTasks) need not queue behind them.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        AppState.bluetoothConnected = false;
        AppController.setPrefString("foreground_activity", "");
        watch = WearableNetwork.connectPeer(app, "watch-node", "Watch");
        // The listener answers the watch's connect with the connection status: let that settle.
        phoneSent(VALIDATION);
        watch.clearReceived();
    }

    @After
    public void tearDown() {
        CarHost.reset();
        AppState.bluetoothConnected = false;
    }

    /** The watch sends the phone a message; the main looper runs so the listener handles it. */
    private void watchSends(String path, String payload) {
        watch.sendToLocal(path, payload);
        idle();
    }

    /** Waits for what the phone sends the watch on a path (sent from a background task). */
    private String phoneSent(String path) {
        idle();
        MessageEvent event = watch.awaitMessage(path, 5000);
        idle();
        return event == null ? null : new String(event.getData());
    }

    /** Waits until the phone has sent the watch this text on the path (among all it sent there). */
    private boolean phoneSentText(String path, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !watch.receivedTexts(path).contains(text); i++) {
            idle();
            Thread.sleep(20);
        }
        return watch.receivedTexts(path).contains(text);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Class<?> startedScreen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : classOf(intent);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Pairs the car, starts the phone (home screen) and GreenDriveService as the phone's receiver
     * does: it connects the link, asks the car for its status, and the car's connected reply sets
     * the car-connected flag.
     */
    private CarStandIn connectCar() {
        CarStandIn car = CarHost.pairCar();
        PhoneHost.start();
        Robolectric.buildService(GreenDriveService.class).create().startCommand(0, 1);
        for (int i = 0; i < 6 && !AppState.bluetoothConnected; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            CarHost.settle();
        }
        assertEquals(3, BluetoothConnectionManager.getInstance().getState());
        assertTrue("the car's connected reply sets the car-connected flag", AppState.bluetoothConnected);
        shadowOf(app).clearNextStartedActivities();
        // What the phone told the watch while connecting is not under test here.
        for (int i = 0; i < 10; i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        watch.clearReceived();
        return car;
    }

    private boolean carReceived(String hexFrame) {
        CarHost.settle();
        return CarHost.car().receivedHex().contains(hexFrame);
    }

    private boolean broadcastSent(String action, String extra, String value) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent) {
            if (action.equals(intent.getAction())
                    && (extra == null || value.equals(intent.getStringExtra(extra)))) {
                return true;
            }
        }
        return false;
    }

    /** Job 1: the watch's validation request is answered "400" without the car, "100" with it. */
    @Test
    public void validationAnswersCarConnectedState() {
        watchSends(VALIDATION, "");
        assertEquals("400", phoneSent(VALIDATION));

        connectCar();
        watchSends(VALIDATION, "");
        assertEquals("100", phoneSent(VALIDATION));
    }

    /** Job 2: home clicks 1-7 open the phone's screens, or refresh the one in front. */
    @Test
    public void homeClicksOpenPhoneScreens() {
        connectCar();
        String[] codes = {"1", "2", "3", "4", "5", "6", "7"};
        Class<?>[] screens = {AudioControl.class, ClimateControl.class, EcallActivity.class,
                CarFinderNew.class, TirePressure.class, FuelLevelStatistics.class, DoorOpenWarnings.class};
        for (int i = 0; i < codes.length; i++) {
            watchSends(HOME_CLICK, codes[i]);
            assertEquals("code " + codes[i], screens[i], startedScreen());
        }

        AppController.setPrefString("foreground_activity", "audio_control_activity");
        watchSends(HOME_CLICK, "1");
        assertTrue(broadcastSent("recreate_audio_activity", null, null));
        assertEquals(null, startedScreen());

        // Screens left and shown again are in front again.
        Robolectric.buildActivity(FuelLevelStatistics.class).setup().pause().stop().restart().start().resume();
        watchSends(HOME_CLICK, "6");
        assertTrue(broadcastSent("recreate_fuel_activity", null, null));
        Robolectric.buildActivity(DoorOpenWarnings.class).setup().pause().stop().restart().start().resume();
        watchSends(HOME_CLICK, "7");
        assertTrue(broadcastSent("recreate_door_activity", null, null));
        assertEquals(null, startedScreen());
    }

    /** Job 3: watch volume goes to the car as a frame; climate codes go to the car, then ClimateControl. */
    @Test
    public void audioVolumeAndClimateCodesReachTheCar() {
        connectCar();
        CarHost.car().clearReceived();

        watchSends("/xuv_500_wear_audio_volume_control", "12");
        assertTrue(CarHost.car().receivedHex().toString(), carReceived(CarStandIn.hex(new int[]{21, 34, 1, 12})));

        watchSends("/xuv_500_wear_climate_actions_control", "1");
        assertTrue(CarHost.car().receivedHex().toString(), carReceived(CarStandIn.hex(new int[]{36, 39, 2, 0, 1})));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(ClimateControl.class, startedScreen());

        AppController.setPrefString("foreground_activity", "climate_control_activity");
        watchSends("/xuv_500_wear_climate_actions_control", "5");
        assertTrue(broadcastSent("/xuv_500_wear_climate_actions_control", "climate_action", "5"));
    }

    /** Job 3: an audio control from the watch reaches the open AudioControl, which sends the car its frame. */
    @Test
    public void audioControlFromWatchReachesCarThroughAudioScreen() {
        connectCar();
        Robolectric.buildActivity(AudioControl.class).setup();
        CarHost.settle();
        CarHost.car().clearReceived();

        watchSends("/xuv_500_wear_audio_request_control_data", "audio_next");
        assertTrue(CarHost.car().receivedHex().toString(), carReceived(CarStandIn.hex(new int[]{17, 21, 1, 3})));
    }

    /** Job 4: the watch's emergency call and SMS reach EcallActivity, which dials and texts. */
    @Test
    public void emergencyCallAndSmsFromWatchAreMadeByEcallActivity() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE);
        watchSends("/xuv_500_wear_emergency_call_sms", "emergency_call_action");
        Intent ecall = shadowOf(app).getNextStartedActivity();
        assertEquals(EcallActivity.class, classOf(ecall));
        Robolectric.buildActivity(EcallActivity.class, ecall).setup();
        shadowOf(app).clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1800 555 0199", call.getDataString());

        watchSends("/xuv_500_wear_emergency_call_sms", "emergency_sms_action");
        assertEquals("5550100199", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("on_emergency_sms_sent", phoneSent("/xuv_500_wear_emergency_call_sms"));
    }

    /** Job 4: the watch's "share location" reaches the open CarFinderNew, which shares the phone's place. */
    @Test
    public void shareLocationFromWatchIsDoneByCarFinder() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(18.52);
        here.setLongitude(73.85);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Robolectric.buildActivity(CarFinderNew.class).setup();
        shadowOf(app).clearNextStartedActivities();

        watchSends("/xuv_500_wear_location_actions", "2");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("18.52,73.85"));
    }

    /** Job 5: the car's state reaches the watch: access mode, green-drive status, connection lost. */
    @Test
    public void phoneTellsWatchCarStateFromCarFrames() throws Exception {
        CarStandIn car = connectCar();
        watch.clearReceived();

        car.send(CarStandIn.frame(7, 2));
        CarHost.settle();
        assertEquals("1", phoneSent("/u321_access_mode_validation"));

        car.send(CarStandIn.frame(9, new int[171]));
        CarHost.settle();
        assertEquals("1", phoneSent("/xuv_500_green_drive_status"));

        car.close();
        CarHost.settle();
        assertEquals("400", phoneSent(VALIDATION));
    }

    /** Job 5: door and tyre warnings and fuel statistics reach the watch. */
    @Test
    public void phoneTellsWatchWarningsAndFuelStatistics() throws Exception {
        CarStandIn car = connectCar();
        VehicleHelper.putPreference(app, "setting", "0");
        AppState.lastDoorOpen = "0";
        AppState.lastLowTyrePressure = "0";
        watch.clearReceived();

        // The car's status frame (cmd 13, 512 bits): front left door open, a tyre low.
        int[] status = new int[61];
        status[2] = 0x04;
        status[8] = 0x01;
        car.send(CarStandIn.frame(13, status));
        CarHost.settle();
        assertEquals("/xuv_500_wear_door_open_warning_notification",
                phoneSent("/xuv_500_wear_door_open_warning_notification"));
        assertEquals("/xuv_500_wear_tire_pressure_warning_notification",
                phoneSent("/xuv_500_wear_tire_pressure_warning_notification"));

        // The door screen, opened, shows the stored doors and tells the watch.
        Robolectric.buildActivity(DoorOpenWarnings.class).setup();
        assertEquals("front_left_door_open", phoneSent("/xuv_500_wear_door_open_warning"));

        Robolectric.buildActivity(FuelLevelStatistics.class).setup();
        assertEquals("--@", phoneSent("/xuv_500_wear_fuel_economy_data_change"));
        // The car's unit frame (miles): the screen shows and sends its values in miles.
        car.send(CarStandIn.frame(3, 0, 1));
        CarHost.settle();
        assertTrue(watch.receivedTexts("/xuv_500_wear_fuel_distance_to_empty_data_change").toString(),
                phoneSentText("/xuv_500_wear_fuel_distance_to_empty_data_change", "0@mi"));
    }
}
