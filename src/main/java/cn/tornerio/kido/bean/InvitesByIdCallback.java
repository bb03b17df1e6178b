/*
 * Parses the JSON reply of the token-based profile request and turns it into a Handler message. On
 * a network failure it sends what 100 with no payload. On success it reads the integer "code": 0
 * sends the whole JSONObject under the caller's type, and any other code sends the same object
 * with the code itself as the message's what.
 */
package cn.tornerio.kido.bean;

import android.os.Handler;
import android.util.Log;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONObject;

/**
 * 获取用户信息的回调
 * 
 * */
class InvitesByIdCallback extends RequestCallBack<String> {
	final InvitesByIdTask task;
	private final Handler handler;
	private final int type;

	InvitesByIdCallback( 
			InvitesByIdTask task, Handler handler,
			int type) {
		this.task = task;
		this.handler = handler;
		this.type = type;
	}
	@Override
	public void onFailure(HttpException error, String msg) {
		handler.sendMessage(handler.obtainMessage(100,null));
		Log.i("Mytest", "获取用户失败");
	}

	@Override
	public void onSuccess(ResponseInfo<String> info) {
		try {			
			JSONObject ob = new JSONObject(info.result);
			
			int code = ob.getInt("code");
			
			if (code == 0) {
				handler.sendMessage(handler.obtainMessage(type, ob));
			} else {
				handler.sendMessage(handler.obtainMessage(code, ob));
				Log.i("Mytest", "UserId"+ob.toString());
			}

		} catch (Exception e) {
			// A body that is not JSON, or that lacks an integer "code", only prints the trace, so
			// the Handler receives no message at all for that request.
			e.printStackTrace();
		}
	}
}
