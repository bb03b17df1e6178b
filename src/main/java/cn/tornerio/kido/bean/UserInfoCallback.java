package cn.tornerio.kido.bean;

import android.os.Handler;
import android.util.Log;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONObject;

class UserInfoCallback extends RequestCallBack<String> {
	private final UserInfoRunnable userInfoRunnable;
	private final Handler handler;
	private final int type;

	UserInfoCallback(UserInfoRunnable o, Handler handler,
			int i) {
		userInfoRunnable=o;
		this.handler = handler;
		type = i;
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		handler.sendMessage(handler.obtainMessage(100));
	}

	@Override
	public void onSuccess(ResponseInfo<String> response) {
		try {
			JSONObject ob = new JSONObject(response.result);
			int c = ob.getInt("code");
			if (c == 0) {

				handler.sendMessage(handler.obtainMessage(type, ob));
			} else {
				Log.i("Mytest", "获个人信息---》" + ob.getInt("code"));
				handler.sendMessage(handler.obtainMessage(100));
			}
		} catch (Exception e) {
			Log.i("Mytest", "获个人信息---》解析错误");
			handler.sendMessage(handler.obtainMessage(100));
		}
	}
}
