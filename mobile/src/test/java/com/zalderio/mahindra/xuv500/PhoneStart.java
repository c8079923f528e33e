package com.zalderio.mahindra.xuv500;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * The phone's start example (README): pairs the car stand-in, starts the phone as the launcher
 * does, lets the splash pass, connects the car with the home screen's Bluetooth button, then prints
 * the Activity now showing with the texts on its screen and saves a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneStart {

    @After
    public void tearDown() {
        CarHost.reset();
    }

    @Test
    public void start() throws Exception {
        CarHost.pairCar();
        Activity showing = PhoneHost.start();
        assertNotNull(showing);
        View bluetooth = showing.findViewById(R.id.bluetooth_settings);
        if (bluetooth != null) {
            bluetooth.performClick();
            CarHost.awaitLink();
            // Home asks the car for its status on its next link check (every second).
            PhoneHost.idle(Duration.ofSeconds(1));
            CarHost.settle();
            System.out.println("Car received: " + CarHost.car().receivedHex());
        }
        File png = PhoneHost.savePng(showing, new File("target/phone-start.png"));
        System.out.println("Showing: " + showing.getClass().getName());
        for (String text : PhoneHost.screenTexts(showing)) {
            System.out.println("  " + text);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
