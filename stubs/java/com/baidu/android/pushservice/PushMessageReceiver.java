// Stand-in for the Baidu push SDK's receiver base class: turns the push stand-in's broadcasts
// (action com.baidu.android.pushservice.action.RECEIVE) into onBind / onUnbind calls.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	static final String EXTRA_METHOD = "method";
	static final String METHOD_BIND = "bind";
	static final String METHOD_UNBIND = "unbind";
	static final String EXTRA_ERROR_CODE = "error_code";
	static final String EXTRA_APP_ID = "app_id";
	static final String EXTRA_USER_ID = "user_id";
	static final String EXTRA_CHANNEL_ID = "channel_id";
	static final String EXTRA_REQUEST_ID = "request_id";

	@Override
	public void onReceive(Context context, Intent intent) {
		String method = intent.getStringExtra(EXTRA_METHOD);
		int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
		String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
		// Only bind and unbind are dispatched here. The Baidu SDK's receiver also passes pushed
		// messages, tag results and notification clicks to further callbacks.
		if (METHOD_BIND.equals(method)) {
			onBind(context, errorCode, intent.getStringExtra(EXTRA_APP_ID),
					intent.getStringExtra(EXTRA_USER_ID), intent.getStringExtra(EXTRA_CHANNEL_ID),
					requestId);
		} else if (METHOD_UNBIND.equals(method)) {
			onUnbind(context, errorCode, requestId);
		}
	}

	/** 绑定结果，errorCode 为 0 表示成功 */
	public abstract void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId);

	/** 解除绑定结果 */
	public abstract void onUnbind(Context context, int errorCode, String requestId);
}
