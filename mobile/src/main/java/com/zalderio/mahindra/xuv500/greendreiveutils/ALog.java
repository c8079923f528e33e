/*
 * Combines static wrappers over android.util.Log, an append-only log file on external storage, and
 * per-activity UI messages. An instance reuses one Toast built around a black TextView, and it
 * also drives an in-layout message bar. Each bar method sets the text and colour, cancels any
 * pending hide and starts a slide-down animation. When that ends, onAnimationEnd posts
 * hideRunnable after 2000 or 3500 ms; it starts the slide-up, and the end of the slide-up hides
 * the bar. The Handler binds to the Looper of the thread that builds the instance, so hideRunnable
 * runs on that thread.
 */
package com.zalderio.mahindra.xuv500.greendreiveutils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class ALog implements Animation.AnimationListener {
    private final Handler handler = new Handler();
    /**
     * Only starts the slide-up; the bar turns GONE later, when that animation ends in
     * onAnimationEnd.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            messageText.startAnimation(slideUpAnimation);
        }
    };
    private Animation slideDownAnimation;
    private Animation slideUpAnimation;
    /**
     * Set by the last show call and read when the slide-down ends to pick the hide delay.
     */
    private Delays delay;
    private Toast toast;
    private TextView toastText;
    private TextView messageText;
    private View toastLayout;
    private Context context;

    /**
     * @param activity for toast message display
     */
    public ALog(Context activity) {
        context = activity;
        // The context is cast to Activity, so a non-Activity context throws ClassCastException
        // here. With a non-null root, inflate attaches toast_app to the content view and returns
        // that root, so the message view is looked up inside the content view.
        ViewGroup parent = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        toastLayout = inflater.inflate(R.layout.toast_app, parent);
        messageText = (TextView) toastLayout.findViewById(R.id.txtToastMessage);
        slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down);
        slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
        slideDownAnimation.setAnimationListener(this);
        slideUpAnimation.setAnimationListener(this);
        toast = new Toast(context);
        toastText = new TextView(context);
        toastText.setTextColor(context.getResources().getColor(android.R.color.black));
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 25);
        toast.setView(toastText);
    }

    /**
     * LogCat error under the ALog tag
     *
     * @param desc
     */
    public static void logError(String desc) {
        Log.e("ALog", desc);
    }

    /**
     * Log to LogCat
     * 
     * @param tag
     * @param desc
     */
    public static void logInfo(String tag, String desc) {
        Log.i(tag, desc);
    }

    /**
     * Write log to file in external storage
     *
     * @param tag      - message tag
     * @param message  - message to log
     * @param fileName - name of the file
     */
    static void writeLogToFile(String tag, String message, String fileName) {
        // Does nothing when external storage is not mounted. Errors while writing are logged to
        // LogCat and never thrown to the caller.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                String logStr = tag + "\t" + message + "\n";
                logStr = logStr + "\n";
                // Uses a directory named after the app under the external storage root; mkdir
                // creates only that single level.
                File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + AppController.getAppContext().getString(R.string.app_name));
                if (!path.exists()) {
                    path.mkdir();
                }
                String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
                File file = new File(path, fileName);
                // Opened in append mode so entries accumulate across calls, and the finally block
                // closes the writer even if append throws.
                BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
                try {
                    // Each entry is "<date time>:<tag>\t<message>" followed by the two newlines in
                    // logStr and one more from newLine. For example, tag "GPS" with message "fix"
                    // writes "…:GPS\tfix" and then two empty lines.
                    buf.append(currentDateTimeString + ":" + logStr);
                    buf.newLine();
                } finally {
                    buf.close();
                }
            } catch (IOException e) {
                ALog.logError("ALog", e.getMessage(), e);
            } catch (Exception e) {
                ALog.logError("ALog", e.getMessage(), e);
            }
        }
    }

    public static void logError(String tag, String desc, Throwable exception) {
        Log.e(tag, desc, exception);
    }

    /**
     * LogCat debug
     * 
     * @param tag
     * @param desc
     */
    public static void logDebug(String tag, String desc) {
        Log.d(tag, desc);
    }

    public static void logException(String tag, String desc, Throwable stackTrace) {
        Log.e(tag, desc, stackTrace);
    }

    /**
     * LogCat error
     * 
     * @param tag
     * @param desc
     */
    public static void logError(String tag, String desc) {
        Log.e(tag, desc);
    }

    /**
     * SHORT maps to a 2000 ms hide delay and LONG to 3500 ms in onAnimationEnd.
     */
    private enum Delays {
        SHORT, LONG
    }

    /**
     * Write the log to the app log file kept in the sd card
     *
     * @param tag
     * @param desc
     */
    public static void logDebugToFile(String tag, String desc) {
        // Writes to LogCat first and then to the file named by app_log_file_name, so a failed file
        // write still leaves the LogCat entry.
        Log.d(tag, desc);
        writeLogToFile(tag, desc, AppController.getAppContext()
                .getString(R.string.app_log_file_name));
    }

    /**
     * Hides the bar at once without animation and drops any pending hide, so no queued slide-up
     * will start afterwards.
     */
    public void hide() {
        this.messageText.setVisibility(View.GONE);
        handler.removeCallbacks(this.hideRunnable);
    }

    /**
     * Both toast methods share one Toast and one TextView, so each call overwrites the previous
     * message's text and background.
     */
    public void showInfoToast(String message) {
        this.toastText.setBackgroundResource(R.drawable.bg_toast_info);
        this.toastText.setText(message);
        this.toast.setDuration(Toast.LENGTH_SHORT);
        this.toast.show();
    }

    public void showErrorToast(String message) {
        this.toastText.setBackgroundResource(R.drawable.bg_toast_error);
        this.toastText.setText(message);
        this.toast.setDuration(Toast.LENGTH_SHORT);
        this.toast.show();
    }

    public void showShortInfoBar(String message) {
        this.messageText.setBackgroundColor(context.getResources().getColor(R.color.bg_toast_info));
        this.messageText.setText(message);
        // Removing the pending hide first means a message shown while another is still up gets its
        // full delay instead of being cut short by the earlier timer.
        handler.removeCallbacks(this.hideRunnable);
        this.messageText.setVisibility(View.VISIBLE);
        delay = Delays.SHORT;
        this.messageText.startAnimation(this.slideDownAnimation);
    }

    public void showLongInfoBar(String message) {
        this.messageText.setBackgroundColor(context.getResources().getColor(R.color.bg_toast_info));
        this.messageText.setText(message);
        handler.removeCallbacks(this.hideRunnable);
        this.messageText.setVisibility(View.VISIBLE);
        delay = Delays.LONG;
        this.messageText.startAnimation(this.slideDownAnimation);
    }

    public void showErrorBar(String message) {
        this.messageText.setBackgroundColor(context.getResources().getColor(R.color.bg_toast_error));
        this.messageText.setText(message);
        handler.removeCallbacks(this.hideRunnable);
        this.messageText.setVisibility(View.VISIBLE);
        // The error bar uses the short 2000 ms delay, the same as showShortInfoBar.
        delay = Delays.SHORT;
        this.messageText.startAnimation(this.slideDownAnimation);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Dispatches by identity because this one listener serves both the slide-down and the
        // slide-up.
        if (animation == slideDownAnimation) {
            if (delay == Delays.LONG) {
                handler.postDelayed(this.hideRunnable, 3500);
            } else {
                handler.postDelayed(this.hideRunnable, 2000);
            }
        } else {
            if (animation == slideUpAnimation) {
                this.messageText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Makes sure the bar is visible while the slide-down plays it in.
        this.messageText.setVisibility(View.VISIBLE);
    }
}
