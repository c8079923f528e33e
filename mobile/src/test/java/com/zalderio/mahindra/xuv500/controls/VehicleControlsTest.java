package com.zalderio.mahindra.xuv500.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PeerNode;
import com.google.android.gms.wearable.WearableNetwork;
import com.zalderio.mahindra.xuv500.CarHost;
import com.zalderio.mahindra.xuv500.PhoneHost;
import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.AudioControl;
import com.zalderio.mahindra.xuv500.activities.ClimateControl;
import com.zalderio.mahindra.xuv500.activities.DoorOpenWarnings;
import com.zalderio.mahindra.xuv500.activities.LoungeLightControlActivity;
import com.zalderio.mahindra.xuv500.activities.VehicleControls;
import com.zalderio.mahindra.xuv500.stubs.CarStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The vehicle control screens driven as a user does, with the car stand-in recording what the
 * phone sends and playing the car's replies.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleControlsTest {

    private CarStandIn car;
    /**
     * Home screen started in setUp; openVehicleControls opens the vehicle controls tile from it,
     * and each screen reached later is followed from there.
     */
    private Activity home;

    @Before
    public void setUp() {
        // The screens' car reads wait 3 s each on AsyncTask's serial executor; the messages to the
        // watch (also AsyncTasks) need not queue behind them.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        // The car is paired before the phone starts so the home screen's Bluetooth button has a
        // car to link to; awaitLink then blocks until the link is up.
        car = CarHost.pairCar();
        home = PhoneHost.start();
        home.findViewById(R.id.bluetooth_settings).performClick();
        CarHost.awaitLink();
        // Linking itself sends frames, so clearing them here keeps them out of every later
        // assertContains.
        car.clearReceived();
    }

    @After
    public void tearDown() {
        // Both hosts hold static state, so without these resets a link or watch peer from one test
        // would remain for the next.
        CarHost.reset();
        WearableNetwork.reset();
    }

    /** Job 1: every audio control sends its frame, and the car's audio frames show. */
    @Test
    public void audioSendsEachCommandAndShowsTheCarsFrames() throws IOException {
        Activity audio = open(openVehicleControls(), R.id.audio_controls);
        assertTrue(audio instanceof AudioControl);

        // Play/pause before the car has reported any status no longer throws. A source the car
        // has not reported available (white label) cannot be selected.
        click(audio, R.id.audcenter);
        // This USB tap comes before the car has reported its sources, so the check below expects
        // no select-USB frame yet.
        click(audio, R.id.usb);
        CarHost.settle();
        assertFalse(car.receivedHex().contains("12 14 01 01"));

        carSends(CarStandIn.frame(19, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0));   // sources available, no CD
        carSends(CarStandIn.frame(20, 0, 5, 0, 4, 0, 12));                     // tuner, unmuted, volume 12
        // Tuner frame: four leading bytes, the station text padded to 8 characters, then two more
        // bytes; the screen is expected to show it trimmed as 98.3 with MHz.
        carSends(CarStandIn.frame(24, concat(new int[] {0, 0, 0, 0}, text(" 98.3   ", 8), new int[] {0, 2})));
        // Sixty bytes of presets where name i starts at 2 + 10 * i, so 91.1 fills bytes 2 to 9 and
        // the sixth name, 106.4, fills bytes 52 to 59; the drawer then lists six rows.
        int[] presets = new int[60];
        String[] names = {"91.1", "93.5", "98.3", "101.0", "104.8", "106.4"};
        for (int i = 0; i < 6; i++) {
            System.arraycopy(text(names[i], 8), 0, presets, 2 + 10 * i, 8);
        }
        carSends(CarStandIn.frame(29, presets));
        carSends(CarStandIn.frame(23, text("Song One", 61)));
        CarHost.settle();

        // The USB label taking this colour shows the source is now reported available, unlike the
        // white label at the first tap.
        assertEquals(Color.parseColor("#32cadb"), textOf(audio, R.id.usb).getCurrentTextColor());
        assertEquals("Band", textOf(audio, R.id.band).getText().toString());
        assertEquals(12, ((SeekBar) audio.findViewById(R.id.audio_volume)).getProgress());
        assertEquals("FM", textOf(audio, R.id.fm).getText().toString());
        assertEquals("98.3", textOf(audio, R.id.fmtext).getText().toString());
        assertEquals("MHz", textOf(audio, R.id.textView1).getText().toString());
        ListView drawer = (ListView) audio.findViewById(R.id.drawer);
        assertEquals(6, drawer.getAdapter().getCount());
        View row = drawer.getAdapter().getView(0, null, drawer);
        assertEquals("91.1 MHz", ((TextView) row.findViewById(R.id.date)).getText().toString());
        assertEquals("Song One", textOf(audio, R.id.songname).getText().toString());

        // Store the shown 98.3 as preset 2 (long press), then select preset 3.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, row, 1, 1);
        // Drawer positions are zero-based and presets one-based: the long press at position 1
        // stored preset 2, and this click at position 2 selects preset 3, as the expected frames
        // below show.
        drawer.performItemClick(row, 2, 2);
        // While the tuner auto-stores, its placeholder is shown and a long press stores nothing.
        carSends(CarStandIn.frame(24, concat(new int[] {0, 0, 0, 1}, text("AUTOSTOR", 8), new int[] {0, 2})));
        CarHost.settle();
        assertEquals("  --.-", textOf(audio, R.id.fmtext).getText().toString());
        // A false return means the long press was not consumed, which is how the test sees that
        // nothing was stored.
        assertFalse(drawer.getOnItemLongClickListener().onItemLongClick(drawer, row, 1, 1));
        click(audio, R.id.audrightbefore);
        click(audio, R.id.audleftbefore);
        SeekBar volume = (SeekBar) audio.findViewById(R.id.audio_volume);
        // A touch down and up at mid height of the volume bar sets its level; the test expects
        // that level to be 20 and the volume frame to be built from the same value.
        touch(volume, MotionEvent.ACTION_DOWN, volume.getHeight() / 2f);
        touch(volume, MotionEvent.ACTION_UP, volume.getHeight() / 2f);
        int level = volume.getProgress();
        click(audio, R.id.usb);
        touch(audio.findViewById(R.id.audright), MotionEvent.ACTION_DOWN, 1);
        touch(audio.findViewById(R.id.audright), MotionEvent.ACTION_UP, 1);
        // The left arrow gets only a down event, yet the held seek-back frame is still expected,
        // so that frame goes out on the press alone.
        touch(audio.findViewById(R.id.audleft), MotionEvent.ACTION_DOWN, 1);
        click(audio, R.id.audcenter);
        CarHost.settle();

        // assertContains checks only that each frame is present somewhere in the list, so the
        // order of the taps above is not checked.
        List<String> sent = car.receivedHex();
        assertContains(sent,
                "11 12 01 00",                       // pause
                "20 BA 05 02 00 62 2E 03",           // store 98.3 as preset 2
                "19 1D 01 03",                       // select preset 3
                "11 15 01 03",                       // next
                "11 16 01 04",                       // previous
                CarStandIn.hex(CarStandIn.frame(21, level)),   // volume
                "12 14 01 01",                       // select USB
                "11 19 01 07",                       // seek forward held
                "11 1A 01 08",                       // seek back held
                "11 13 01 01");                      // play
        assertEquals(20, level);
    }

    /** Job 2: every climate control sends its frame, and the car's climate frames show. */
    @Test
    public void climateSendsEachCommandAndShowsTheCarsFrames() throws IOException {
        Activity climate = open(openVehicleControls(), R.id.climate_status);
        assertTrue(climate instanceof ClimateControl);

        // Each tap or drag below sends one climate frame; the expected list that follows pairs
        // with them in the same order.
        click(climate, R.id.acval);
        click(climate, R.id.econ_v);
        SeekBar fan = (SeekBar) climate.findViewById(R.id.fan_speed);
        // Touching one pixel short of the right edge drives the fan bar to its top; the bar then
        // reads 7 while the frame carries speed 8, one above the progress.
        touch(fan, MotionEvent.ACTION_DOWN, fan.getWidth() - 1, fan.getHeight() / 2f);
        touch(fan, MotionEvent.ACTION_UP, fan.getWidth() - 1, fan.getHeight() / 2f);
        click(climate, R.id.air_circ_mode);
        click(climate, R.id.auto_temp_v);
        click(climate, R.id.vent_mode);
        click(climate, R.id.vent_mode_third_img);
        click(climate, R.id.rearac);
        SeekBar temperature = (SeekBar) climate.findViewById(R.id.set_tempbar);
        // Mid-height touch with x centred by the three-argument touch; the progress of 15 it gives
        // pairs with the 24.5 degree frame.
        touch(temperature, MotionEvent.ACTION_DOWN, temperature.getHeight() / 2f);
        touch(temperature, MotionEvent.ACTION_UP, temperature.getHeight() / 2f);
        CarHost.settle();

        assertEquals(7, fan.getProgress());
        assertEquals(15, temperature.getProgress());
        assertContains(car.receivedHex(),
                "24 27 02 00 01",                    // AC on
                "24 28 02 01 01",                    // econ on
                "24 30 02 02 08",                    // fan speed 8
                "24 2B 02 04 01",                    // recirculation on
                "24 2D 02 06 01",                    // auto on
                "24 30 02 07 03",                    // vent mode 3
                "24 2F 02 08 01",                    // rear AC on
                "26 75 04 00 18 2E 05");             // 24.5 degrees

        // The car: AC and econ off, 22.5 degrees, recirculation on, auto off, rear AC on; 31.4 outside.
        int[] state = new int[21];
        // Bytes 8 and 10 carry the whole degrees and the tenth, so 22 and 5 show as 22.5°C; bytes
        // 12 and 20 set the two flags the comment lists as on, and every other byte stays zero as
        // off.
        state[8] = 22;
        state[10] = 5;
        state[12] = 1;
        state[20] = 1;
        carSends(CarStandIn.frame(11, state));
        // The outside frame uses the same two bytes: 31 and 4 read as 31.4°C.
        int[] outside = new int[11];
        outside[8] = 31;
        outside[10] = 4;
        carSends(CarStandIn.frame(14, outside));
        CarHost.settle();

        assertFalse(((ToggleButton) climate.findViewById(R.id.acval)).isChecked());
        // Econ off is checked as a disabled control rather than an unchecked toggle.
        assertFalse(climate.findViewById(R.id.econ_v).isEnabled());
        assertFalse(((ToggleButton) climate.findViewById(R.id.auto_temp_v)).isChecked());
        assertTrue(((ToggleButton) climate.findViewById(R.id.air_circ_mode)).isChecked());
        assertTrue(((ToggleButton) climate.findViewById(R.id.rearac)).isChecked());
        assertEquals("22.5\u00b0C", textOf(climate, R.id.temperature_value).getText().toString());
        // The bar follows the car's value: 22.5 gives 11, four steps below the 15 of 24.5, that
        // is, two degrees at half a degree per step.
        assertEquals(11, temperature.getProgress());
        assertEquals("31.4\u00b0C", textOf(climate, R.id.out_temp_text).getText().toString());
    }

    /** Job 3: each colour button of the lounge light sends its frame. */
    @Test
    public void loungeLightColourButtonsSendTheirFrames() throws IOException {
        // Built directly rather than through a tile, yet its frames are checked on the same car
        // linked in setUp.
        Activity lounge = Robolectric.buildActivity(LoungeLightControlActivity.class).setup().get();
        int[] buttons = {R.id.btn_blower_one, R.id.btn_blower_two, R.id.btn_blower_three,
                R.id.btn_blower_four, R.id.btn_blower_five, R.id.btn_blower_six,
                R.id.btn_blower_seven, R.id.btn_blower_eight};
        // Codes run with the buttons, 4 to 10 for the first seven and 3 for the eighth; each
        // expected frame is type 36 with 2 and the code.
        int[] codes = {4, 5, 6, 7, 8, 9, 10, 3};
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < buttons.length; i++) {
            click(lounge, buttons[i]);
            expected.add(CarStandIn.hex(CarStandIn.frame(36, 2, codes[i])));
        }
        CarHost.settle();

        assertContains(car.receivedHex(), expected.toArray(new String[0]));
        // After the colour taps the blower toggle is expected to be on.
        assertTrue(((ToggleButton) lounge.findViewById(R.id.bt_blower_control)).isChecked());

        // The car's climate frames report the rear blower off: after several sends the first is
        // skipped, and the next asks for the rear blower.
        carSends(CarStandIn.frame(11, new int[21]));
        carSends(CarStandIn.frame(11, new int[21]));
        // Only the latest shown dialog is read, and its header must be the rear blower prompt.
        assertEquals("Please switch on Rear AC blower",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertheader)).getText().toString());
    }

    /** Job 4: the car's door frame shows the open doors, bonnet and tailgate, and tells the watch. */
    @Test
    public void doorFrameShowsOpenDoorsAndTellsTheWatch() throws IOException {
        // Connected before the door frame is sent so the warnings it triggers can reach this peer.
        PeerNode watch = WearableNetwork.connectPeer(RuntimeEnvironment.getApplication(), "watch", "Watch");
        Activity doors = Robolectric.buildActivity(DoorOpenWarnings.class).setup().get();

        int[] status = new int[61];
        // The three bits together make byte 2 equal 7; the bits for the right and rear doors stay
        // clear, so those doors must stay invisible.
        status[2] = 0x04 | 0x02 | 0x01;   // front left door, bonnet, tailgate
        carSends(CarStandIn.frame(13, status));
        CarHost.settle();

        assertEquals(View.VISIBLE, doors.findViewById(R.id.frontleftdoor).getVisibility());
        assertEquals(View.INVISIBLE, doors.findViewById(R.id.frontrightdoor).getVisibility());
        assertEquals(View.INVISIBLE, doors.findViewById(R.id.backleftdoor).getVisibility());
        assertEquals(View.INVISIBLE, doors.findViewById(R.id.backrightdoor).getVisibility());
        assertEquals(R.drawable.bonetwarning,
                shadowOf(doors.findViewById(R.id.bonet).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.backwarning,
                shadowOf(doors.findViewById(R.id.backdoor).getBackground()).getCreatedFromResId());

        List<String> told = new ArrayList<>();
        MessageEvent event;
        // Reads up to four messages on the door path and stops early when one 5 s wait returns
        // null; the four texts may arrive in any order, and assertContains names any that never
        // came.
        while (told.size() < 4
                && (event = watch.awaitMessage("/xuv_500_wear_door_open_warning", 5000)) != null) {
            told.add(new String(event.getData(), StandardCharsets.UTF_8));
        }
        assertContains(told, "door_open _change", "front_left_door_open", "banet_door_open",
                "back_door_open");
    }

    /** Job 5: the tiles open Audio and Climate; while the car is in accessory mode Climate stays shut. */
    @Test
    public void tilesOpenAudioAndClimateButNotClimateInAccessoryMode() throws IOException {
        Activity controls = openVehicleControls();
        // Settle lets the controls screen handle the mode frame before the climate tile is tapped.
        carSends(CarStandIn.frame(7, 2));   // the car is in accessory mode
        CarHost.settle();

        controls.findViewById(R.id.climate_status).performClick();
        // No started activity means the climate tap was refused; the tile text is expected in
        // white at half alpha.
        assertEquals(null, shadowOf(controls).getNextStartedActivity());
        assertEquals(Color.parseColor("#80FFFFFF"), textOf(controls, R.id.climate_status_text).getCurrentTextColor());

        // Audio still opens in accessory mode, and after the frame with 1 climate opens as well.
        assertTrue(open(controls, R.id.audio_controls) instanceof AudioControl);
        carSends(CarStandIn.frame(7, 1));   // back in normal mode
        CarHost.settle();
        assertTrue(open(controls, R.id.climate_status) instanceof ClimateControl);
    }

    private Activity openVehicleControls() {
        Activity controls = open(home, R.id.vehicle_controls);
        assertTrue(controls instanceof VehicleControls);
        return controls;
    }

    /**
     * Taps the tile and follows the Intent the tap started to the built Activity, then settles so
     * the new screen's first car reads finish before any assertion.
     */
    private static Activity open(Activity from, int tile) {
        from.findViewById(tile).performClick();
        Activity next = PhoneHost.follow(from);
        assertNotNull(next);
        CarHost.settle();
        return next;
    }

    /** The car sends one frame; the phone reads and handles it. */
    private void carSends(int... frame) throws IOException {
        // Settling after each send means the screen has handled this frame before the test sends
        // the next one or asserts.
        car.send(frame);
        CarHost.settle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static TextView textOf(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    private static void touch(View view, int action, float y) {
        // Centres x on the view's width and passes y through unchanged.
        touch(view, action, view.getWidth() / 2f, y);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time share one uptime stamp; the event goes straight to the view's
        // dispatch and is recycled once handled.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The characters of the text as frame bytes, padded with zero bytes to the length. */
    private static int[] text(String value, int length) {
        // Each char is stored as its int code; a value longer than length throws
        // ArrayIndexOutOfBoundsException.
        int[] bytes = new int[length];
        for (int i = 0; i < value.length(); i++) {
            bytes[i] = value.charAt(i);
        }
        return bytes;
    }

    /**
     * Sums the part lengths first to size the array, then copies each part at the running offset;
     * four leading ints, 8 text bytes and two trailing ints give 14.
     */
    private static int[] concat(int[]... parts) {
        int length = 0;
        for (int[] part : parts) {
            length += part.length;
        }
        int[] all = new int[length];
        int at = 0;
        for (int[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }

    /**
     * Only presence is checked: order and extra entries are ignored, and an expected string given
     * twice passes on one match.
     */
    private static void assertContains(List<String> actual, String... expected) {
        for (String frame : expected) {
            assertTrue("missing " + frame + " in " + actual, actual.contains(frame));
        }
    }
}
