/*
 * Stores and reads chat audio message records in the audio_message table of the shared
 * DatabaseHelper database, found mainly by phone and by messageURL, the stored message path.
 * Inserts copy fields from a ChatMsgEntity, and updates change read state, date or audioId on
 * matching rows. The query methods rebuild ChatMsgEntity objects and resolve each row's userId to
 * a User through UserBean. Cleanup comes in two steps: queryNotAll lists the paths that
 * deleteNotAll removes, using the same age and news_message conditions. getInstance hands out one
 * cached instance, though the constructor is public as well.
 */
package cn.tornerio.kido.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.tornerio.kido.db.DatabaseHelper;
import cn.tornerio.kido.entity.ChatMsgEntity;
import cn.tornerio.kido.entity.User;

import java.util.LinkedList;

public class AudioBean {
	private DatabaseHelper dbHelper;
	private Context context;
	private static AudioBean audiobean;

	/**
	 * The first caller's Context is kept for the life of the cached instance, and later calls
	 * ignore their argument.
	 */
	public static AudioBean getInstance(Context context) {
		if (audiobean == null) {
			audiobean = new AudioBean(context);
		}

		return audiobean;
	}

	public AudioBean(Context context) {
		this.context = context;
		this.dbHelper = DatabaseHelper.instance(context);

	}

	/**
	 * Writes the full set of message columns, and msg.getUser() must be non-null because its
	 * userId is read. audioId is not among the columns written; updateAudioId sets it afterwards
	 * by messageURL. Returns the new row id, or -1 on failure.
	 */
	public long insert(ChatMsgEntity msg) {

		// 打开数据库
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("audioTime", msg.getAudioTime());
		contentValues.put("phone", msg.getPhone());
		contentValues.put("groupId", msg.getGroupId());
		contentValues.put("messageId", msg.getMessageId());
		contentValues.put("userId", msg.getUser().getUserId());
		contentValues.put("audiodate", msg.getAudiodate());
		contentValues.put("messageURL", msg.getMessage());
		contentValues.put("imageUrl", msg.getImageUrl());
		contentValues.put("messTime", msg.getMessTime());
		contentValues.put("isReading", msg.getIsReading());
		contentValues.put("isComMeg", msg.getIsComMeg());
		contentValues.put("textSystem", msg.getTextSystem());
		// 将数据插入到数据库 如果插入成功 会返回插入的记录的id(number),否则，返回-1
		long number = db.insert("audio_message", null, contentValues);
		return number;
	}

	/**
	 * Writes only phone, messageId, audiodate, isComMeg and textSystem; userId, messageURL, timing
	 * and image columns are left out of this insert.
	 */
	public long insertMes(ChatMsgEntity msg) {

		// 打开数据库
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();

		contentValues.put("phone", msg.getPhone());
		contentValues.put("messageId", msg.getMessageId());
		contentValues.put("audiodate", msg.getAudiodate());
		contentValues.put("isComMeg", msg.getIsComMeg());
		contentValues.put("textSystem", msg.getTextSystem());
		// 将数据插入到数据库 如果插入成功 会返回插入的记录的id(number),否则，返回-1
		long number = db.insert("audio_message", null, contentValues);
		return number;
	}

	/**
	 * 删除数据库信息
	 */
	public int delete(String userId, String phone) {
		// Removes rows that match both userId and phone and returns how many were deleted, so 0
		// means nothing matched.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String whereClause = "userId = ? and phone = ?";// 删除的条件
		String[] whereArgs = { userId, phone };// 删除的条件参数
		int number = db.delete("audio_message", whereClause, whereArgs);
		return number;

	}

	/**
	 * Like delete but ignores userId, clearing the whole history for one phone.
	 */
	public int deletePhone(String phone) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String whereClause = "phone = ?";// 删除的条件
		String[] whereArgs = { phone };// 删除的条件参数
		int number = db.delete("audio_message", whereClause, whereArgs);
		return number;

	}

	/**
	 * A null where clause deletes every row, and the return value is the number of rows removed.
	 */
	public int deleteAll() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int number = db.delete("audio_message", null, null);
		return number;

	}

	/**
	 * 修改数据的操作
	 */
	public int updateTime(int isReading, String path, String time) {
		// An empty time leaves audiodate
		// unchanged. Rows match on messageURL, so every row with that path is updated.
		ContentValues contentValues = new ContentValues();
		// 获得数据库实例
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// 修改信息
		if (!"".equals(time)) {
			contentValues.put("audiodate", time);
		}

		contentValues.put("isReading", isReading);

		// 修改信息的条件
		String whereClause = " messageURL = ? ";
		// 修改信息的条件所需参数
		String[] whereArgs = { path };
		// 修改数据库中的数据
		int number = db.update("audio_message", contentValues, whereClause,
				whereArgs);
		return number;
	}

	/**
	 * Matches on audioId, so rows whose audioId was never set by updateAudioId are not reached.
	 */
	public int updateIsReading(int isReading, String audioId) {
		ContentValues contentValues = new ContentValues();
		// 获得数据库实例
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// 修改信息
		contentValues.put("isReading", isReading);
		// 修改信息的条件
		String whereClause = " audioId = ? ";
		// 修改信息的条件所需参数
		String[] whereArgs = { audioId };
		// 修改数据库中的数据
		int number = db.update("audio_message", contentValues, whereClause,
				whereArgs);
		return number;
	}

	/**
	 * Every row with that messageURL gets the same audioId, and the return value is how many rows
	 * changed.
	 */
	public int updateAudioId(String audioId, String path) {
		ContentValues contentValues = new ContentValues();
		// 获得数据库实例
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// 修改信息
		contentValues.put("audioId", audioId);
		// 修改信息的条件
		String whereClause = " messageURL = ? ";
		// 修改信息的条件所需参数
		String[] whereArgs = { path };
		// 修改数据库中的数据
		int number = db.update("audio_message", contentValues, whereClause,
				whereArgs);
		return number;
	}

	/**
	 * Returns rows for one phone ordered by audiodate, or an empty list when the phone has none.
	 */
	public LinkedList<ChatMsgEntity> query(String phone) {

		// 获得数据库实例
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// 查询所有信息的sql语句
		String sql = "select * from audio_message where phone = ? ORDER BY audiodate ASC";

		Cursor cursor = db.rawQuery(sql, new String[] { phone });

		LinkedList<ChatMsgEntity> lt = new LinkedList<ChatMsgEntity>();
		while (cursor.moveToNext()) {
			ChatMsgEntity msg = new ChatMsgEntity();
			// 获取数据库中相对应的property信息;
			String messageId = cursor.getString(cursor
					.getColumnIndex("messageId"));
			String audiodate = cursor.getString(cursor
					.getColumnIndex("audiodate"));
			String messageURL = cursor.getString(cursor
					.getColumnIndex("messageURL"));

			int messTime = cursor.getInt(cursor
					.getColumnIndex("messTime"));
			String audioId = cursor.getString(cursor.getColumnIndex("audioId"));

			int isReading = cursor.getInt(cursor
					.getColumnIndex("isReading"));
			int isComMeg = cursor.getInt(cursor
					.getColumnIndex("isComMeg"));
			String textSystem = cursor.getString(cursor
					.getColumnIndex("textSystem"));

			String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
			String userId = cursor.getString(cursor.getColumnIndex("userId"));

			String imageUrl = cursor.getString(cursor
					.getColumnIndex("imageUrl"));
			UserBean be = UserBean.getInstance(context);

			// 存入实体
			msg.setMessageId(messageId);
			User user = be.queryId(userId);
			msg.setUser(user);
			msg.setAudiodate(audiodate);
			msg.setGroupId(groupId);
			msg.setTextSystem(textSystem);

			msg.setMessage(messageURL);
			msg.setMessTime(messTime);
			msg.setImageUrl(imageUrl);
			msg.setAudioId(audioId);

			msg.setIsReading(isReading);
			msg.setIsComMeg(isComMeg);
			// This second setGroupId overrides the row's groupId with the user's, so here the User
			// record decides the group, unlike the paged query, which keeps the row's own value.
			msg.setGroupId(user.getGourpId());
			lt.add(msg);
		}
		cursor.close();
		return lt;
	}

	public LinkedList<String> queryNotShou(String phone) {

		// 获得数据库实例
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The subquery drops any message whose messageURL also appears in shoucan_message, so only
		// paths that are not stored there come back.
		String sql = "select * from audio_message where phone = ? and messageURL not in (select messageURL from shoucan_message) ORDER BY audiodate ASC";

		Cursor cursor = db.rawQuery(sql, new String[] { phone });

		LinkedList<String> lt = new LinkedList<String>();
		while (cursor.moveToNext()) {
			// 获取数据库中相对应的property信息;
			String messageURL = cursor.getString(cursor
					.getColumnIndex("messageURL"));

			lt.add(messageURL);
		}
		cursor.close();
		return lt;
	}

	public LinkedList<String> queryNotAll(long time) {

		// 获得数据库实例
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Selects paths whose audioTime is more than 1296000000 below the given time and that have
		// no matching file_name in news_message; for example, time 2000000000 picks rows with
		// audioTime under 704000000. deleteNotAll applies the same two conditions, so this list
		// matches what that call removes.
		String sql = "select messageURL from audio_message as A where ? - audioTime > 1296000000 and messageURL not in (select file_name from news_message as B where A.messageURL = B.file_name)";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(time) });

		LinkedList<String> lt = new LinkedList<String>();
		while (cursor.moveToNext()) {
			// 获取数据库中相对应的property信息;
			String messageURL = cursor.getString(cursor
					.getColumnIndex("messageURL"));
			lt.add(messageURL);
		}
		cursor.close();
		return lt;
	}

	public void deleteNotAll(long time) {
		// 获得数据库实例
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {
			// The delete commits only if execSQL returns normally; on an exception
			// setTransactionSuccessful is skipped, and endTransaction in finally rolls the change
			// back.
			db.beginTransaction(); // 开始事务
			final String sql = "delete from audio_message where ? - audioTime >1296000000 and messageURL not in (select file_name from news_message where audio_message.messageURL = news_message.file_name)";
			Object[] obj = { time };
			// 然后执行它
			db.execSQL(sql, obj);
			db.setTransactionSuccessful(); // 设置事务标志为成功，当结束事务时就会提交事务

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction(); // 在这里提交事务
		}

		db.close();

	}

	/**
	 * 查询所有信息使用分页
	 * 
	 * @return
	 */
	public LinkedList<ChatMsgEntity> query(String phone, int start, int end) {

		// 获得数据库实例
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// 查询所有信息的sql语句
		String sql = "select * from audio_message where phone = ? ORDER BY audiodate ASC limit ?,?";

		// SQLite's LIMIT a,b means offset a and count b, so end is a row count, not an end index:
		// start 20 and end 10 return the 21st to 30th rows.
		Cursor cursor = db.rawQuery(sql, new String[] { phone,
				String.valueOf(start), String.valueOf(end) });

		LinkedList<ChatMsgEntity> lt = new LinkedList<ChatMsgEntity>();
		while (cursor.moveToNext()) {
			ChatMsgEntity msg = new ChatMsgEntity();
			// 获取数据库中相对应的property信息;
			String messageId = cursor.getString(cursor
					.getColumnIndex("messageId"));
			String audiodate = cursor.getString(cursor
					.getColumnIndex("audiodate"));
			String messageURL = cursor.getString(cursor
					.getColumnIndex("messageURL"));

			int messTime = cursor.getInt(cursor.getColumnIndex("messTime"));
			int isReading = cursor.getInt(cursor.getColumnIndex("isReading"));

			String audioId = cursor.getString(cursor.getColumnIndex("audioId"));

			int isComMeg = cursor.getInt(cursor.getColumnIndex("isComMeg"));
			String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
			String textSystem = cursor.getString(cursor
					.getColumnIndex("textSystem"));

			String imageUrl = cursor.getString(cursor
					.getColumnIndex("imageUrl"));
			String userId = cursor.getString(cursor.getColumnIndex("userId"));

			UserBean be = UserBean.getInstance(context);

			// 存入实体
			msg.setMessageId(messageId);
			User user = be.queryId(userId);
			msg.setImageUrl(imageUrl);
			msg.setUser(user);
			msg.setTextSystem(textSystem);
			msg.setAudioId(audioId);

			msg.setAudiodate(audiodate);
			// Unlike query(phone), groupId here stays as stored in the row.
			msg.setGroupId(groupId);
			msg.setMessage(messageURL);

			msg.setMessTime(messTime);
			msg.setIsReading(isReading);
			msg.setIsComMeg(isComMeg);
			lt.add(msg);
		}
		cursor.close();
		return lt;
	}

	public int getCountAll(String phone) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String sql = "select count(*) from audio_message where phone = ? ORDER BY audiodate ASC ";

		Cursor cursor = db.rawQuery(sql, new String[] { phone });

		// count(*) always yields exactly one row, so moveToFirst succeeds even when the phone has
		// no rows, and the result is then 0.
		cursor.moveToFirst();
		int count = (int) cursor.getLong(0);

		cursor.close();
		return count;
	}

}
