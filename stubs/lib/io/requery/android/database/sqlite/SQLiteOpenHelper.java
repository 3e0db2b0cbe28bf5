/*
 * Stand-in for requery sqlite-android SQLiteOpenHelper (not served here): a framework
 * android.database.sqlite.SQLiteOpenHelper does the opening, creating and upgrading, and calls
 * this helper's onCreate and onUpgrade with the database wrapped as the requery type.
 */
package io.requery.android.database.sqlite;

import android.content.Context;

public abstract class SQLiteOpenHelper {

	private final android.database.sqlite.SQLiteOpenHelper mHelper;
	private SQLiteDatabase mWrapped;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(wrap(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
			}
		};
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public SQLiteDatabase getWritableDatabase() {
		return wrap(mHelper.getWritableDatabase());
	}

	public SQLiteDatabase getReadableDatabase() {
		return wrap(mHelper.getReadableDatabase());
	}

	/** One wrapper per framework database, so the same database comes back as the same object. */
	private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
		if (mWrapped == null || mWrapped.framework() != db) mWrapped = new SQLiteDatabase(db);
		return mWrapped;
	}
}
