/*
 * Static helpers that ask system services about the device: posting and cancelling notifications
 * keyed by an int id, checking whether any network is connected, and reading the battery
 * percentage from the sticky battery broadcast. A notification posted by showNotification is
 * removed by passing the same id to cancelNotification.
 */
package com.zalderio.mahindra.xuv500.greendreiveutils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;

public class DeviceUtils {

    /**
     * Cancel the notification based on id
     *
     * @param notifyId - notification id
     */
    public static void cancelNotification(int notifyId) {
        // Uses the application context, so it works without an Activity; an id that is not
        // currently shown is simply ignored.
        NotificationManager notificationManager = (NotificationManager) AppController
                .getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyId);
    }

    /**
     * Show notification in the notification bar
     *
     * @param context      - app context
     * @param notifyId     - id to be mapped
     * @param notifyMessage - message to be displayed on notification bar
     * @param iCallback    - callback intent
     */
    public static void showNotification(Context context, int notifyId, String notifyMessage, Intent iCallback) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setAutoCancel(true);
        // setFlags replaces any flags the caller put on the passed Intent, and the Intent is
        // changed in place.
        iCallback.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using notifyId as the request code keeps a separate PendingIntent per id.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same id, and
        // FLAG_IMMUTABLE stops the receiver from altering it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, iCallback, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_app);
        remoteViews.setTextViewText(R.id.txtNotificationMessage, notifyMessage);
        Notification notification = builder.build();
        // The custom layout replaces the builder's default content view, so notifyMessage appears
        // only through txtNotificationMessage.
        notification.contentView = remoteViews;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notificationManager.notify(notifyId, notification);
    }

    public static boolean isNetworkConnected(final Context context) {
        final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            final NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
            if (netInfo != null) {
                // Returns true at the first network in the CONNECTED state; a null manager or null
                // array gives false.
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Get the current battery level of the device
     *
     * @param context - app context
     * @return - battery level
     */
    public static float getBatteryLevel(Context context) {
        // A null receiver registers nothing and only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null if there is none.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            return 50.0f;
        }
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Missing data falls back to 50. The percentage is level/scale*100, e.g. level 37 of scale
        // 100 gives 37.0 and level 150 of scale 200 gives 75.0.
        if (level == -1 || scale == -1) {
            return 50.0f;
        }
        return (((float) level / (float) scale) * 100.0f);
    }
}
