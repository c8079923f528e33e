package com.zalderio.mahindra.xuv500.watch;

import android.app.Activity;
import android.content.Intent;

import com.zalderio.mahindra.xuv500.activities.SplashActivity;
import com.zalderio.mahindra.xuv500.utils.SharedPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the watch program as a user would: a peer node plays the phone (car connected), the
 * launcher Activity (SplashActivity) is launched, the splash delay passes, and the screen now
 * showing is printed with its texts and saved as target/watch-start.png.
 * Run: mvn -B -pl wear -am test -Dtest=WatchStartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp-xhdpi")
public class WatchStartExample {

    @Test
    public void start() throws Exception {
        WatchHost host = WatchHost.withPhone(true);

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        WatchHost.pass(2000);
        System.out.println("Watch sent the phone " + WatchHost.VALIDATION + ": "
                + (host.awaitSent(WatchHost.VALIDATION) != null) + "; car connected (phone's answer): "
                + SharedPreferenceManager.instance.getBooleanFromPreference("connection_status"));

        Intent next = WatchHost.nextStarted();
        assertNotNull("the splash opened no screen", next);
        Activity screen = WatchHost.launch(next);
        System.out.println("Screen now showing: " + screen.getClass().getName());
        System.out.println("Texts: " + WatchHost.shownTexts(screen));
        File png = new File("target/watch-start.png");
        WatchHost.savePng(screen, png, 480, 480);
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
