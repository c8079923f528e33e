package com.zalderio.mahindra.xuv500.watch;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PeerNode;
import com.google.android.gms.wearable.WearableNetwork;
import com.zalderio.mahindra.xuv500.utils.SharedPreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the watch program under Robolectric: a peer node that plays the phone on
 * the Wear stand-in, a bonded phone for the Bluetooth check, launching screens, running the main
 * looper, and reading or saving what a screen shows. Used by the start example and the tests.
 */
public final class WatchHost {

    /** Path on which the watch asks the phone to validate the connection. */
    public static final String VALIDATION = "/xuv_500_wear_connection_validation";

    /** The peer node that plays the phone. */
    public final PeerNode phone;

    private WatchHost(PeerNode phone) {
        this.phone = phone;
    }

    /**
     * Starts from empty watch preferences, bonds a phone over Bluetooth and connects a peer node
     * that plays the phone; the phone answers every validation request with "100" (car
     * connected) or "400".
     *
     * @param carConnected whether the phone reports the car connected
     * @return the host
     */
    public static WatchHost withPhone(boolean carConnected) {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferenceManager.instance.clearAllPreference();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        PeerNode phone = WearableNetwork.connectPeer(app, "phone-node", "Phone");
        phone.answer(VALIDATION, carConnected ? "100" : "400");
        WatchHost host = new WatchHost(phone);
        // The watch's listener service asks the phone to validate on connect: let that settle.
        idle();
        host.awaitSent(VALIDATION);
        phone.clearReceived();
        return host;
    }

    /**
     * Launches an Activity through its whole start (created, resumed, visible).
     *
     * @param intent the intent naming the Activity
     * @return the Activity
     */
    public static Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param type an Activity of the watch
     * @return the Activity, launched
     */
    public static Activity launch(Class<? extends Activity> type) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * @return the next Activity a screen started, or null
     */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets time pass on the main looper.
     *
     * @param millis how long
     */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits until the watch has sent the phone a message on the path (senders run in the
     * background), then runs the main looper so answers and callbacks arrive.
     *
     * @param path the path
     * @return the payload text, or null when none came within 5 s
     */
    public String awaitSent(String path) {
        MessageEvent event = phone.awaitMessage(path, 5000);
        for (int i = 0; i < 5; i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
        return event == null ? null : new String(event.getData());
    }

    /**
     * The phone sends the watch a message; runs the main looper so it is handled.
     *
     * @param path    the path
     * @param payload the payload text
     */
    public void phoneSends(String path, String payload) {
        phone.sendToLocal(path, payload);
        idle();
    }

    /**
     * @param activity a screen
     * @return the texts of the text views shown on it, in layout order
     */
    public static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Draws a screen into a PNG file (needs GraphicsMode NATIVE).
     *
     * @param activity the screen
     * @param file     the PNG file
     * @param width    width in pixels
     * @param height   height in pixels
     */
    public static void savePng(Activity activity, File file, int width, int height) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
