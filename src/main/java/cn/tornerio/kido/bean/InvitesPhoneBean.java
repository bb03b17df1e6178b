/*
 * Sends group invitations and device-binding checks to the server, each as one xUtils GET whose
 * parsed "code" is turned into a Handler message. Invites calls the library directly on the
 * caller's thread, while isDriverIdActivation starts a new thread for its request. Neither method
 * keeps state between calls.
 */
package cn.tornerio.kido.bean;

import cn.tornerio.kido.util.Constant;
import android.os.Handler;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组里面的功能
 * 体循作成员
 *
 */
public class InvitesPhoneBean {
	
	/**
	 * 邀请手机号码加入群组
	 * @param groupId 群组Id
	 * @param token 唯一登陆
	 * @param phone 邀请手机号码
	 * @param handler 将传到handler去处理 
	 * 
	 *     -1,提交失败  0,邀请成功  其他为状态码
	 */
	public static void  Invites (String groupId,String token,final String phone,final Handler handler){
		
		// Token, group id and phone all go in the query string of a GET.
		RequestParams requestParams = new RequestParams();
		
		requestParams.addQueryStringParameter("token", token);
		requestParams.addQueryStringParameter("groupId", groupId);
		requestParams.addQueryStringParameter("phone", phone);

		HttpUtils httpUtils = new HttpUtils();
		// An expiry of 0 keeps a repeated invitation from being answered from cache.
		httpUtils.configCurrentHttpCacheExpiry(0);
		String uri = Constant.API + "/group/user/invitation";
		httpUtils.send(HttpMethod.GET, uri, requestParams, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException error, String msg) {
					// Transport failure is reported as what -1.
					handler.sendMessage(handler.obtainMessage(-1));
			}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
					     JSONObject json = new JSONObject(responseInfo.result);
					    int code =  json.getInt("code");
                        // Code 0 sends what 0 with no obj. Every other code sends that code with
                        // the invited phone as obj, so the receiver can tell which number failed.
                        if(code == 0){
                        handler.sendMessage(handler.obtainMessage(code));
                        }else{
                       //post状态 手机号码
                       handler.sendMessage(handler.obtainMessage(code,phone));
                        }
						
						
						
					} catch (JSONException e) {
						    
						// A body that is not JSON, or that lacks "code", only prints the trace; no
						// message is sent, so the caller hears nothing for that request.
						e.printStackTrace();
					}
					
				}
			
		});
		
		
	} 


	/**
	 * 判断设备 是否能被绑定
	 * @param driverId 设备id
	 * @param token
	 * @param handler
	 * 2 成功(附groupId)  1 已经有群组  55 登录失效  3 其他状态  100 请求失败
	 */
	public static void isDriverIdActivation(final String driverId,final String token,final Handler handler) {
		
	
		// Unlike Invites, this request is issued from a new thread started here.
		new Thread(new Runnable() {
			
			public void run() {
				
				RequestParams requestParams = new RequestParams();
				requestParams.addQueryStringParameter("token", token);
				requestParams.addQueryStringParameter("deviceId", driverId);
			
				HttpUtils httpUtils = new HttpUtils();
				// Cached GET responses for the same device are reused for up to 5000 ms, so a
				// binding change within that window may not be seen.
				httpUtils.configCurrentHttpCacheExpiry(5000);
				String uri = Constant.API + "/device/prifiles/get";
				httpUtils.send(HttpMethod.GET, uri, requestParams, new RequestCallBack<String>() {
					
					@Override
					public void onFailure(HttpException error, String msg) {
						handler.sendMessage(handler.obtainMessage(100));
						Log.i("Mytest", "arg0===>"+"00");
					}

	
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							
							int code = json.getInt("code");
							
							
					
							if(code  == 0){
								// "group" is read as a string and parsed again, so the server
								// field must be a JSON object or a string holding one. A missing
								// groupId throws and yields what 3.
								JSONObject new_json = new JSONObject(json.getString("group"));
								
								String groupId = new_json.getString("groupId");
								
								handler.sendMessage(handler.obtainMessage(2,groupId));
								
							}else if(code == 40054){
								//已经有群组
								handler.sendMessage(handler.obtainMessage(1));
								
							}else if(40008 == code){
								handler.sendMessage(handler.obtainMessage(55));
								
							}else{
								handler.sendMessage(handler.obtainMessage(3));
							}
							
						} catch (Exception e) {
							// Any exception, including a JSONException from a missing "group",
							// maps to what 3, the same what as an unknown server code.
							handler.sendMessage(handler.obtainMessage(3));
						}
					
					}
					
				});
				
			}
		}).start();
			 
			 
		}

			
	 

}
