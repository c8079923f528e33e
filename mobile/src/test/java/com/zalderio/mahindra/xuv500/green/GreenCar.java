package com.zalderio.mahindra.xuv500.green;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.zalderio.mahindra.xuv500.CarHost;
import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.HomeActivity;
import com.zalderio.mahindra.xuv500.database.DbHelper;
import com.zalderio.mahindra.xuv500.greendrivereceiver.GreenDriveReceiver;
import com.zalderio.mahindra.xuv500.greendriveservice.GreenDriveService;
import com.zalderio.mahindra.xuv500.payload.PayloadSyncer;
import com.zalderio.mahindra.xuv500.stubs.CarStandIn;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * The car's green-drive frames for the tests, each field at the bit offset the phone's parsers
 * (utils.TripDataBroadcaster, utils.VehicleDataTask) read, plus the link set-up and the clean-up
 * of the green-drive statics that outlive one test.
 */
final class GreenCar {

    /** Command byte of the green-drive frames (no other handler claims it). */
    static final int CMD = 0x06;
    /** Today's trip number 05: the 32-bit time field is the digits of ddMMyyyy then 05. */
    static final long TRIP_TIME = tripTime(LocalDate.now(), 5);

    /** The phone's home screen opened by {@link #connectWithService()}. */
    static HomeActivity home;
    /** The green-drive service started by {@link #connectWithService()}. */
    static GreenDriveService service;

    private GreenCar() {
    }

    /** The time field of trip {@code number} on {@code day}. */
    static long tripTime(LocalDate day, int number) {
        return Long.parseLong(day.getDayOfMonth() + String.format("%02d%04d%02d",
                day.getMonthValue(), day.getYear(), number));
    }

    /**
     * Pairs the car, opens the phone's home screen and connects from it as the user does, then
     * starts the green-drive service on the link.
     */
    static CarStandIn connectWithService() {
        CarStandIn car = CarHost.pairCar();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.bluetooth_settings).performClick();
        CarHost.awaitLink();
        service = Robolectric.buildService(GreenDriveService.class).create().startCommand(0, 1).get();
        CarHost.settle();
        return car;
    }

    /** The vehicle-id frame (384 bits): uuid digits at bytes 4..23, the VIN at bytes 31..47. */
    static int[] vin(String vin) {
        int[] b = new int[48];
        for (int i = 0; i < 20; i++) {
            b[4 + i] = i % 16;
        }
        text(b, 31, vin);
        return frame(0x05, b);
    }

    /** Trip header, first part (1392 bits). */
    static int[] header(int score, int fuelTenths, int acceleration, int gear, int overspeed, int idling,
            String source) {
        int[] b = new int[174];
        num(b, 4, 4, TRIP_TIME);
        b[9] = 8;
        b[10] = 30;
        num(b, 12, 2, 125);
        b[15] = score;
        b[18] = 45;
        b[20] = fuelTenths;
        num(b, 22, 2, 95);
        num(b, 25, 2, 40);
        b[28] = acceleration;
        b[34] = gear;
        b[36] = overspeed;
        b[38] = idling;
        text(b, 43, "1234.5678");
        text(b, 53, "07712.3456");
        text(b, 65, source);
        return frame(CMD, b);
    }

    /** Trip header, second part (488 bits): the driver and the trip's time field. */
    static int[] header2(String driver) {
        int[] b = new int[61];
        text(b, 4, driver);
        num(b, 55, 4, TRIP_TIME);
        return frame(CMD, b);
    }

    /** Live data of the ongoing trip (1832 bits). */
    static int[] data(int score, int fuelTenths, int distanceTenths, String here) {
        int[] b = new int[229];
        b[4] = 9;
        b[5] = 15;
        num(b, 7, 2, distanceTenths);
        b[10] = score;
        b[12] = 1;
        b[13] = 5;
        b[15] = fuelTenths;
        num(b, 17, 2, 95);
        num(b, 20, 2, 42);
        text(b, 38, "1234.5678");
        text(b, 48, "07712.3456");
        text(b, 62, here);
        return frame(CMD, b);
    }

    /** Trip summary at the trip's end (1528 bits). */
    static int[] summary(int score, int distanceTenths, String source) {
        int[] b = new int[191];
        num(b, 4, 4, TRIP_TIME);
        b[9] = 8;
        b[10] = 30;
        b[12] = 9;
        b[13] = 15;
        num(b, 15, 2, distanceTenths);
        b[18] = score;
        b[21] = 45;
        b[23] = 160;
        num(b, 25, 2, 95);
        num(b, 28, 2, 44);
        text(b, 91, source);
        return frame(CMD, b);
    }

    /** Second part of the trip's end (1368 bits): the destination. */
    static int[] history(String destination) {
        int[] b = new int[171];
        text(b, 4, destination);
        return frame(CMD, b);
    }

    /** The car's share request, first part (1344 bits); {@code target} is the 8-bit identifier. */
    static int[] shareDetails(int score, int target) {
        int[] b = new int[168];
        b[4] = 8;
        b[5] = 30;
        b[7] = score;
        num(b, 9, 2, 12);
        num(b, 12, 2, 40);
        b[15] = target;
        text(b, 63, "Pune");
        return frame(CMD, b);
    }

    /** The car's share request, second part (888 bits). */
    static int[] shareRequest() {
        int[] b = new int[111];
        text(b, 4, "Lonavala");
        num(b, 105, 4, TRIP_TIME);
        return frame(CMD, b);
    }

    private static int[] frame(int cmd, int[] b) {
        return CarStandIn.frame(cmd, Arrays.copyOfRange(b, 3, b.length));
    }

    private static void num(int[] b, int at, int width, long value) {
        for (int i = width - 1; i >= 0; i--) {
            b[at + i] = (int) (value & 0xFF);
            value >>= 8;
        }
    }

    private static void text(int[] b, int at, String text) {
        for (int i = 0; i < text.length(); i++) {
            b[at + i] = text.charAt(i);
        }
    }

    /** Lets the car's frames in, runs the main looper for the given time, then settles again. */
    static void idle(long millis) {
        CarHost.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        CarHost.settle();
    }

    /** Runs the main looper until the condition holds (background posts and replies included). */
    static boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    private static final String SAX_FACTORY = "javax.xml.parsers.SAXParserFactory";

    /**
     * Prepares the host for a green-drive test (see {@link NamespaceAwareSaxParserFactory} and the
     * Facebook SDK's provider below) after forgetting what an earlier test left behind.
     */
    static void setUp() {
        reset();
        System.setProperty(SAX_FACTORY, NamespaceAwareSaxParserFactory.class.getName());
        // The system creates the manifest's providers when the app starts; under Robolectric the
        // host does it. The Facebook SDK's one initialises the SDK that the eco home's share
        // dialog needs.
        if (!FacebookSdk.isInitialized()) {
            Robolectric.setupContentProvider(FacebookInitProvider.class,
                    "com.zalderio.mahindra.xuv500.FacebookInitProvider");
        }
    }

    /** Undoes {@link #setUp()} after a test, the car link included. */
    static void tearDown() {
        CarHost.reset();
        reset();
        System.clearProperty(SAX_FACTORY);
        try {
            // FileProvider keeps each authority's roots (this test's storage folders) in a static
            // cache: the next test has other folders.
            ((Map<?, ?>) get(FileProvider.class, null, "sCache")).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Forgets the green-drive statics that would carry one test's database handles, sync timer and
     * receiver helpers into the next (each test has a new Application and database).
     */
    private static void reset() {
        try {
            Object syncer = get(GreenDriveReceiver.class, null, "payloadSyncer");
            if (syncer != null) {
                Timer timer = (Timer) get(PayloadSyncer.class, syncer, "timer");
                if (timer != null) {
                    timer.cancel();
                }
            }
            set(GreenDriveReceiver.class, "payloadSyncer", null);
            set(GreenDriveReceiver.class, "dbHelper", null);
            set(GreenDriveReceiver.class, "mHandler", null);
            DbHelper db = (DbHelper) get(DbHelper.class, null, "instance");
            if (db != null) {
                db.close();
            }
            set(DbHelper.class, "instance", null);
            set(DbHelper.class, "readDb", null);
            set(DbHelper.class, "writeDb", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Class<?> type, Object target, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
