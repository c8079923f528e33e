/*
 * Starts the phone program through PhoneHost and checks that Splash leads to HomeActivity, either
 * after its delay or after the older-package dialog is answered and the user returns.
 * CarHost.reset runs after each test.
 */
package com.zalderio.mahindra.xuv500.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.zalderio.mahindra.xuv500.CarHost;
import com.zalderio.mahindra.xuv500.PhoneHost;
import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.HomeActivity;
import com.zalderio.mahindra.xuv500.activities.Splash;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/**
 * The phone program's start: Splash, the older-package prompt, then the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        CarHost.reset();
    }

    /** Job 1: the launcher shows Splash, and after 2 s the home screen with its tiles. */
    @Test
    public void splashOpensHomeWithTilesAndBluetoothButton() {
        // launch returns the controller for the launcher activity; get() gives the Splash instance
        // before any delay has passed.
        Activity splash = PhoneHost.launch().get();
        assertTrue(splash instanceof Splash);

        // Idling for the delay lets Splash finish itself, and follow returns the activity Splash
        // started next.
        PhoneHost.idle(PhoneHost.SPLASH_DELAY);
        assertTrue(splash.isFinishing());
        Activity home = PhoneHost.follow(splash);

        assertTrue(home instanceof HomeActivity);
        List<String> texts = PhoneHost.screenTexts(home);
        assertTrue(texts.containsAll(Arrays.asList("Vehicle Information", "Vehicle Controls",
                "Warnings", "Car Finder", "Emergency Assist", "Explore", "Settings")));
        View bluetooth = home.findViewById(R.id.bluetooth_settings);
        assertEquals(View.VISIBLE, bluetooth.getVisibility());
        // This is an identity check: the static bluetoothButton must be the very view in this home
        // screen.
        assertTrue(bluetooth == HomeActivity.bluetoothButton);
    }

    /** Job 2: with the older package installed, Splash offers to uninstall it first. */
    @Test
    public void olderPackageIsOfferedForUninstallThenHomeOpens() {
        PackageInfo older = new PackageInfo();
        older.packageName = "com.zalderio.mahindra.xuv";
        // Installing a package under the older name makes Splash show its uninstall dialog during
        // launch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(older);

        ActivityController<? extends Activity> controller = PhoneHost.launch();
        Activity splash = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btn_uninstall_yes).performClick();

        // Choosing uninstall stores "1" under olderVersionApp (the "0" passed is only the default
        // for an unset key) and starts ACTION_DELETE for that package.
        assertEquals("1", VehicleHelper.getPreference(splash, "olderVersionApp", "0"));
        Intent uninstall = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.zalderio.mahindra.xuv", uninstall.getDataString());

        // The user comes back from the uninstall screen.
        controller.pause().resume();
        // The pause and resume above mimic the user returning from the uninstall screen; only then
        // does Splash go on to HomeActivity.
        assertTrue(PhoneHost.follow(splash) instanceof HomeActivity);
    }
}
