/*
 * Handles the reply to the group member request from GroupInfoRunnable and reports it to the given
 * Handler. A reply with code 0 is sent as what type with the parsed JSONObject. A network failure,
 * a nonzero code or an unreadable body is sent as what 100 with no object.
 */
package cn.tornerio.kido.bean;

import android.os.Handler;
import android.util.Log;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONObject;

class GroupInfoCallback extends RequestCallBack<String> {
	final GroupInfoRunnable groupInfoRunnable;
	private final Handler handler;
	private final int type;

	
	GroupInfoCallback(GroupInfoRunnable runnable, Handler handler, int type) {
		 groupInfoRunnable=runnable;
		this.handler = handler;
		this.type = type;
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		handler.sendMessage(handler.obtainMessage(100));
	}

	@Override
	public void onSuccess(ResponseInfo<String> response) {
		try {
			JSONObject ob = new JSONObject(response.result);
			int code = ob.getInt("code");
			// A nonzero server code is only logged; the handler sees 100 in every failure case.
			if (code == 0) {
				handler.sendMessage(handler.obtainMessage(type, ob));
			} else {
				Log.i("Mytest", "获取群信息---》" + ob.getInt("code"));
				handler.sendMessage(handler.obtainMessage(100));
			}
		} catch (Exception e) {
			Log.i("Mytest", "获取群信息---》解析错误");
			handler.sendMessage(handler.obtainMessage(100));
			e.printStackTrace();
		}
	}
}
