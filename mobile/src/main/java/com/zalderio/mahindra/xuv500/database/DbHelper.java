/*
 * Keeps the app's driver names, vehicle VINs and trip records in a local SQLite database, and
 * gives the rest of the app insert, update, query and clear calls over them. getInstance hands out
 * one lazily built helper bound to the application context. Methods reach the database through
 * SQLiteOpenHelper, mostly via the lazily cached static readDb and writeDb handles. Trip data is
 * spread over header_payload, data_payload and three tables with one shared layout
 * (history_payload, history_alone_payload, summary_payload); server_sync 'no' queries read rows
 * back for syncing, and the visible and current_trip flags pick what is shown. Most query methods
 * close and replace one shared cursor field, so each copies its rows into ContentValues or arrays
 * before returning. Nearly every method catches and logs its own exceptions, giving false, null, 0
 * or an empty array in place of a result.
 */
package com.zalderio.mahindra.xuv500.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;

/**
 * SQLiteOpenHelper calls onCreate the first time the database file is opened, and calls onUpgrade
 * when DATABASE_VERSION is higher than the version recorded in the file.
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * Name of the database file opened in the app's database directory; changing it makes the
     * helper start a new, empty database, and nothing here deletes the old file.
     */
    private static final String DATABASE_NAME = "greendrive";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file on first open; since
     * onDowngrade is not overridden, a value lower than the stored one makes opening fail with a
     * downgrade error.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Shared by most query methods: each closes whatever cursor the previous call left here,
     * stores its own new cursor and leaves it open after returning. Because of this, a method that
     * calls another query method (as saveDriverName calls getDriverCount) has to query again
     * afterwards, since that call has replaced the cursor.
     */
    private Cursor cursor;
    /**
     * Handles filled on first use by getReadDb and getWriteDb. They are static, so every DbHelper
     * instance uses the handles opened by whichever instance asked first. Nothing in this class
     * closes them.
     */
    private static SQLiteDatabase readDb;
    private static SQLiteDatabase writeDb;
    /**
     * Singleton returned by getInstance; the constructor is still public, so other instances can
     * be created alongside it.
     */
    private static DbHelper instance;
    private static final String TAG = "DBHelper";
    /**
     * Scratch values reused by saveDriverName and insertVinIfAbsent; each call replaces it with a
     * new object before filling it, so no earlier keys carry over into an insert.
     */
    private ContentValues driverValues;

    /**
     * Passes a null CursorFactory, so the default cursor type is used; the file itself is not
     * opened until one of the database getters is first called.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads calling at once cannot build two helpers. The helper is tied to
     * AppController's application context, so getAppContext must already return a context the
     * first time this runs.
     */
    public static synchronized DbHelper getInstance() {
        if (instance == null) {
            instance = new DbHelper(AppController.getAppContext());
        }
        return instance;
    }

    /**
     * Opens the readable database once and hands back the same handle on later calls; the lock is
     * this helper instance, and the null check and assignment both run inside it.
     */
    private synchronized SQLiteDatabase getReadDb() {
        if (readDb == null) {
            readDb = getReadableDatabase();
        }
        return readDb;
    }

    /**
     * Same lazy caching as getReadDb, but for the writable handle used by every insert, update and
     * delete method.
     */
    private synchronized SQLiteDatabase getWriteDb() {
        if (writeDb == null) {
            writeDb = getWritableDatabase();
        }
        return writeDb;
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction when the file is new, and onUpgrade calls it
     * again after dropping tables; IF NOT EXISTS on every table lets that second call skip tables
     * that were kept.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // driver_name holds only the name, and its PRIMARY KEY rejects a second row with exactly
        // the same text. That comparison uses SQLite's default case-sensitive collation, unlike
        // the equalsIgnoreCase check in containsDriverName.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS driver_name " +
                "(driver_name text PRIMARY KEY)");
        // vin_payload holds one row per distinct VIN text; insertVinIfAbsent calls hasVin before
        // inserting.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS vin_payload " +
                "(vin text PRIMARY KEY)");
        // history_payload, history_alone_payload and summary_payload are created with identical
        // column lists. _id uses AUTOINCREMENT, which never hands out an id again, so unless a
        // caller supplies _id, a higher _id means a later insert. getPreviousTripScore depends on
        // this. timestamp has no declared type and gets the UTC insert time when no value is
        // given.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS history_payload " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "timestamp DEFAULT CURRENT_TIMESTAMP,"
                + "trip_id text DEFAULT NA,"
                + "start_time text DEFAULT NA,"
                + "start_date CURRENT_DATE,"
                + "end_time text DEFAULT NA,"
                + "end_date CURRENT_DATE,"
                + "distance_covered float,"
                + "trip_score integer,"
                + "trip_duration text,"
                + "fuel_economy float,"
                + "max_speed integer,"
                + "avg_speed integer,"
                + "aggressive_acceleration integer,"
                + "aggressive_braking integer,"
                + "unwanted_idling integer,"
                + "clutch_override integer,"
                + "gear_rpm_mismatch integer,"
                + "overspeeding integer,"
                + "idling_duration integer,"
                + "source_location text DEFAULT NA,"
                + "destination_location text DEFAULT NA,"
                + "currentlocationcoordinates text DEFAULT NA,"
                + "destination_coordinates text DEFAULT NA,"
                + "server_sync text DEFAULT no,"
                + "driver_name text DEFAULT NA,"
                + "visible text DEFAULT yes,"
                + "current_trip text DEFAULT no,"
                + "location_tracking text DEFAULT no,"
                + "clutchpress text DEFAULT no,"
                + "brakepress text DEFAULT no,"
                + "startstopduration text DEFAULT no,"
                + "vin text,location_tracking_info integer DEFAULT 1)");
        // Same layout as history_payload; this table is written by insertHistoryAlone and
        // updateHistoryAlone, and read by getHistoryAloneTrips, getUnsyncedHistoryAloneTrips and
        // getPreviousTripScore.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS history_alone_payload "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "timestamp DEFAULT CURRENT_TIMESTAMP,"
                + "trip_id text DEFAULT NA,"
                + "start_time text DEFAULT NA,"
                + "start_date CURRENT_DATE,"
                + "end_time text DEFAULT NA,"
                + "end_date CURRENT_DATE,"
                + "distance_covered float,"
                + "trip_score integer,"
                + "trip_duration text,"
                + "fuel_economy float,"
                + "max_speed integer,"
                + "avg_speed integer,"
                + "aggressive_acceleration integer,"
                + "aggressive_braking integer,"
                + "unwanted_idling integer,"
                + "clutch_override integer,"
                + "gear_rpm_mismatch integer,"
                + "overspeeding integer,"
                + "idling_duration integer,"
                + "source_location text DEFAULT NA,"
                + "destination_location text DEFAULT NA,"
                + "currentlocationcoordinates text DEFAULT NA,"
                + "destination_coordinates text DEFAULT NA,"
                + "server_sync text DEFAULT no,"
                + "driver_name text DEFAULT NA,"
                + "visible text DEFAULT yes,"
                + "current_trip text DEFAULT no,"
                + "location_tracking text DEFAULT no,"
                + "clutchpress text DEFAULT no,"
                + "brakepress text DEFAULT no,"
                + "startstopduration text DEFAULT no,"
                + "vin text,location_tracking_info integer DEFAULT 1)");
        // Only writes the text of the history_payload statement to the error log and executes
        // nothing. The text is a separate copy, so editing the execSQL above does not change what
        // is logged.
        Log.e("DB Helper::", "CREATE TABLE IF NOT EXISTS history_payload "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "timestamp DEFAULT CURRENT_TIMESTAMP,"
                + "trip_id text DEFAULT NA,"
                + "start_time text DEFAULT NA,"
                + "start_date CURRENT_DATE,"
                + "end_time text DEFAULT NA,"
                + "end_date CURRENT_DATE,"
                + "distance_covered float,"
                + "trip_score integer,"
                + "trip_duration text,"
                + "fuel_economy float,"
                + "max_speed integer,"
                + "avg_speed integer,"
                + "aggressive_acceleration integer,"
                + "aggressive_braking integer,"
                + "unwanted_idling integer,"
                + "clutch_override integer,"
                + "gear_rpm_mismatch integer,"
                + "overspeeding integer,"
                + "idling_duration integer,"
                + "source_location text DEFAULT NA,"
                + "destination_location text DEFAULT NA,"
                + "currentlocationcoordinates text DEFAULT NA,"
                + "destination_coordinates text DEFAULT NA,"
                + "server_sync text DEFAULT no,"
                + "driver_name text DEFAULT NA,"
                + "visible text DEFAULT yes,"
                + "current_trip text DEFAULT no,"
                + "location_tracking text DEFAULT no,"
                + "clutchpress text DEFAULT no,"
                + "brakepress text DEFAULT no,"
                + "startstopduration text DEFAULT no,"
                + "vin text,location_tracking_info integer DEFAULT 1)");


        // trip_id is the primary key, so header_payload keeps at most one row per trip:
        // insertHeader for an existing trip_id is rejected, and updateHeader is the way to change
        // it. trip_duration is declared float here, but getUnsyncedHeaders reads it back with
        // getString.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS header_payload " +
                "(trip_id text PRIMARY KEY," +
                "start_time text DEFAULT NA,"
                + "start_date CURRENT_DATE,"
                + "distance_covered float,"
                + "trip_score integer,"
                + "trip_duration float,"
                + "fuel_economy float,"
                + "max_speed integer,"
                + "avg_speed integer,"
                + "aggressive_acceleration integer,"
                + "aggressive_braking integer,"
                + "clutch_override integer,"
                + "gear_rpm_mismatch integer,"
                + "overspeeding integer,"
                + "unwanted_idling integer,"
                + "idling_duration integer,"
                + "source_location text DEFAULT NA,"
                + "currentlocationcoordinates text DEFAULT NA,"
                + "server_sync text DEFAULT no,"
                + "clutchpress text DEFAULT no,"
                + "brakepress text DEFAULT no,"
                + "startstopduration text DEFAULT no,"
                + "location_tracking text DEFAULT no,"
                + "vin text,location_tracking_info integer DEFAULT 1)");
        // payload_id is declared integer PRIMARY KEY, which in SQLite makes it the rowid. An
        // insert without payload_id gets one assigned, and without AUTOINCREMENT the id of a
        // deleted highest row can be handed out again. This table has no source_location or
        // destination_coordinates column.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS data_payload "
                + "(payload_id integer PRIMARY KEY,"
                + "trip_id text,"
                + "start_time text DEFAULT NA,"
                + "end_time text,"
                + "start_date CURRENT_DATE,"
                + "end_date CURRENT_DATE,"
                + "distance_covered float,"
                + "trip_score integer,"
                + "trip_duration float,"
                + "fuel_economy float,"
                + "max_speed integer,"
                + "avg_speed integer,"
                + "aggressive_acceleration integer,"
                + "unwanted_idling integer,"
                + "clutch_override integer,"
                + "gear_rpm_mismatch integer,"
                + "overspeeding integer,"
                + "idling_duration integer,"
                + "aggressive_braking integer,"
                + "destination_location text DEFAULT NA,"
                + "currentlocationcoordinates text DEFAULT NA,"
                + "server_sync text DEFAULT no,"
                + "clutchpress text DEFAULT no,"
                + "brakepress text DEFAULT no,"
                + "startstopduration text DEFAULT no,"
                + "location_tracking text DEFAULT no,"
                + "vin text,location_tracking_info integer DEFAULT 1)");

        // summary_payload shares the history layout but has no unique trip_id; updateTripEnded
        // sets its visible, current_trip and server_sync flags, and getSummaryTrips reads it back.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS summary_payload "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "timestamp DEFAULT CURRENT_TIMESTAMP,"
                + "trip_id text DEFAULT NA,"
                + "start_time text DEFAULT NA,"
                + "start_date CURRENT_DATE,"
                + "end_time text DEFAULT NA,"
                + "end_date CURRENT_DATE,"
                + "distance_covered float,"
                + "trip_score integer,"
                + "trip_duration text,"
                + "fuel_economy float,"
                + "max_speed integer,"
                + "avg_speed integer,"
                + "aggressive_acceleration integer,"
                + "aggressive_braking integer,"
                + "unwanted_idling integer,"
                + "clutch_override integer,"
                + "gear_rpm_mismatch integer,"
                + "overspeeding integer,"
                + "idling_duration integer,"
                + "source_location text DEFAULT NA,"
                + "destination_location text DEFAULT NA,"
                + "currentlocationcoordinates text DEFAULT NA,"
                + "destination_coordinates text DEFAULT NA,"
                + "server_sync text DEFAULT no,"
                + "driver_name text DEFAULT NA,"
                + "visible text DEFAULT yes,"
                + "current_trip text DEFAULT no,"
                + "location_tracking text DEFAULT no,"
                + "clutchpress text DEFAULT no,"
                + "brakepress text DEFAULT no,"
                + "startstopduration text DEFAULT no,"
                + "vin text,location_tracking_info integer DEFAULT 1)");
    }

    /**
     * This runs only when DATABASE_VERSION rises above the version stored in the file. It drops
     * five tables with their rows, then recreates everything. summary_payload and
     * history_alone_payload are not dropped, so CREATE TABLE IF NOT EXISTS leaves their old
     * columns and rows in place.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Each DROP discards that table's rows for good; IF EXISTS keeps the step from failing if
        // a table was never created.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS driver_name");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS vin_payload");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS history_payload");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS header_payload");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS data_payload");
        // Runs in the same upgrade transaction as the drops, so if a CREATE here throws, the drops
        // are rolled back along with it.
        onCreate(sqLiteDatabase);
    }

    /**
     * Saves a driver name; once 4 or more are stored, the first stored name is removed.
     *
     * @param driverName Driver's Name
     * @return true when the name was saved
     */
    public boolean saveDriverName(String driverName) {
        SQLiteDatabase writeDb = getWriteDb();
        try {
            // getDriverCount replaces the shared cursor, so this branch closes it and queries
            // again instead of reading from it. With 3 stored names the else branch inserts and
            // the table reaches 4. With 4, one row is deleted before the insert, so after a save
            // the count stays at 4.
            if (getDriverCount() >= 4) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                // There is no ORDER BY, so the name removed is whichever row SQLite returns first
                // for a plain scan of the table.
                cursor = writeDb.rawQuery("SELECT *FROM driver_name", null);
                cursor.moveToFirst();
                // moveToFirst succeeds here because getDriverCount found at least 4 rows just
                // before.
                String driver = (cursor.getString(cursor
                        .getColumnIndex("driver_name")));
                writeDb.execSQL("DELETE FROM driver_name WHERE driver_name=?",
                        new Object[]{String.valueOf(driver)});
                // If driverName is already stored, the primary key makes insert return -1 without
                // throwing. That result is not checked, so true comes back even though one name
                // has been deleted and nothing was added.
                driverValues = new ContentValues();
                driverValues.put("driver_name", driverName);
                writeDb.insert("driver_name", null, driverValues);
                return true;
            } else {
                // Below 4 names the insert runs directly; a duplicate name leaves the table
                // unchanged, and true is still returned.
                driverValues = new ContentValues();
                driverValues.put("driver_name", driverName);
                writeDb.insert("driver_name", null, driverValues);
                return true;
            }
        } catch (Exception e) {
            // Any exception, such as a database that cannot be opened, is logged here and reported
            // as false.
            ALog.logException(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns every stored name in scan order. The array is sized from getCount before the loop,
     * so it has exactly one slot per row, and it is empty for an empty table. It is null when the
     * query throws before the array is created.
     */
    public String[] getDriverNames() {
        // Opens through getReadableDatabase directly instead of the cached readDb handle.
        SQLiteDatabase readableDatabase = getReadableDatabase();
        String[] drivers = null;
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = readableDatabase.rawQuery("SELECT *FROM driver_name", null);
            // On an empty table, moveToFirst returns false and isAfterLast is already true, so the
            // loop body never runs.
            cursor.moveToFirst();
            drivers = new String[cursor.getCount()];
            int i = 0;
            while (!cursor.isAfterLast()) {
                drivers[i] = (cursor.getString(cursor
                        .getColumnIndex("driver_name")));
                cursor.moveToNext();
                i++;
            }

        } catch (Exception e) {
            ALog.logException(TAG, e.getMessage(), e);
        }
        return drivers;
    }

    /**
     * Scans every row in Java with equalsIgnoreCase, so a stored "ABC" matches "abc". It returns
     * as soon as a row matches and leaves the cursor open in the shared field. A null driverName
     * never matches. An exception during the scan ends it and gives false.
     */
    public boolean containsDriverName(String driverName) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = readableDatabase.rawQuery("SELECT *FROM driver_name", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (cursor.getString(cursor
                        .getColumnIndex("driver_name")).equalsIgnoreCase(driverName)) {
                    return true;
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ALog.logException(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Counts by selecting every row and taking the cursor's row count. 0 comes back both for an
     * empty table and for a failed query, so callers cannot tell the two apart.
     */
    public int getDriverCount() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = readableDatabase.rawQuery("SELECT *FROM driver_name", null);
            cursor.moveToFirst();
            return cursor.getCount();
        } catch (Exception e) {
            ALog.logException(TAG, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Keeps data_payload near 10 rows: once it has 10 or more, the first row of a plain scan is
     * deleted before the insert, but only while BluetoothConnectionManager reports state 3.
     * Example: 10 rows and state 3 give a delete and then an insert, still 10; 10 rows and any
     * other state give 11.
     */
    public boolean insertDataPayload(ContentValues contentValues) {
        SQLiteDatabase writeDb = getWriteDb();
        try {
            // getDataPayloadCount returns 0 when its own query fails, which leads down the path
            // that deletes nothing.
            if (getDataPayloadCount() >= 10) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                cursor = writeDb.rawQuery("SELECT *FROM data_payload", null);
                cursor.moveToFirst();
                int id = (cursor.getInt(cursor
                        .getColumnIndex("payload_id")));
                if (BluetoothConnectionManager.getInstance().getState() == 3) {
                    // deleteDataPayload fetches the write handle itself and catches its own
                    // errors, so a failed delete still lets the insert below run.
                    deleteDataPayload(id);
                }

            }
            // The insert result is not checked: a payload_id that is already present makes insert
            // return -1 without throwing, and true is still returned.
            writeDb.insert("data_payload", null, contentValues);
            return true;
        } catch (Exception e) {
            ALog.logException(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Same select-all count as getDriverCount; on failure only the localized message is logged,
     * with no stack trace, and 0 is returned.
     */
    public int getDataPayloadCount() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = readableDatabase.rawQuery("SELECT *FROM data_payload", null);
            cursor.moveToFirst();
            return cursor.getCount();
        } catch (Exception exception) {
            ALog.logError(TAG, exception.getLocalizedMessage());
        }
        return 0;
    }

    /**
     * Returns each data_payload row still marked server_sync 'no' as ContentValues keyed by column
     * name; start_time and start_date are not copied. It starts as an empty array, so a failed
     * query gives an empty result rather than null. If a read throws inside the loop, the slots
     * from that row onward stay null.
     */
    public ContentValues[] getUnsyncedDataPayloads() {
        // Uses the cached readDb handle, unlike the count methods, which open through
        // getReadableDatabase.
        SQLiteDatabase readableDatabase = getReadDb();
        ContentValues[] unsyncedDataPayloads = {};
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // server_sync is compared with the exact text 'no', so a row whose flag
            // updateDataPayload has set to any other text no longer appears here.
            cursor = readableDatabase.rawQuery("SELECT *FROM data_payload WHERE server_sync='no'", null);
            cursor.moveToFirst();
            unsyncedDataPayloads = new ContentValues[cursor.getCount()];
            int i = 0;
            while (!cursor.isAfterLast()) {
                unsyncedDataPayloads[i] = new ContentValues();
                unsyncedDataPayloads[i].put("payload_id", cursor.getInt(cursor
                        .getColumnIndex("payload_id")));
                unsyncedDataPayloads[i].put("trip_id", cursor.getString(cursor
                        .getColumnIndex("trip_id")));
                unsyncedDataPayloads[i].put("end_time", cursor.getString(cursor
                        .getColumnIndex("end_time")));
                unsyncedDataPayloads[i].put("end_date", cursor.getString(cursor
                        .getColumnIndex("end_date")));
                unsyncedDataPayloads[i].put("distance_covered", cursor.getFloat(cursor
                        .getColumnIndex("distance_covered")));
                unsyncedDataPayloads[i].put("trip_score", cursor.getInt(cursor
                        .getColumnIndex("trip_score")));
                // trip_duration is declared float in data_payload but is copied as text, so the
                // caller gets SQLite's text form of the stored number.
                unsyncedDataPayloads[i].put("trip_duration", cursor.getString(cursor
                        .getColumnIndex("trip_duration")));
                unsyncedDataPayloads[i].put("fuel_economy", cursor.getFloat(cursor
                        .getColumnIndex("fuel_economy")));
                unsyncedDataPayloads[i].put("max_speed", cursor.getInt(cursor
                        .getColumnIndex("max_speed")));
                unsyncedDataPayloads[i].put("avg_speed", cursor.getInt(cursor
                        .getColumnIndex("avg_speed")));
                unsyncedDataPayloads[i].put("aggressive_acceleration", cursor.getInt(cursor
                        .getColumnIndex("aggressive_acceleration")));
                unsyncedDataPayloads[i].put("aggressive_braking", cursor.getInt(cursor
                        .getColumnIndex("aggressive_braking")));
                unsyncedDataPayloads[i].put("unwanted_idling", cursor.getInt(cursor
                        .getColumnIndex("unwanted_idling")));
                unsyncedDataPayloads[i].put("clutch_override", cursor.getInt(cursor
                        .getColumnIndex("clutch_override")));
                unsyncedDataPayloads[i].put("gear_rpm_mismatch", cursor.getInt(cursor
                        .getColumnIndex("gear_rpm_mismatch")));
                unsyncedDataPayloads[i].put("overspeeding", cursor.getInt(cursor
                        .getColumnIndex("overspeeding")));
                unsyncedDataPayloads[i].put("idling_duration", cursor.getInt(cursor
                        .getColumnIndex("idling_duration")));
                unsyncedDataPayloads[i].put("destination_location", cursor.getString(cursor
                        .getColumnIndex("destination_location")));
                unsyncedDataPayloads[i].put("currentlocationcoordinates", cursor.getString(cursor
                        .getColumnIndex("currentlocationcoordinates")));
                unsyncedDataPayloads[i].put("server_sync", cursor.getString(cursor
                        .getColumnIndex("server_sync")));
                unsyncedDataPayloads[i].put("location_tracking", cursor.getString(cursor
                        .getColumnIndex("location_tracking")));
                unsyncedDataPayloads[i].put("vin", cursor.getString(cursor
                        .getColumnIndex("vin")));
                unsyncedDataPayloads[i].put("clutchpress", cursor.getString(cursor
                        .getColumnIndex("clutchpress")));
                unsyncedDataPayloads[i].put("brakepress", cursor.getString(cursor
                        .getColumnIndex("brakepress")));
                unsyncedDataPayloads[i].put("startstopduration", cursor.getString(cursor
                        .getColumnIndex("startstopduration")));
                // location_tracking_info is an integer column read here as text, so its default of
                // 1 arrives as "1".
                unsyncedDataPayloads[i].put("location_tracking_info", cursor.getString(cursor
                        .getColumnIndex("location_tracking_info")));
                // Moving the cursor before i++ keeps slot i matched to the row that was just
                // copied.
                cursor.moveToNext();
                i++;
            }
        } catch (Exception exception) {
            ALog.logException(TAG, exception.getMessage(), exception);
            ALog.logError(TAG, exception.getLocalizedMessage());
        }
        return unsyncedDataPayloads;
    }

    /**
     * Inserts one header row. Because trip_id is the primary key, a second insert for the same
     * trip makes insert return -1 without throwing. The stored row is left as it was, and true is
     * returned anyway.
     */
    public boolean insertHeader(ContentValues headerValues) {
        SQLiteDatabase writeDb = getWriteDb();
        try {
            writeDb.insert("header_payload", null, headerValues);
            return true;
        } catch (Exception e) {
            ALog.logException(TAG, e.getMessage(), e);
        }
        return false;
    }


    /**
     * summary_payload has no unique trip_id, so inserting the same trip twice stores two rows, and
     * updateSummary or updateTripEnded will then change both. true is returned unless insert
     * throws.
     */
    public boolean insertSummary(ContentValues summaryValues) {
        SQLiteDatabase writeDb = getWriteDb();
        try {
            writeDb.insert("summary_payload", null, summaryValues);
            return true;
        } catch (Exception e) {
            ALog.logException(TAG, e.getMessage(), e);
        }
        return false;
    }


    /**
     * Same rules as insertSummary, since history_alone_payload also keys its rows by _id only; the
     * full values are written to AppLogger before the insert.
     */
    public boolean insertHistoryAlone(ContentValues historyValues) {
        SQLiteDatabase writeDb = getWriteDb();
        try {
            AppLogger.log("History Alone Values" + historyValues);
            writeDb.insert("history_alone_payload", null, historyValues);
            return true;
        } catch (Exception e) {
            ALog.logException(TAG, e.getMessage(), e);
        }
        return false;
    }


    /**
     * Updates the row whose payload_id equals the one inside contentValues; the id is also written
     * back as a column value and stays the same. Example: payload_id 7 gives the clause
     * payload_id=7. With no payload_id key, getAsInteger returns null and the clause becomes
     * payload_id=null, which matches no row. true only means nothing threw.
     */
    public boolean updateDataPayload(ContentValues contentValues) {
        SQLiteDatabase writeDb = getWriteDb();
        try {
            writeDb.update("data_payload", contentValues, "payload_id=" + contentValues.getAsInteger("payload_id"), null);
            return true;
        } catch (Exception exception) {
            ALog.logException(TAG, exception.getMessage(), exception);
            ALog.logError(TAG, exception.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Updates every summary_payload row with the given trip_id, changing only the columns present
     * in contentValues. A missing trip_id becomes the text "null" through String.valueOf, so only
     * a row holding that exact text would change. true is returned even when no row matched.
     */
    public boolean updateSummary(ContentValues contentValues) {
        SQLiteDatabase writeDb = getWriteDb();
        try {
            writeDb.update("summary_payload", contentValues, "trip_id=?",
                    new String[]{String.valueOf(contentValues.getAsString("trip_id"))});
            return true;
        } catch (Exception exception) {
            ALog.logException(TAG, exception.getMessage(), exception);
            ALog.logError(TAG, exception.getLocalizedMessage());
        }
        return false;
    }


    /**
     * Same lookup as updateSummary, but trip_id is header_payload's primary key, so at most one
     * row changes.
     */
    public boolean updateHeader(ContentValues contentValues) {
        SQLiteDatabase writeDb = getWriteDb();
        try {
            writeDb.update("header_payload", contentValues, "trip_id=?",
                    new String[]{String.valueOf(contentValues.getAsString("trip_id"))});
            return true;
        } catch (Exception exception) {
            ALog.logException(TAG, exception.getMessage(), exception);
            ALog.logError(TAG, exception.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Marks the summary_payload row of the trip as ended, hidden and synced. The same trip in
     * history_alone_payload keeps its flags. Returns true even when no row has this trip_id.
     */
    public boolean updateTripEnded(String tripId) {
        SQLiteDatabase writeDb = getWriteDb();
        ContentValues values = new ContentValues();
        // trip_id is also written into the row, where it keeps the same value, because the update
        // sets every key in values.
        values.put("trip_id", tripId);
        values.put("current_trip", "no");
        values.put("visible", "no");
        values.put("server_sync", "yes");
        try {
            writeDb.update("summary_payload", values, "trip_id=?",
                    new String[]{String.valueOf(values.getAsString("trip_id"))});
            ALog.logInfo(TAG, "updateTripEndedInformation with Trip Id: " + values.getAsString("trip_id"));
            return true;
        } catch (Exception exception) {
            ALog.logException(TAG, exception.getMessage(), exception);
            ALog.logError(TAG, exception.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Returns each header_payload row with server_sync 'no', copying all of the table's columns.
     * The result is an empty array when none match or the query fails; if a read throws inside the
     * loop, slots from that row onward stay null.
     */
    public ContentValues[] getUnsyncedHeaders() {
        SQLiteDatabase readableDatabase = getReadDb();
        ContentValues[] unsyncedHeader = {};
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = readableDatabase.rawQuery("SELECT *FROM header_payload WHERE server_sync='no'", null);
            cursor.moveToFirst();
            unsyncedHeader = new ContentValues[cursor.getCount()];
            int i = 0;
            while (!cursor.isAfterLast()) {
                unsyncedHeader[i] = new ContentValues();
                unsyncedHeader[i].put("trip_id", cursor.getString(cursor
                        .getColumnIndex("trip_id")));
                unsyncedHeader[i].put("start_time", cursor.getString(cursor
                        .getColumnIndex("start_time")));
                unsyncedHeader[i].put("start_date", cursor.getString(cursor
                        .getColumnIndex("start_date")));
                unsyncedHeader[i].put("distance_covered", cursor.getFloat(cursor
                        .getColumnIndex("distance_covered")));
                unsyncedHeader[i].put("trip_score", cursor.getInt(cursor
                        .getColumnIndex("trip_score")));
                // trip_duration is a float column in header_payload too, and it arrives as text.
                unsyncedHeader[i].put("trip_duration", cursor.getString(cursor
                        .getColumnIndex("trip_duration")));
                unsyncedHeader[i].put("fuel_economy", cursor.getFloat(cursor
                        .getColumnIndex("fuel_economy")));
                unsyncedHeader[i].put("max_speed", cursor.getInt(cursor
                        .getColumnIndex("max_speed")));
                unsyncedHeader[i].put("avg_speed", cursor.getInt(cursor
                        .getColumnIndex("avg_speed")));
                unsyncedHeader[i].put("aggressive_acceleration", cursor.getInt(cursor
                        .getColumnIndex("aggressive_acceleration")));
                unsyncedHeader[i].put("aggressive_braking", cursor.getInt(cursor
                        .getColumnIndex("aggressive_braking")));
                unsyncedHeader[i].put("unwanted_idling", cursor.getInt(cursor
                        .getColumnIndex("unwanted_idling")));
                unsyncedHeader[i].put("clutch_override", cursor.getInt(cursor
                        .getColumnIndex("clutch_override")));
                unsyncedHeader[i].put("gear_rpm_mismatch", cursor.getInt(cursor
                        .getColumnIndex("gear_rpm_mismatch")));
                unsyncedHeader[i].put("overspeeding", cursor.getInt(cursor
                        .getColumnIndex("overspeeding")));
                unsyncedHeader[i].put("idling_duration", cursor.getInt(cursor
                        .getColumnIndex("idling_duration")));
                unsyncedHeader[i].put("source_location", cursor.getString(cursor
                        .getColumnIndex("source_location")));
                unsyncedHeader[i].put("currentlocationcoordinates", cursor.getString(cursor
                        .getColumnIndex("currentlocationcoordinates")));
                unsyncedHeader[i].put("server_sync", cursor.getString(cursor
                        .getColumnIndex("server_sync")));
                unsyncedHeader[i].put("location_tracking", cursor.getString(cursor
                        .getColumnIndex("location_tracking")));
                unsyncedHeader[i].put("vin", cursor.getString(cursor
                        .getColumnIndex("vin")));
                unsyncedHeader[i].put("clutchpress", cursor.getString(cursor
                        .getColumnIndex("clutchpress")));
                unsyncedHeader[i].put("brakepress", cursor.getString(cursor
                        .getColumnIndex("brakepress")));
                unsyncedHeader[i].put("startstopduration", cursor.getString(cursor
                        .getColumnIndex("startstopduration")));
                unsyncedHeader[i].put("location_tracking_info", cursor.getString(cursor
                        .getColumnIndex("location_tracking_info")));
                cursor.moveToNext();
                i++;
            }
        } catch (Exception exception) {
            ALog.logException(TAG, exception.getMessage(), exception);
            ALog.logError(TAG, exception.getLocalizedMessage());
        }
        return unsyncedHeader;
    }

    /**
     * Returns at most 5 history_alone_payload rows that are visible and not the current trip. The
     * query has no ORDER BY, so when more rows match, SQLite decides which 5 come back. timestamp
     * and current_trip are not copied, and _id is copied as text.
     */
    public ContentValues[] getHistoryAloneTrips() {
        SQLiteDatabase readableDatabase = getReadDb();
        ContentValues[] historyAloneTripsList = {};
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // limit 5 caps the cursor itself, so the array sized from getCount below never has
            // more than 5 slots.
            cursor = readableDatabase.rawQuery("SELECT *FROM history_alone_payload WHERE visible='yes' and current_trip='no' limit 5", null);
            cursor.moveToFirst();
            historyAloneTripsList = new ContentValues[cursor.getCount()];
            int i = 0;
            while (!cursor.isAfterLast()) {
                historyAloneTripsList[i] = new ContentValues();
                historyAloneTripsList[i].put("trip_id", cursor.getString(cursor
                        .getColumnIndex("trip_id")));
                historyAloneTripsList[i].put("start_time", cursor.getString(cursor
                        .getColumnIndex("start_time")));
                historyAloneTripsList[i].put("start_date", cursor.getString(cursor
                        .getColumnIndex("start_date")));
                historyAloneTripsList[i].put("end_time", cursor.getString(cursor
                        .getColumnIndex("end_time")));
                historyAloneTripsList[i].put("end_date", cursor.getString(cursor
                        .getColumnIndex("end_date")));
                historyAloneTripsList[i].put("distance_covered", cursor.getFloat(cursor
                        .getColumnIndex("distance_covered")));
                historyAloneTripsList[i].put("trip_score", cursor.getInt(cursor
                        .getColumnIndex("trip_score")));
                historyAloneTripsList[i].put("trip_duration", cursor.getString(cursor
                        .getColumnIndex("trip_duration")));
                historyAloneTripsList[i].put("fuel_economy", cursor.getFloat(cursor
                        .getColumnIndex("fuel_economy")));
                historyAloneTripsList[i].put("max_speed", cursor.getInt(cursor
                        .getColumnIndex("max_speed")));
                historyAloneTripsList[i].put("avg_speed", cursor.getInt(cursor
                        .getColumnIndex("avg_speed")));
                historyAloneTripsList[i].put("aggressive_acceleration", cursor.getInt(cursor
                        .getColumnIndex("aggressive_acceleration")));
                historyAloneTripsList[i].put("aggressive_braking", cursor.getInt(cursor
                        .getColumnIndex("aggressive_braking")));
                historyAloneTripsList[i].put("unwanted_idling", cursor.getInt(cursor
                        .getColumnIndex("unwanted_idling")));
                historyAloneTripsList[i].put("clutch_override", cursor.getInt(cursor
                        .getColumnIndex("clutch_override")));
                historyAloneTripsList[i].put("gear_rpm_mismatch", cursor.getInt(cursor
                        .getColumnIndex("gear_rpm_mismatch")));
                historyAloneTripsList[i].put("overspeeding", cursor.getInt(cursor
                        .getColumnIndex("overspeeding")));
                historyAloneTripsList[i].put("idling_duration", cursor.getInt(cursor
                        .getColumnIndex("idling_duration")));
                historyAloneTripsList[i].put("source_location", cursor.getString(cursor
                        .getColumnIndex("source_location")));
                historyAloneTripsList[i].put("destination_location", cursor.getString(cursor
                        .getColumnIndex("destination_location")));
                historyAloneTripsList[i].put("currentlocationcoordinates", cursor.getString(cursor
                        .getColumnIndex("currentlocationcoordinates")));
                historyAloneTripsList[i].put("destination_coordinates", cursor.getString(cursor
                        .getColumnIndex("destination_coordinates")));
                historyAloneTripsList[i].put("server_sync", cursor.getString(cursor
                        .getColumnIndex("server_sync")));
                historyAloneTripsList[i].put("driver_name", cursor.getString(cursor
                        .getColumnIndex("driver_name")));
                historyAloneTripsList[i].put("visible", cursor.getString(cursor
                        .getColumnIndex("visible")));
                historyAloneTripsList[i].put("location_tracking", cursor.getString(cursor
                        .getColumnIndex("location_tracking")));
                historyAloneTripsList[i].put("vin", cursor.getString(cursor
                        .getColumnIndex("vin")));
                historyAloneTripsList[i].put("_id", cursor.getString(cursor
                        .getColumnIndex("_id")));
                historyAloneTripsList[i].put("clutchpress", cursor.getString(cursor
                        .getColumnIndex("clutchpress")));
                historyAloneTripsList[i].put("brakepress", cursor.getString(cursor
                        .getColumnIndex("brakepress")));
                historyAloneTripsList[i].put("location_tracking_info", cursor.getString(cursor
                        .getColumnIndex("location_tracking_info")));
                historyAloneTripsList[i].put("startstopduration", cursor.getString(cursor
                        .getColumnIndex("startstopduration")));
                // The date and trip_id logging below only reads the current row and does not
                // change the returned array.
                if (cursor.getString(cursor.getColumnIndex("start_date")) != null) {
                    AppLogger.log("Start Date" + cursor.getString(cursor.getColumnIndex("start_date")));
                }
                if (cursor.getString(cursor
                        .getColumnIndex("end_date")) != null) {
                    AppLogger.log("End Date" + cursor.getString(cursor
                            .getColumnIndex("end_date")));
                }
                // getCount here is the total number of rows returned (up to 5), appended straight
                // after the trip id with no separator.
                AppLogger.log("History Trip Idsssss and length" + cursor.getString(cursor
                        .getColumnIndex("trip_id")) + cursor.getCount());
                cursor.moveToNext();
                i++;
            }
        } catch (Exception exception) {
            ALog.logException(TAG, exception.getMessage(), exception);
            ALog.logError(TAG, exception.getLocalizedMessage());
        }
        return historyAloneTripsList;
    }


    /**
     * Every history_alone_payload row with server_sync 'no', each with all its columns; an empty
     * array when none match. It uses its own cursor, so the sync timer does not share the field.
     */
    public ContentValues[] getUnsyncedHistoryAloneTrips() {
        // Unlike the other readers, nothing here catches exceptions, so a failing query or read
        // reaches the caller instead of being logged.
        Cursor rows = getReadDb().rawQuery("SELECT * FROM history_alone_payload WHERE server_sync=?",
                new String[]{"no"});
        ContentValues[] unsynced = new ContentValues[rows.getCount()];
        // A new cursor sits before its first row, so the first moveToNext reaches row 0; it
        // returns false after the last row, which ends the loop with i equal to getCount.
        for (int i = 0; rows.moveToNext(); i++) {
            unsynced[i] = new ContentValues();
            // cursorRowToContentValues copies every column of the current row, including timestamp
            // and current_trip, which the hand-written readers leave out; it stores each non-blob
            // value as text.
            DatabaseUtils.cursorRowToContentValues(rows, unsynced[i]);
        }
        // The cursor is local rather than the shared field, so it has to be closed here; no later
        // call would close it.
        rows.close();
        return unsynced;
    }

    /**
     * Same trip_id lookup as updateSummary, on the history_alone_payload rows of that trip.
     */
    public boolean updateHistoryAlone(ContentValues contentValues) {
        SQLiteDatabase writeDb = getWriteDb();
        try {
            writeDb.update("history_alone_payload", contentValues, "trip_id=?",
                    new String[]{String.valueOf(contentValues.getAsString("trip_id"))});
            // true is returned whether or not any row had that trip_id.
            return true;
        } catch (Exception exception) {
            ALog.logException(TAG, exception.getMessage(), exception);
        }
        return false;
    }

    // Previous trip score Information
    public ContentValues getPreviousTripScore() {
        // Takes trip_score from the latest matching row only and stores it as text under the key
        // "Previous TripScore", which contains a space. With no matching row, the result is an
        // empty ContentValues, not null.
        SQLiteDatabase readableDatabase = getReadDb();
        ContentValues previousTripScore = new ContentValues();
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // AUTOINCREMENT _id only grows, so ORDER BY _id DESC puts the most recently inserted
            // visible, finished trip first.
            cursor = readableDatabase.rawQuery("SELECT *FROM history_alone_payload WHERE visible='yes' and current_trip='no' ORDER BY _id DESC", null);
            if (cursor.moveToFirst()) {
                previousTripScore.put("Previous TripScore", String.valueOf(cursor.getInt(cursor
                        .getColumnIndex("trip_score"))));
            }
        } catch (Exception exception) {
            ALog.logException(TAG, exception.getMessage(), exception);
            ALog.logError(TAG, exception.getLocalizedMessage());
        }
        return previousTripScore;
    }

    /**
     * Returns summary_payload rows whose visible is 'yes' or 'no', or whose current_trip is 'yes',
     * so trips hidden by updateTripEnded are included. Rows come in scan order with no limit.
     * timestamp, current_trip and _id are not copied. The result is empty when nothing matches or
     * the query fails.
     */
    public ContentValues[] getSummaryTrips() {
        SQLiteDatabase readableDatabase = getReadDb();
        ContentValues[] summaryTripsList = {};
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // visible defaults to 'yes', so any row inserted without an explicit visible value
            // meets the first condition.
            cursor = readableDatabase.rawQuery("SELECT *FROM summary_payload WHERE visible='yes' or current_trip='yes' or visible='no'", null);
            cursor.moveToFirst();
            summaryTripsList = new ContentValues[cursor.getCount()];
            int i = 0;
            while (!cursor.isAfterLast()) {
                summaryTripsList[i] = new ContentValues();
                summaryTripsList[i].put("trip_id", cursor.getString(cursor
                        .getColumnIndex("trip_id")));
                summaryTripsList[i].put("start_time", cursor.getString(cursor
                        .getColumnIndex("start_time")));
                summaryTripsList[i].put("start_date", cursor.getString(cursor
                        .getColumnIndex("start_date")));
                summaryTripsList[i].put("end_time", cursor.getString(cursor
                        .getColumnIndex("end_time")));
                summaryTripsList[i].put("end_date", cursor.getString(cursor
                        .getColumnIndex("end_date")));
                summaryTripsList[i].put("distance_covered", cursor.getFloat(cursor
                        .getColumnIndex("distance_covered")));
                summaryTripsList[i].put("trip_score", cursor.getInt(cursor
                        .getColumnIndex("trip_score")));
                summaryTripsList[i].put("trip_duration", cursor.getString(cursor
                        .getColumnIndex("trip_duration")));
                summaryTripsList[i].put("fuel_economy", cursor.getFloat(cursor
                        .getColumnIndex("fuel_economy")));
                summaryTripsList[i].put("max_speed", cursor.getInt(cursor
                        .getColumnIndex("max_speed")));
                summaryTripsList[i].put("avg_speed", cursor.getInt(cursor
                        .getColumnIndex("avg_speed")));
                summaryTripsList[i].put("aggressive_acceleration", cursor.getInt(cursor
                        .getColumnIndex("aggressive_acceleration")));
                summaryTripsList[i].put("aggressive_braking", cursor.getInt(cursor
                        .getColumnIndex("aggressive_braking")));
                summaryTripsList[i].put("unwanted_idling", cursor.getInt(cursor
                        .getColumnIndex("unwanted_idling")));
                summaryTripsList[i].put("clutch_override", cursor.getInt(cursor
                        .getColumnIndex("clutch_override")));
                summaryTripsList[i].put("gear_rpm_mismatch", cursor.getInt(cursor
                        .getColumnIndex("gear_rpm_mismatch")));
                summaryTripsList[i].put("overspeeding", cursor.getInt(cursor
                        .getColumnIndex("overspeeding")));
                summaryTripsList[i].put("idling_duration", cursor.getInt(cursor
                        .getColumnIndex("idling_duration")));
                summaryTripsList[i].put("source_location", cursor.getString(cursor
                        .getColumnIndex("source_location")));
                summaryTripsList[i].put("destination_location", cursor.getString(cursor
                        .getColumnIndex("destination_location")));
                summaryTripsList[i].put("currentlocationcoordinates", cursor.getString(cursor
                        .getColumnIndex("currentlocationcoordinates")));
                summaryTripsList[i].put("destination_coordinates", cursor.getString(cursor
                        .getColumnIndex("destination_coordinates")));
                summaryTripsList[i].put("server_sync", cursor.getString(cursor
                        .getColumnIndex("server_sync")));
                summaryTripsList[i].put("driver_name", cursor.getString(cursor
                        .getColumnIndex("driver_name")));
                summaryTripsList[i].put("visible", cursor.getString(cursor
                        .getColumnIndex("visible")));
                summaryTripsList[i].put("location_tracking", cursor.getString(cursor
                        .getColumnIndex("location_tracking")));
                summaryTripsList[i].put("vin", cursor.getString(cursor
                        .getColumnIndex("vin")));
                summaryTripsList[i].put("clutchpress", cursor.getString(cursor
                        .getColumnIndex("clutchpress")));
                summaryTripsList[i].put("brakepress", cursor.getString(cursor
                        .getColumnIndex("brakepress")));
                summaryTripsList[i].put("startstopduration", cursor.getString(cursor
                        .getColumnIndex("startstopduration")));
                summaryTripsList[i].put("location_tracking_info", cursor.getString(cursor
                        .getColumnIndex("location_tracking_info")));
                cursor.moveToNext();
                i++;
            }
        } catch (Exception exception) {
            ALog.logException(TAG, exception.getMessage(), exception);
            ALog.logError(TAG, exception.getLocalizedMessage());
        }
        return summaryTripsList;
    }


    /**
     * Reports whether history_payload has any row for tripId. String.valueOf turns a null tripId
     * into the text "null", which matches only a row holding that exact text.
     */
    public boolean hasHistoryTrip(String tripId) {
        SQLiteDatabase readableDatabase = getReadDb();
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = readableDatabase.rawQuery("SELECT *FROM history_payload WHERE trip_id=?",
                    new String[]{String.valueOf(tripId)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception exception) {
            ALog.logException(TAG, exception.getMessage(), exception);
            ALog.logError(TAG, exception.getLocalizedMessage());
        }
        return false;
    }


    /**
     * Same check on header_payload, where trip_id is the primary key, so the count is 0 or 1; on
     * failure only the localized message is logged and false is returned.
     */
    public boolean hasHeaderTrip(String tripId) {
        SQLiteDatabase readableDatabase = getReadDb();
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = readableDatabase.rawQuery("SELECT *FROM header_payload WHERE trip_id=?",
                    new String[]{String.valueOf(tripId)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception exception) {
            ALog.logError(TAG, exception.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Same check on summary_payload, where trip_id is not unique, so any count of 1 or more gives
     * true.
     */
    public boolean hasSummaryTrip(String tripId) {
        SQLiteDatabase readableDatabase = getReadDb();
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = readableDatabase.rawQuery("SELECT *FROM summary_payload WHERE trip_id=?",
                    new String[]{String.valueOf(tripId)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception exception) {
            ALog.logException(TAG, exception.getMessage(), exception);
        }
        return false;
    }

    /**
     * payloadId is an int, so the statement is always plain digits, e.g. DELETE FROM data_payload
     * WHERE payload_id=12. execSQL reports no row count, so true is returned even when no row had
     * that id.
     */
    public boolean deleteDataPayload(int payloadId) {
        SQLiteDatabase writeDb = getWriteDb();
        try {
            AppLogger.log("Clearing database 6");
            writeDb.execSQL("DELETE FROM data_payload WHERE payload_id=" + payloadId);
            return true;
        } catch (Exception exception) {
            ALog.logException(TAG, exception.getMessage(), exception);
        }
        return false;
    }

    /**
     * Empties the five trip tables and leaves driver_name and vin_payload alone, but only while
     * BluetoothConnectionManager reports state 3. In any other state it logs the message and
     * returns without deleting anything.
     */
    public void clearTripTables() {
        SQLiteDatabase writeDb = getWriteDb();
        try {
            AppLogger.log("Clearing database 4");
            if (BluetoothConnectionManager.getInstance().getState() != 3) {
                return;
            }
            // Each DELETE runs as its own statement with no enclosing transaction; if one throws,
            // the tables emptied before it stay empty and the later ones keep their rows.
            writeDb.execSQL("DELETE FROM history_alone_payload");
            writeDb.execSQL("DELETE FROM history_payload");
            writeDb.execSQL("DELETE FROM data_payload");
            writeDb.execSQL("DELETE FROM header_payload");
            writeDb.execSQL("DELETE FROM summary_payload");
        } catch (Exception exception) {
            ALog.logException(TAG, exception.getMessage(), exception);
        }
    }

    /**
     * Empties header_payload without the Bluetooth state check that clearTripTables applies.
     */
    public void clearHeaderPayload() {
        SQLiteDatabase writeDb = getWriteDb();
        try {
            AppLogger.log("Clearing database 5");
            writeDb.execSQL("DELETE FROM header_payload");

        } catch (Exception exception) {
            ALog.logException(TAG, exception.getMessage(), exception);
        }
    }

    /**
     * Empties history_alone_payload and then summary_payload with no Bluetooth state check. false
     * means a DELETE threw; if it was the second one, the first table has already been emptied.
     */
    public boolean clearAloneAndSummary() {
        SQLiteDatabase writeDb = getWriteDb();
        try {

            AppLogger.log("Clearing database 7");
            writeDb.execSQL("DELETE FROM history_alone_payload");
            writeDb.execSQL("DELETE FROM summary_payload");
            return true;

        } catch (Exception exception) {
            ALog.logException(TAG, exception.getMessage(), exception);
        }
        return false;
    }

    /**
     * Counts every summary_payload row whatever its visible or current_trip flags; 0 comes back
     * both for an empty table and on failure.
     */
    public int getSummaryCount() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = readableDatabase.rawQuery("SELECT *FROM summary_payload", null);
            cursor.moveToFirst();
            return cursor.getCount();
        } catch (Exception exception) {
            ALog.logError(TAG, exception.getLocalizedMessage());
        }
        return 0;
    }

    /**
     * Counts every history_alone_payload row, including rows that getHistoryAloneTrips filters out
     * or cuts off: 8 stored rows give 8 here but at most 5 there.
     */
    public int getHistoryAloneCount() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = readableDatabase.rawQuery("SELECT *FROM history_alone_payload", null);
            cursor.moveToFirst();
            return cursor.getCount();
        } catch (Exception exception) {
            ALog.logError(TAG, exception.getLocalizedMessage());
        }
        return 0;
    }

    /**
     * Inserts vin only after hasVin finds no exact match. It returns true only when that insert
     * ran, and false both when the VIN is already stored and when an exception is thrown. hasVin's
     * match is case-sensitive, so the same VIN in different case is stored as a second row.
     */
    public boolean insertVinIfAbsent(String vin) {
        SQLiteDatabase writeDb = getWriteDb();
        try {
            if (!hasVin(vin)) {
                driverValues = new ContentValues();
                driverValues.put("vin", vin);
                writeDb.insert("vin_payload", null, driverValues);
                return true;
            }
        } catch (Exception e) {
            ALog.logException(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Exact, parameter-bound match on vin_payload; a null vin is sent as the text "null" through
     * String.valueOf.
     */
    public boolean hasVin(String vin) {
        SQLiteDatabase readableDatabase = getReadDb();
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = readableDatabase.rawQuery("SELECT *FROM vin_payload WHERE vin=?",
                    new String[]{String.valueOf(vin)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            ALog.logException(TAG, e.getMessage(), e);
        }
        return false;
    }


    /**
     * Returns every stored VIN in scan order: an empty array for an empty table, and null when the
     * query throws before the array exists. It opens through getReadableDatabase rather than the
     * cached readDb.
     */
    public String[] getVins() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        String[] vins = null;
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = readableDatabase.rawQuery("SELECT *FROM vin_payload", null);
            cursor.moveToFirst();
            vins = new String[cursor.getCount()];
            int i = 0;
            while (!cursor.isAfterLast()) {
                vins[i] = (cursor.getString(cursor
                        .getColumnIndex("vin")));
                cursor.moveToNext();
                i++;
            }

        } catch (Exception e) {
            ALog.logException(TAG, e.getMessage(), e);
        }
        return vins;
    }
}
