package cn.tornerio.kido.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.tornerio.kido.db.DatabaseHelper;
import cn.tornerio.kido.entity.GroupMessaging;

public class GroupBean {
	private DatabaseHelper dbhlep;
	static GroupBean userBean;
	public GroupBean(Context context) {
		dbhlep = DatabaseHelper.instance(context);
	}
	public static GroupBean getInstance(Context context) {
		if (userBean == null) {
			userBean = new GroupBean(context);
		}
		return userBean;
	}
	public int isFind(String groupId) {
		SQLiteDatabase db = dbhlep.getReadableDatabase();
		final String sql = "select count(*) from group_message where groupId = ?";
		Cursor cursor = db.rawQuery(sql, new String[] {groupId});
		cursor.moveToFirst();
		int result = (int) cursor.getLong(0);
		cursor.close();
		return result;

	}
	public long insert(GroupMessaging user) {
		SQLiteDatabase db = dbhlep.getWritableDatabase();
		ContentValues values = new ContentValues();
		long number = 0;
		if (isFind(user.getGroupId())==0) {
			values.put("phone", user.getPhone());
			values.put("headImg", user.getGroupPath());
			values.put("birthday", user.getBirthday());
			values.put("groupId", user.getGroupId());
			values.put("groupName", user.getGroupName());
			values.put("deviceId", user.getDeviceId());
			values.put("description", user.getDescription());
			values.put("interval", user.getInterval());
			values.put("volume", user.getVolume());
			number = db.insert("group_message", null, values);
		}
		else {
			values.put("phone", user.getPhone());
			values.put("headImg", user.getGroupPath());
			values.put("birthday", user.getBirthday());
			values.put("groupId", user.getGroupId());
			values.put("groupName", user.getGroupName());
			values.put("deviceId", user.getDeviceId());
			values.put("description", user.getDescription());
			values.put("interval", user.getInterval());
			values.put("volume", user.getVolume());
			number = db.update("group_message", values, " groupId = ? ",
					new String[] { user.getGroupId() });
		}
		return number;
	}
	public int delete() {
		SQLiteDatabase db = dbhlep.getWritableDatabase();
		int number = db.delete("group_message", null, null);
		return number;
	}
	
	
	public int updateGroupMes(String GroupName,String phone){
		
		ContentValues values = new ContentValues();
		SQLiteDatabase db = dbhlep.getWritableDatabase();
		values.put("groupName", GroupName);
		int number=db.update("group_message", values, "phone"+" = ?",	new String[] { phone });
		return number;
		
	}
	
	public int updateGroupBir(String birthday, String phone) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = dbhlep.getWritableDatabase();
		values.put("birthday", birthday);
		int number = db.update("group_message", values, "phone" + " = ?",
				new String[] { phone });
		return number;

	}
	
	public int updateGroupSet(int volume, int interval, String deviceId) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = dbhlep.getWritableDatabase();
		values.put("volume", volume);
		values.put("interval", interval);
		int number = db.update("group_message", values, "deviceId" + " = ?",
				new String[] { deviceId });
		return number;

	}
	
	public int updateGroupHead(String groupPath) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = dbhlep.getWritableDatabase();
		values.put("headImg", groupPath);
		int number = db.update("group_message", values, null, null);
		return number;

	}
	
	
	public GroupMessaging query() {
		SQLiteDatabase db = dbhlep.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from group_message", null);
		GroupMessaging user = null;
		while (cursor.moveToNext()) {
			user = new GroupMessaging();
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

			user.setPhone(phone);
			user.setGroupPath(headImg);
			user.setBirthday(birthday);
			user.setGroupId(groupId);
			user.setGroupName(groupName);
			user.setDescription(description);
			user.setDeviceId(deviceId);
			user.setInterval(interval);
			user.setVolume(volume);

		}
		cursor.close();
		return user;

	}
}
