/*
 * A Runnable that POSTs the token as a form field to "/user/profiles/get" under Constant.API
 * through xUtils HttpUtils. The reply is handled by an InvitesByIdCallback that carries the same
 * Handler and type.
 */
package cn.tornerio.kido.bean;

import cn.tornerio.kido.util.Constant;
import android.os.Handler;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 根据token获取用户信息的请求
 */
class InvitesByIdTask implements Runnable {
	private final String token;
	private final Handler handler;
	private final int type;
	

	InvitesByIdTask( String token,
			Handler handler, int type) {
		this.token = token;
	
		this.handler = handler;
		this.type = type;
	}
	public void run() {
	
		HttpUtils httpUtils = new HttpUtils();
		// An expiry of 0 keeps HttpUtils from answering with a cached reply, so each run goes to
		// the server.
		httpUtils.configCurrentHttpCacheExpiry(0);
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		String path = Constant.API + "/user/profiles/get";

		httpUtils.send(HttpRequest.HttpMethod.POST, path, params, new InvitesByIdCallback(this,handler,type));
		}
			

}
