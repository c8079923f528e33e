/*
 * Shows VehicleWarningHandler's pending warnings in a custom dialog and finishes the activity when
 * there are none. onCreate opens the dialog only for a non-empty alertMessages list and then calls
 * dismissIfEmpty, which finishes at once when the list is empty. The dialog appears after one
 * second and is closed automatically five seconds after it was built, posting a notification
 * unless OK was pressed. OK instead clears the list and opens Warninginfo. Every dismissal clears
 * alertMessages, so each batch of warnings is shown once.
 */
package com.zalderio.mahindra.xuv500.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.Warninginfo;

/**
 * <p>
 * WarningDialog is used to show customize popup when warning arrives .
 * </p>
 */
public class WarningDialog extends Activity {

    /**
     * Set by the OK button; showNotification checks it so acknowledged warnings do not also leave
     * a notification.
     */
    private boolean okPressed;

    /**
     * The open dialog's warning list; null once the dialog is dismissed.
     */
    private ListView listView;

    /**
     * A fixed id, so each new notification replaces the previous one and dismissIfEmpty can cancel
     * it.
     */
    private int notificationId = 100;

    /**
     * Measured from when showWarningDialog runs, while showing starts 1000 ms later, so the dialog
     * stays visible about 4 s.
     */
    private int dismissDelay = 5000;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (VehicleWarningHandler.alertMessages != null) {
            if (VehicleWarningHandler.alertMessages.size() > 0) {
                showWarningDialog();
            }
        }
        // Also runs after the dialog was opened; with a non-empty list it does nothing.
        dismissIfEmpty();

    }

    /**
     * A warning raised while this activity is on top arrives here: it joins the open dialog's
     * list, or a new dialog shows it once the last one was dismissed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (listView != null) {
            // Reattaching the shared adapter makes the open list reload its rows.
            listView.setAdapter(VehicleWarningHandler.alertAdapter);
        } else {
            showWarningDialog();
        }
    }

    public void showWarningDialog() {

        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        dialog.setContentView(R.layout.coustomalertlay);

        Handler waitForPopup = new Handler();

        waitForPopup.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Back within the first second finishes the activity before the dialog shows.
                if (!isFinishing()) dialog.show();

            }
        }, 1000);
        Handler autoDismissHandler = new Handler();
        final Runnable autoDismissRunnable = new Runnable() {

            @Override
            public void run() {
                // Does nothing if OK or Back already closed the dialog.
                if (dialog != null && dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                        // The notification stands in for the popup the user did not acknowledge;
                        // tapping it opens Warninginfo.
                        showNotification();
                        WarningDialog.this.finish();
                        dismissIfEmpty();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        ImageView okBtn = (ImageView)dialog.findViewById(R.id.ok);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                okPressed = true;
                VehicleWarningHandler.alertMessages.clear();
                Intent warningInfoIntent = new Intent(WarningDialog.this, Warninginfo.class);
                startActivity(warningInfoIntent);
                WarningDialog.this.finish();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                // Runs on any dismissal. Setting listView to null tells onNewIntent to build a new
                // dialog for the next warning.
                VehicleWarningHandler.alertMessages.clear();
                listView = null;
            }
        });

        listView = (ListView)dialog.findViewById(R.id.list);
        listView.setAdapter(VehicleWarningHandler.alertAdapter);
        // Rows are display only; OK is the one control the dialog responds to.
        listView.setClickable(false);
        autoDismissHandler.removeCallbacks(autoDismissRunnable);
        autoDismissHandler.postDelayed(autoDismissRunnable, dismissDelay);

    }

    public void showNotification() {
        if (!okPressed) {
            RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.coustomnotification);
            remoteView.setImageViewResource(R.id.imagenotileft, R.drawable.ic_launcher);
            remoteView.setTextViewText(R.id.title, getString(R.string.customnotificationticker));
            remoteView.setTextViewText(R.id.text, getString(R.string.warningalert));
            Intent warningInfoIntent = new Intent(this, Warninginfo.class);
            warningInfoIntent.putExtra("title", "Warning Alert");
            // With request code 0, FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras, and FLAG_IMMUTABLE keeps its intent from being altered when it is sent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, warningInfoIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notification_launcher)
                    .setTicker(getString(R.string.customnotificationticker)).setAutoCancel(true).setContentIntent(pendingIntent)
                    .setContent(remoteView);

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, builder.build());

        }

    }

    /**
     * A null list is left alone. An empty list cancels the warning notification and finishes the
     * activity, and any exception is only printed.
     */
    public void dismissIfEmpty() {
        try {
            if (VehicleWarningHandler.alertMessages != null) {
                if (VehicleWarningHandler.alertMessages.size() == 0) {
                    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);
                    WarningDialog.this.finish();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
