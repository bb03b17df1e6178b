/*
 * Posts the phone and password as form body fields to the login path under Constant.API and passes
 * the reply to LoginCallback together with the caller's Handler, Context and type.
 * GainToken.againLogin starts it on a new thread.
 */
package cn.tornerio.kido.bean;

import cn.tornerio.kido.util.Constant;
import android.content.Context;
import android.os.Handler;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

class LoginRunnable implements Runnable {
	private final String phone;
	private final String pwd;
	private final Handler handler;
	private final Context context;
	private final int type;

	LoginRunnable(String phone,String password,
			Handler handler, Context context, int type) {
		 this.phone=phone;
		this.pwd=password;
		this.handler = handler;
		this.context = context;
		this.type = type;
	}

	@Override
	public void run() {
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		RequestParams params = new RequestParams();
		// Body parameters make this a form-encoded POST, so the credentials travel in the request
		// body rather than the URL.
		params.addBodyParameter("phone", phone);
		params.addBodyParameter("password", pwd);
		String url = Constant.API + "/user/login";
		http.send(HttpRequest.HttpMethod.POST, url, params, new LoginCallback(this,
				handler, context, type));
	}

}
