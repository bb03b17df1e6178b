package cn.tornerio.kido.bean;

import android.content.Context;
import android.os.Handler;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONObject;

class LoginCallback extends RequestCallBack<String> {
	final LoginRunnable loginRunnable;
	private final Handler handler;
	private final Context context;
	private final int type;

	LoginCallback(LoginRunnable o, Handler handler,
			Context context, int i) {
		 loginRunnable=o;
		this.handler = handler;
		this.context = context;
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
				String tokens = ob.getString("token");
				GainToken.Sava(context, "token", tokens);
				handler.sendMessage(handler.obtainMessage(type,
						tokens));
			} else {
				 handler.sendMessage(handler.obtainMessage(c));
			}
		} catch (Exception e) {
			handler.sendMessage(handler.obtainMessage(100));
			e.printStackTrace();
		}
	}
}
