/*
 * Posts the token as a form field to the profile path under Constant.API with caching off, and
 * passes the reply to UserInfoCallback; GainToken.getUserInFo runs it on a new thread.
 */
package cn.tornerio.kido.bean;

import cn.tornerio.kido.util.Constant;
import android.os.Handler;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

class UserInfoRunnable implements Runnable {
	private final String token;
	private final Handler handler;
	private final int type;

	UserInfoRunnable(String token, Handler handler, int type) {
		this.token = token;
		this.handler = handler;
		this.type = type;
	}

	@Override
	public void run() {
		HttpUtils http = new HttpUtils();
		// A cache expiry of 0 means no stored profile reply is reused.
		http.configCurrentHttpCacheExpiry(0);
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		String url = Constant.API + "/user/profiles/get";
		http.send(HttpRequest.HttpMethod.POST, url, params, new UserInfoCallback(
				this,handler, type));
	}

}
