package com.zalderio.mahindra.xuv500.wearlink;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PeerNode;
import com.google.android.gms.wearable.WearableNetwork;
import com.zalderio.mahindra.xuv500.CarHost;
import com.zalderio.mahindra.xuv500.activities.AudioControl;
import com.zalderio.mahindra.xuv500.activities.CarFinderNew;
import com.zalderio.mahindra.xuv500.activities.ClimateControl;
import com.zalderio.mahindra.xuv500.activities.DoorOpenWarnings;
import com.zalderio.mahindra.xuv500.activities.EcallActivity;
import com.zalderio.mahindra.xuv500.activities.FuelLevelStatistics;
import com.zalderio.mahindra.xuv500.activities.TirePressure;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.stubs.CarStandIn;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's side of the watch link (issue 15): a peer node plays the watch on the Wear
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

    /** Pairs and connects the car as the phone does, and marks it connected as on its reply. */
    private CarStandIn connectCar() {
        CarStandIn car = CarHost.pairCar();
        CarHost.connect(app);
        assertEquals(3, BluetoothConnectionManager.getInstance().getState());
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
        AppState.bluetoothConnected = true;
        watchSends(VALIDATION, "");
        assertEquals("100", phoneSent(VALIDATION));
    }

    /** Job 2: home clicks 1-7 open the phone's screens, or refresh the one in front. */
    @Test
    public void homeClicksOpenPhoneScreens() {
        connectCar();
        AppState.bluetoothConnected = true;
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
    }

    /** Job 3: watch volume goes to the car as a frame; climate codes go to the car, then ClimateControl. */
    @Test
    public void audioVolumeAndClimateCodesReachTheCar() {
        connectCar();
        AppState.bluetoothConnected = true;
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
        AppState.bluetoothConnected = true;
        Activity audio = Robolectric.buildActivity(AudioControl.class).setup().get();
        CarHost.settle();
        CarHost.car().clearReceived();

        watchSends("/xuv_500_wear_audio_request_control_data", "audio_next");
        assertTrue(CarHost.car().receivedHex().toString(), carReceived(CarStandIn.hex(new int[]{17, 21, 1, 3})));
        assertNotNull(audio);
    }

    /** Job 4: emergency call/SMS and location actions reach EcallActivity and CarFinderNew. */
    @Test
    public void emergencyAndLocationActionsReachTheirScreens() {
        watchSends("/xuv_500_wear_emergency_call_sms", "emergency_call_action");
        assertEquals(EcallActivity.class, startedScreen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(broadcastSent("/xuv_500_wear_emergency_call_sms", "emergency_call_action", "emergency_call_action"));

        AppController.setPrefString("foreground_activity", "emergency_assist_activity");
        watchSends("/xuv_500_wear_emergency_call_sms", "emergency_sms_action");
        assertTrue(broadcastSent("/xuv_500_wear_emergency_call_sms", "emergency_call_action", "emergency_sms_action"));

        watchSends("/xuv_500_wear_location_actions", "2");
        assertEquals(CarFinderNew.class, startedScreen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(broadcastSent("/xuv_500_wear_location_actions", "location_action", "2"));
    }
}
