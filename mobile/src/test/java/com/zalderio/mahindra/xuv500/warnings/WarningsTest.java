package com.zalderio.mahindra.xuv500.warnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.wearable.PeerNode;
import com.google.android.gms.wearable.WearableNetwork;
import com.zalderio.mahindra.xuv500.CarHost;
import com.zalderio.mahindra.xuv500.PhoneHost;
import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.DoorOpenWarnings;
import com.zalderio.mahindra.xuv500.activities.FuelLevelStatistics;
import com.zalderio.mahindra.xuv500.activities.HomeActivity;
import com.zalderio.mahindra.xuv500.activities.TirePressure;
import com.zalderio.mahindra.xuv500.activities.WarningSettings;
import com.zalderio.mahindra.xuv500.activities.Warninginfo;
import com.zalderio.mahindra.xuv500.activities.Warnings;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.stubs.CarStandIn;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;
import com.zalderio.mahindra.xuv500.utils.WarningDialog;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Car warnings: the car's status and speed frames raise the warning pop-up, its notification and
 * the watch message; Warninginfo shows the tiles; WarningSettings switches warnings on and off.
 */
@RunWith(RobolectricTestRunner.class)
public class WarningsTest {

    private Application app;
    private CarStandIn car;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The screens' car reads wait 3 s each on AsyncTask's serial executor; the message to the
        // watch (also an AsyncTask) need not queue behind them.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        car = CarHost.pairCar();
        CarHost.connect(app);
        // Statics that outlive one test in the JVM.
        VehicleWarningHandler.alertMessages = null;
        // The last-seen values start at "0", so a frame carrying 1 in a field differs from the
        // stored value and counts as a new warning; a value left by an earlier test would
        // otherwise be taken as already shown.
        AppState.lastDoorOpen = AppState.lastServiceDue = AppState.lastLowTyrePressure = "0";
        AppState.lastHighTyrePressure = AppState.lastHighTyreTemp = "0";
        // "0" is the master switch's on value; settingsSwitchWarningsOnAndOff treats "1" as off.
        VehicleHelper.putPreference(app, "setting", "0"); // warnings switched on
    }

    @After
    public void tearDown() {
        CarHost.reset();
    }

    /** Status frame 0x0D (64 bytes): door count in byte 5, high/low pressure and temperature in
     *  the low five bits of bytes 8, 11 and 14, service due in byte 55. */
    private static int[] status(int door, int lowPressure, int temperature, int service) {
        // Every byte not set here stays 0, so a frame reports only the values passed in.
        int[] data = new int[61];
        data[2] = door;
        data[8] = lowPressure;
        data[11] = temperature;
        data[52] = service;
        return CarStandIn.frame(0x0D, data);
    }

    /** Speed frame 0x06 (10 bytes): km/h in bytes 4-5. */
    private static int[] speed(int kmh) {
        // The speed is split high byte first: 80 gives 0 and 80, and 300 gives 1 and 44 (256 +
        // 44); values above 65535 lose their upper bits.
        return CarStandIn.frame(0x06, 0, kmh >> 8, kmh & 0xFF, 0, 0, 0, 0);
    }

    private void send(int[] frame) throws Exception {
        // Each frame is followed by CarHost.settle, so assertions run after the phone has handled
        // it.
        car.send(frame);
        CarHost.settle();
    }

    /** The pop-ups the phone started since the last call. */
    private int popups() {
        int count = 0;
        Intent next;
        // getNextStartedActivity removes each intent it returns, so one call empties the queue;
        // settingsSwitchWarningsOnAndOff calls this once and ignores the count, only to discard
        // earlier starts.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Intents without a component are skipped rather than dereferenced.
            if (next.getComponent() != null
                    && WarningDialog.class.getName().equals(next.getComponent().getClassName())) {
                count++;
            }
        }
        return count;
    }

    private List<String> shownWarnings() {
        List<String> shown = new ArrayList<>();
        // A null list means nothing has been queued yet; otherwise the texts come back in the
        // order the handler added them.
        if (VehicleWarningHandler.alertMessages != null) {
            shown.addAll(VehicleWarningHandler.alertMessages);
            VehicleWarningHandler.alertMessages.clear(); // as WarningDialog does once shown
        }
        return shown;
    }

    /** Job 1 (central path: home is open, it does not parse warnings itself). */
    @Test
    public void doorOpenRaisesPopupVibratesTellsWatchAndNotificationOpensWarninginfo() throws Exception {
        // The watch peer joins before the frame is sent, so the door-open message can be awaited
        // on it.
        PeerNode watch = WearableNetwork.connectPeer(app, "watch-node", "Watch");
        VehicleHelper.putPreference(app, "selected", "0"); // vibration on
        Robolectric.buildActivity(HomeActivity.class).setup();

        send(status(1, 0, 0, 0));

        Intent popup = null;
        // The loop keeps the last WarningDialog intent and drains the rest of the queue; popup is
        // reused below to build the dialog screen and to redeliver intents.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (WarningDialog.class.getName().equals(next.getComponent().getClassName())) {
                popup = next;
            }
        }
        assertNotNull("WarningDialog started", popup);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // 700 ms is the vibration length expected when the "selected" preference is "0".
        assertEquals(700, shadowOf(vibrator).getMilliseconds());
        assertNotNull(watch.awaitMessage("/xuv_500_wear_door_open_warning_notification", 3000));

        ActivityController<WarningDialog> controller = Robolectric.buildActivity(WarningDialog.class, popup).setup();
        WarningDialog dialog = controller.get();
        // The dialog must be showing after one second; the four seconds below bring the total to
        // five.
        PhoneHost.idle(Duration.ofSeconds(1));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        ListView listView = shown.findViewById(R.id.list);
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("Door(s) Open", listView.getAdapter().getItem(0));

        // A new warning while the pop-up is open joins its list.
        send(status(1, 1, 0, 0));
        assertEquals(1, popups());
        // Redelivering the intent to the open dialog makes it add the newly queued Low Tyre
        // Pressure after Door(s) Open, giving two rows.
        controller.newIntent(popup);
        assertEquals(2, listView.getCount());
        assertEquals("Low Tyre Pressure", listView.getItemAtPosition(1));

        PhoneHost.idle(Duration.ofSeconds(4)); // closes by itself after 5 s
        assertFalse(shown.isShowing());
        assertTrue(dialog.isFinishing());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 100 is the id the warning notification is posted under, and sending its contentIntent
        // must start Warninginfo.
        Notification notification = shadowOf(manager).getNotification(100);
        assertNotNull(notification);
        notification.contentIntent.send();
        PhoneHost.idle(Duration.ZERO);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Warninginfo.class.getName(), opened.getComponent().getClassName());

        // Back before the pop-up shows leaves no dialog on the closed screen.
        send(status(1, 2, 0, 0));
        // The same pop-up intent builds a second dialog screen, and back is pressed before the
        // one-second idle in which its dialog would appear.
        WarningDialog closed = Robolectric.buildActivity(WarningDialog.class, popup).setup().get();
        closed.onBackPressed();
        PhoneHost.idle(Duration.ofSeconds(1));
        assertTrue(closed.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 2: tyre pressure, tyre temperature, service due once per new value; over-speed. */
    @Test
    public void eachWarningIsRaisedOncePerNewValue() throws Exception {
        Robolectric.buildActivity(Warnings.class).setup();

        // The door is 0, so only three values go from "0" to 1; they come back as service,
        // pressure, temperature, not in argument order.
        send(status(0, 1, 1, 1));
        assertEquals(Arrays.asList("Service Due", "Low Tyre Pressure", "High Tyre Temperature"), shownWarnings());
        assertEquals(3, popups());

        send(status(0, 1, 1, 1)); // same values: nothing new
        assertEquals(0, shownWarnings().size());
        assertEquals(0, popups());

        // Only the pressure moved, from 1 to 2; temperature and service still equal their stored
        // values.
        send(status(0, 2, 1, 1)); // the pressure value changed
        assertEquals(Arrays.asList("Low Tyre Pressure"), shownWarnings());
        assertEquals(1, popups());

        // Over-speed (the brake-pad switch, read with each status frame, gates it): every 31st
        // frame above the 60 km/h limit.
        VehicleHelper.putPreference(app, "brakepadstatus", "true");
        // This frame repeats the stored values and raises nothing; it only makes the phone read
        // the new brake-pad preference.
        send(status(0, 2, 1, 1));
        // Thirty frames at 80 km/h raise nothing; the thirty-first below raises Over Speed once
        // and stores "80" under OverSpeedint.
        for (int i = 0; i < 30; i++) {
            send(speed(80));
        }
        assertEquals(0, shownWarnings().size());
        send(speed(80));
        assertEquals(Arrays.asList("Over Speed"), shownWarnings());
        assertEquals(1, popups());
        assertEquals("80", VehicleHelper.getPreference(app, "OverSpeedint", "0"));
    }

    /** Job 3, from home's Warnings tile: tiles from the stored values, and where they lead. */
    @Test
    public void warninginfoShowsStoredWarningsAndTilesOpenTheirScreens() {
        // The tiles come from these stored strings, not from a car frame, so this test sends
        // nothing to the car.
        VehicleHelper.putPreference(app, "warningdoor", "00000001");
        VehicleHelper.putPreference(app, "lowtyrepress", "00001");
        VehicleHelper.putPreference(app, "ServiceDue", "00000001");
        VehicleHelper.putPreference(app, "tiretronics", "1");
        VehicleHelper.putPreference(app, "iDecimalDTE", "40");
        VehicleHelper.putPreference(app, "DTE", "50");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.warnings).performClick();
        // PhoneHost.follow yields the screen the click started, so the path from home to Warnings
        // to Warninginfo is checked one step at a time.
        Activity warnings = PhoneHost.follow(home);
        assertTrue(warnings instanceof Warnings);
        warnings.findViewById(R.id.winfo).performClick();
        Activity info = PhoneHost.follow(warnings);
        assertTrue(info instanceof Warninginfo);

        assertBackground(info, R.id.wdooropen, R.drawable.dooropen);
        assertBackground(info, R.id.wtpressure, R.drawable.tirepressure);
        assertBackground(info, R.id.wtiretemp, R.drawable.tirenorm);
        assertBackground(info, R.id.wservice, R.drawable.serviceduewarning);
        assertBackground(info, R.id.wdte, R.drawable.dte);
        assertBackground(info, R.id.tiredam, R.drawable.speednormal);

        assertOpens(info, R.id.wdooropen, DoorOpenWarnings.class);
        assertOpens(info, R.id.wtpressure, TirePressure.class);
        assertOpens(info, R.id.wdte, FuelLevelStatistics.class);
    }

    /** Job 4: the master switch and the per-warning boxes are stored and obeyed. */
    @Test
    public void settingsSwitchWarningsOnAndOff() throws Exception {
        // "1" is the off value, so the screen opens showing OFF with the per-warning boxes
        // disabled.
        VehicleHelper.putPreference(app, "setting", "1");
        WarningSettings settings = Robolectric.buildActivity(WarningSettings.class).setup().get();
        TextView status = settings.findViewById(R.id.settingstatus);
        CheckBox door = settings.findViewById(R.id.doorstatus);
        assertEquals("OFF", status.getText().toString());
        assertFalse(door.isEnabled());

        chooseMaster(settings, R.id.ONRD);
        assertEquals("0", VehicleHelper.getPreference(app, "setting", "1"));
        assertEquals("ON", status.getText().toString());
        assertTrue(door.isEnabled());

        // Unchecking the door box stores "false" under doorstatus; the next frame's door value
        // then raises nothing while its new pressure value still does.
        door.performClick();
        assertEquals("false", VehicleHelper.getPreference(app, "doorstatus", "true"));
        send(status(1, 1, 0, 0));
        assertEquals(Arrays.asList("Low Tyre Pressure"), shownWarnings());

        chooseMaster(settings, R.id.OFFRD);
        assertEquals("1", VehicleHelper.getPreference(app, "setting", "0"));
        popups();
        // With the switch off, changed door, pressure, temperature and service values raise
        // neither texts nor pop-ups.
        send(status(1, 2, 1, 1));
        assertEquals(0, shownWarnings().size());
        assertEquals(0, popups());

        // OK without touching the radio keeps what was shown.
        chooseMaster(settings, 0);
        assertEquals("1", VehicleHelper.getPreference(app, "setting", "0"));
    }

    /**
     * Opens the master-switch dialog, clicks the given radio unless radioId is 0, then confirms
     * with OK; 0 stands for no radio choice.
     */
    private static void chooseMaster(Activity settings, int radioId) {
        settings.findViewById(R.id.settingWarning).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (radioId != 0) {
            dialog.findViewById(radioId).performClick();
        }
        dialog.findViewById(R.id.ok).performClick();
    }

    private static void assertBackground(Activity screen, int viewId, int drawableId) {
        // getCreatedFromResId gives the resource the background drawable was loaded from, so
        // resource ids are compared rather than images.
        assertEquals(drawableId, shadowOf(screen.findViewById(viewId).getBackground()).getCreatedFromResId());
    }

    private static void assertOpens(Activity screen, int viewId, Class<? extends Activity> target) {
        screen.findViewById(viewId).performClick();
        // Only the next queued start is read, so each tile click is checked before the next one is
        // made.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
    }
}
