package cn.tornerio.kido.bean;

import android.os.Handler;

import com.lidroid.xutils.HttpUtils;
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
		String path = "http://203.0.113.10/robot/api/user/profiles/get/byphone?token="
				+ token +"&phone="+phone;

		httpUtils.send(HttpRequest.HttpMethod.GET, path,new InvitesByPhoneCallback(this,handler,type,phone));
		}
			
}
