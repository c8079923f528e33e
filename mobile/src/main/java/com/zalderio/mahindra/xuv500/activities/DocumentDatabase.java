/*
 * Keeps document records in one SQLite table, Documents, whose rows hold an auto-numbered ID, a
 * name, a file path and a creation time that SQLite fills in. Rows are added, renamed and deleted
 * by ID, and read back newest first as ApiConfig objects. Raising the schema version drops the
 * table, so every stored row is lost.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalderio.mahindra.xuv500.youtube.ApiConfig;

import java.util.ArrayList;
import java.util.List;

public class DocumentDatabase extends SQLiteOpenHelper {

	Context context;
	List<ApiConfig> documents;

	public DocumentDatabase(final Context context) {
		super(context, "BluesenseDatabasexuv500", null, 1);
		this.context = context;
		// Opening the database here makes onCreate run at construction on first install, not at
		// the first query.
		this.getWritableDatabase();
	}

	public List<ApiConfig> getDocuments() {

		// A fresh list is built on each call; with no rows it comes back empty.
		documents = new ArrayList<ApiConfig>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from Documents ORDER BY ID DESC",
				null);
		if (cursor.moveToFirst()) {
			do {
				ApiConfig document = new ApiConfig();
				// Positions 1 to 3 follow the CREATE TABLE order: DocName, DocPath, then
				// createdAt; ID is looked up by its name.
				document.setFirstValue(cursor.getString(1));
				document.setSecondValue(cursor.getString(2));
				document.setThirdValue(cursor.getString(3));
				document.setFourthValue(cursor.getString(cursor
						.getColumnIndex("ID")));
				documents.add(document);
			} while (cursor.moveToNext());
			cursor.close();
		}
		return documents;
	}

	public void deleteDocument(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// The id is passed as a bound argument; an id with no matching row deletes nothing.
			db.delete("Documents", "ID = ?", new String[] { String.valueOf(id) });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(" CREATE TABLE Documents (ID INTEGER PRIMARY KEY AUTOINCREMENT, DocName TEXT NOT NULL, DocPath TEXT NOT NULL, createdAt DATETIME DEFAULT CURRENT_TIMESTAMP);");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS Documents");
		onCreate(db);

	}

	public void updateDocument(String id, String name) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			String selectQuery = "ID = ?";
			ContentValues values = new ContentValues();
			values.put("DocName", name);
			db.update("Documents", values, selectQuery,
					new String[] { String.valueOf(id) });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

	}

	public void insertDocument(String docName, String path) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValue = new ContentValues();
		contentValue.put("DocName", docName);
		contentValue.put("DocPath", path);
		try {
			db.insert("Documents", null, contentValue);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
}
