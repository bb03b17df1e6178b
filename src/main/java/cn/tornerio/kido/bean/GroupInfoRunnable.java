/*
 * Sends the GET request for a group's member list, with token and groupId as query parameters, and
 * hands the reply to GroupInfoCallback. GainToken.getGroupInFo runs it on a new thread.
 */
package cn.tornerio.kido.bean;

import cn.tornerio.kido.util.Constant;
import android.os.Handler;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

class GroupInfoRunnable implements Runnable {
	private final String token;
	private final String groupId;
	private final Handler handler;
	private final int type;

	GroupInfoRunnable(String token,String groupId, Handler handler,
			int type) {
		 this.token=token;
		 this.groupId=groupId;
		this.handler = handler;
		this.type = type;
	}

	@Override
	public void run() {
		HttpUtils http = new HttpUtils();
		// A cache expiry of 0 stops xUtils from serving a stored reply, so each run asks the
		// server again.
		http.configCurrentHttpCacheExpiry(0);
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("token",token);
		params.addQueryStringParameter("groupId",groupId);
		String url = Constant.API + "/group/list/user";
		http.send(HttpRequest.HttpMethod.GET, url, params, new GroupInfoCallback(this,
				handler, type));
	}

}
