package com.zalderio.mahindra.xuv500;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's host under Robolectric, in one place for the start example and the tests: starts
 * the launcher Activity named in the manifest as the launcher does, lets the splash delay pass
 * and follows the Activity it starts.
 */
public final class PhoneHost {

    /** How long Splash waits before it opens the home screen. */
    public static final Duration SPLASH_DELAY = Duration.ofSeconds(2);

    private PhoneHost() {
    }

    /**
     * Creates, starts and resumes the manifest's MAIN/LAUNCHER Activity.
     *
     * @return its controller (for pause/resume as when the user comes back)
     */
    public static ActivityController<? extends Activity> launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        if (launchers.isEmpty()) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        return build(main);
    }

    /**
     * Starts the phone as the launcher does: launches the launcher Activity, lets the splash
     * delay pass and returns the Activity now showing.
     *
     * @return the Activity showing after the splash
     */
    public static Activity start() {
        Activity splash = launch().get();
        idle(SPLASH_DELAY);
        Activity next = follow(splash);
        return next != null ? next : splash;
    }

    /**
     * Lets the main looper run for the given time (posted delays fire).
     *
     * @param duration how long
     */
    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Builds, starts and resumes the Activity that {@code from} last started, as the system would.
     *
     * @param from the Activity that called startActivity
     * @return the new Activity, or null if {@code from} started none
     */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        return build(next).get();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> build(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no class for " + intent.getComponent(), e);
        }
    }

    /**
     * Lists the texts of the visible text views (buttons included) of a screen, top to bottom.
     *
     * @param activity the screen
     * @return its visible texts
     */
    public static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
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
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Draws a screen at 720x1280 px into a PNG (needs {@code @GraphicsMode(NATIVE)} on the caller).
     *
     * @param activity the screen
     * @param file     where to write the PNG
     * @return the file written
     * @throws IOException when the file cannot be written
     */
    public static File savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
