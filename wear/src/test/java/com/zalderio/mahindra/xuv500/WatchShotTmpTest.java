package com.zalderio.mahindra.xuv500;

import android.app.Activity;

import com.zalderio.mahindra.xuv500.watch.WatchHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Throwaway: PNGs of every watch screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp-xhdpi")
public class WatchShotTmpTest {

    private static final String[] NAMES = {
        "MainActivity", "AudioControlActivity", "ClimateControlActivity", "EmergencyAssistActivity",
        "DoorOpenActivity", "ActivityTirePressure", "FuelStatisticsActivity", "LocationServiceActivity",
        "ActivitySettings",
    };

    @Test
    @SuppressWarnings("unchecked")
    public void shots() throws Exception {
        WatchHost.withPhone(true);
        for (String n : NAMES) {
            try {
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(
                        "com.zalderio.mahindra.xuv500.activities." + n);
                Activity a = WatchHost.launch(c);
                WatchHost.pass(300);
                WatchHost.savePng(a, new File("/tmp/shots/w_" + n + ".png"), 480, 480);
                System.out.println("SHOT OK " + n + " " + WatchHost.shownTexts(a));
            } catch (Throwable t) {
                System.out.println("SHOT FAIL " + n + " " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
