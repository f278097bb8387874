/*
 * Manages an Android SQLite database whose tables, all but one, are made per user: each create
 * method appends the user id to a base table name and builds the table only if it is absent.
 * onCreate builds nothing, so callers must run the matching create method before touching a user's
 * table. Only the ad image table is shared and has no suffix. On upgrade to version 2, every table
 * whose name extends "keylist" gains three authorization columns.
 */
package com.lorlevan.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "test.db";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade when it opens an older database.
	 */
	private static final int DATABASE_VERSION = 2;

	public DBHelper(Context context) {

		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Tables are created on demand through the create* methods below

	}

	public void createStdKeyTable(SQLiteDatabase db, String userid) {
		// The user id is joined straight onto the name, so "42" yields table keylist42. The column
		// list already ends with the three authorization columns that the upgrade adds.
		db.execSQL("CREATE TABLE IF NOT EXISTS keylist"
				+ userid
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, lockuuid TEXT, userid TEXT, key TEXT, keytitle TEXT, keytype TEXT, keytypedes TEXT, outdate TEXT, unitid TEXT, unittitle TEXT, buildinguuid TEXT, buildingtitle TEXT, communityid TEXT, communitytitle TEXT, communitycontact TEXT, communitycontactphone TEXT, propertyuuid TEXT, propertytitle TEXT, authdatestart TEXT, authdateend TEXT, authstatus INTEGER)");

	}
	
	public void createCustomCommunityTable(SQLiteDatabase db, String userid){
		db.execSQL("CREATE TABLE IF NOT EXISTS customcommunitylist"
				+ userid
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, communityuuid TEXT, customname TEXT)");
	}

	public void createCityListTable(SQLiteDatabase db, String userid) {
		db.execSQL("CREATE TABLE IF NOT EXISTS citylist"
				+ userid
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, areaid TEXT, areaname TEXT, cityid TEXT, cityname TEXT, provinceid TEXT, provincename TEXT)");
	}

	public void createLogTable(SQLiteDatabase db, String userid) {

		db.execSQL("CREATE TABLE IF NOT EXISTS loglist"
				+ userid
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, lockid TEXT, phoneimei TEXT, opentime TEXT)");

	}

	public void createJPushMessageTable(SQLiteDatabase db, String userid) {
		db.execSQL("CREATE TABLE IF NOT EXISTS jpushmessage"
				+ userid
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, haveread INTERGER, msgtype INTERGER, title TEXT, messagealert TEXT, extra Blob, contenttype TEXT, richpushpath TEXT, msgid TEXT, notificationid INTEGER, richpushres TEXT)");

	}

	public void createAdImgTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS appadimgtable"
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, adtype TEXT, imageid TEXT, priority INTEGER, imagetitle TEXT, imageurl TEXT, imagecontent Blob, weburl TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Branches on the target version rather than the old one, so the column step runs only
		// when upgrading to version 2.
		switch (newVersion) {

		case 2:
			// Add the authorization columns to every per-user key table
			Cursor cursor = db.rawQuery(
					"SELECT name from sqlite_master where type='table' order by name",
					null);

			while (cursor.moveToNext()) {

				String tablename = cursor.getString(0);

				// The length check skips a table named exactly "keylist", while the prefix test
				// matches per-user names such as keylist42.
				if (tablename != null && tablename.length() > 7
						&& tablename.substring(0, 7).equals("keylist")) {
					// Rows that already exist get null in each added column.
					db.execSQL("ALTER TABLE " + tablename
							+ " ADD COLUMN authdatestart TEXT");
					db.execSQL("ALTER TABLE " + tablename
							+ " ADD COLUMN authdateend TEXT");
					db.execSQL("ALTER TABLE " + tablename
							+ " ADD COLUMN authstatus INTEGER");
				}

			}

			break;
		}
	}

}
