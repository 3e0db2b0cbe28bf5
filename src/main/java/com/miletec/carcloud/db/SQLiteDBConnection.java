/*
 * Opens one SQLite database through a SQLiteOpenHelper, runs SQL against it and turns result rows
 * into JSON. open must be called first because it sets the shared _db handle that every query
 * method uses, and close releases that handle and sets it back to null. The query methods bind
 * their arguments as strings via convertStringParams and read a cursor. They map each column by
 * its SQLite storage type to null, long, double or string, and close the cursor in a finally
 * block. queryAll is built on queryByFetch through a listener, querySingle and queryAllWithDietRet
 * repeat the mapping themselves, and execute uses intForQuery to report changed rows.
 */
package com.miletec.carcloud.db;

import android.content.Context;
import android.database.Cursor;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteDBConnection {

    /**
     * Version passed to the helper; onCreate and onUpgrade are empty, so no schema is created or
     * migrated here and the file at dbPathName must already hold its tables.
     */
    private static final int DEFAULT_STATIC_VER = 50;
    /**
     * Handle shared by all queries; null before open and after close.
     */
    private SQLiteDatabase _db = null;

    /**
     * readOnly chooses getReadableDatabase over getWritableDatabase; dbPathName is passed to the
     * helper as the database name.
     */
    public void open(Context context, String dbPathName, boolean readOnly) {
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, dbPathName, null, DEFAULT_STATIC_VER) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
                // 암것도 안함
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) {
                // 암것도 안함
            }
        };
        if (readOnly) {
            _db = helper.getReadableDatabase();
        } else {
            _db = helper.getWritableDatabase();
        }
    }

    /**
     * Does nothing when not open; a failure while closing is printed, and _db is still cleared so
     * later calls treat the connection as closed.
     */
    public void close() {
        if (_db != null) {
            try {
                _db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            _db = null;
        }
    }

    /**
     * Turns each argument into its toString form for rawQuery's String[] binding, so a Long 5
     * binds as "5"; a null args array gives null, which rawQuery takes as no arguments.
     */
    private String[] convertStringParams(Object[] args) {
        String[] params = null;
        if (args != null) {
            params = new String[args.length];
            Object parObj;
            for (int i = 0 ; i < args.length ; i++ ) {
                parObj = args[i];
                if ( parObj instanceof String) {
                    params[i] = (String) parObj;
                } else {
                    params[i] = parObj.toString();
                }
            }
        }
        return params;
    }

    /**
     * Callback for queryByFetch; receives the column names, read once from the first row, and the
     * row as a name-to-value JSONObject.
     */
    public interface RowDataFetchListener {
        public void onFetch(String[] colNames, JSONObject rowData);
    }

    /**
     * Unlike the query methods, params go to execSQL as objects without string conversion. The
     * result is SQLite's changes(), the rows altered by the most recent completed INSERT, UPDATE
     * or DELETE on this connection, or 0 if the check query returns no row.
     */
    public int execute(String sql, Object[] params) throws SQLException {
        _db.execSQL(sql, params);
        return intForQuery("SELECT changes()", null, 0);
    }

    /**
     * Hands each row to fetchListener and returns the number of rows read. A RuntimeException from
     * the cursor becomes SQLException. A JSONException also becomes SQLException.
     */
    public int queryByFetch(String sql, Object[] params, RowDataFetchListener fetchListener, boolean separateRow) throws SQLException {
        String[] parameters = convertStringParams(params);
        Cursor cursor = null;
        int totalRow = 0;

        try {
            cursor = _db.rawQuery(sql, parameters);

            String[] colNames = null;
            JSONObject rowData = null;
            while(cursor.moveToNext()) {
                totalRow++;
                // With separateRow false, one JSONObject is reused and overwritten for every row,
                // so a listener that keeps rowData holds the last row's values; queryAll passes
                // true to get one object per row.
                if (rowData == null || separateRow == true) {
                    rowData = new JSONObject();
                }
                // Column names are fetched once because all rows of one cursor share them.
                if ( colNames == null ) {
                    colNames = cursor.getColumnNames();
                }
                for (int colIn = 0 ; colIn < colNames.length ; colIn++ ) {
                    // Maps by the stored type of this row's cell, so one column can yield a Long
                    // in one row and a String in another; any type not listed goes through
                    // getString.
                    switch (cursor.getType(colIn)) {
                        case Cursor.FIELD_TYPE_NULL:
                            // JSONObject.put with a null value removes the key rather than storing
                            // JSON null, so NULL columns are absent from rowData.
                            rowData.put(colNames[colIn], null);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            rowData.put(colNames[colIn], cursor.getLong(colIn));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            rowData.put(colNames[colIn], cursor.getDouble(colIn));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                        default:
                            rowData.put(colNames[colIn], cursor.getString(colIn));
                            break;
                    }
                }
                // The listener is optional; with null the method only counts rows.
                if (fetchListener != null) {
                    fetchListener.onFetch(colNames, rowData);
                }
            }
        } catch (RuntimeException ex) {
            throw new SQLException(ex);
        } catch (JSONException je) {
            throw new SQLException(je);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {}
            }
        }
        // Number of rows the cursor produced, 0 for an empty result.
        return totalRow;
    }

    /**
     * Reads only the first row, ignores any further rows and returns null when there is none. Any
     * exception, including a JSONException, is wrapped in SQLException.
     */
    public JSONObject querySingle(String sql, Object[] params) throws SQLException {
        String[] parameters = convertStringParams(params);
        Cursor cursor = null;
        JSONObject retRow = null;

        try {
            cursor = _db.rawQuery(sql, parameters);

            if(cursor.moveToNext()) {
                retRow = new JSONObject();
                String[] colNames = cursor.getColumnNames();
                for (int colIn = 0 ; colIn < colNames.length ; colIn++ ) {
                    switch (cursor.getType(colIn)) {
                        case Cursor.FIELD_TYPE_NULL:
                            retRow.put(colNames[colIn], null);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            retRow.put(colNames[colIn], cursor.getLong(colIn));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            retRow.put(colNames[colIn], cursor.getDouble(colIn));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                        default:
                            retRow.put(colNames[colIn], cursor.getString(colIn));
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            throw new SQLException(ex);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {}
            }
        }

        return retRow;
    }

    /**
     * Returns column 0 of the first row, or defaultVal when the query yields no rows; exceptions
     * are not wrapped and reach the caller.
     */
    private long longForQuery(String sql, String[] params, long defaultVal) {
        Cursor cursor = null;
        try {
            cursor = _db.rawQuery(sql, params);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {}
            }
        }
        return defaultVal;
    }

    /**
     * Same as longForQuery but reads the value with getInt; execute uses it for the changes()
     * count.
     */
    private int intForQuery(String sql, String[] params, int defaultVal) {
        Cursor cursor = null;
        try {
            cursor = _db.rawQuery(sql, params);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {}
            }
        }
        return defaultVal;
    }

    public JSONArray queryAll(String sql, Object[] params) throws SQLException {
        // final so the anonymous listener can append to it.
        final JSONArray retArray = new JSONArray();

        queryByFetch(sql, params, new RowDataFetchListener() {
            @Override
            public void onFetch(String[] colNames, JSONObject rowData) {
                retArray.put(rowData);
            }
        }, true);

        // An empty result returns null rather than an empty array, so callers must check for null.
        return retArray.length() == 0 ? null:retArray;
    }

    /**
     * Compact form: each row becomes a JSONArray of values in column order with no names, so a row
     * with id 1 and name "a" is [1,"a"], and the caller must know the column order. Returns null
     * when there are no rows.
     */
    public JSONArray queryAllWithDietRet(String sql, Object[] params) throws SQLException {
        String[] parameters = convertStringParams(params);
        Cursor cursor = null;
        JSONArray retArray = null;

        try {
            cursor = _db.rawQuery(sql, parameters);

            String[] colNames = null;
            while(cursor.moveToNext()) {
                // Created lazily so an empty result returns null, as queryAll does.
                if ( retArray == null ) {
                    retArray = new JSONArray();
                }
                JSONArray rowData = new JSONArray();
                if ( colNames == null ) {
                    colNames = cursor.getColumnNames();
                }
                for (int colIn = 0 ; colIn < colNames.length ; colIn++ ) {
                    switch (cursor.getType(colIn)) {
                        case Cursor.FIELD_TYPE_NULL:
                            // Unlike JSONObject.put, JSONArray.put(null) keeps the slot, so value
                            // positions stay aligned with columns.
                            rowData.put(null);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            rowData.put(cursor.getLong(colIn));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            rowData.put(cursor.getDouble(colIn));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                        default:
                            rowData.put(cursor.getString(colIn));
                            break;
                    }
                }
                retArray.put(rowData);
            }
        } catch (Exception ex) {
            throw new SQLException(ex);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {}
            }
        }

        return retArray;
    }
}
