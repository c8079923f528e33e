package com.zalderio.mahindra.xuv500.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.zalderio.mahindra.xuv500.CarHost;
import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.DigitalFuelLog2;
import com.zalderio.mahindra.xuv500.activities.HomeActivity;
import com.zalderio.mahindra.xuv500.stubs.CarStandIn;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

/**
 * The phone's link to the car: connect, not paired, a car frame stored, car busy, disconnect and
 * the car going silent, each against the car stand-in on the RFCOMM socket.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    @After
    public void tearDown() {
        // Without the reset, the link and the paired car would carry into the next test.
        CarHost.reset();
    }

    private static int backgroundOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static void idle(long millis) {
        // Posted main-thread work runs first, then settle lets any link traffic it caused
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        CarHost.settle();
    }

    /** Home opened with the car paired, the link brought up as the home screen does it. */
    private static HomeActivity homeConnected() {
        // The bluetooth button starts the link; awaitLink blocks until it is up, and a further
        // second of idling lets the handshake finish.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.bluetooth_settings).performClick();
        CarHost.awaitLink();
        idle(1000);
        return home;
    }

    @Test
    public void connectFromHomeMarksCarReady() {
        CarStandIn car = CarHost.pairCar();

        homeConnected();

        // State 3 is what the tests treat as connected; the disconnect test below expects 4.
        assertEquals(3, BluetoothConnectionManager.getInstance().getState());
        // The connect request must have reached the car; its byte sequence is matched as hex text.
        assertTrue(car.receivedHex().toString(), car.receivedHex().contains("00 01 01 00"));
        assertTrue(HomeActivity.isScorpioConnected);
        assertEquals(R.drawable.bluetooth_connected, backgroundOf(HomeActivity.bluetoothButton));
    }

    @Test
    public void noCarPairedAsksToPair() {
        CarHost.noCar();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // No link yet: the manager must not report "connected".
        assertEquals(0, BluetoothConnectionManager.getInstance().getState());

        home.findViewById(R.id.bluetooth_settings).performClick();
        // After 1.3 s with nothing paired, the screen reports it and records the "NoPaired" state.
        idle(1300);

        assertEquals("Please pair the device with XUV5OO.", ShadowToast.getTextOfLatestToast());
        assertEquals("NoPaired", HomeActivity.pairedState);
        assertEquals(0, BluetoothConnectionManager.getInstance().getState());
    }

    @Test
    public void fuelFrameIsStoredForTheScreens() throws Exception {
        CarStandIn car = CarHost.pairCar();
        Context context = homeConnected();

        // Fuel status: average fuel economy 12.5 (bytes 4 and 6), distance to empty 320 km.
        car.send(CarStandIn.frame(0x0A, 0x00, 12, 0x00, 5, 0x00, 0x01, 0x40));
        CarHost.settle();

        // The last two frame bytes, 0x01 and 0x40, make 0x0140, which is 320.
        assertEquals("12.5", VehicleHelper.getPreference(context, "mStrFinalaverageFuelEconomy", null));
        assertEquals("320", VehicleHelper.getPreference(context, "iDecimalDTE", null));
    }

    @Test
    public void busyCarRefusesRequests() throws Exception {
        CarStandIn car = CarHost.pairCar();
        Context context = homeConnected();

        // Status frame with the polling byte set: the infotainment system is busy.
        car.send(CarStandIn.frame(0x01, 0x01));
        // The idling lets the busy status register before the request; the clear leaves only what
        // the request might send.
        idle(1200);
        car.clearReceived();

        VehicleHelper.sendRequest(new byte[] {0, 3, 2, 3, 0, 1, 1, 15}, context);
        CarHost.settle();

        assertEquals("Infotainment system is busy. Please try after some time.",
                ShadowToast.getTextOfLatestToast());
        // A busy car gets nothing: the request is dropped after the toast.
        assertTrue(car.receivedHex().toString(), car.received().isEmpty());
    }

    @Test
    public void disconnectFromScreenClosesLinkOnCarReply() {
        CarStandIn car = CarHost.pairCar();
        // The link is brought up directly, without the home screen, before the fuel-log screen
        // opens.
        CarHost.connect(RuntimeEnvironment.getApplication());
        DigitalFuelLog2 screen = Robolectric.buildActivity(DigitalFuelLog2.class).setup().get();

        screen.findViewById(R.id.bluetooth_settings).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The disconnect is sent only after the confirm dialog's OK; the screen then closes.
        confirm.findViewById(R.id.ok).performClick();
        CarHost.settle();

        assertTrue(car.receivedHex().toString(), car.receivedHex().contains("00 02 01 01"));
        assertEquals(4, BluetoothConnectionManager.getInstance().getState());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void silentCarIsReportedDisconnectedOnHome() throws Exception {
        CarStandIn car = CarHost.pairCar();
        HomeActivity home = homeConnected();
        // A fuel frame is stored first, then PollingTime is set to 25 s in the past.
        car.send(CarStandIn.frame(0x0A, 0x00, 12, 0x00, 5, 0x00, 0x01, 0x40));
        CarHost.settle();

        // The car's last frame came 25 s ago; the 11 s timeout check then finds it silent.
        long lastFrame = Calendar.getInstance().getTimeInMillis() - 25000;
        VehicleHelper.putPreference(home, "PollingTime", "" + lastFrame);
        idle(11000);

        assertEquals(home.getString(R.string.disconnestedscorpio), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.bluetooth, backgroundOf(HomeActivity.bluetoothButton));
        assertFalse(HomeActivity.isScorpioConnected);
        // Only "not connected" is required here, not a particular state number.
        assertFalse(BluetoothConnectionManager.getInstance().getState() == 3);
    }
}
