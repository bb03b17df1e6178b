/*
 * Handles the login reply from LoginRunnable. On code 0 it saves the token under "token" in the
 * per-phone store via GainToken.Sava and sends the token to the Handler as what type. A nonzero
 * code is sent as the what value itself, and a network or parse failure as 100.
 */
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

	LoginCallback(LoginRunnable runnable, Handler handler,
			Context context, int type) {
		 loginRunnable=runnable;
		this.handler = handler;
		this.context = context;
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
			if (code == 0) {
				String token = ob.getString("token");
				// The store is named after the saved phone, so SavaPhone must have run first for
				// Get(context, "token") to find this token.
				GainToken.Sava(context, "token", token);
				handler.sendMessage(handler.obtainMessage(type,
						token));
			} else {
				 // Server codes share the what values with type and 100, so callers tell them
				 // apart by value; a server code of 100 looks the same as a failure.
				 handler.sendMessage(handler.obtainMessage(code));
			}
		} catch (Exception e) {
			handler.sendMessage(handler.obtainMessage(100));
			e.printStackTrace();
		}
	}
}
