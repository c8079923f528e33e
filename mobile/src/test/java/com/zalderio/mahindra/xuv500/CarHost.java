package com.zalderio.mahindra.xuv500;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;

import com.zalderio.mahindra.xuv500.stubs.CarStandIn;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.DataSource;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test wiring for the car: pairs the car stand-in under Robolectric as the connected hands-free
 * (HEADSET) device "XUV500" and puts it on the RFCOMM socket the phone's DataSource opens, so a
 * test or the start example has a car to talk to. Call from the Robolectric test thread.
 */
public final class CarHost {

    /** Bluetooth address of the stand-in car. */
    public static final String CAR_ADDRESS = "00:11:22:33:AA:BB";

    /** The name BluetoothConnectionManager looks for among the connected HEADSET devices. */
    public static final String CAR_NAME = "XUV500";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static CarStandIn car;
    private static BluetoothSocket socket;

    private CarHost() {
    }

    /**
     * Pairs the car: a HEADSET device named "XUV500", connected on the default adapter's HEADSET
     * proxy, with the car stand-in on its RFCOMM socket's streams. Clears link state left by an
     * earlier test first.
     *
     * @return the car
     */
    public static CarStandIn pairCar() {
        reset();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(CAR_ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(CAR_NAME);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        ShadowBluetoothHeadset shadowHeadset = Shadow.extract(headset);
        shadowHeadset.addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        try {
            // Robolectric hands out one RFCOMM socket (DataSource gets this same one); a fresh one
            // here, so pairing again in one test does not reuse the closed socket.
            ShadowBluetoothDevice.reset();
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        car = new CarStandIn(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder()).start();
        return car;
    }

    /**
     * The hands-free service is up but no car is connected on it (the "not paired" case).
     */
    public static void noCar() {
        reset();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    /**
     * @return the car paired by {@link #pairCar()}
     */
    public static CarStandIn car() {
        return car;
    }

    /**
     * Connects the phone to the paired car through BluetoothConnectionManager and waits until the
     * link is up.
     *
     * @param context the context the manager connects from
     */
    public static void connect(Context context) {
        BluetoothConnectionManager.getInstance().connect(context);
        awaitLink();
    }

    /**
     * After a caller asked BluetoothConnectionManager to connect: runs the main looper past the
     * connect delay, waits for the link to come up (state 3), then {@link #settle()}s.
     */
    public static void awaitLink() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofMillis(1300));
        boolean up = waitUntil(() -> BluetoothConnectionManager.getInstance().getState() == 3, 5000);
        if (!up) {
            throw new AssertionError("the link to the car did not come up; state "
                    + BluetoothConnectionManager.getInstance().getState());
        }
        settle();
    }

    /**
     * Lets the phone and the car finish their exchange: runs the main looper's due tasks until the
     * bytes in both directions have been read and nothing has moved for a while.
     */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 5000;
        int quiet = 0;
        while (quiet < 4 && System.currentTimeMillis() < end) {
            main.idle();
            if (pending()) {
                quiet = 0;
            } else {
                quiet++;
            }
            sleep(15);
        }
        main.idle();
    }

    /**
     * Closes the car and clears the static link state of BluetoothConnectionManager and
     * VehicleDataTask, which otherwise carries over between tests in one JVM.
     */
    public static void reset() {
        if (car != null) {
            car.close();
            car = null;
        }
        socket = null;
        DataSource link = BluetoothConnectionManager.connectedThread;
        if (link != null) {
            link.stop();
        }
        BluetoothConnectionManager.connectedThread = null;
        BluetoothConnectionManager.connectionState = -1;
        setStatic(BluetoothConnectionManager.class, "instance", null);
        setStatic(VehicleDataTask.class, "timeoutHandler", null);
        setStatic(VehicleDataTask.class, "responseListener", null);
        setStatic(VehicleDataTask.class, "lastStatus", "");
        VehicleDataTask.pollingEnabled = true;
    }

    private static boolean pending() {
        if (socket == null) {
            return false;
        }
        try {
            ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
            InputStream phoneIn = socket.getInputStream();
            return phoneIn.available() > 0 || shadowSocket.getOutputStreamSink().available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            main.idle();
            sleep(10);
        }
        return true;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
