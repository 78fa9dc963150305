/*
 * Opens the app's SQLite file at schema version 1, with one table, love, that pairs a shop id with
 * an integer flag.
 */
package com.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {

	public MyDatabaseHelper(Context context) {
		super(context, "xiteng.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists love(id integer primary key autoincrement, shop_id integer, islove integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and creates it again, so stored rows are lost on
		// upgrade.
		db.execSQL("drop table if exists love");
		onCreate(db);
	}
}
