/*
 * Stores fuel fill records as text in the SQLite table DFL and returns them as cursors. A caller
 * opens the store with openReadable or openWritable, which build the helper and set the db field
 * that every other method uses, and calls close when done. Before either open, the other methods
 * fail on a null db. The helper creates both the DFL and REMINDER tables the first time the
 * database file is opened.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FuelDb {
	private SQLiteDatabase db;
	private FuelDbHelper dbHelper;
	/**
	 * Index 0 is blank so a month number from 1 to 12 indexes its name directly; for example, 3
	 * gives "Mar".
	 */
	public static final String[] MONTH_NAMES = { "", "Jan", "Feb", "Mar",
			"Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	private Context context;

	public FuelDb(Context con) {
		context = con;
	}

	/**
	 * Returns the new row's id, or -1 if SQLite rejects the insert. Each field is stored as the
	 * string given.
	 */
	public long insertFuel( String filledLiters, String fuelPrice,
			String filledDate, String odometerReading, String litersBeforeFilling,String partialFill) {
		ContentValues cv = new ContentValues();
		cv.put("filledliters", filledLiters);
		cv.put("fuelprice", fuelPrice);
		cv.put("fuelfilleddate", filledDate);
		cv.put("odometerreading", odometerReading);
		cv.put("nooflitersbeforefillng", litersBeforeFilling);
		cv.put("partialFill", partialFill);

		return db.insert("DFL", null, cv);
	}

	/**
	 * Each open builds a new helper, so close only releases the helper from the latest open.
	 */
	public FuelDb openReadable() {
		dbHelper = new FuelDbHelper(context, "DATABASENEWDFL", null, 2);
		db = dbHelper.getReadableDatabase();
		return this;
	}

	public void deleteById(String rowId) {
		db.delete("DFL", "_id=?", new String[] { rowId });
	}

	public void updateFuel(String rowId, String filledLiters,
			String fuelPrice, String filledDate, String odometerReading, String litersBeforeFilling,String partialFill) {
		ContentValues cv = new ContentValues();
		cv.put("filledliters", filledLiters);
		cv.put("fuelprice", fuelPrice);
		cv.put("fuelfilleddate", filledDate);
		cv.put("odometerreading", odometerReading);
		cv.put("nooflitersbeforefillng", litersBeforeFilling);
		cv.put("partialFill",partialFill);
		db.update("DFL", cv, "_id=?", new String[] { rowId });
	}

	/**
	 * Returns the six fuel columns without _id. An unknown id gives an empty cursor, which the
	 * caller still has to close.
	 */
	public Cursor queryById(String id) {
		String[] cols = { "fuelfilleddate", "fuelprice",
				"odometerreading", "filledliters", "nooflitersbeforefillng", "partialFill" };
		return db.query("DFL", cols, "_id=?", new String[] { id }, null, null,
				null);
	}

	public FuelDb openWritable() {
		dbHelper = new FuelDbHelper(context, "DATABASENEWDFL", null, 2);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Removes every row and returns how many were deleted.
	 */
	public int deleteAll() {
		return db.delete("DFL", null, null);
	}

	public Cursor queryAll() {
		String[] cols = { "_id", "filledliters", "fuelprice",
				"fuelfilleddate", "odometerreading",
				"nooflitersbeforefillng", "partialFill" };
		// Readings are stored as text, so they are cast to order by numeric value.
		return db.query("DFL", cols, null, null, null, null,
				"CAST(odometerreading AS REAL) ASC");
	}

	public class FuelDbHelper extends SQLiteOpenHelper {

		public FuelDbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The columns are VARCHAR, so numbers such as odometer readings compare as text unless
			// they are cast, as queryAll does.
			String sql1 = " create table DFL(_id integer primary key autoincrement, filledliters VARCHAR, fuelprice VARCHAR, fuelfilleddate VARCHAR, odometerreading VARCHAR, nooflitersbeforefillng VARCHAR, partialFill VARCHAR)";
			db.execSQL(sql1);
			String sql2 = " create table REMINDER(_id integer primary key autoincrement, name VARCHAR, day VARCHAR, month VARCHAR, year VARCHAR, hour VARCHAR, mins VARCHAR, remind VARCHAR, state VARCHAR) ";
			db.execSQL(sql2);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}
}
