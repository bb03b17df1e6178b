/*
 * A Runnable that POSTs the token and phone as form fields to "/user/profiles/get/byphone" under
 * Constant.API, with HTTP caching disabled. It hands the reply to an InvitesByPhoneCallback that
 * gets the same Handler, type and phone.
 */
package cn.tornerio.kido.bean;

import cn.tornerio.kido.util.Constant;
import android.os.Handler;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 根据电话获取用户信息的请求
 */
class InvitesByPhoneTask implements Runnable {
	private final String token;
	private final Handler handler;
	private final int type;
	private final String phone;

	InvitesByPhoneTask( String token,String phone,
			Handler handler, int type) {
		this.token = token;
		this.phone = phone;
		
		this.handler = handler;
		this.type = type;
	}
	public void run() {
	
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.configCurrentHttpCacheExpiry(0);
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("phone", phone);
		String path = Constant.API + "/user/profiles/get/byphone";

		// The phone is passed to the callback as well as to the request, because the callback's
		// error branch sends the phone instead of the body.
		httpUtils.send(HttpRequest.HttpMethod.POST, path, params, new InvitesByPhoneCallback(this,handler,type,phone));
		}
			
}
