/*
 * Schedules and delivers one-shot reminder alarms. scheduleAlarm registers an RTC_WAKEUP broadcast
 * back to this receiver carrying the reminder row id. onReceive holds a partial wake lock while it
 * looks that id up in ReminderDb, and starts Alertdialog with the name and date if the row's state
 * is "1".
 */
package com.zalderio.mahindra.xuv500.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

	String reminderName;
	String reminderDay;
	String reminderMonth;
	String reminderYear;
	String reminderState;

	public void scheduleAlarm(Context context, long timeInMillis, String reminderId) {

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra("onetime", Boolean.TRUE);
		intent.putExtra("id", reminderId);
		// The request code comes from the current time cut to int, so alarms scheduled at
		// different moments get separate PendingIntents instead of replacing each other.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, alarmIntent);
	}

	@SuppressLint({ "SimpleDateFormat", "Wakelock" })
	@Override
	public void onReceive(Context context, Intent intent) {

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
		// Held until the end of onReceive so the CPU stays awake through the database read and the
		// activity launch.
		wakeLock.acquire();
		Bundle bundle = intent.getExtras();
		StringBuilder msgStr = new StringBuilder();

		if (bundle != null && bundle.getBoolean("onetime", Boolean.FALSE)) {
			msgStr.append("One time Timer : ");
		}

		SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss a");

		msgStr.append(formatter.format(new Date()));

		ReminderDb database = new ReminderDb(context);
		database.openReadable();

		// Trimmed because AddReminder sends the id with a leading space.
		Cursor result = database.queryById(intent.getStringExtra("id").trim());

		if (result.getCount() > 0) {
			result.moveToFirst();

			reminderName = result.getString(result.getColumnIndex("name"));
			reminderDay = result.getString(result.getColumnIndex("day"));
			reminderMonth = result.getString(result.getColumnIndex("month"));
			reminderYear = result.getString(result.getColumnIndex("year"));
			reminderState = result.getString(result.getColumnIndex("state"));

			// Only rows inserted with state 1 raise the alert; any other state does nothing.
			if ("1".equals(reminderState)) {
				Intent start = new Intent(context, Alertdialog.class);

				// Required because the activity is started from a receiver's context, not from an
				// activity.
				start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// MONTH_NAMES is indexed by the stored month as written, which AddReminder saves
				// 1-based.
				start.putExtra("title", reminderName + "\n" + reminderDay + " " + ReminderDb.MONTH_NAMES[Integer.parseInt(reminderMonth)] + " " + reminderYear);
				context.startActivity(start);
			}
		}
		result.close();
		database.close();
		wakeLock.release();

	}

}
