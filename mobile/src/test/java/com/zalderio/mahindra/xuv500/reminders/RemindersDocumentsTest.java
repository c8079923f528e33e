/*
 * Drives the reminder screens and the document wallet under Robolectric as a user would, by
 * tapping views and then reading back alarms, started intents, toasts, dialogs and the reminder
 * database. saveReminder saves reminders through AddReminder, which schedules an alarm; the tests
 * later fire that alarm by hand instead of waiting for it. The list helpers lay views out at 480
 * by 800 so that rows exist before they are read. The wallet test registers a camera activity and
 * a picked content Uri, hands results back with receiveResult, and checks the stored files and the
 * intents that open them. CarHost.reset runs after each test.
 */
package com.zalderio.mahindra.xuv500.reminders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalderio.mahindra.xuv500.CarHost;
import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.AddReminder;
import com.zalderio.mahindra.xuv500.activities.Alertdialog;
import com.zalderio.mahindra.xuv500.activities.DocumentViewer;
import com.zalderio.mahindra.xuv500.activities.DocumentWallet;
import com.zalderio.mahindra.xuv500.activities.Menu;
import com.zalderio.mahindra.xuv500.activities.Reminder;
import com.zalderio.mahindra.xuv500.activities.ReminderDb;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Reminders (list, add/edit, switch off, delete, the alarm) and the document wallet. */
@RunWith(RobolectricTestRunner.class)
public class RemindersDocumentsTest {

    /**
     * The application and its AlarmManager are fetched for each test instance; shadowOf(alarms)
     * exposes the alarms that AddReminder schedules and lets the tests fire them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /**
     * JUnit runs this after each test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        CarHost.reset();
    }

    /** Taps the Menu entry and returns the Intent it starts (which must open the screen). */
    private static Intent fromMenu(int entry, Class<?> screen) {
        // setup drives the Menu through create, start and resume, so its click listeners are
        // attached before the click.
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        menu.findViewById(entry).performClick();
        // Menu starts its screens for a result, so the intent is read from the started-for-result
        // record rather than from the plain started-activity queue.
        Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Fills AddReminder as a user does (10 days ahead at 09:30) and taps save. */
    private AddReminder saveReminder(Intent intent, String name, int leadPosition) {
        // Each call builds a fresh AddReminder; an edit intent makes it load an existing reminder,
        // as job2 shows.
        AddReminder add = Robolectric.buildActivity(AddReminder.class, intent).setup().get();
        // The date is ten days from today, so the saved reminder is in the future; with lead
        // position 1 its alarm falls nine days ahead at 09:30.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 10);
        ((EditText) add.findViewById(R.id.name)).setText(name);
        ((DatePicker) add.findViewById(R.id.datepick)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        TimePicker time = add.findViewById(R.id.timepick);
        time.setCurrentHour(9);
        time.setCurrentMinute(30);
        ((Spinner) add.findViewById(R.id.myspin)).setSelection(leadPosition);
        // Tapping save runs the activity's own checks; callers use isFinishing to tell a saved
        // reminder from a refused one.
        add.findViewById(R.id.save).performClick();
        return add;
    }

    /** Lays the list out and returns the row view at the position. */
    private static View row(ListView list, int position) {
        // A ListView creates its row views only during layout, so it is measured and laid out at
        // exactly 480 by 800 before a child is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Children are indexed from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition; a position outside the visible rows gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void longPress(View view) {
        // Both events share one down time, so the view sees them as a single gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idling the main looper for a second lets the view's pending long-press callback run,
        // because the platform's long-press timeout is shorter than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up event ends the gesture after the long press has fired; job2 checks that it does
        // not also count as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static CheckBox checkBox(View row) {
        ViewGroup group = (ViewGroup) row;
        // Only direct children are scanned, and the first CheckBox found is returned; a checkbox
        // nested inside another group is not found.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof CheckBox) {
                return (CheckBox) group.getChildAt(i);
            }
        }
        throw new AssertionError("no checkbox in the row");
    }

    private String stateOf(String name) {
        // Reads straight from the database instead of the list, so the stored state is checked
        // apart from what the screen shows.
        ReminderDb db = new ReminderDb(app).openReadable();
        Cursor c = db.queryAll();
        String state = null;
        // Every row is scanned, and a later row with the same name overrides an earlier one; null
        // means no row has that name, which job2 uses to confirm a deletion or a rename.
        while (c.moveToNext()) {
            if (name.equals(c.getString(c.getColumnIndex("name")))) {
                state = c.getString(c.getColumnIndex("state"));
            }
        }
        c.close();
        db.close();
        return state;
    }

    @Test
    public void job1_addReminder_listedWithItsAlarm_emptyNameRefused() {
        // A name made only of spaces must be refused: the toast appears, the screen stays open and
        // no alarm is scheduled.
        AddReminder empty = saveReminder(new Intent(), "  ", 0);
        assertEquals("Please enter the Title", ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        AddReminder add = saveReminder(new Intent(), "Insurance", 1); // "1 Day before"
        assertTrue(add.isFinishing());
        // getNextScheduledAlarm takes the alarm out of the shadow's list, which holds only this
        // one because the blank save scheduled nothing.
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // Expected trigger: ten days ahead minus the one-day lead gives nine days, at 09:30:00.
        // The milliseconds of now are left in place, so both sides are compared in whole seconds.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DATE, 9);
        expected.set(Calendar.HOUR_OF_DAY, 9);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        assertEquals(expected.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
        // The alarm's PendingIntent must be created immutable.
        assertTrue(shadowOf(alarm.operation).isImmutable());

        // The list screen is built from the intent that the Menu's reminders entry starts, which
        // also checks that the entry opens Reminder.
        Reminder screen = Robolectric.buildActivity(Reminder.class,
                fromMenu(R.id.menu_reminders_linearlayouts, Reminder.class)).setup().get();
        ListView list = screen.findViewById(R.id.remindlist);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Insurance", text(row(list, 0), R.id.textrow));
        // A newly saved reminder is listed as switched on.
        assertTrue(checkBox(row(list, 0)).isChecked());
    }

    @Test
    public void job2_editSwitchOffAndDeleteReminders() {
        saveReminder(new Intent(), "Insurance", 0);
        // peekNextScheduledAlarm keeps the alarm in the shadow's list and also returns a handle
        // for firing it later; both reminders use lead position 0.
        ScheduledAlarm insuranceAlarm = shadowOf(alarms).peekNextScheduledAlarm();
        saveReminder(new Intent(), "Service", 0);
        // Insurance was saved first and is expected at row 0, with Service at row 1.
        Reminder screen = Robolectric.buildActivity(Reminder.class).setup().get();
        ListView list = screen.findViewById(R.id.remindlist);

        // switch off "Insurance": stored as 0, and its alarm then shows nothing
        checkBox(row(list, 0)).performClick();
        // Clicking the checkbox must write the switched-off state to the database, not only change
        // the view.
        assertEquals("0", stateOf("Insurance"));
        // Earlier starts are cleared, so the null check below sees only what firing the alarm
        // starts.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(alarms).fireAlarm(insuranceAlarm);
        // The fired alarm is handled on the main looper, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // delete "Insurance" by a long press (which must not also open the edit screen): "Service"
        // moves up and keeps its own (on) state
        longPress(row(list, 0).findViewById(R.id.main));
        // A null here shows that the long press did not also open AddReminder.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Confirming the delete dialog removes both the row and its database record; the adapter
        // updates in place, so the same ListView is read again.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Service", text(row(list, 0), R.id.textrow));
        assertTrue(checkBox(row(list, 0)).isChecked());
        assertNull(stateOf("Insurance"));

        // edit "Service": the row opens AddReminder with its id, saving renames it
        row(list, 0).findViewById(R.id.main).performClick();
        // The row opens AddReminder for a result; the editor built from this intent must prefill
        // the stored name.
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AddReminder.class.getName(), edit.getComponent().getClassName());
        AddReminder editor = Robolectric.buildActivity(AddReminder.class, edit).setup().get();
        assertEquals("Service", ((EditText) editor.findViewById(R.id.name)).getText().toString());
        // saveReminder builds a second AddReminder from the same edit intent, renames the reminder
        // and saves it. The old name must disappear rather than stay beside the new one, and the
        // renamed reminder stays on ("1").
        saveReminder(edit, "Service due", 0);
        assertNull(stateOf("Service"));
        assertEquals("1", stateOf("Service due"));
    }

    @Test
    public void job3_alarmFires_alertShowsTitle_okOpensReminder() {
        // Lead position 0 puts the alarm ten days out; firing it directly skips the wait.
        saveReminder(new Intent(), "Insurance", 0);
        shadowOf(app).clearNextStartedActivities();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The start triggered by the fired alarm is read from the application's started-activity
        // record.
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(Alertdialog.class.getName(), alert.getComponent().getClassName());
        // The title extra begins with the reminder name and a line break; only that prefix is
        // checked here.
        assertTrue(alert.getStringExtra("title").startsWith("Insurance\n"));
        // the phone has an alarm sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo());

        // vibration switched off in the settings ("selected" = "1"): the alert does not vibrate
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The preference is written before setup, and the vibrator is checked right after, so the
        // value in force while the alert starts decides whether it vibrates.
        VehicleHelper.putPreference(app, "selected", "1");
        Robolectric.buildActivity(Alertdialog.class, alert).setup();
        assertFalse(shadowOf(vibrator).isVibrating());

        // With the preference back at "0", the second build both vibrates and shows its popup.
        VehicleHelper.putPreference(app, "selected", "0");
        Alertdialog screen = Robolectric.buildActivity(Alertdialog.class, alert).setup().get();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The popup's title view must show the full title extra, line break included.
        assertEquals(alert.getStringExtra("title"), text(popup.getWindow().getDecorView(), R.id.alertitle));
        assertTrue(shadowOf(vibrator).isVibrating());
        // The recorded vibration pattern means: start at once, vibrate 700 ms, pause 350 ms,
        // vibrate 700 ms.
        assertArrayEquals(new long[]{0, 700, 350, 700}, shadowOf(vibrator).getPattern());

        // Tapping OK must stop the vibration and open the reminder list from the alert activity.
        popup.findViewById(R.id.ok).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(Reminder.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Lays the list out and returns the row view at the position. */
    private View docRow(DocumentWallet wallet, int position) {
        // Pending adapter changes are posted to the main looper, so the looper is idled before
        // layout; otherwise the rows would show stale data.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = wallet.findViewById(R.id.documentwallet_documents_rcylvw);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        // findViewHolderForAdapterPosition returns null for a position that layout did not bind,
        // which ends the test with a NullPointerException.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private void option(DocumentWallet wallet, int row, int item) {
        // The row's options icon opens a ListPopupWindow. The item index picks the entry: 0
        // renames and 1 deletes, as job4 uses them.
        docRow(wallet, row).findViewById(R.id.documentwallet_adapter_imagevwoptions).performClick();
        shadowOf(app).getLatestListPopupWindow().performItemClick(item);
    }

    private static void name(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.custom_dialog_document_docname)).setText(name);
        // Saving the name dialog completes whichever capture, import or rename opened it.
        dialog.findViewById(R.id.save).performClick();
    }

    @Test
    public void job4_documentWallet_captureImportRenameDeleteViewOpen() throws Exception {
        // Permissions are granted up front, so the wallet's camera and storage paths run without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // An activity with an ACTION_IMAGE_CAPTURE filter in the DEFAULT category is registered so
        // the camera intent resolves; an implicit startActivity matches only filters that carry
        // that category.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        DocumentWallet wallet = Robolectric.buildActivity(DocumentWallet.class,
                fromMenu(R.id.menu_documentwallet_linearlayouts, DocumentWallet.class)).setup().get();

        // capture a photo: the camera gets a FileProvider Uri, writes the photo, the user names it
        wallet.findViewById(R.id.documentwallet_documents_cameralayout).performClick();
        // The camera's output Uri must come from the app's FileProvider authority rather than
        // being a file Uri.
        Intent shot = shadowOf(wallet).getNextStartedActivityForResult().intent;
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zalderio.mahindra.xuv500.provider", output.getAuthority());
        // The test acts as the camera: it writes a 64 by 48 JPEG to the path the wallet kept,
        // before the result is delivered.
        try (FileOutputStream out = new FileOutputStream(wallet.capturedImagePath)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, as a capture with EXTRA_OUTPUT returns; the wallet
        // then shows its name dialog.
        shadowOf(wallet).receiveResult(shot, Activity.RESULT_OK, null);
        name(ShadowDialog.getLatestDialog(), "Licence");

        // import a PDF from the document picker
        Uri picked = Uri.parse("content://com.example.files/docs/manual.pdf");
        // The content resolver shadow returns these bytes when the wallet opens the picked Uri.
        shadowOf(app.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream("%PDF-1.4 test".getBytes()));
        wallet.findViewById(R.id.documentwallet_documents_importlayout).performClick();
        Intent pick = shadowOf(wallet).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker result hands the Uri back as the data of the result intent.
        shadowOf(wallet).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Dialog importName = ShadowDialog.getLatestDialog();
        // The name field is prefilled with the Uri's last path segment.
        assertEquals("manual.pdf", ((EditText) importName.findViewById(R.id.custom_dialog_document_docname))
                .getText().toString());
        name(importName, "Manual");

        // a picked file with no type and no dot in its name is refused, not imported
        wallet.findViewById(R.id.documentwallet_documents_importlayout).performClick();
        // A Uri with no extension and no registered type gets the supported-types toast instead of
        // a name dialog.
        shadowOf(wallet).receiveResult(shadowOf(wallet).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.files/docs/manual")));
        assertEquals("Please Select the supported file(.pdf,.doc,.docx,.jpeg,.jpg,.png", ShadowToast.getTextOfLatestToast());

        // both listed, newest first, each with its name; the stored file carries the date
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // The refused import added nothing, so there are two documents, with the PDF at index 0
        // because it was added last.
        assertEquals(2, wallet.documents.size());
        assertEquals("Manual", text(docRow(wallet, 0), R.id.documentwallet_Adapter_txtvw));
        assertEquals("Licence", text(docRow(wallet, 1), R.id.documentwallet_Adapter_txtvw));
        // Stored file names embed the chosen name followed by today's date as yyyy-MM-dd, so the
        // expected suffix is built with the same pattern in the default locale.
        assertTrue(wallet.documents.get(0).getSecondValue().contains("Manual" + today));
        assertTrue(wallet.documents.get(1).getSecondValue().contains("Licence" + today));
        // The stored PDF file is not empty, which shows that the picked stream's bytes were
        // written to it.
        assertTrue(new File(wallet.documents.get(0).getSecondValue()).length() > 0);

        // Clearing the started activities lets each tap's intent be read in turn from the
        // application's record.
        shadowOf(app).clearNextStartedActivities();
        // tap the image: DocumentViewer with its path; tap the PDF: a viewer app through FileOpener
        docRow(wallet, 1).findViewById(R.id.documentwalletadapterlinearlayout).performClick();
        // Row 1 holds the photo, which opens DocumentViewer with its stored path in the ImageUri
        // extra.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(DocumentViewer.class.getName(), view.getComponent().getClassName());
        assertEquals(wallet.documents.get(1).getSecondValue(), view.getStringExtra("ImageUri"));
        // Row 0 holds the PDF, which is handed to an outside viewer instead.
        docRow(wallet, 0).findViewById(R.id.documentwalletadapterlinearlayout).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("com.zalderio.mahindra.xuv500.provider", open.getData().getAuthority());
        // The read grant lets the outside viewer open the FileProvider Uri.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // rename the photo, then delete the PDF
        option(wallet, 1, 0);
        // Option 0 on row 1 opened the rename dialog for the photo; the list must show the new
        // name.
        name(ShadowDialog.getLatestDialog(), "Driving licence");
        assertEquals("Driving licence", text(docRow(wallet, 1), R.id.documentwallet_Adapter_txtvw));
        // Option 1 on row 0 asks to delete the PDF, and btn_yes confirms it.
        option(wallet, 0, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals(1, wallet.documents.size());
        // The photo moves up to row 0 and keeps its new name.
        assertEquals("Driving licence", text(docRow(wallet, 0), R.id.documentwallet_Adapter_txtvw));
    }
}
