package com.zalderio.mahindra.xuv500;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Throwaway: PNGs of every screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensShotTmpTest {

    private static final String[] NAMES = {
        "activities.Splash", "activities.HomeActivity", "activities.Menu", "activities.Settings",
        "activities.PersonalInfo", "activities.Info", "activities.Disclaimer", "activities.VehicleInformation",
        "activities.FuelLevelStatistics", "activities.TirePressure", "activities.AutoWiperLampStatus",
        "activities.DigitalFuelLog2", "activities.DigitalFuelLogNewEntry", "activities.VehicleControls",
        "activities.AudioControl", "activities.ClimateControl", "activities.LoungeLightControlActivity",
        "activities.DoorOpenWarnings", "activities.Warnings", "activities.Warninginfo",
        "activities.WarningSettings", "activities.Reminder", "activities.AddReminder",
        "activities.DocumentWallet", "activities.CarFinderNew", "activities.EcallActivity",
        "activities.ExploreMahindra", "activities.EManual",
        "greendriveactivities.GreenHomeActivity", "greendriveactivities.SummaryActivity",
        "greendriveactivities.HistoryActivity", "greendriveactivities.SettingsActivity",
        "greendriveactivities.RankActivity",
    };

    @Before
    public void setUp() {
        CarHost.pairCar();
    }

    @After
    public void tearDown() {
        CarHost.reset();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shots() throws Exception {
        String mode = System.getProperty("shotmode", "car");
        Activity home = PhoneHost.start();
        if (mode.equals("car")) {
            home.findViewById(R.id.bluetooth_settings).performClick();
            CarHost.awaitLink();
            CarHost.settle();
        }
        PhoneHost.savePng(home, new File("/tmp/shots/p_" + mode + "_HomeActivity0.png"));
        for (String n : NAMES) {
            try {
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(
                        "com.zalderio.mahindra.xuv500." + n);
                Activity a = Robolectric.buildActivity(c).setup().get();
                PhoneHost.idle(java.time.Duration.ofMillis(300));
                PhoneHost.savePng(a, new File("/tmp/shots/p_" + mode + "_" + c.getSimpleName() + ".png"));
                System.out.println("SHOT OK " + n + " " + PhoneHost.screenTexts(a));
            } catch (Throwable t) {
                System.out.println("SHOT FAIL " + n + " " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
