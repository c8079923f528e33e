/*
 * Keeps reminders in the REMINDER table of its own SQLite database file: name, date, hour and
 * minute, a remind value and an on/off state. As with the fuel store, openReadable or openWritable
 * must run before any query or update, and close releases the helper. Its helper creates both the
 * DFL and REMINDER tables, so this file has the same schema as the fuel database.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReminderDb {

    private SQLiteDatabase db;
    private ReminderDbHelper dbHelper;
    public static final String[] MONTH_NAMES = {"", "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private Context context;

    public ReminderDb(Context con) {
        context = con;
    }

    /**
     * The integer fields go into VARCHAR columns, which store them as text, so readers get strings
     * such as "3" for the month and must parse them. Returns the new row id, or -1 on failure.
     */
    public long insertReminder(String name, int day, int month, int year,int hr,int min,String remind,int state) {

        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("day", day);
        cv.put("month", month);
        cv.put("year", year);
        cv.put("hour", hr);
        cv.put("mins", min);
        cv.put("remind", remind);
        cv.put("state", state);
        return db.insert("REMINDER", null, cv);
    }

    public ReminderDb openReadable() {
        dbHelper = new ReminderDbHelper(context, "DATABASENEW", null, 2);
        db = dbHelper.getReadableDatabase();
        return this;
    }

    /**
     * The int id is placed straight into the where clause. State 1 marks a reminder as checked and
     * 0 as unchecked, matching what the list adapter writes.
     */
    public void updateState(int id,int stateAct) {
        ContentValues cv = new ContentValues();
        cv.put("state", stateAct);
        db.update("REMINDER", cv, "_id=" + id, null);
    }

    public void deleteById(String rowId) {
        db.delete("REMINDER", "_id=?", new String[] {rowId});
    }

    public Cursor queryById(String id) {
        String[] cols = {"name", "day", "month", "year","state" ,"hour","mins","remind" };
        return db.query("REMINDER", cols, "_id=?",
                new String[] {id}, null, null, null);
    }

    public ReminderDb openWritable() {
        dbHelper = new ReminderDbHelper(context, "DATABASENEW", null, 2);
        db = dbHelper.getWritableDatabase();
        return this;
    }
    public void close() {
        dbHelper.close();
    }

    /**
     * Returns true when at least one row has exactly this name, with case counted. The cursor is
     * closed before returning in every case.
     */
    public boolean existsByName(String name) {
        String[] cols = {"name", "day", "month", "year","state"};
        Cursor c = db.query("REMINDER", cols, "name=?",
                new String[] {name}, null, null, null);
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    public int deleteAll() {
        return db.delete("REMINDER", null, null);
    }


    /**
     * Sorting by LOWER(name) ignores case, and the second key breaks ties by raw text, so
     * "brakes", "Oil" and "oil" come out in that order.
     */
    public Cursor queryAll() {
        String[] cols = {"_id", "name", "day", "month", "year", "hour", "mins", "remind", "state"};
        return db.query("REMINDER", cols, null, null, null, null,
                "LOWER(name), name ASC");
    }

    public class ReminderDbHelper extends SQLiteOpenHelper {


        public ReminderDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql1 = " create table DFL(_id integer primary key autoincrement, filledliters VARCHAR, fuelprice VARCHAR, fuelfilleddate VARCHAR, odometerreading VARCHAR, nooflitersbeforefillng VARCHAR, partialFill VARCHAR)";
            db.execSQL(sql1);
            String sql2 = " create table REMINDER(_id integer primary key autoincrement, name VARCHAR, day VARCHAR, month VARCHAR, year VARCHAR, hour VARCHAR, mins VARCHAR, remind VARCHAR, state VARCHAR) ";
            db.execSQL(sql2);
        }

        @Override
        public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

        }

    }
}
