package com.zalderio.mahindra.xuv500.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.CarHost;
import com.zalderio.mahindra.xuv500.PhoneHost;
import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.Disclaimer;
import com.zalderio.mahindra.xuv500.activities.DocumentWallet;
import com.zalderio.mahindra.xuv500.activities.HomeActivity;
import com.zalderio.mahindra.xuv500.activities.Info;
import com.zalderio.mahindra.xuv500.activities.Menu;
import com.zalderio.mahindra.xuv500.activities.PdfViewActivity;
import com.zalderio.mahindra.xuv500.activities.PersonalInfo;
import com.zalderio.mahindra.xuv500.activities.Reminder;
import com.zalderio.mahindra.xuv500.activities.Settings;
import com.zalderio.mahindra.xuv500.stubs.CarStandIn;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The menu behind home's settings button and its screens: Settings, PersonalInfo, Info and
 * Disclaimer.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private Application app;
    private CarStandIn car;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with the car paired and the link up, so the unit choice can send its
        // bytes.
        car = CarHost.pairCar();
        CarHost.connect(app);
    }

    @After
    public void tearDown() {
        CarHost.reset();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static String nextScreen(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Returns null when no activity was started or the intent names no component, so a refused
        // tap can be asserted as null.
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    /** Job 1: home's settings button opens the menu; each row opens its screen; the UUID. */
    @Test
    public void menuOpensItsScreensAndSharesTheCarsId() throws Exception {
        Activity home = open(HomeActivity.class);
        // The car's identity frame 0x05 (48 bytes): id digits in bytes 4-23, VIN text in 31-47.
        int[] data = new int[45];
        String id = "1a2b3c4d5e6f7a8b9c0d";
        for (int i = 0; i < 20; i++) {
            // Each hex character is stored as its digit value, 0 to 15, one per byte; the dialog
            // shows it again in upper case.
            data[1 + i] = Character.digit(id.charAt(i), 16);
        }
        String vin = "MA1TA2XUV5K123456";
        for (int i = 0; i < 17; i++) {
            data[28 + i] = vin.charAt(i);
        }
        car.send(CarStandIn.frame(0x05, data));
        CarHost.settle();

        home.findViewById(R.id.settings).performClick();
        // The settings button starts the menu; follow builds it so that its rows can be clicked.
        Activity menu = PhoneHost.follow(home);
        assertTrue(menu instanceof Menu);
        int[] rows = {R.id.setting, R.id.infosetting, R.id.menu_documentwallet_linearlayouts,
                R.id.menu_personalinfo_linearlayouts, R.id.menu_reminders_linearlayouts, R.id.discliamer};
        Class<?>[] screens = {Settings.class, Info.class, DocumentWallet.class, PersonalInfo.class,
                Reminder.class, Disclaimer.class};
        // Each row and its screen class sit at the same index in the two arrays.
        for (int i = 0; i < rows.length; i++) {
            menu.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), nextScreen(menu));
        }

        // A share target is registered for plain-text sends, so the share from the id dialog has
        // one app to offer.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "com.example.messenger";
        messenger.activityInfo.name = "com.example.messenger.Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(share, messenger);

        menu.findViewById(R.id.uuid).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(id.toUpperCase(), ((TextView) dialog.findViewById(R.id.uuid)).getText().toString());
        dialog.findViewById(R.id.cancel).performClick(); // "Share"
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the id in upper case after a fixed prefix, and the inner intent is
        // set to the registered target's package.
        assertEquals("MAP UPID: " + id.toUpperCase(), target.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.example.messenger", target.getPackage());
    }

    /** Job 2: alert volume, vibration, the DTE limit and the unit (sent to the car) are stored and shown. */
    @Test
    public void settingsStoreVolumeVibrationDteLimitAndUnit() {
        Settings settings = open(Settings.class);
        TextView vibration = settings.findViewById(R.id.vibrationstatus);
        TextView unit = settings.findViewById(R.id.unitstatus);
        // Vibration reads ON before anything is stored.
        assertEquals("ON", vibration.getText().toString());

        settings.findViewById(R.id.avolume).performClick();
        Dialog volume = ShadowDialog.getLatestDialog();
        SeekBar bar = volume.findViewById(R.id.your_dialog_seekbar);
        // The volume bar runs 0 to 15; setting 12 updates the dialog's header at once, with two
        // leading spaces.
        assertEquals(15, bar.getMax());
        bar.setProgress(12);
        assertEquals("  12", ((TextView) volume.findViewById(R.id.alertheader2)).getText().toString());
        volume.findViewById(R.id.ok).performClick();
        // The volume is stored as text under "progress"; reopening the dialog must start from 12.
        assertEquals("12", VehicleHelper.getPreference(app, "progress", "5"));
        settings.findViewById(R.id.avolume).performClick();
        assertEquals(12, ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.your_dialog_seekbar)).getProgress());

        settings.findViewById(R.id.vibration).performClick();
        Dialog vibrate = ShadowDialog.getLatestDialog();
        vibrate.findViewById(R.id.OFFRD).performClick();
        vibrate.findViewById(R.id.ok).performClick();
        // Choosing OFF stores "1" under "selected" and relabels the status text.
        assertEquals("1", VehicleHelper.getPreference(app, "selected", "0"));
        assertEquals("OFF", vibration.getText().toString());

        settings.findViewById(R.id.dte).performClick();
        Dialog dte = ShadowDialog.getLatestDialog();
        ((SeekBar) dte.findViewById(R.id.your_dialog_seekbar)).setProgress(120);
        dte.findViewById(R.id.ok).performClick();
        assertEquals("120", VehicleHelper.getPreference(app, "DTE", "50"));

        // Clearing leaves only the unit bytes that follow.
        car.clearReceived();
        settings.findViewById(R.id.unit).performClick();
        // Confirming without a choice keeps UK: it stores "0" and sends one byte sequence;
        // choosing US stores "1" and sends another.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick(); // UK, as shown
        CarHost.settle();
        assertTrue(car.receivedHex().toString(), car.receivedHex().contains("21 23 02 00 00"));
        assertEquals("0", VehicleHelper.getPreference(app, "unitcheck", "3"));
        assertEquals("UK", unit.getText().toString());

        settings.findViewById(R.id.unit).performClick();
        Dialog units = ShadowDialog.getLatestDialog();
        units.findViewById(R.id.OFFRD).performClick(); // US
        units.findViewById(R.id.ok).performClick();
        CarHost.settle();
        assertTrue(car.receivedHex().toString(), car.receivedHex().contains("21 24 02 00 01"));
        assertEquals("1", VehicleHelper.getPreference(app, "unitcheck", "3"));
        assertEquals("US", unit.getText().toString());
    }

    /** Job 3: the form is stored field by field and shown again; e-mail refused; call; clear. */
    @Test
    public void personalInfoStoresFormCallsEmergencyNumberAndClears() {
        // The call permission is granted so the call button can start ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        PersonalInfo form = open(PersonalInfo.class);
        type(form, R.id.name, "Asha Rao");
        type(form, R.id.place, "Pune");
        type(form, R.id.tanksize, "70");
        type(form, R.id.email, "not-an-email");
        EditText email = form.findViewById(R.id.email);
        // The email field is refocused and changed without focus moving on, so the invalid text is
        // still in it when the info button is tapped.
        email.requestFocus();
        email.setText("still-not-an-email");
        form.findViewById(R.id.info).performClick(); // refused: the screen stays open
        assertFalse(form.isFinishing());
        type(form, R.id.email, "asha@example.com");
        // The invalid email raises an alert with this message; the valid address typed just before
        // is the one stored.
        assertEquals("Please Enter a valid Email id", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        form.findViewById(R.id.dob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 2 is the third month, stored day first as
        // dd/MM/yyyy.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The date is written into the field only once the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        EditText emergency = form.findViewById(R.id.emergency);
        emergency.requestFocus();
        emergency.setText("9876543210");
        // Leaving the screen stores the field that still has focus.
        form.onBackPressed(); // leaves from the emergency field: stored under its own key

        // The address field only ever receives focus and is never typed in, so it is stored as an
        // empty string.
        assertEquals("", VehicleHelper.getPreference(app, "address", null));

        assertEquals("Asha Rao", VehicleHelper.getPreference(app, "name", null));
        assertEquals("Pune", VehicleHelper.getPreference(app, "place", null));
        assertEquals("70", VehicleHelper.getPreference(app, "ftank", null));
        assertEquals("asha@example.com", VehicleHelper.getPreference(app, "email", null));
        assertEquals("9876543210", VehicleHelper.getPreference(app, "emergency", null));
        assertEquals("05/03/1990", VehicleHelper.getPreference(app, "dob", null));

        // A new form must read every stored value back into its fields.
        PersonalInfo again = open(PersonalInfo.class);
        assertEquals("Asha Rao", text(again, R.id.name));
        assertEquals("70", text(again, R.id.tanksize));
        assertEquals("05/03/1990", text(again, R.id.dob));
        again.findViewById(R.id.callview).performClick();
        Intent call = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9876543210", call.getData().toString());

        // Clearing after the confirm removes the stored values, so "name" reads as null; the
        // restarted screen shows empty fields.
        again.findViewById(R.id.clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertNull(VehicleHelper.getPreference(app, "name", null));
        Activity cleared = PhoneHost.follow(again);
        assertEquals("", text(cleared, R.id.name));
        assertEquals("", text(cleared, R.id.emergency));
    }

    /** Job 4: Info's and Disclaimer's links, and the message when offline. */
    @Test
    public void infoAndDisclaimerOpenTheirPagesOrSayOffline() {
        Info info = open(Info.class);
        info.findViewById(R.id.contusurl).performClick();
        Intent site = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.appmaker.example/", site.getDataString());
        info.findViewById(R.id.zalderio).performClick();
        Intent mail = shadowOf(info).getNextStartedActivity();
        assertEquals("mobapps@carmaker.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        Disclaimer disclaimer = open(Disclaimer.class);
        disclaimer.findViewById(R.id.policy).performClick();
        assertEquals("http://www.carmaker.example/privacy-policy",
                shadowOf(disclaimer).getNextStartedActivity().getDataString());
        disclaimer.findViewById(R.id.terms).performClick();
        assertEquals(PdfViewActivity.class.getName(), nextScreen(disclaimer));

        // Every known network is marked disconnected, so the terms link must fall back to the
        // offline toast instead of opening the PDF screen.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo each : network.getAllNetworkInfo()) {
            shadowOf(network).setNetworkInfo(each.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, each.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        disclaimer.findViewById(R.id.terms).performClick();
        assertNull(nextScreen(disclaimer));
        assertEquals(app.getString(R.string.interneterror), ShadowToast.getTextOfLatestToast());
    }

    /** Types into a field as a user does: focus it (the field focused before loses focus), then type. */
    private static void type(Activity screen, int fieldId, String value) {
        // Typing in a field and then focusing the address field makes this field lose focus, which
        // is when the form stores it.
        EditText field = screen.findViewById(fieldId);
        field.requestFocus();
        field.setText(value);
        screen.findViewById(R.id.address).requestFocus();
    }

    private static String text(Activity screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }
}
