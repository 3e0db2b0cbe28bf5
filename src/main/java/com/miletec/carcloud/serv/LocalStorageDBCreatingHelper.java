/*
 * Builds the local SQLite schema through the requery SQLiteOpenHelper base. onCreate issues eleven
 * CREATE TABLE statements and then ten CREATE INDEX statements, each in its own try/catch, so one
 * failing statement is logged and the rest still run. onUpgrade drops all eleven tables and calls
 * onCreate, so any version change discards every stored row instead of migrating it.
 */
package com.miletec.carcloud.serv;

import android.content.Context;
import android.util.Log;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

public class LocalStorageDBCreatingHelper extends SQLiteOpenHelper
{
	/**
	 * Not read within this class. The version that SQLiteOpenHelper compares with the stored one
	 * is the version argument passed to the constructor.
	 */
	public final static int DBVERSION = 50;

	private static final boolean trace = false;
	private String TAG = "LocalStorageDBCreatingHelper";

	/**
	 * version decides, when the database is opened, whether onCreate runs (no schema yet) or
	 * onUpgrade runs (stored version lower than this value).
	 */
	public LocalStorageDBCreatingHelper( Context context, String name, SQLiteDatabase.CursorFactory factory, int version )
	{
		super( context, name, factory, version );
	}

	// db 가 만들어지는 시점
	@Override
	public void onCreate( SQLiteDatabase db )
	{
		// One buffer is reused for every statement. setLength(0) before each build is required, or
		// the next CREATE would be appended to the previous SQL.
		StringBuffer sb = new StringBuffer();
		// vehicleid is unique, so a second row with the same vehicleid fails to insert. createdate
		// defaults to local-time text in the form 'YYYY-MM-DD HH:MM:SS', produced by
		// datetime('now','localtime').
		sb.append( "create table vehicles (uid integer primary key autoincrement, vehicleid integer not null unique,vaccesskey varchar(64),createdate datetime default (datetime('now','localtime')) ) " );
		
		// Catching Throwable keeps creation going: if this table cannot be created, the later
		// tables and indexes are still attempted, and the open completes with this table absent.
		try
		{
			db.execSQL( sb.toString() );
		}
		catch( Throwable e )
		{
			Log.e(TAG, "err", e);
		}
		
		sb.setLength( 0 );
		// In tripdata, tsid is unique on its own across all vehicles, and td_tsid_idx later adds a
		// second unique key on (vehicleuid,tsid). synced and running are one-character flags that
		// default to 'n'.
		sb.append( "create table " + "tripdata" + " (" );
		sb.append( "uid integer primary key autoincrement, " );
		sb.append( "vehicleuid integer not null," );
		sb.append( "tsid varchar(20) not null unique," );
		sb.append( "synced char(1) not null default 'n'," );
		sb.append( "sts bigint not null," );
		sb.append( "sdst bigint not null," );
		sb.append( "sfco bigint not null," );
		sb.append( "ts bigint not null," );
		sb.append( "dist bigint not null," );
		sb.append( "fco bigint not null," );
		sb.append( "idlfco bigint not null," );
		sb.append( "idlts int not null," );
		sb.append( "accts  int not null," );
		sb.append( "declts  int not null," );
		sb.append( "fctts  int not null," );
		sb.append( "accfco  bigint not null," );
		sb.append( "running char(1) not null default 'n'," );
		sb.append( "x_fuelunitcost int not null," );
		sb.append( "x_fueltype int not null," );
		sb.append( "startdate datetime default (datetime('now','localtime')), " );
		sb.append( "raw_data text," );
		sb.append( "gmt float not null," );
		// The updatedate default only applies on insert. SQLite does not refresh it on UPDATE, so
		// it keeps the insert time unless an update sets it.
		sb.append( "updatedate datetime default (datetime('now','localtime')), " );
		sb.append( "createdate datetime default (datetime('now','localtime')) " );
		sb.append( "); " );

		try
		{
			db.execSQL( sb.toString() );
		}
		catch( Throwable e )
		{
			Log.e(TAG, "err", e);
		}

		sb.setLength( 0 );
		sb.append( "create table " + "drivingdata" + " (" );
		sb.append( "uid integer primary key autoincrement, " );
		sb.append( "vehicleuid integer not null," );
		// In drivingdata, tsid is not unique alone; dd_tsid_idx enforces uniqueness on
		// (vehicleuid,tsid,ts). For example, inserting (3,'A',120) twice fails, while (3,'A',121)
		// is accepted.
		sb.append( "tsid varchar(20) not null," );
		sb.append( "synced char(1) not null default 'n'," );
		sb.append( "ddtype char(1) not null," );
		// SQLite ignores the (10,7) size arguments. double gives REAL affinity, so values are
		// stored as 8-byte floats, not rounded to 7 decimals.
		sb.append( "lati double(10,7) not null," );
		sb.append( "longi double(10,7) not null," );
		sb.append( "alti double(10,7) not null," );
		sb.append( "gspeed int not null," );
		sb.append( "speed int not null," );
		sb.append( "ts int not null," );
		sb.append( "dist bigint not null," );
		sb.append( "fco bigint not null," );
		sb.append( "fuelmode int default 0," );
		sb.append( "jsondata text default null ," );
		sb.append( "createdate datetime default (datetime('now','localtime'))" );
		sb.append( "); " );

		try
		{
			db.execSQL( sb.toString() );
		}
		catch( Throwable e )
		{
			Log.e(TAG, "err", e);
		}

		sb.setLength( 0 );
		sb.append( "create table " + "drivingdata_ref" + " (" );
		sb.append( "uid integer primary key autoincrement, " );
		sb.append( "vehicleuid integer not null," );
		sb.append( "tsid varchar(20) not null," );
		sb.append( "ts int not null," );
		sb.append( "dist bigint not null," );
		sb.append( "speed int not null," );
		sb.append( "rval_fuel double(10,7) not null," );
		sb.append( "rval_batt double(10,7) not null," );
		sb.append( "rval_dpf double(10,7) not null," );
		sb.append( "percent_dpf int not null," );
		sb.append( "tval_dpf double(10,7) not null," );
		sb.append( "dval_dpf bigint not null," );
		// r1 to r4 default to -1, so a row inserted without them reads back -1 rather than null.
		sb.append( "r1 double(10,7) default -1," );
		sb.append( "r2 double(10,7) default -1," );
		sb.append( "r3 int default -1," );
		sb.append( "r4 double(10,7) default -1," );
		sb.append( "createdate datetime default (datetime('now','localtime'))" );
		sb.append( "); " );

		try
		{
			db.execSQL( sb.toString() );
		}
		catch( Throwable e )
		{
			Log.e(TAG, "err", e);
		}
		
		
		
		sb.setLength( 0 );
		sb.append( "create table " + "vehiclestatus" + " (" );
		// Declared without autoincrement, so uid is a plain rowid alias, and SQLite may reuse the
		// highest uid after that row is deleted.
		sb.append( "uid integer primary key,"  );
		// The unique vehicleuid allows one status row per vehicle. An insert for a vehicle that
		// already has a row fails unless it replaces or updates that row.
		sb.append( "vehicleuid integer not null unique,"  ); 
		sb.append( "tsid varchar(20) default null,"  ); 
		sb.append( "running char(1) not null,"  ); 
		sb.append( "dduid bigint default 0,"  ); 
		sb.append( "pkuid bigint default 0,"  ); 
		sb.append( "mileage bigint default 0,"  ); 
		sb.append( "jsondata text default null,"  ); 
		sb.append( "touchdate datetime not null,"  ); 
		sb.append( "gmt float not null," );
		sb.append( "updatedate datetime default (datetime('now','localtime'))," );
		sb.append( "createdate datetime default (datetime('now','localtime'))" );
		sb.append( "); " );

		try
		{
			db.execSQL( sb.toString() );
		}
		catch( Throwable e )
		{
			Log.e(TAG, "err", e);
		}
		
		sb.setLength( 0 );
		sb.append( "create table " + "parkingdata" + " (" );
		sb.append( "uid integer primary key autoincrement, " );
		sb.append( "vehicleuid integer not null," );
		sb.append( "tsid varchar(20) not null," );
		// int(20) still has INTEGER affinity; the 20 is ignored, as are the varchar lengths, which
		// SQLite does not enforce.
		sb.append( "pkts int(20) not null," );
		sb.append( "textaddr varchar(80) default null," );
		sb.append( "textlang varchar(8) default null," );
		sb.append( "lati double(10,7) not null," );
		sb.append( "longi double(10,7) not null," );
		sb.append( "alti double(10,7) not null," );
		sb.append( "parkingdate datetime not null," );
		sb.append( "raw_data text default null," );
		sb.append( "gmt float not null," );
		sb.append( "updatedate datetime default (datetime('now','localtime'))," );
		sb.append( "createdate datetime default (datetime('now','localtime'))" );
		sb.append( "); " );

		
		try
		{
			db.execSQL( sb.toString() );
		}
		catch( Throwable e )
		{
			Log.e(TAG, "err", e);
		}
		
		sb.setLength( 0 );
		sb.append( "create table " + "diagdata" + " (" );
		sb.append( "uid integer primary key autoincrement, " );
		sb.append( "vehicleuid integer not null," );
		// Together with tb_addr, this allows one row per (vehicleuid,qaddr) pair.
		sb.append( "qaddr varchar(10) not null," );
		sb.append( "synced char(1) not null default 'n'," );
		sb.append( "cnt integer not null," );
		sb.append( "troublecodes text default null," );
		sb.append( "resultval integer not null default 0," );
		sb.append( "parameters text default null," );
		sb.append( "diagdate datetime default null," );
		sb.append( "gmt float not null," );
		sb.append( "updatedate datetime default (datetime('now','localtime'))," );
		sb.append( "createdate datetime default (datetime('now','localtime'))" );
		sb.append( "); " );

		try
		{
			db.execSQL( sb.toString() );
		}
		catch( Throwable e )
		{
			Log.e(TAG, "err", e);
		}
		
		sb.setLength( 0 );
		sb.append( "create table " + "telediagnostics" + " (" );
		sb.append( "uid integer primary key autoincrement, " );
		sb.append( "vehicleuid integer not null," );
		
		sb.append( "req_script text default null," );
		sb.append( "step int default null," );
		sb.append( "res_prescription text default null," );
		
		sb.append( "reqdate datetime default null," );
		sb.append( "resdate datetime default null," );
		sb.append( "gmt float not null," );
		sb.append( "updatedate datetime default (datetime('now','localtime'))," );
		sb.append( "createdate datetime default (datetime('now','localtime'))" );
		sb.append( "); " );

		try
		{
			db.execSQL( sb.toString() );
		}
		catch( Throwable e )
		{
			Log.e(TAG, "err", e);
		}

		sb.setLength( 0 );
		// talkmsgstatus has no vehicleuid column and no index, so rows are keyed only by uid.
		sb.append( "create table " + "talkmsgstatus" + " (" );
		sb.append( "uid integer primary key autoincrement, " );
		sb.append( "ownid integer not null," );
		sb.append( "roomid varchar(50) default null," );
		sb.append( "roomname varchar(50) default null," );
		sb.append( "unread integer not null," );
		sb.append( "lasttext text not null," );
		sb.append( "lastdate text not null," );
		sb.append( "readdate text not null," );
		sb.append( "updatedate datetime default (datetime('now','localtime'))," );
		sb.append( "createdate datetime default (datetime('now','localtime'))" );
		sb.append( "); " );

		try
		{
			db.execSQL( sb.toString() );
		}
		catch( Throwable e )
		{
			Log.e(TAG, "err", e);
		}

		sb.setLength( 0 );
		sb.append( "create table " + "vitemstatus" + " (" );
		sb.append( "uid integer primary key autoincrement, " );
		sb.append( "vehicleuid integer not null," );
		
		sb.append( "mileage varchar(50) default null," );
		sb.append( "vitemname varchar(50) not null," );
		sb.append( "vitemcode varchar(50) default null," );
		sb.append( "user_life bigint not null," );
		sb.append( "life bigint not null," );
		sb.append( "changedate text not null," );
		sb.append( "distance text not null," );
		sb.append( "alert int not null," );
		sb.append( "alertpush int not null," );
		sb.append( "alertdis int not null," );
		sb.append( "type int not null," );

		sb.append( "updatedate datetime default (datetime('now','localtime'))," );
		sb.append( "createdate datetime default (datetime('now','localtime'))" );
		sb.append( "); " );

		try
		{
			db.execSQL( sb.toString() );
		}
		catch( Throwable e )
		{
			Log.e(TAG, "err", e);
		}
		
		sb.setLength( 0 );
		// vitemstatus_ver2 has user_life_dis and user_life_ts in place of user_life, and adds
		// alertts, checkeddis and checkedts. Both item tables get a unique (vehicleuid,vitemname)
		// index.
		sb.append( "create table " + "vitemstatus_ver2" + " (" );
		sb.append( "uid integer primary key autoincrement, " );
		sb.append( "vehicleuid integer not null," );
		
		sb.append( "mileage varchar(50) default null," );
		sb.append( "vitemname varchar(50) not null," );
		sb.append( "vitemcode varchar(50) default null," );
		sb.append( "user_life_dis bigint not null," );
		sb.append( "user_life_ts int not null," );

		sb.append( "life bigint not null," );
		sb.append( "changedate text not null," );
		sb.append( "distance text not null," );
		
		sb.append( "alert int not null," );
		sb.append( "alertpush int not null," );
		
		sb.append( "alertdis int not null," );
		sb.append( "alertts int not null," );
		
		sb.append( "checkeddis int not null," );
		sb.append( "checkedts int not null," );
		
		sb.append( "updatedate datetime default (datetime('now','localtime'))," );
		sb.append( "createdate datetime default (datetime('now','localtime'))" );
		sb.append( "); " );

		try
		{
			db.execSQL( sb.toString() );
		}
		catch( Throwable e )
		{
			Log.e(TAG, "err", e);
		}

		
		// Indexes are created after all tables because each one needs its table; if a table failed
		// above, its index fails too and is only logged. These unique indexes are the duplicate
		// rules for drivingdata, drivingdata_ref, parkingdata, diagdata and the two item tables.
		String indicies[] = new String[]{ 
				"create UNIQUE index ddr_tsid_idx on drivingdata_ref (vehicleuid,tsid,ts)",
				"create UNIQUE index dd_tsid_idx on drivingdata (vehicleuid,tsid,ts)",
				"create UNIQUE index td_tsid_idx on tripdata (vehicleuid,tsid)",
				
				
				"create index td_sts_idx on tripdata(vehicleuid,sts)",
				
				"create index td_startdate_idx on tripdata(vehicleuid,startdate)",
				
				"create UNIQUE index vs_tsid_idx on vehiclestatus (vehicleuid,tsid)",
				
				"create UNIQUE index pd_tsid_idx on parkingdata(vehicleuid,tsid)",
				
				"create UNIQUE index tb_addr on diagdata (vehicleuid,qaddr)",


				"create UNIQUE index vitems_idx on vitemstatus (vehicleuid,vitemname)",
				"create UNIQUE index vitems_v2_idx on vitemstatus_ver2 (vehicleuid,vitemname)"
				};

		// Each index has its own try/catch, so a failing index does not stop the ones after it.
		for( int i = 0; i < indicies.length; i++)
		{
			sb.setLength( 0 );
			sb.append( indicies[i] );

			try
			{
				db.execSQL( sb.toString() );
			}
			catch( Throwable e )
			{
				Log.e(TAG, "err", e);
			}
		}

		sb.setLength( 0 );
	}

	/**
	 * Ignores oldVersion and newVersion: every upgrade drops all eleven tables and recreates them
	 * empty. The drops are not wrapped in try/catch, so an exception here propagates out of the
	 * open call.
	 */
	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{

		db.execSQL( "DROP TABLE IF exists tripdata; " );
		db.execSQL( "DROP TABLE IF exists drivingdata; " );
		db.execSQL( "DROP TABLE IF exists parkingdata; " );
		db.execSQL( "DROP TABLE IF exists vehiclestatus; " );
		db.execSQL( "DROP TABLE IF exists vehicles; " );
		db.execSQL( "DROP TABLE IF exists diagdata; " );
		db.execSQL( "DROP TABLE IF exists telediagnostics; " );
		db.execSQL( "DROP TABLE IF exists drivingdata_ref; " );
		
		db.execSQL( "DROP TABLE IF exists talkmsgstatus; " );
		
		db.execSQL( "DROP TABLE IF exists vitemstatus; " );
		
		db.execSQL( "DROP TABLE IF exists vitemstatus_ver2; " );
		
		// Must follow the drops, because onCreate's CREATE TABLE statements would fail on tables
		// that still exist.
		onCreate( db );
	}
}
