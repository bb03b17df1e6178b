/*
 * Sends group-kick, feedback, password-change and captcha requests to the server under
 * Constant.API, each from a freshly started thread with its own xUtils HttpUtils. Each method
 * reads the integer "code" from the JSON reply and reports it to the caller's Handler as the
 * message's what. Transport failures and unparseable replies are reported as 100. The methods
 * share no state, so they can be called in any order.
 */
package cn.tornerio.kido.bean;

import cn.tornerio.kido.util.Constant;
import android.os.Handler;
import android.util.Log;

import cn.tornerio.kido.entity.User;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

import org.json.JSONObject;

//用于移除聊天群组内的任意成员
public class KickingUserHttp {
	/**
	 * Removes the member at position in mList from its group, taking userId and groupId from that
	 * one element. On code 0 the handler gets what 0 with obj = Object[]{mList, position}, so the
	 * receiver knows which entry was kicked. Server code 40008 is turned into what 45 with the
	 * same payload. Any other code is passed through as what with no obj.
	 */
	public static void KickingUser(final String token,
			final List<User> mList, final int position, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				// Sets the cache expiry for this request to 0 ms, so a repeated identical kick URL
				// is not answered from the cache.
				http.configCurrentHttpCacheExpiry(0);
				// mList must be non-null and position must be in range. Otherwise get throws on
				// this worker thread before any message is sent, and the handler never hears back.
				String url = Constant.API + "/group/user/kick?token="
						+ token
						+ "" + "&userId=" + mList.get(position).getUserId()
						+ "&groupId=" + mList.get(position).getGourpId();
				Log.i("Mytest", "userId==========>" + mList.get(position).getUserId()+"groupId===>"+mList.get(position).getGourpId());
				http.send(HttpRequest.HttpMethod.GET,
						url, new RequestCallBack<String>() {
							@Override
							public void onFailure(HttpException error,
									String msg) {
								handler.sendMessage(handler.obtainMessage(100));
							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								// If the body is not a JSON object with an integer "code", the
								// catch below reports 100 instead.
								try {
									int code = new JSONObject(response.result)
											.getInt("code");
									Log.i("Mytest", "COde==========>"
											+ code);
									// Example: {"code":0} gives what 0 with [mList, position];
									// {"code":40008} gives what 45 with the same array; {"code":3}
									// gives what 3 with no obj.
									if (code == 0) {
										Object[]obje={mList,position};
										handler.sendMessage(handler.obtainMessage(
												code, obje));
									} else if (code == 40008) {
										Object[]obje={mList,position};
										handler.sendMessage(handler.obtainMessage(
												45, obje));
									} else {
										handler.sendMessage(handler.obtainMessage(
												code));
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
	 * Posts feedback with token and content carried as query-string parameters rather than a form
	 * body. The server's code is forwarded unchanged as what, and 100 means a transport or parse
	 * failure.
	 */
	public static void feedBack(final String token,final String content,final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				RequestParams params = new RequestParams();
				params.addQueryStringParameter("token", token);
				params.addQueryStringParameter("content", content);
				String url = Constant.API + "/feedback/add";
				http.send(HttpRequest.HttpMethod.POST,
						url,params,new RequestCallBack<String>() {
							@Override
							public void onFailure(HttpException error,
									String msg) {
								handler.sendMessage(handler.obtainMessage(100));
							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								try {
									int code = new JSONObject(response.result)
											.getInt("code");
									handler.sendMessage(handler.obtainMessage(
											code));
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
	 * Changes the password by posting token, old and new password as form body parameters. The
	 * reply code is forwarded as what, with 100 for failure.
	 */
	public static void updatePwd(final String token,
			final String oldPassword,final String newPassword, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				// Cache expiry of 5000 ms for this request.
				http.configCurrentHttpCacheExpiry(5*1000);
				RequestParams params = new RequestParams();
				params.addBodyParameter("token", token);
				params.addBodyParameter("oldPassword", oldPassword);
				params.addBodyParameter("newPassword", newPassword);
				String url = Constant.API + "/user/password/change";
				http.send(HttpRequest.HttpMethod.POST,
						url, params, new RequestCallBack<String>() {
							@Override
							public void onFailure(HttpException error,
									String msg) {
								handler.sendMessage(handler.obtainMessage(100));
							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								try {
									int code = new JSONObject(response.result)
											.getInt("code");
									
									handler.sendMessage(handler.obtainMessage(
											code));
									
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
	 * Asks the server to send a captcha to phone for the given action. On code 0 the handler
	 * receives the caller-chosen type as what and the reply's "msg" string as obj. Choose a type
	 * that does not clash with server codes or 100.
	 */
	public static void getYanZhengMa(final String phone, final String action,
			final Handler handler,final int type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				// Cache expiry of 1000 ms for this request.
				http.configCurrentHttpCacheExpiry(1000);
				String url = Constant.API + "/captcha/send?phone=" + phone
						+ "&action=" + action; 
				http.send(HttpRequest.HttpMethod.GET,
						url, new RequestCallBack<String>() {
							@Override
							public void onFailure(HttpException error,
									String msg) {
								handler.sendMessage(handler.obtainMessage(100));
							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								try {
									
									JSONObject ob = new JSONObject(response.result);
									int code = ob.getInt("code");
									// A code-0 reply with no "msg" key makes getString throw, so
									// it is reported as 100 rather than as success.
									if(code==0){
										handler.sendMessage(handler.obtainMessage(
												type,ob.getString("msg")));
									}else{
										handler.sendMessage(handler.obtainMessage(
												code));
									}
								} catch (Exception e) {
									handler.sendMessage(handler.obtainMessage(
											100));
									e.printStackTrace();
								}
							}
						});
			}
		}).start();
	}

}
