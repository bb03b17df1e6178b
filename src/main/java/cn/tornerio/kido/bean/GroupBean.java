/*
 * Data access for the group_message table through the app's DatabaseHelper. insert works as an
 * upsert keyed by groupId, using isFind to choose between insert and update, and query returns a
 * single GroupMessaging. GainToken and GetUserGroupHttp clear the table with delete before
 * inserting a fresh group, so after either refresh it holds at most one row. The update methods
 * match rows by phone or by deviceId, or change every row.
 */
package cn.tornerio.kido.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.tornerio.kido.db.DatabaseHelper;
import cn.tornerio.kido.entity.GroupMessaging;

public class GroupBean {
	private DatabaseHelper dbHelper;
	/**
	 * Lazily created instance for getInstance; GainToken builds its own with the public
	 * constructor instead.
	 */
	static GroupBean groupBean;
	public GroupBean(Context context) {
		dbHelper = DatabaseHelper.instance(context);
	}
	public static GroupBean getInstance(Context context) {
		if (groupBean == null) {
			groupBean = new GroupBean(context);
		}
		return groupBean;
	}
	/**
	 * Returns how many rows have this groupId, 0 meaning absent; count(*) yields exactly one row,
	 * so reading column 0 after moveToFirst works even for an unknown id.
	 */
	public int isFind(String groupId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		final String sql = "select count(*) from group_message where groupId = ?";
		Cursor cursor = db.rawQuery(sql, new String[] {groupId});
		cursor.moveToFirst();
		int result = (int) cursor.getLong(0);
		cursor.close();
		return result;

	}
	/**
	 * Inserts when isFind reports no row for the group id and returns the new row id, or -1 on
	 * insert error; otherwise updates the matching rows and returns how many changed. Both paths
	 * write the same nine columns, with groupPath stored as headImg.
	 */
	public long insert(GroupMessaging group) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		long number = 0;
		if (isFind(group.getGroupId())==0) {
			values.put("phone", group.getPhone());
			values.put("headImg", group.getGroupPath());
			values.put("birthday", group.getBirthday());
			values.put("groupId", group.getGroupId());
			values.put("groupName", group.getGroupName());
			values.put("deviceId", group.getDeviceId());
			values.put("description", group.getDescription());
			values.put("interval", group.getInterval());
			values.put("volume", group.getVolume());
			number = db.insert("group_message", null, values);
		}
		else {
			values.put("phone", group.getPhone());
			values.put("headImg", group.getGroupPath());
			values.put("birthday", group.getBirthday());
			values.put("groupId", group.getGroupId());
			values.put("groupName", group.getGroupName());
			values.put("deviceId", group.getDeviceId());
			values.put("description", group.getDescription());
			values.put("interval", group.getInterval());
			values.put("volume", group.getVolume());
			number = db.update("group_message", values, " groupId = ? ",
					new String[] { group.getGroupId() });
		}
		return number;
	}
	public int delete() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int number = db.delete("group_message", null, null);
		return number;
	}
	
	
	/**
	 * Renames the group rows saved under this phone; returns the number of rows changed, 0 if none
	 * match.
	 */
	public int updateGroupMes(String groupName,String phone){
		
		ContentValues values = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		values.put("groupName", groupName);
		int number=db.update("group_message", values, "phone"+" = ?",	new String[] { phone });
		return number;
		
	}
	
	/**
	 * Same phone match as updateGroupMes, changing only the birthday column.
	 */
	public int updateGroupBir(String birthday, String phone) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		values.put("birthday", birthday);
		int number = db.update("group_message", values, "phone" + " = ?",
				new String[] { phone });
		return number;

	}
	
	/**
	 * Matches by deviceId rather than phone and changes only volume and interval.
	 */
	public int updateGroupSet(int volume, int interval, String deviceId) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		values.put("volume", volume);
		values.put("interval", interval);
		int number = db.update("group_message", values, "deviceId" + " = ?",
				new String[] { deviceId });
		return number;

	}
	
	/**
	 * No where clause, so every row in group_message gets the new headImg.
	 */
	public int updateGroupHead(String groupPath) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		values.put("headImg", groupPath);
		int number = db.update("group_message", values, null, null);
		return number;

	}
	
	
	/**
	 * Walks all rows, but each pass replaces group, so the last row read is returned; null when
	 * the table is empty.
	 */
	public GroupMessaging query() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from group_message", null);
		GroupMessaging group = null;
		while (cursor.moveToNext()) {
			group = new GroupMessaging();
			String phone = cursor.getString(cursor.getColumnIndex("phone"));
			String headImg = cursor.getString(cursor.getColumnIndex("headImg"));
			String birthday = cursor
					.getString(cursor.getColumnIndex("birthday"));
			String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
			String groupName = cursor.getString(cursor
					.getColumnIndex("groupName"));
			String description = cursor.getString(cursor
					.getColumnIndex("description"));
			String deviceId = cursor.getString(cursor
					.getColumnIndex("deviceId"));
			int interval = cursor.getInt(cursor.getColumnIndex("interval"));
			int volume = cursor.getInt(cursor.getColumnIndex("volume"));

			group.setPhone(phone);
			group.setGroupPath(headImg);
			group.setBirthday(birthday);
			group.setGroupId(groupId);
			group.setGroupName(groupName);
			group.setDescription(description);
			group.setDeviceId(deviceId);
			group.setInterval(interval);
			group.setVolume(volume);

		}
		cursor.close();
		return group;

	}
}
