/*
 * Wraps a writable SQLite connection that stores vehicle trip summaries and driving samples, and
 * runs any SQL a caller passes in. open must run first: it takes the connection from the helper
 * and asks the helper to create tables when tripdata, drivingdata or vitemstatus_ver2 is absent.
 * Every other method then works on that shared connection until close. Query helpers return a
 * single first-column string, rows turned into JSON objects or positional JSON arrays, or a raw
 * cursor. Trip records are upserted by vehicle and trip id, while driving samples are always
 * appended, and both are stamped with local-time date strings.
 */
package com.miletec.carcloud.serv;

import android.content.ContentValues;
import android.database.Cursor;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleDataDB {
    private static String TAG = VehicleDataDB.class.getCanonicalName();
    private Date _data2000_01_01;
    /**
     * The connection that every query method shares; it is null until open runs.
     */
    private SQLiteDatabase _db;
    /**
     * Shared formatter for all date columns; its text form sorts in time order.
     */
    private SimpleDateFormat _simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat _sssDateFormat = new SimpleDateFormat("sss");

    public VehicleDataDB() {
        try {
            _data2000_01_01 = _simpleDateFormat.parse("2000-00-01 00:00:00");
        } catch (ParseException e) {
            // A parse failure only prints the stack trace and leaves the field null.
            e.printStackTrace();
        }
    }

    /**
     * Binds each array element to the JDBC placeholder at its index plus one, since JDBC
     * parameters count from 1. Integer, Long, Float, Double and String use their typed setters,
     * null binds as a null string, and any other object binds as its toString text. A null array
     * binds nothing.
     */
    private static void setPrepareStatementParameters(PreparedStatement pstmt, Object[] binds) throws SQLException {
        if (binds != null) {
            for (int i = 0; i < binds.length; i++) {
                Object tmp = binds[i];

                if (tmp instanceof Integer) {
                    pstmt.setInt(i + 1, ((Integer)tmp).intValue());
                } else if (tmp instanceof Long) {
                    pstmt.setLong(i + 1, ((Long)tmp).longValue());
                } else if (tmp instanceof Float) {
                    pstmt.setFloat(i + 1, ((Float)tmp).floatValue());
                } else if (tmp instanceof Double) {
                    pstmt.setDouble(i + 1, ((Double)tmp).doubleValue());
                } else if (tmp instanceof String) {
                    pstmt.setString(i + 1, (String)tmp);
                } else {
                    if (tmp == null) {
                        pstmt.setString(i + 1, (String)null);
                    } else {
                        pstmt.setString(i + 1, tmp.toString());
                    }
                }
            }
        }
    }

    public void open(LocalStorageDBCreatingHelper sqLiteOpenHelper) {
        _db = sqLiteOpenHelper.getWritableDatabase();

        // count(*) always yields one row, so the parse gets a number, and 0 means the table is
        // absent. Each of the three checks calls onCreate on its own, so the helper's onCreate
        // runs once for every missing table in a single open.
        if (Integer.parseInt(VehicleDataDB.runSelectSQLSingleResult(_db, "SELECT count(*) FROM sqlite_master WHERE type = 'table' and name='tripdata'", null)) == 0) {
            sqLiteOpenHelper.onCreate(_db);
        }

        if (Integer.parseInt(VehicleDataDB.runSelectSQLSingleResult(_db, "SELECT count(*) FROM sqlite_master WHERE type = 'table' and name='drivingdata'", null)) == 0) {
            sqLiteOpenHelper.onCreate(_db);
        }

        if (Integer.parseInt(VehicleDataDB.runSelectSQLSingleResult(_db, "SELECT count(*) FROM sqlite_master WHERE type = 'table' and name='vitemstatus_ver2'", null)) == 0) {
            sqLiteOpenHelper.onCreate(_db);
        }
    }

    public synchronized void close() {
        _db.close();
    }

    private String _getSQLITESimpleDateString(Date date) {
        // The time zone is reset to the device default on every call, so the stored strings are
        // local wall-clock time.
        _simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return _simpleDateFormat.format(date);
    }

    public int cntTripData(int vehicleUid) {
        // count(*) returns one row even when nothing matches, so this gives 0 rather than a null
        // parse.
        return Integer.parseInt(runSelectSQLSingleResult(_db, "select count(*) from tripdata where vehicleuid=?", new String[]{Integer.toString(vehicleUid)}));
    }

    public int cntDrivingData(int vehicleUid) {
        return Integer.parseInt(runSelectSQLSingleResult(_db, "select count(*) from drivingdata where vehicleuid=?", new String[]{Integer.toString(vehicleUid)}));
    }

    /**
     * Returns the first column of the first row as text, or null when the query yields no rows.
     * The cursor is closed in every case, and failures while closing are ignored. A null bind
     * array becomes an empty one.
     */
    private static String runSelectSQLSingleResult(SQLiteDatabase db, String sql, String[] bind) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, bind == null ? new String[0] : bind);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * changes() reports the rows modified by the latest INSERT, UPDATE or DELETE on this
     * connection, so it must run right after execSQL on the same db; for example, an UPDATE
     * touching 3 rows returns 3.
     */
    private static int runUpdateSQL(SQLiteDatabase db, String sql, String[] bind) {
        db.execSQL(sql, bind == null ? new String[0] : bind);
        return Integer.parseInt(runSelectSQLSingleResult(db, "select changes()", null));
    }

    public int runSQLUpdate(String sql, String[] bind) {
        return VehicleDataDB.runUpdateSQL(_db, sql, bind);
    }

    /**
     * Same result as the static single-result helper, but it runs on this instance's connection.
     */
    public String runSQLSelectFirstValue(String sql, String[] bind) {
        Cursor cursor = null;
        try {
            cursor = _db.rawQuery(sql, bind == null ? new String[0] : bind);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Appends one JSON object per row, keyed by column name, to the caller's array. It returns the
     * array's total length, which also counts entries that were already in it. A null array
     * returns 0 without running the query.
     */
    public int runSQLSelect(JSONArray jSONArray, String sql, String[] bind) throws JSONException {
        String[] columnNames;
        Cursor cursor;
        if (jSONArray == null) {
            return 0;
        }

        columnNames = null;
        cursor = null;
        try {
            cursor = _db.rawQuery(sql, bind == null ? new String[0] : bind);
            while (cursor.moveToNext()) {
                int colType;
                JSONObject row = new JSONObject();

                // Column names are read once, at the first row, and reused for the rest.
                if (columnNames == null)
                    columnNames = cursor.getColumnNames();

                for (int i = 0; i < columnNames.length; ++i) {
                    colType = cursor.getType(i);

                    // Blobs are read with getString. NULL columns fall through to the empty
                    // branch, so their key is absent from the object rather than set to null.
                    if ((colType == Cursor.FIELD_TYPE_STRING) || (colType == Cursor.FIELD_TYPE_BLOB)) {
                        row.put(columnNames[i], cursor.getString(i));
                    } else if (colType == Cursor.FIELD_TYPE_FLOAT) {
                        row.put(columnNames[i], cursor.getDouble(i));
                    } else if (colType == Cursor.FIELD_TYPE_INTEGER) {
                        row.put(columnNames[i], cursor.getLong(i));
                    } else {
                        // NULL
                    }
                }

                jSONArray.put(row);
            }

            return jSONArray.length();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Works like runSQLSelect, but each row becomes a JSON array of values in column order without
     * names. NULL is appended as a null element, so positions stay aligned with the select list.
     * The return value is again the array's total length.
     */
    public int runSQLSelectWithDietRet(JSONArray jSONArray, String sql, String[] bind) throws JSONException {
        if (jSONArray == null) {
            return 0;
        }

        Cursor cursor = null;
        String[] columnNames = null;

        try {
            cursor = _db.rawQuery(sql, bind == null ? new String[0] : bind);
            while (cursor.moveToNext()) {
                int colType;
                JSONArray row = new JSONArray();

                if (columnNames == null)
                    columnNames = cursor.getColumnNames();

                for (int i = 0; i < columnNames.length; ++i) {
                    colType = cursor.getType(i);

                    switch (colType) {
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(null);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                        case Cursor.FIELD_TYPE_BLOB:
                        // Any unlisted type code falls back to reading the value as text.
                        default:
                            row.put(cursor.getString(i));
                            break;
                    }
                }

                jSONArray.put(row);
            }

            return jSONArray.length();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Returns the open cursor itself; the caller owns it and must close it.
     */
    public Cursor runSQLCursorSelect(String sql, String[] bind) {
        return _db.rawQuery(sql, bind == null ? new String[0] : bind);
    }

    /**
     * Writes one trip summary row and returns its tsid, which defaults to "0" when absent. Missing
     * numeric keys default to 0, and synced is set to n on every write, so an updated trip is
     * marked for syncing again.
     */
    public String putTripData(int vehicleUid, JSONObject tripData) {
        String tsidString = "0";
        int startSec;
        int idlt100ms;
        int acct100ms;
        int declt100ms;
        int fctt100ms;
        ContentValues values = new ContentValues();
        try {
            tsidString = tripData.optString("tsid", "0");
            values.put("vehicleuid", vehicleUid);
            values.put("tsid", tsidString);
            values.put("synced", "n");
            startSec = tripData.optInt("sts", 0);
            values.put("sts", startSec);
            values.put("sdst", tripData.optInt("sdst", 0));

            values.put("sfco", tripData.optLong("sfco", 0L));

            values.put("ts", tripData.optInt("ts", 0));
            values.put("dist", tripData.optInt("dist", 0));
            values.put("fco", tripData.optLong("fco", 0L));
            values.put("idlfco", tripData.optLong("idlfco", 0L));

            idlt100ms = tripData.optInt("idlt100ms", 0);

            // When idlts is absent, it is derived from the tenths-of-a-second count and truncated
            // to whole seconds: idlt100ms=125 gives 12.5, which becomes 12.
            values.put("idlts", tripData.optInt("idlts", (int)(idlt100ms*0.1)));


            acct100ms = tripData.optInt("acct100ms", 0);
            // accts, declts and fctts use the same fallback from their 100 ms counterparts.
            values.put("accts", tripData.optLong("accts", (int)(acct100ms*0.1)));
            declt100ms = tripData.optInt("declt100ms", 0);
            values.put("declts", tripData.optLong("declts", (int)(declt100ms*0.1)));
            fctt100ms = tripData.optInt("fctt100ms", 0);
            values.put("fctts", tripData.optLong("fctts", (int)(fctt100ms*0.1)));
            values.put("accfco", tripData.optLong("accfco", 0L));

            // An explicit running value wins. Otherwise bit 0x8 of flags decides: flags=12 gives
            // 12&8=8, so y, and flags=5 gives 0, so n.
            if (tripData.has("running")) {
                values.put("running", tripData.optString("running"));
            } else {
                values.put("running", (tripData.optInt("flags")&0x8) > 0?"y":"n");
            }

            values.put("x_fuelunitcost", tripData.optInt("x_fuelunitcost", 0));

            values.put("x_fueltype", tripData.optInt("x_fueltype", 0));

            // start time is given as seconds since 2000-01-01 00:00:00
            Calendar calendar = Calendar.getInstance();
            calendar.set(2000, 0, 1, 0, 0, 0);
            // "sts" is read as seconds after 2000-01-01 00:00:00 local time; e.g. sts=3600 gives
            // startdate "2000-01-01 01:00:00".
            calendar.add(Calendar.SECOND, startSec);
            values.put("startdate", _getSQLITESimpleDateString(calendar.getTime()));

            try {
                // The full input is kept, indented by 4 spaces; if serialization fails, raw_data
                // is simply left out of the row.
                values.put("raw_data", tripData.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            values.put("gmt", 0);
            values.put("updatedate", _getSQLITESimpleDateString(new Date()));
            // createdate is written on updates too, so after an update it holds the latest write
            // time, the same as updatedate.
            values.put("createdate", _getSQLITESimpleDateString(new Date()));
            // Upsert: the update hits rows matching both vehicle and tsid, and the insert runs
            // only when no row matched, so repeated uploads of one trip do not add rows.
            if (_db.update("tripdata", values, "vehicleuid=? and tsid=?", new String[]{Integer.toString(vehicleUid), tsidString}) == 0) {
                _db.insert("tripdata", null, values);
            }

            return tsidString;
        } finally {
            // The values are cleared on every exit, including when an exception is thrown.
            values.clear();
        }
    }




    /**
     * Appends one driving sample and returns its rowid, or -1 when the insert fails. Missing
     * coordinates default to -1.0 and other numbers to 0, ddtype defaults to s, and synced starts
     * as n.
     */
    public long addDrivingData(int vehicleUid, JSONObject drivingData) {
        long drivingDataRowId;
        ContentValues values = new ContentValues();
        try {
            values.put("uid", (String) null);
            values.put("vehicleuid", vehicleUid);
            values.put("tsid", drivingData.optString("tsid", "0"));
            values.put("ddtype", drivingData.optString("ddtype", "s"));
            values.put("synced", "n");
            values.put("lati", drivingData.optDouble("lati", -1.0d));
            values.put("longi", drivingData.optDouble("longi", -1.0d));
            values.put("alti", drivingData.optDouble("alti", -1.0d));
            values.put("gspeed", drivingData.optInt("gspeed", 0));
            values.put("speed", drivingData.optInt("speed", 0));
            values.put("ts", drivingData.optInt("ts", 0));
            values.put("dist", drivingData.optInt("dist", 0));
            values.put("fco", drivingData.optLong("fco", 0L));
            values.put("fuelmode", drivingData.optInt("fuelmode", 0));
            // optJSONObject gives null unless jsondata is a JSON object, and in that case the
            // column is left out of this insert.
            JSONObject jsonData = drivingData.optJSONObject("jsondata");
            if (jsonData != null) {
                values.put("jsondata", jsonData.toString());
            }
            values.put("createdate", _getSQLITESimpleDateString(new Date()));
            drivingDataRowId = _db.insert("drivingdata", null, values);
            // last_insert_rowid() is per connection, so it returns the rowid of the insert just
            // made through _db. A failed insert returns -1.
            if (drivingDataRowId != -1) {
                drivingDataRowId = Long.parseLong(runSQLSelectFirstValue("select last_insert_rowid()", new String[0]));
            }
        } finally {
            values.clear();
        }
        return drivingDataRowId;
    }
}
