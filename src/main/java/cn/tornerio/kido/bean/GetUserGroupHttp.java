/*
 * Loads the signed-in user's profile into the local database and, when the user belongs to a
 * group, that group and its members too, then notifies the caller or opens TabsActivity.
 * getUserBean stores the caller's Context, Handler and type in the one shared instance and starts
 * the profile request; the reply reaches the inner handler as case 0 and goes to addDB. addDB
 * saves the group and the fields groupId, groupName and description, then requests the members
 * with code 50, which addGroupDB stores using those fields. A type of 10 means the caller's
 * handler gets what 10 instead of an activity change.
 */
package cn.tornerio.kido.bean;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.tornerio.kido.activity.MainActivity;
import cn.tornerio.kido.activity.TabsActivity;
import cn.tornerio.kido.entity.GroupMessaging;
import cn.tornerio.kido.entity.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserGroupHttp {
	/**
	 * Single shared instance; each getUserBean call replaces its context, handler and type, so
	 * overlapping calls share one state.
	 */
	private static GetUserGroupHttp htp;
	private Context context;
	private Handler myHandler;
	int type = 0;

	public static GetUserGroupHttp instance() {
		if (htp == null) {
			htp = new GetUserGroupHttp();
		}
		return htp;
	}

	public void getUserBean(Context context, String token, Handler hand,
			int type) {
		this.context = context;
		myHandler = hand;
		this.type = type;
		ConverstationBean.getUser(token, handler, 0);
	}

	User user;
	/**
	 * Bound to the Looper of the thread that built this instance; case 50 carries the member list,
	 * case 0 the profile, and any other code is passed to the caller's handler with its object.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 50:
				// The caller is notified or the next screen opens before the members are stored;
				// outside type 10 the context must be a MainActivity or the cast fails.
				if (type == 10) {
					myHandler.sendMessage(myHandler.obtainMessage(10));
				} else {
					((MainActivity) context).stopProgressDialog();
					Intent intent = new Intent(context, TabsActivity.class);
					context.startActivity(intent);
				}
				addGroupDB(String.valueOf(msg.obj), groupId);
				break;
			case 0:
				addDB(String.valueOf(msg.obj));
				break;
			default:
				myHandler.sendMessage(myHandler.obtainMessage(msg.what, msg.obj));
				break;
			}
		};

	};

	/**
	 * Replaces every stored user with the members in response, each tagged with groupId and with
	 * the group name and description kept by addDB; returns the parsed users, partial if a field
	 * is missing.
	 */
	public List<User> addGroupDB(String response, String groupId) {
		List<User> users = new ArrayList<User>();
		try {
			String phone = GainToken.Get(context, "phone");
			JSONObject json = new JSONObject(response);
			int code = json.getInt("code");
			if (code == 0) {
				UserBean bean = new UserBean(context);
				bean.delete();

				String str = json.getString("users");
				JSONArray jsonarray = new JSONArray(str);

				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject ob = jsonarray.getJSONObject(i);
					User user = new User();
					user.setGourpId(groupId);
					user.setPhone(ob.getString("phone"));
					user.setUserId(ob.getString("userId"));
					user.setNickname(ob.getString("nickname"));
					user.setDescription(description);
					user.setGourpName(groupName);
					user.setHeadImg(ob.getString("headImg"));
					user.setIsOwner(ob.getBoolean("isOwner"));
					user.setIdentity(ob.getString("identity"));
					user.setBirthday(ob.getString("birthday"));
					bean.insert(user);
					users.add(user);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return users;
	}

	/**
	 * Set by addDB from the group reply and read later by addGroupDB; they keep their previous
	 * values when the user has no group.
	 */
	String description = "";
	String groupName = "";
	String groupId = "";

	public void addDB(String response) {
		user = new User();
		try {
			String phone = GainToken.Get(context, "phone");
			JSONObject json = new JSONObject(response);
			int code = json.getInt("code");
			if (code == 0) {
				String gourp = json.getString("group");
				JSONObject sj = new JSONObject(gourp);
				UserBean bean = new UserBean(context);
				GroupBean groupBean = GroupBean.getInstance(context);
				groupBean.delete();
				// Same substring test as GainToken.addDB: "id" found past the first character
				// means the reply carries a group.
				if (sj.toString().indexOf("id") > 0) {
					groupId = sj.getString("id");
					groupName = sj.getString("name");
					description = sj.getString("description");
					String token = GainToken.Get(context, "token");
					String deviceId = sj.getString("deviceId");
					String headImg = sj.getString("headImg");
					String birthday = sj.getString("birthday");
					int interval = sj.getInt("interval");
					int volume = sj.getInt("volume");
					Log.i("Mytest", "groupId------->" + groupId);
					GroupMessaging group = new GroupMessaging(groupName,
							headImg, description, groupId, deviceId, birthday,
							phone, volume, interval);

					groupBean.insert(group);
					ConverstationBean.getGroupUser(token, groupId, handler, 50);

				} else {
					// No group: only this user is stored, and the id also goes to the per-phone
					// store; the flow finishes here since there are no members to fetch.
					user.setPhone(phone);

					user.setNickname(json.getString("nickname"));
					user.setIdentity(json.getString("identity"));
					user.setHeadImg(json.getString("headImg"));
					user.setBirthday(json.getString("birthday"));
					user.setUserId(json.getString("userId"));
					Log.i("Mytest", "userId--->" + user.getUserId());
					GainToken.Sava(context, "userId",
							json.getString("userId"));
					user.setIsOwner(false);
					bean.delete();

					bean.insert(user);
					if (type == 10) {
						myHandler.sendMessage(myHandler.obtainMessage(10));

					} else {
						((MainActivity) context).stopProgressDialog();
						Intent intent = new Intent(context, TabsActivity.class);
						context.startActivity(intent);
					}

				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
