/*
 * Tracks marked shops in a local SQLite table named love. islove checks for a row with the shop
 * id, addLove inserts one with islove set to 1, and destory drops the table and hands the database
 * to the helper's onCreate. Each method opens the database from the helper and closes it before
 * returning.
 */
package com.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MyDatabaseOperation {
	static MyDatabaseOperation instance = null;
	MyDatabaseHelper databaseHelper = null;

	public MyDatabaseOperation(Context context) {
		databaseHelper = new MyDatabaseHelper(context);
	}

	/**
	 * The first call builds the instance, and later calls return it and ignore their context.
	 */
	public static MyDatabaseOperation getInstance(Context context) {
		if (instance == null) {
			instance = new MyDatabaseOperation(context);
		}
		return instance;
	}

	public boolean islove(long shop_id) {
		boolean result = false;
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from love where shop_id=" + shop_id, null);
		// One row is enough for true, so the repeated rows that addLove can insert for the same
		// shop give the same answer.
		if (cursor.moveToFirst()) {
			if (cursor.getCount() > 0) {
				result = true;
			}
		}
		cursor.close();
		db.close();
		return result;
	}

	public void addLove(long shop_id) {
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		db.execSQL("insert into love(shop_id,islove) values(" + shop_id + ",1)");
		db.close();
	}

	public void destory() {
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		db.execSQL("drop table if exists love");
		databaseHelper.onCreate(db);
		db.close();
	}
}
