/*
 * Drives each of the watch program's jobs end to end under Robolectric, with WatchHost supplying a
 * peer node that plays the phone, a bonded Bluetooth phone and control of the main looper. Each
 * test first calls WatchHost.withPhone, which clears the watch preferences, lets the start-up
 * validation settle and empties the phone's received messages. The test then launches a screen,
 * clicks its views or has the phone send messages. It checks what the watch sent on a path, which
 * screen it started, which toast it showed and what its views display. setUp resets the listener
 * service's static access mode, and the tests share the static preference manager.
 */
package com.zalderio.mahindra.xuv500.watch;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.wearable.WearableNetwork;
import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.ActivitySettings;
import com.zalderio.mahindra.xuv500.activities.ActivityTirePressure;
import com.zalderio.mahindra.xuv500.activities.AudioControlActivity;
import com.zalderio.mahindra.xuv500.activities.ClimateControlActivity;
import com.zalderio.mahindra.xuv500.activities.DoorOpenActivity;
import com.zalderio.mahindra.xuv500.activities.EmergencyAssistActivity;
import com.zalderio.mahindra.xuv500.activities.FuelStatisticsActivity;
import com.zalderio.mahindra.xuv500.activities.LocationServiceActivity;
import com.zalderio.mahindra.xuv500.activities.MainActivity;
import com.zalderio.mahindra.xuv500.activities.SplashActivity;
import com.zalderio.mahindra.xuv500.listeners.ListenerServiceFromMobile;
import com.zalderio.mahindra.xuv500.utils.SharedPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch program's jobs, each driven as a user does, with a peer node playing the
 * phone on the Wear stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchJobsTest {

    /**
     * The home grid sends each tile's code on this path; the codes run "1" to "7" in the order of
     * the tile array below, and a notification opened through the splash reuses the same codes.
     */
    private static final String HOME_CLICK = "/xuv_500_wear_home_click_control";

    /**
     * Application context, used for system services and for resolving expected strings and
     * colours.
     */
    private Context app;
    private SharedPreferenceManager prefs;

    /**
     * Runs before each test; the access mode is a static field, so clearing it keeps a value
     * stored by an earlier test, such as the accessory mode "1", from hiding tiles in the next.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ListenerServiceFromMobile.accessmode = null;
        prefs = SharedPreferenceManager.instance;
    }

    /**
     * The watch's toasts carry their message in a custom view, so the text is read from the
     * custom_toast_message view; returns null when no toast has been shown yet.
     */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null
                : ((TextView) toast.getView().findViewById(R.id.custom_toast_message)).getText().toString();
    }

    /**
     * Robolectric's queue of started Activities gives up one entry per read, so each call returns
     * the screen started since the previous read, or null when none was.
     */
    private static Class<?> startedScreen() {
        Intent intent = WatchHost.nextStarted();
        return intent == null ? null : classOf(intent);
    }

    /**
     * Needs an explicit component in the intent; a class that cannot be loaded becomes an
     * IllegalStateException so the test fails at once.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Job 1: the first launch stores the first-run preferences, validates, opens the home grid. */
    @Test
    public void firstLaunchStoresPrefsValidatesAndShowsHomeGrid() {
        // The phone answers validation with "100", so the stored connection status should come out
        // true.
        WatchHost host = WatchHost.withPhone(true);

        Robolectric.buildActivity(SplashActivity.class).setup();
        // Lets the splash delay run out on the main looper before the checks.
        WatchHost.pass(2000);

        // The splash's validation request carries an empty payload; withPhone already consumed the
        // listener service's own request, so this one comes from the splash.
        assertEquals("", host.awaitSent(WatchHost.VALIDATION));
        assertTrue(prefs.getBooleanFromPreference("is_app_launched"));
        assertTrue(prefs.getBooleanFromPreference("is_vibration_enabled"));
        assertTrue(prefs.getBooleanFromPreference("connection_status"));
        assertEquals(MainActivity.class, startedScreen());
    }

    /** Job 2: each tile opens its screen and sends its code; accessory mode hides three tiles. */
    @Test
    public void homeTilesOpenScreensAndSendCodes() {
        WatchHost host = WatchHost.withPhone(true);
        Activity home = WatchHost.launch(MainActivity.class);

        // Tiles and screens are parallel arrays: tile i sends code i + 1, for example the tyre
        // tile at index 4 sends "5" and opens ActivityTirePressure.
        int[] tiles = {R.id.bt_audio_control, R.id.bt_climate_control, R.id.bt_emergency_assist,
                R.id.bt_locationservices, R.id.bt_tiretronics, R.id.bt_fuel_statistics, R.id.bt_dooropen};
        Class<?>[] screens = {AudioControlActivity.class, ClimateControlActivity.class,
                EmergencyAssistActivity.class, LocationServiceActivity.class, ActivityTirePressure.class,
                FuelStatisticsActivity.class, DoorOpenActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            // Each started screen is checked right after its click, so the queue read by
            // startedScreen stays in step with the tiles.
            home.findViewById(tiles[i]).performClick();
            assertEquals(String.valueOf(i + 1), host.awaitSent(HOME_CLICK));
            assertEquals(screens[i], startedScreen());
        }

        // Accessory mode "1" hides the climate, door and tyre tiles while audio stays visible.
        host.phoneSends("/u321_access_mode_validation", "1");
        assertEquals(View.GONE, home.findViewById(R.id.bt_climate_control).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.bt_dooropen).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.bt_tiretronics).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.bt_audio_control).getVisibility());
    }

    /** Job 2, without a paired phone: the pairing message shows and nothing opens. */
    @Test
    public void homeTileWithoutPairedPhoneShowsPairingMessage() {
        WatchHost host = WatchHost.withPhone(true);
        // Removing every bonded device makes the watch's Bluetooth check fail while the peer node
        // stays connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        Activity home = WatchHost.launch(MainActivity.class);

        home.findViewById(R.id.bt_audio_control).performClick();
        // The result is not checked; the wait gives background senders time and runs the main
        // looper so the toast is shown before the asserts.
        host.awaitSent(WatchHost.VALIDATION);

        assertEquals(app.getString(R.string.msg_pair_mobile), toastText());
        assertNull(WatchHost.nextStarted());
        assertTrue(host.phone.receivedTexts(HOME_CLICK).isEmpty());
    }

    /** Job 2, no connected node: the send fails and the home grid says so. */
    @Test
    public void homeTileWithNoConnectedNodeReportsFailure() {
        WatchHost host = WatchHost.withPhone(true);
        // With the peer gone the send to the phone fails, and the watch shows the same pairing
        // message as with no bonded phone.
        WearableNetwork.disconnectPeer(host.phone.getId());
        Activity home = WatchHost.launch(MainActivity.class);

        home.findViewById(R.id.bt_fuel_statistics).performClick();
        // Lets any delayed failure handling run before waiting on the send path, which is expected
        // to stay empty.
        WatchHost.pass(500);
        host.awaitSent(HOME_CLICK);

        assertEquals(app.getString(R.string.msg_pair_mobile), toastText());
        assertNull(WatchHost.nextStarted());
    }

    /** Job 3, audio: controls send their paths; the phone's messages update the screen. */
    @Test
    public void audioRemoteSendsControlsAndShowsPhoneState() {
        WatchHost host = WatchHost.withPhone(true);
        Activity audio = WatchHost.launch(AudioControlActivity.class);

        // Sets the phone's volume to 10 first, so one press of volume up sends "12", a step of
        // two.
        host.phoneSends("/xuv_500_wear_audio_volume_control", "10");
        audio.findViewById(R.id.img_volume_up).performClick();
        assertEquals("12", host.awaitSent("/xuv_500_wear_audio_volume_control"));
        audio.findViewById(R.id.bt_next).performClick();
        assertEquals("audio_next", host.awaitSent("/xuv_500_wear_audio_request_control_data"));
        audio.findViewById(R.id.tv_usb).performClick();
        assertEquals("audio_usb_selection", host.awaitSent("/xuv_500_wear_audio_request_control_data"));

        host.phoneSends("/xuv_500_wear_audio_band_song_control", "Highway Song");
        host.phoneSends("/xuv_500_wear_audio_selection_control", "audio_usb_selection");
        host.phoneSends("/xuv_500_wear_audio_actions_control", "audio_pause_action");
        assertEquals("Highway Song", ((TextView) audio.findViewById(R.id.audio_name)).getText().toString());
        // The bar is expected at 10, the phone's last volume, even though the watch sent 12.
        assertEquals(10, ((SeekBar) audio.findViewById(R.id.audio_volume)).getProgress());
        assertEquals(app.getColor(R.color.available_source),
                ((TextView) audio.findViewById(R.id.tv_usb)).getCurrentTextColor());
        // The pause action from the phone shows the pause icon, checked through the resource the
        // drawable was created from.
        assertEquals(R.drawable.ic_pausebut_144, shadowOf(
                ((ImageView) audio.findViewById(R.id.img_audio_control)).getDrawable()).getCreatedFromResId());
    }

    /** Job 3, climate: a switch sends its code; temperatures, switches and alerts come in. */
    @Test
    public void climateRemoteSendsCodesAndShowsPhoneState() {
        WatchHost host = WatchHost.withPhone(true);
        Activity climate = WatchHost.launch(ClimateControlActivity.class);

        climate.findViewById(R.id.switchac).performClick();
        assertEquals("1", host.awaitSent("/xuv_500_wear_climate_actions_control"));

        host.phoneSends("/xuv_500_wear_climate_action_temp_change", "22");
        host.phoneSends("/xuv_500_wear_climate_action_out_temp_change", "31");
        // Action code "5" from the phone turns the rear AC switch on.
        host.phoneSends("/xuv_500_wear_climate_actions_control", "5");
        assertEquals("22", ((TextView) climate.findViewById(R.id.inside_temp)).getText().toString());
        assertEquals("31", ((TextView) climate.findViewById(R.id.out_temp)).getText().toString());
        assertTrue(((ToggleButton) climate.findViewById(R.id.switchrearac)).isChecked());
        host.phoneSends("/xuv_500_wear_climate_action_alert", "Close the windows");
        assertEquals("Close the windows", toastText());
    }

    /** Job 3, emergency: tap calls, hold texts; the phone's "SMS sent" shows. */
    @Test
    public void emergencyTapAndHoldReachPhone() {
        WatchHost host = WatchHost.withPhone(true);
        Activity emergency = WatchHost.launch(EmergencyAssistActivity.class);

        // A tap asks the phone to call and a long press asks it to send an SMS, both on one path
        // with different payloads.
        emergency.findViewById(R.id.img_emergency_call_sms).performClick();
        assertEquals("emergency_call_action", host.awaitSent("/xuv_500_wear_emergency_call_sms"));
        emergency.findViewById(R.id.img_emergency_call_sms).performLongClick();
        assertEquals("emergency_sms_action", host.awaitSent("/xuv_500_wear_emergency_call_sms"));

        host.phoneSends("/xuv_500_wear_emergency_call_sms", "on_emergency_sms_sent");
        assertEquals(app.getString(R.string.msg_sms_sent), toastText());
    }

    /** Job 3, location: each action sends its code and asks the user to check the phone. */
    @Test
    public void locationActionsReachPhone() {
        WatchHost host = WatchHost.withPhone(true);
        Activity location = WatchHost.launch(LocationServiceActivity.class);

        // Share location sends "2" and fuel stations "3"; the check-your-mobile toast follows each
        // send.
        location.findViewById(R.id.share_location).performClick();
        assertEquals("2", host.awaitSent("/xuv_500_wear_location_actions"));
        assertEquals(app.getString(R.string.msg_check_mobile), toastText());
        location.findViewById(R.id.fuel_stations).performClick();
        assertEquals("3", host.awaitSent("/xuv_500_wear_location_actions"));
    }

    /** Job 4: door and tyre warnings show; a notification tap opens its screen via the splash. */
    @Test
    public void doorAndTyreWarningsShowAndNotificationsOpenTheirScreens() {
        WatchHost host = WatchHost.withPhone(true);
        Activity doors = WatchHost.launch(DoorOpenActivity.class);
        host.phoneSends("/xuv_500_wear_door_open_warning", "front_left_door_open");
        assertEquals(View.VISIBLE, doors.findViewById(R.id.front_left).getVisibility());
        // Only the reported door becomes visible; the others stay invisible.
        assertEquals(View.INVISIBLE, doors.findViewById(R.id.front_right).getVisibility());

        Activity tyres = WatchHost.launch(ActivityTirePressure.class);
        host.phoneSends("/xuv_500_wear_tire_pressure_warning", "spare_tire_pressure");
        View spare = tyres.findViewById(R.id.spare_tire);
        assertEquals(View.VISIBLE, spare.getVisibility());
        assertEquals(R.drawable.red_tick45, shadowOf(spare.getBackground()).getCreatedFromResId());

        // Each notification message carries its own path as payload; the door and tyre
        // notifications are then posted with ids 100 and 200.
        host.phoneSends("/xuv_500_wear_door_open_warning_notification", "/xuv_500_wear_door_open_warning_notification");
        host.phoneSends("/xuv_500_wear_tire_pressure_warning_notification", "/xuv_500_wear_tire_pressure_warning_notification");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification doorNote = shadowOf(manager).getNotification(100);
        Notification tyreNote = shadowOf(manager).getNotification(200);
        assertEquals(app.getString(R.string.msg_door_open_warning), shadowOf(doorNote).getContentText());
        // Empties the started-screen queue so the next read sees only the screen the splash opens.
        WatchHost.nextStarted();

        // Launching the splash with the notification's saved intent makes it send the matching
        // tile code, "7" for doors and "5" for tyres, and open that screen.
        Robolectric.buildActivity(SplashActivity.class, shadowOf(doorNote.contentIntent).getSavedIntent()).setup();
        WatchHost.pass(2000);
        assertEquals("7", host.awaitSent(HOME_CLICK));
        assertEquals(DoorOpenActivity.class, startedScreen());

        Robolectric.buildActivity(SplashActivity.class, shadowOf(tyreNote.contentIntent).getSavedIntent()).setup();
        WatchHost.pass(2000);
        assertEquals("5", host.awaitSent(HOME_CLICK));
        assertEquals(ActivityTirePressure.class, startedScreen());
    }

    /** Job 5: fuel statistics show the phone's "value@unit" messages. */
    @Test
    public void fuelStatisticsShowPhoneValues() {
        WatchHost host = WatchHost.withPhone(true);
        Activity fuel = WatchHost.launch(FuelStatisticsActivity.class);

        host.phoneSends("/xuv_500_wear_fuel_economy_data_change", "14.2@km/l");
        host.phoneSends("/xuv_500_wear_fuel_distance_to_empty_data_change", "320@km");

        // "14.2@km/l" is split at the "@": the number keeps a trailing space in one view and the
        // unit goes to another.
        assertEquals("14.2 ", ((TextView) fuel.findViewById(R.id.fuel_data)).getText().toString());
        assertEquals("km/l", ((TextView) fuel.findViewById(R.id.fuel_data_unit)).getText().toString());
        // Distance to empty puts number and unit in one view with two spaces between them.
        assertEquals("320  km", ((TextView) fuel.findViewById(R.id.fuel_distance_to_empty)).getText().toString());
    }

    /** Job 6: the vibration setting is stored and used on the next tap. */
    @Test
    public void vibrationSettingIsStoredAndUsedOnNextTap() {
        WatchHost.withPhone(true);
        // withPhone cleared the preferences, so vibration is switched on here before the settings
        // screen reads it.
        prefs.storeBooleanInPreference("is_vibration_enabled", true);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        Activity settings = WatchHost.launch(ActivitySettings.class);
        ToggleButton toggle = settings.findViewById(R.id.switch_vibration);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(prefs.getBooleanFromPreference("is_vibration_enabled"));
        Activity home = WatchHost.launch(MainActivity.class);
        home.findViewById(R.id.bt_settings).performClick();
        // The shadow vibrator reports 0 ms because nothing has vibrated while the setting is off.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // The settings screen stays alive, so its toggle can be clicked again after home was
        // launched.
        toggle.performClick();
        assertTrue(prefs.getBooleanFromPreference("is_vibration_enabled"));
        home.findViewById(R.id.bt_settings).performClick();
        // With vibration back on, the settings tile tap vibrates for 50 ms.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
    }
}
