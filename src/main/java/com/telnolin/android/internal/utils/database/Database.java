/*
 * Wraps an SQLiteOpenHelper so subclasses only supply table creation, and offers query and
 * statement helpers that log failures instead of throwing. The helper's onCreate forwards to the
 * abstract onCreate when the database file is first created. Reads go through getReadableDatabase,
 * and writes go through getWritableDatabase, which turns on foreign key enforcement on every call.
 * A static helper parses SQLite DATETIME text into a Calendar.
 */
package com.telnolin.android.internal.utils.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnolin.android.internal.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class Database {
	private final SQLiteOpenHelper helper;

	private SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase database = helper.getWritableDatabase();
		// Foreign key enforcement is a per-connection SQLite setting, so it is issued again each
		// time a writable handle is fetched; read paths do not issue it.
		database.execSQL("PRAGMA foreign_keys = ON");
		return database;
	}

	private SQLiteDatabase getReadableDatabase() {
		return helper.getReadableDatabase();
	}

	protected abstract void onCreate(SQLiteDatabase sqliteDatabase);

	protected Database(Context context, int version, String databaseName) {
		assert context != null;
		assert databaseName != null;
		// onUpgrade does nothing here, so raising the version changes no schema; only first-time
		// creation reaches the subclass.
		helper = new SQLiteOpenHelper(context, databaseName, null, version) {
			@Override
			public void onUpgrade(SQLiteDatabase sqliteDatabase,
					int oldVersion, int newVersion) {
			}

			@Override
			public void onCreate(SQLiteDatabase sqliteDatabase) {
				Database.this.onCreate(sqliteDatabase);
			}
		};
	}

	public final Cursor getCursorForSql(String query, String[] arguments) {
		assert query != null;
		// Stays null if opening the database or running the query throws, so callers get null
		// rather than an exception and must check for it; the cursor is not closed here.
		Cursor c = null;
		try {
			final SQLiteDatabase database = getReadableDatabase();
			c = database.rawQuery(query, arguments);
		} catch (Exception e) {
			Log.e("getCursorForSql failed for query \"" + query + "\"", e);
		}
		return c;
	}

	public final void executeSql(String query, String[] arguments) {
		assert query != null;
		try {
			final SQLiteDatabase database = getWritableDatabase();
			database.execSQL(query, arguments);
		} catch (Exception e) {
			Log.e("executeSql failed for query \"" + query + "\"", e);
		}
	}

	public final void executeSql(String query) {
		assert query != null;
		try {
			final SQLiteDatabase database = getWritableDatabase();
			database.execSQL(query);
		} catch (Exception e) {
			Log.e("executeSql failed for query \"" + query + "\"", e);
		}
	}

	/**
	 * Converts a string that is in the SQLite database format for DATETIME
	 * values to a Calendar object.
	 * 
	 * @param sqliteDateTime
	 * @return The calendar value, or null if any error occurs during conversion
	 */
	public static Calendar getCalendarFromSqliteDateTime(String sqliteDateTime) {
		if (sqliteDateTime == null || sqliteDateTime.length() == 0) {
			return null;
		}
		Calendar c;
		try {
			// The pattern uses a space between date and time, as SQLite's text form does.
			// SimpleDateFormat applies the default time zone, so the text is read as local time,
			// and parse(String) ignores trailing text such as fractional seconds.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.ENGLISH);
			Date d = sdf.parse(sqliteDateTime);
			c = Calendar.getInstance();
			c.setTime(d);
		} catch (ParseException e) {
			Log.e("Cannot interpret SQLite DATETIME value \""
					+ sqliteDateTime + "\"", e);
			c = null;
		}
		return c;
	}
}
