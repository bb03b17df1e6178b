/*
 * Sends group-related requests to the server and reports each outcome back through a
 * caller-supplied Handler. Each public request method starts a new thread that builds form body
 * parameters and posts them with xUtils HttpUtils to a path under Constant.API. On a reply, it
 * reads the integer "code" field from the JSON and picks a Message what value from it. Transport
 * failures post what 100, as do unparseable replies in all but setGroupEquipment.
 * getGroupMessaging hands the parsed JSONObject to the handler on success, and getGroup turns such
 * an object into a GroupMessaging entity.
 */
package cn.tornerio.kido.bean;

import cn.tornerio.kido.util.Constant;
import android.os.Handler;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import cn.tornerio.kido.entity.GroupMessaging;

import org.json.JSONObject;

public class GroupMembershipHttp {
	private static GroupMembershipHttp htp;

	/**
	 * Lazily creates the single shared instance on first call and returns that same object
	 * afterwards.
	 */
	public static GroupMembershipHttp instance() {
		if (htp == null) {
			htp = new GroupMembershipHttp();
		}
		return htp;
	}

	/**
	 * 设置群信息
	 * 
	 * @param name
	 * @param groupId
	 * @param token
	 * @param birthday
	 * @param handler
	 * @param type
	 */
	public static void setGroupName(final String name, final String groupId,
			final String token, final String birthday,
			final Handler handler, final int type) {
		// Every call gets its own thread and returns at once; the caller learns the outcome only
		// from messages posted to handler, which delivers them on that handler's looper thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				RequestParams params = new RequestParams();
				params.addBodyParameter("token", token);
				params.addBodyParameter("groupId", groupId);
				params.addBodyParameter("name", name);
				params.addBodyParameter("birthday", birthday);
				// The description is always sent as an empty string, so callers of this method
				// cannot supply one.
				params.addBodyParameter("description", "");

				HttpUtils http = new HttpUtils();
				String url = Constant.API + "/group/prifiles/save";
				http.send(HttpRequest.HttpMethod.POST, url, params,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException error,
									String msg) {
								handler.sendMessage(handler.obtainMessage(100));
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								try {
									JSONObject object = new JSONObject(responseInfo.result);
									int code = object.getInt("code");
									// Code 0 posts the caller's type with the raw reply text as
									// obj, 40008 posts 30, and any other code is posted as its own
									// what value; for example, a reply {"code":0} with type 7
									// yields what 7 carrying that reply string.
									if (code == 0) {
										handler.sendMessage(handler.obtainMessage(type, responseInfo.result));
									}else if(code == 40008){
										handler.sendMessage(handler.obtainMessage(30, responseInfo.result));
									}else{
										handler.sendMessage(handler.obtainMessage(code, responseInfo.result));
									}
								} catch (Exception e) {
									// Reached when the reply is not JSON or has no integer code
									// field; the message carries no obj.
									handler.sendMessage(handler.obtainMessage(100));
									e.printStackTrace();
								}
							}
						});
			}
		}).start();
	}

	/**
	 * 退出群
	 * 
	 * @param groupId
	 * @param token
	 * @param handler
	 */
	public static void quitGroup(final String groupId, final String token,
			final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				http.configCurrentHttpCacheExpiry(0);
				RequestParams params = new RequestParams();
				params.addBodyParameter("token", token);
				params.addBodyParameter("groupId", groupId);
				String url = Constant.API + "/group/user/quit";
				http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						handler.sendMessage(handler.obtainMessage(100));
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject object = new JSONObject(responseInfo.result);
							int code = object.getInt("code");
							// Here success posts a fixed what of 1 rather than a caller-chosen
							// type, and 40008 posts 18; other codes pass through unchanged with
							// the reply text.
							if(code==0){
								handler.sendMessage(handler.obtainMessage(1, responseInfo.result));
							}else if(code == 40008){
								handler.sendMessage(handler.obtainMessage(18, responseInfo.result));
							}else{
								handler.sendMessage(handler.obtainMessage(code, responseInfo.result));
							}
						} catch (Exception e) {
							// This error message carries the raw reply text as obj, so a handler
							// can inspect what failed to parse.
							handler.sendMessage(handler.obtainMessage(100,responseInfo.result));
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 获取群信息
	 * 
	 * @param phone
	 * @param token
	 * @param handler
	 * @param type
	 */
	public static void getGroupMessaging(final String phone, final String token,
			final Handler handler, final int type) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				http.configCurrentHttpCacheExpiry(0);
				RequestParams params = new RequestParams();
				params.addBodyParameter("token", token);
				params.addBodyParameter("phone", phone);
				String url = Constant.API + "/group/find/byphone";
				http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						handler.sendMessage(handler.obtainMessage(100));
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject object = new JSONObject(responseInfo.result);
							int code = object.getInt("code");
							// Success passes the parsed JSONObject, not the reply text, so the
							// handler can give it straight to getGroup.
							if(code==0){
							handler.sendMessage(handler.obtainMessage(
							type, object));
							}else{
								handler.sendMessage(handler.obtainMessage(
									code, responseInfo.result));
							}
						} catch (Exception e) {
							handler.sendMessage(handler.obtainMessage(100));
							e.printStackTrace();
						}
					}
				});
			}
		}).start();

	}

	/**
	 * 解析组对象
	 * 
	 * @param object
	 * @return
	 */
	public static GroupMessaging getGroup(JSONObject object) {
		GroupMessaging messaging = new GroupMessaging();
		String obs ="";
		// Any missing key or malformed JSON is swallowed; because every getString runs before any
		// setter, a failure leaves the returned GroupMessaging with none of these fields set.
		try {
			// getString on a nested object returns its JSON text, which the next line parses
			// again, so "group" may arrive either as an object or as a string holding JSON.
			obs = object.getString("group");
			JSONObject j = new JSONObject(obs);
			String name = j.getString("groupName");
			String id = j.getString("groupId");
			String mark = j.getString("description");
			String path = j.getString("headImg");
			messaging.setGroupPath(path);
			messaging.setDescription(mark);
			messaging.setGroupName(name);
			messaging.setGroupId(id);

		} catch (Exception e) {
		}
		return messaging;
	}

	/***
	 * 申请加入组
	 * 
	 * @param groupId
	 * @param token
	 * @param handler
	 */
	public static void applForEnterGroup(final String groupId,
			final String token, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				http.configCurrentHttpCacheExpiry(0);
				RequestParams params = new RequestParams();
				params.addBodyParameter("token", token);
				params.addBodyParameter("groupId", groupId);
				String url = Constant.API + "/group/user/apply";

				http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						handler.sendMessage(handler.obtainMessage(100));
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject object = new JSONObject(responseInfo.result);
							int code = object.getInt("code");
							// Success posts what 0 with the parsed JSONObject as obj; every other
							// code is posted as its own what value with the reply text.
							if (code == 0) {
								handler.sendMessage(handler
										.obtainMessage(0, object));

							} else {
								handler.sendMessage(handler.obtainMessage(code,
										responseInfo.result));
							}
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendMessage(handler.obtainMessage(100));
						}
					}
				});
			}

		}).start();
	}

	/**
	 * 设置组设备
	 * 
	 * @param deviceId
	 * @param token
	 * @param interval
	 * @param volume
	 * @param handler
	 * @param type
	 */
	public static void setGroupEquipment(final String deviceId,
			final String token, final int interval, final int volume,
			final Handler handler, final int type) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				http.configCurrentHttpCacheExpiry(0);
				RequestParams params = new RequestParams();
				params.addBodyParameter("token", token);
				params.addBodyParameter("deviceId", deviceId);
				// The int settings are sent as decimal text; for example, interval 30 becomes
				// "30".
				params.addBodyParameter("interval", String.valueOf(interval));
				params.addBodyParameter("volume", String.valueOf(volume));
				String url = Constant.API + "/device/prifiles/save";
				http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						handler.sendMessage(handler.obtainMessage(100));
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject object = new JSONObject(responseInfo.result);
							int code = object.getInt("code");
							if(code==0){
								// code is 0 on this branch, so success posts what 0 with the reply
								// text.
								handler.sendMessage(handler.obtainMessage(code, responseInfo.result));
							}else{
								// For 40008 the handler first gets what 20 with no obj and then,
								// still on this branch, what 40008 with the reply text, so it
								// receives two messages.
								if(code==40008){
									handler.sendMessage(handler.obtainMessage(20));
								}
								handler.sendMessage(handler.obtainMessage(code, responseInfo.result));
							}

						
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}
}
