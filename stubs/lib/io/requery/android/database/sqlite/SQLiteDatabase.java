/*
 * Stand-in for requery sqlite-android SQLiteDatabase (not served here): hands every call on to
 * the framework's android.database.sqlite.SQLiteDatabase it wraps.
 */
package io.requery.android.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

public final class SQLiteDatabase {

	/** Makes the cursors of queries; it is handed on to the framework database. */
	public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
	}

	private final android.database.sqlite.SQLiteDatabase mDb;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		mDb = db;
	}

	android.database.sqlite.SQLiteDatabase framework() {
		return mDb;
	}

	public void execSQL(String sql) {
		mDb.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		mDb.execSQL(sql, bindArgs);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return mDb.rawQuery(sql, selectionArgs);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return mDb.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return mDb.update(table, values, whereClause, whereArgs);
	}

	public void close() {
		mDb.close();
	}
}
