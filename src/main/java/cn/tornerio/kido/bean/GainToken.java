/*
 * Static helpers that keep login state in three SharedPreferences stores, start background HTTP
 * requests, and turn server JSON into User and GroupMessaging objects. The store "linkGroup" holds
 * the phone number and user id, "link" holds caller-keyed booleans and strings, and a third store
 * is named after the saved phone number. Because of that third store, SavaPhone must run before
 * Sava, Get or GetLong can reach the right file. Every preference helper catches exceptions,
 * prints them and falls back to null, false or 0. The request starters each run a Runnable on a
 * new Thread, and results come back through the caller's Handler.
 */
package cn.tornerio.kido.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import cn.tornerio.kido.entity.GroupMessaging;
import cn.tornerio.kido.entity.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GainToken {
	/**
	 * Writes the phone number that also names the per-account store used by Sava, Get and GetLong;
	 * commit writes to disk before returning.
	 */
	public static void SavaPhone(String phone,Context context) {
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					"linkGroup", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit().putString("phone", phone);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no phone was saved or reading fails.
	 */
	public static String GetPhone(Context context) {
		String phone = null;
		try {
			SharedPreferences sp = context.getSharedPreferences("linkGroup",
					Context.MODE_PRIVATE);
			phone = sp.getString("phone", null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return phone;
	}

	/**
	 * Kept in the "linkGroup" store, apart from the per-phone copy that GetUserGroupHttp writes
	 * through Sava.
	 */
	public static void SavaUserId(String ID,Context context) {
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					"linkGroup", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit().putString("userId", ID);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String GetUserId(Context context) {
		String userId = null;
		try {
			SharedPreferences sp = context.getSharedPreferences("linkGroup",
					Context.MODE_PRIVATE);
			userId = sp.getString("userId", null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return userId;
	}
	/**
	 * Starts the login request off the calling thread; LoginCallback reports to handler with what
	 * equal to type on success, the server code on refusal, or 100 on failure.
	 */
	public static void againLogin(String phone, String password,
			 Handler handler, Context context, int type) {
		LoginRunnable runnable=new LoginRunnable( phone, password,  handler, context, type);
		new Thread(runnable).start();
	}

	/**
	 * Booleans live in the "link" store, and getQidong reads false for an unknown key.
	 */
	public static void saveQidong(String key, boolean value, Context context) {
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					"link", Context.MODE_PRIVATE);
			sharedPreferences.edit().putBoolean(key, value).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean getQidong(Context context, String key) {
		boolean value = false;
		try {
			SharedPreferences sp = context.getSharedPreferences("link",
					Context.MODE_PRIVATE);
			value = sp.getBoolean(key, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Strings in the "link" store under any caller key; getUser returns null for an unknown key.
	 */
	public static void saveUser(String key, String value, Context context) {
		try {

			SharedPreferences sharedPreferences = context.getSharedPreferences(
					"link", Context.MODE_PRIVATE);
			sharedPreferences.edit().putString(key, value).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getUser(Context context, String key) {
		String value = null;
		try {
			SharedPreferences sp = context.getSharedPreferences("link",
					Context.MODE_PRIVATE);
			value = sp.getString(key, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Writes into the store named by the saved phone, so values are kept apart per account; after
	 * SavaPhone changes the phone, values saved earlier are no longer seen by Get.
	 */
	public  static void Sava(Context context,String key,String value){
		try {
			String phone=GetPhone(context);
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					phone, Context.MODE_PRIVATE);
			sharedPreferences.edit().putString(key, value).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same per-phone store as the String overload; GetLong reads 0 when the key is absent.
	 */
	public  static void Sava(Context context,String key,long value){
		try {
			String phone=GetPhone(context);
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					phone, Context.MODE_PRIVATE);
			sharedPreferences.edit().putLong(key, value).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String Get(Context context,String key){
		String value = null;
		try {
			String phone=GetPhone(context);
			SharedPreferences sp = context.getSharedPreferences(phone,
					Context.MODE_PRIVATE);
			value = sp.getString(key, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}
	public static long GetLong(Context context,String key){
		long value = 0;
		try {
			String phone=GetPhone(context);
			SharedPreferences sp = context.getSharedPreferences(phone,
					Context.MODE_PRIVATE);
			value = sp.getLong(key, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}
	

	
	
	/**
	 * Runs UserInfoRunnable on a new thread; the parsed profile JSON reaches handler as what type,
	 * or what 100 on any failure.
	 */
	public static void getUserInFo(String token,  Handler handler,
			int type) {
		UserInfoRunnable runnable=new UserInfoRunnable( token,  handler,type);
		 new Thread( runnable).start();
	}
	/**
	 * Same pattern for a group's member list, fetched with both token and groupId.
	 */
	public static void getGroupInFo(String token,String groupId,  Handler handler,
			int type) {
		GroupInfoRunnable runnable=new GroupInfoRunnable( token, groupId, handler,type);
		 new Thread( runnable).start();
	}
	/**
	 * Reads the "users" array of a member reply and tags each User with groupId; a missing field
	 * stops parsing and returns the users built so far, or an empty list.
	 */
	public static List<User> GroupUserInfO(JSONObject ob, String groupId) {

		List<User> lt = new ArrayList<User>();
		try {
			String str = ob.getString("users");
			JSONArray array = new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				User us = new User();
				us.setGourpId(groupId);
				us.setUserId(obj.getString("userId"));
				us.setNickname(obj.getString("nickname"));
				us.setIsOwner(obj.getBoolean("isOwner"));
				us.setHeadImg(obj.getString("headImg"));
				us.setPhone(obj.getString("phone"));
				us.setIdentity(obj.getString("identity"));
				us.setBirthday(obj.getString("birthday"));
				lt.add(us);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lt;
	}

	/**
	 * Turns a profile reply into a User and refreshes the group table: with code 0 it clears every
	 * stored group, then inserts the one in the reply if it has an id. A nonzero code returns a
	 * User with no fields set, and a JSON error returns whatever was filled before it.
	 */
	public static User addDB(JSONObject json, String phone, Context context) {
		User user=new User();
		try {
			int code=json.getInt("code");
			if(code==0){
				String gourp = json.getString("group");
				GroupBean groupBean=new GroupBean(context);
				groupBean.delete();
				JSONObject sj = new JSONObject(gourp);
                 // Substring test on the serialized group: {"id":"g1"} finds "id" at index 2,
                 // while an empty {} gives -1 and marks the user as not an owner.
                 if(sj.toString().indexOf("id")>0){
                	 user.setGourpId(sj.getString("id"));

 					GroupMessaging group=getGroupInfo(sj);
 					group.setPhone(phone);
 					groupBean.insert(group);
 					user.setIsOwner(sj.getBoolean("isOwner"));
                 }
                 else {
					user.setIsOwner(false);
				}
				user.setPhone(phone);
				user.setUserId(json.getString("userId"));
				// Also persists the user id in the "linkGroup" store for GetUserId.
				SavaUserId(json.getString("userId"), context);
				user.setNickname(json.getString("nickname"));
				user.setIdentity(json.getString("identity"));
				user.setHeadImg(json.getString("headImg"));
				user.setBirthday(json.getString("birthday"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}
	/**
	 * Returns a GroupMessaging even when a field is missing, with only the fields before the
	 * failing one set; the JSON headImg becomes groupPath.
	 */
	public static GroupMessaging getGroupInfo(JSONObject sj) {
		GroupMessaging group=null;
		try {
			group = new GroupMessaging();
			group.setGroupId(sj.getString("id"));
			group.setGroupName(sj.getString("name"));
			group.setDeviceId(sj.getString("deviceId"));
			group.setGroupPath(sj.getString("headImg"));
			group.setBirthday(sj.getString("birthday"));
			group.setVolume(sj.getInt("volume"));
			group.setInterval(sj.getInt("interval"));
			group.setDescription(sj.getString("description"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return group;
	}
}
