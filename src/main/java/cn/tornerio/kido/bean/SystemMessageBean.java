/*
 * Keeps group invitation and application notices in the local SQLite table sys_message, grouped by
 * phone, and sends a user's or group owner's answer to one of them to the server. The local read
 * and write methods all use one DatabaseHelper built from the context, and getInstance caches one
 * object in a static field. The two static methods each start a thread that sends a GET with the
 * token, messageId and answer. They report the result to the caller's Handler through message
 * codes, and on success they start a follow-up fetch through GainToken or ConverstationBean with
 * the same handler.
 */
package cn.tornerio.kido.bean;

import cn.tornerio.kido.util.Constant;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import cn.tornerio.kido.db.DatabaseHelper;
import cn.tornerio.kido.entity.SystemMessage;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageBean {
	/**
	 * Shared instance filled by getInstance; once it is set, later calls get it back and their
	 * context is not used.
	 */
	static SystemMessageBean msmBean;
	private DatabaseHelper dbHelper;

	public SystemMessageBean(Context context) {
		dbHelper = DatabaseHelper.instance(context);
	}

	public static SystemMessageBean getInstance(Context context) {
		if (msmBean == null) {
			msmBean = new SystemMessageBean(context);
		}
		return msmBean;
	}

	/**
	 * Returns the id of an earlier invite or apply row with the same nickName, userId and
	 * isConsent, or 0 if there is none; only the first matching row is read.
	 */
	public long isFind(SystemMessage mes) {
		long messageId = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select id from sys_message where (actions ='invite' or actions='apply') and " +
				"nickName = ?  and userId = ? and isConsent = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { mes.getNickName(),mes.getUserId(),String.valueOf(mes.getIsConsent())});
		if (cursor.moveToFirst()) {
			messageId = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();
		return messageId;
	}

	/**
	 * Returns false when a matching invite or apply row was replaced, true otherwise; getAction
	 * must not be null because equals is called on it.
	 */
	public boolean insert(SystemMessage mes) {
		boolean bo = true;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		long messageId = 0;
		// Example: an "apply" notice that matches row 12 deletes row 12 and inserts a new row,
		// which gets a higher id and so comes first in query's newest-first order, then returns
		// false; any other action skips the lookup, is always inserted and returns true.
		if(mes.getAction().equals("invite") || mes.getAction().equals("apply")){
			messageId = isFind(mes);
		}
		if (messageId >0) {
			bo = false;
			db.delete("sys_message", "id = ?", new String[] { String.valueOf(messageId) });
		}
		contentValues.put("phone", mes.getPhone());
		contentValues.put("userId", mes.getUserId());
		contentValues.put("messageId", mes.getMessageId());
		contentValues.put("groupId", mes.getGroupId());
		contentValues.put("hreadImage", mes.getHreadImage());
		contentValues.put("nickName", mes.getNickName());
		contentValues.put("groupName", mes.getGroupName());
		contentValues.put("isConsent", mes.getIsConsent());
		contentValues.put("actions", mes.getAction());
		
		// The row id returned by insert is not checked.
		db.insert("sys_message", null, contentValues);
		return bo;
	}

	// 修改
	public int updateIsConsent(int isConsent, int id) {
		ContentValues contentValues = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		contentValues.put("isConsent", isConsent);
		// 参数 table , contentValues ,whereClauses (修改条件),whereArgs （参数）
		int number = db.update("sys_message", contentValues, "id=?", new String[] { id + "" });
		return number;
	}

	// 删除
	public int deleteSys(String phone) {
		// Removes every notice stored for that phone and returns how many were deleted.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int number = db.delete("sys_message", "phone = ?", new String[] { phone });
		return number;
	}

	// 查询
	public List<SystemMessage> query(String phones) {
		List<SystemMessage> lt = new ArrayList<SystemMessage>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from sys_message where phone = ? ORDER BY id desc ", new String[] { phones });
		while (cursor.moveToNext()) {
			SystemMessage mes = new SystemMessage();
			int id = cursor.getInt(cursor.getColumnIndex("id"));

			String phone = cursor.getString(cursor.getColumnIndex("phone"));
			String nickName = cursor.getString(cursor.getColumnIndex("nickName"));
			String hreadImage = cursor.getString(cursor.getColumnIndex("hreadImage"));

			String userId = cursor.getString(cursor.getColumnIndex("userId"));
			String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
			int isConsent = cursor.getInt(cursor.getColumnIndex("isConsent"));
			String messageId = cursor.getString(cursor.getColumnIndex("messageId"));
			String action = cursor.getString(cursor.getColumnIndex("actions"));
			String groupName = cursor.getString(cursor.getColumnIndex("groupName"));

			mes.setId(id);
			mes.setNickName(nickName);
			mes.setPhone(phone);
			mes.setUserId(userId);
			mes.setMessageId(messageId);
			mes.setGroupId(groupId);
			mes.setIsConsent(isConsent);
			mes.setHreadImage(hreadImage);
			mes.setGroupName(groupName);
			mes.setAction(action);
			lt.add(mes);
		}
		cursor.close();
		return lt;
	}

	// 用户回应入群邀请
	public static void invitesForGroup(final String token, final SystemMessage message, final String answer, final Handler handler,
			final Context context, final int type,final int position) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				// Expiry 0 keeps xUtils from serving a cached earlier answer for the same URL.
				http.configCurrentHttpCacheExpiry(0);
				String path = Constant.API + "/group/user/response?token=" + token + "&messageId=" + message.getMessageId()
						+ "&answer=" + answer;
				http.send(HttpRequest.HttpMethod.GET, path, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure posts what 100 with no object, while a bad response
						// body posts 100 with the body.
						handler.sendMessage(handler.obtainMessage(100));

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject obj = new JSONObject(responseInfo.result);
							int code = obj.getInt("code");
							// Code 0 posts 77 with the list position and then refreshes user info,
							// passing on type.
							if (code == 0) {
								handler.sendMessage(handler.obtainMessage(77,position));
								// 刷新用户信息
								GainToken.getUserInFo(token, handler, type);

							} else if (code == 40008) {
								// The original message, answer and position travel in the obj
								// array so the receiver of what 21 gets back the full request.
								Object ob[] = { message, answer ,position};
								handler.sendMessage(handler.obtainMessage(21, ob));
							} else {
								// Any other server code is used directly as the what value, with
								// the raw body as obj.
								handler.sendMessage(handler.obtainMessage(code, responseInfo.result));
							}
						} catch (Exception e) {
							// Reached when the body is not JSON or has no integer code.
							handler.sendMessage(handler.obtainMessage(100, responseInfo.result));
						}
					}

				});
			}
		}).start();
	}

	// 群主回应入群申请
	public static void applyGroup(final String token, final SystemMessage message, final String answer, final Handler handler,
			final Context context,final int position) {
		// Same request and reply handling as invitesForGroup, but it uses the owner endpoint,
		// posts 31 for code 40008, and on success reloads the members of the message's group.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				http.configCurrentHttpCacheExpiry(0);
				String path = Constant.API + "/group/owner/response?token=" + token + "&messageId=" + message.getMessageId()
						+ "&answer=" + answer;
				http.send(HttpRequest.HttpMethod.GET, path, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						handler.sendMessage(handler.obtainMessage(100));

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject obj = new JSONObject(responseInfo.result);
							int code = obj.getInt("code");
							if (code == 0) {
								handler.sendMessage(handler.obtainMessage(77,position));

								String groupId = message.getGroupId();
								ConverstationBean.getGroupUser(token, groupId, handler, 0);
							} else if (code == 40008) {
								Object ob[] = { message, answer ,position};
								handler.sendMessage(handler.obtainMessage(31, ob));
							} else {
								handler.sendMessage(handler.obtainMessage(code, responseInfo.result));
							}
						} catch (Exception e) {
							handler.sendMessage(handler.obtainMessage(100, responseInfo.result));
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}
	
}
