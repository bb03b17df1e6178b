/*
 * Turns the reply of the phone-based profile lookup into a Handler message. A network failure
 * sends what 100 with an empty list. A code of 0 sends the raw body under the caller's type. Code
 * 40008 sends the raw body under what 11. Any other code sends the queried phone, with the code as
 * the message's what.
 */
package cn.tornerio.kido.bean;

import android.os.Handler;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class InvitesByPhoneCallback  extends RequestCallBack<String> {
	final InvitesByPhoneTask task;
	private final Handler handler;
	private final int type;
	private final String phone;

	InvitesByPhoneCallback( 
			InvitesByPhoneTask task, Handler handler,
			int type,String phone) {
		this.task = task;
		this.handler = handler;
		this.type = type;
		this.phone=phone;
	}
	
	@Override
	public void onFailure(HttpException error, String msg) {
		
		List<String> lt=new ArrayList<String>();
		handler.sendMessage(handler.obtainMessage(100,lt));
	
	}

	@Override
	public void onSuccess(ResponseInfo<String> info) {
		
		try {			
			JSONObject ob = new JSONObject(info.result);
			
			int code = ob.getInt("code");
			
			if (code == 0) {
				// The payload is the unparsed response string, not the JSONObject, so the receiver
				// has to parse it again.
				handler.sendMessage(handler.obtainMessage(type,info.result));
			}else if (code ==40008) {
				handler.sendMessage(handler.obtainMessage(11,info.result));
				
			} else {
				// Here the payload is the phone that was queried rather than the body, so the
				// server's reply text does not reach the Handler.
				handler.sendMessage(handler.obtainMessage(code,phone));	
				
			} 
		} catch (Exception e) {
			// A non-JSON body, or one without an integer code, sends no message at all.
			e.printStackTrace();
		}
		
		
	}
}
