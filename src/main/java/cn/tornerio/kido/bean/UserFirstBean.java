/*
 * Keeps a list of phones in the SQLite table user_First through the shared DatabaseHelper, with
 * one lazily created instance. isFind counts the rows for a phone, and insert adds a row with only
 * the phone set. insert does not call isFind, so the two are separate steps.
 */
package cn.tornerio.kido.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.tornerio.kido.db.DatabaseHelper;

public class UserFirstBean {
	static UserFirstBean userFistBean;
	private DatabaseHelper dbHelper;
	public UserFirstBean(Context context){
		dbHelper = DatabaseHelper.instance(context);
	}
	public static UserFirstBean getInstance(Context context){
		if (userFistBean == null) {
			userFistBean = new UserFirstBean(context);
		}
		return userFistBean;
	}
	public int isFind(String phone){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select count(*) from user_First where phone = ?";
		Cursor cursor = db.rawQuery(sql,new String[]{phone});
		cursor.moveToFirst();
		// count(*) always returns one row, so getLong(0) is safe and gives 0 for an unknown phone.
		int count = (int) cursor.getLong(0);
		cursor.close();
		return count;
	}
	public long insert(String phone){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("phone", phone);
		// Returns the new row id, or -1 if SQLite rejects the insert.
		return db.insert("user_First", null, contentValues);
	}
	
}
