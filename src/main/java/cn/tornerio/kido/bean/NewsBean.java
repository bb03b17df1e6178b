/*
 * Stores news items per phone number in the SQLite table news_message and fetches new items from
 * the server. getNewsHttp hands the raw JSON to a Handler; jsonNewsMessage then keeps only items
 * newer than the latest stored create_date for the current phone. For those it broadcasts, starts
 * audio downloads for type 2, bumps unread counters for the rest, and plays one vibrate or
 * ringtone alert. The static vibrator is shared with Shake, which only works after vibrateAlert
 * has assigned it.
 */
package cn.tornerio.kido.bean;

import cn.tornerio.kido.util.Constant;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import cn.tornerio.kido.activity.YuDouApp;
import cn.tornerio.kido.db.DatabaseHelper;
import cn.tornerio.kido.entity.News;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsBean {
	/**
	 * Database helper obtained from DatabaseHelper.instance for the given context.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Assigned only by vibrateAlert when bt_type is 0, so it stays null until then and Shake
	 * depends on it.
	 */
	private static Vibrator mVibrator;
	/**
	 * Instance cached by getInstance. The constructor is public, so other instances can still be
	 * created, as jsonNewsMessage does.
	 */
	static NewsBean newsBean;

	public NewsBean(Context context) {
		this.dbHelper = DatabaseHelper.instance(context);
	}

	/**
	 * Built lazily on first call; the context of that first call is the one whose database helper
	 * all later callers share.
	 */
	public static NewsBean getInstance(Context context) {
		if (newsBean == null) {
			newsBean = new NewsBean(context);
		}
		return newsBean;
	}

	/**
	 * Copies each News field to its column; the id column is not written. Returns the row id from
	 * SQLiteDatabase.insert, or -1 on failure.
	 */
	public long insert(News news) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("subType", news.getSubType());
		contentValues.put("phone", news.getPhone());
		contentValues.put("title", news.getTitle());
		contentValues.put("url", news.getUrl());
		contentValues.put("type", news.getType());
		contentValues.put("content", news.getContent());
		contentValues.put("create_date", news.getCreate_date());
		contentValues.put("is_collected", news.getIs_collected());
		contentValues.put("file_name", news.getFile_name());
		contentValues.put("length", news.getLength());
		return db.insert("news_message", null, contentValues);
	}

	// 删除表中所有数据
	public int delete() {
		// A null where clause removes every row for every phone; the return value is the number
		// deleted.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int number = db.delete("news_message", null, null);
		return number;
	}

	/**
	 * Returns the newest create_date for the phone, or "" when it has no rows. Text ordering
	 * matches time ordering because dates are zero-padded "yyyy-MM-dd HH:mm" strings, so the first
	 * row is the latest.
	 */
	public String queryLastTime(String phone) {
		String create_date = "";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db
				.rawQuery(
						"select * from news_message where phone = ? order by create_date desc",
						new String[] { phone });
		if (cursor.moveToFirst()) {
			create_date = cursor.getString(cursor.getColumnIndex("create_date"));
		}
		return create_date;
	}

	/**
	 * Sets is_collected on the row with this id. Returns the count of changed rows, which is 0 if
	 * no row has that id.
	 */
	public int updateIscollectedById(long id, int is_collected) {
		ContentValues contentValues = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		contentValues.put("is_collected", is_collected);
		int number = db.update("news_message", contentValues, "id=?",
				new String[] { id + "" });
		return number;
	}

	/**
	 * Matches by file_name, so every row sharing that file name is updated.
	 */
	public int updateIscollected(String message, int is_collected) {
		ContentValues contentValues = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		contentValues.put("is_collected", is_collected);
		int number = db.update("news_message", contentValues,
				"file_name = ?", new String[] { message });
		return number;
	}

	// 取出展示的数据
	public List<News> queryAll(String phone, int start, int end) {
		// SQLite's "limit ?,?" means offset then count, so end is a row count, not an end index.
		// For example, start 20 and end 10 returns rows 21 to 30 in ascending create_date.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db
				.rawQuery(
						"select * from news_message where phone = ? order by create_date limit ?,?",
						new String[] { phone, String.valueOf(start),
								String.valueOf(end) });
		List<News> lt = new ArrayList<News>();
		// Each row becomes one News with every stored column, including the database id.
		while (cursor.moveToNext()) {
			News news = new News();
			Integer id = cursor.getInt(cursor.getColumnIndex("id"));
			String phones = cursor
					.getString(cursor.getColumnIndex("phone"));
			int subType = cursor.getInt(cursor
					.getColumnIndex("subType"));
			String title = cursor
					.getString(cursor.getColumnIndex("title"));
			String url = cursor.getString(cursor.getColumnIndex("url"));
			String content = cursor.getString(cursor
					.getColumnIndex("content"));
			String create_date = cursor.getString(cursor
					.getColumnIndex("create_date"));
			String file_name = cursor.getString(cursor
					.getColumnIndex("file_name"));
			Integer is_collected = cursor.getInt(cursor
					.getColumnIndex("is_collected"));
			Integer type = cursor.getInt(cursor.getColumnIndex("type"));
			Integer length = cursor.getInt(cursor.getColumnIndex("length"));
			

			news.setId(id);
			news.setPhone(phones);
			news.setTitle(title);
			news.setUrl(url);
			news.setSubType(subType);
			news.setContent(content);
			news.setCreate_date(create_date);
			news.setIs_collected(is_collected);
			news.setFile_name(file_name);
			news.setType(type);
			news.setLength(length);
			lt.add(news);

		}
		return lt;
	}

	// 根据不同的电话号码把所有数据的条数取出
	public int getCountAll(String phone) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select count(*) from news_message where phone = ?  ";
		Cursor cursor = db.rawQuery(sql, new String[] { phone });
		// count(*) always yields exactly one row, so moveToFirst succeeds even for a phone with no
		// rows, giving 0.
		cursor.moveToFirst();
		int count = (int) cursor.getLong(0);
		db.close();
		return count;

	}

	// 从服务器获取新闻列表，成功时把结果发给 handler
	public static void getNewsHttp(final String token,final long timestamp,final Handler handler, final int type) {
		// Requests news newer than timestamp with a 10-second cache expiry. Only a reply with code
		// 0 reaches the handler, as what type with the whole JSONObject as obj. A nonzero code or
		// a parse error sends nothing; only a transport failure sends 100.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				http.configCurrentHttpCacheExpiry(10*1000);
				RequestParams params = new RequestParams();
				params.addQueryStringParameter("token", token);
				params.addQueryStringParameter("timestamp", timestamp+"");
				String url = Constant.API + "/news/list";

				http.send(HttpRequest.HttpMethod.GET, url, params,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException error,
									String msg) {
								handler.sendMessage(handler
										.obtainMessage(100));
							}

							@Override
							public void onSuccess(
									ResponseInfo<String> response) {

								try {
									JSONObject ob = new JSONObject(response.result);
									if (ob.getInt("code") == 0) {
										handler.sendMessage(handler.obtainMessage(type,ob));

										Log.d("Mytest", ob.toString());

									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
			}
		}).start();

	}

	/**
	 * Parses the "news" array from a getNewsHttp reply and returns the new non-audio items for the
	 * saved phone; it returns an empty list when no phone is saved. Items are not written to the
	 * database here. Any exception, such as a missing key, returns the items gathered so far and
	 * skips the alert.
	 */
	public static List<News> jsonNewsMessage(JSONObject ob, Context context,
			Handler handler) {
		boolean bo = false;

		NewsBean newsBean = new NewsBean(context);
		String phone = GainToken.GetPhone(context);

		List<News> lt = new ArrayList<News>();
		if (phone == null) {
			return lt;
		}
		// With no stored rows, "" parses to 0, so every item from the server counts as new.
		long time = getLongTimeStamp(newsBean.queryLastTime(phone));
		try {
			String jsonNews = ob.getString("news");
			JSONArray array = new JSONArray(jsonNews);
			for (int i = 0; i < array.length(); i++) {
				JSONObject js = array.getJSONObject(i);
				long newsTime = getLongTimeStamp(js.getString("createDate"));
				// Strictly later only: if the newest stored item is at 10:05, an item at 10:05 is
				// skipped and one at 10:06 is kept. A broadcast is sent once per kept item.
				if (newsTime - time > 0) {
					bo = true;
					Intent intent = new Intent();
					intent.putExtra("boat", 2);
					intent.setAction("android.intent.action.test2");
					context.sendBroadcast(intent);
					News news = new News();
					news.setPhone(phone);
					news.setTitle(js.getString("title"));
					news.setUrl(js.getString("imageUrl"));
					String content = js.getString("content");
					// The content arrives with these sequences as plain text, and they are turned
					// back into CR, LF and straight double quotes.
					content = content.replace("u000d", "\r")
							.replace("u000a", "\n").replace("&ldquo;", "\"")
							.replace("&rdquo;", "\"");
					news.setContent(content);
					news.setCreate_date(js.getString("createDate"));
					news.setType(js.getInt("type"));
					news.setIs_collected(0);
					
					// Type 2 items get subType and are handed with their raw, unreplaced content
					// to AudioTasckBin.loadDownAudio instead of the returned list. All other types
					// increment both unread counters on YuDouApp and are added to the list.
					if (js.getInt("type")==2) {
						news.setSubType(js.getInt("subType"));
						AudioTasckBin.loadDownAudio(news,
								js.getString("content"), handler);
					} else {
						YuDouApp.Instance().addUnMessage();
						YuDouApp.Instance().addUnReadNews();
						lt.add(news);
					}
				}

			}
			// One alert per batch, however many items were new.
			if (bo) {
				vibrateAlert(context);
			}
			return lt;
		} catch (Exception e) {
			return lt;
		}

	}

	/**
	 * Parses minute-precision text in the default time zone and returns epoch milliseconds. Null,
	 * empty or unparsable input gives 0. Trailing text such as ":30" seconds is ignored by parse.
	 */
	public static long getLongTimeStamp(String dateTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		long l = 0;
		try {
			l = sdf.parse(dateTime).getTime();
		} catch (Exception e) {
		}
		return l;
	}

	/**
	 * Reads the two settings through GainToken.GetLong, where 0 means enabled. bt_type 0 vibrates,
	 * and vc_type 0 plays the default notification ringtone; both can happen together.
	 */
	public static void vibrateAlert(Context context) {

		long vc_type = GainToken.GetLong(context, "vc_type");
		long bt_type = GainToken.GetLong(context, "bt_type");

		if (bt_type == 0) {
			mVibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern starts with a delay: wait 200 ms, then vibrate 200 ms.
			Shake(new long[] { 200, 200 });
		}
		if (vc_type == 0) {
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			r.play();
		}
	}

	public static void Shake(long[] milliseconds) {
		// A repeat index of -1 plays the pattern once. mVibrator must already have been set by
		// vibrateAlert.
		mVibrator.vibrate(milliseconds, -1);
	}

}
