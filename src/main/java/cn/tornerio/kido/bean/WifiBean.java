/*
 * Wraps four HTTP GET calls, one to the account server at Constant.API and three to the device at
 * Constant.DEVICE. Each call runs on a freshly started thread through xUtils HttpUtils, with
 * response caching turned off. Results reach the caller only through its Handler: the Message what
 * field holds a result code and obj holds the raw response body or the failure text, so the caller
 * parses the JSON again if it needs any fields. The methods share no state and can be called in
 * any order, and every device-side failure is reported with what 100.
 */
package cn.tornerio.kido.bean;

import cn.tornerio.kido.util.Constant;
import android.os.Handler;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import cn.tornerio.kido.entity.Wifi;

/**********************************************
 * Function: 设置WiFi调用的相关逻辑代码
 **********************************************
 */
public class WifiBean {

	/**
	 * Percent-encodes a query value as UTF-8 after String.valueOf, so null becomes the text null
	 * and "a b&c" becomes a+b%26c. Every Java platform must support UTF-8, so the checked
	 * exception is only rethrown as an unchecked one.
	 */
	private static String encode(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void IsConnWifi(final String token, final String id, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				// An expiry of zero stops xUtils from answering a repeated GET from its cache, so
				// each call reaches the network.
				http.configCurrentHttpCacheExpiry(0);
				String url = Constant.API + "/user/device/binding?token="
						+ encode(token) + "&deviceId=" + encode(id);

				http.send(HttpMethod.GET, url, new RequestCallBack<String>() {
					@Override
					public void onLoading(long total, long current, boolean isUploading) {

					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jb = new JSONObject(responseInfo.result);
							// The server's integer code becomes the message what. If the body is
							// not JSON or has no integer code, control goes to the catch below and
							// the handler gets no message.
							int code = jb.getInt("code");
							Log.i("Mytest", "绑定------->" + code);
							handler.sendMessage(handler.obtainMessage(code, responseInfo.result));  //发送
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network or HTTP failure is reported with what 2 and the library's
						// message text.
						handler.sendMessage(handler.obtainMessage(2, msg));  //发送失败
					}
				});
			}
		}).start();
	}

	public static void IsGetWifi(final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				http.configResponseTextCharset("utf-8");
				http.configCurrentHttpCacheExpiry(0);
				String url = Constant.DEVICE + "/wifi_scan.cgi?user=admin&pwd=&json=1";

				http.send(HttpMethod.GET, url, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {   //success
						try {
							JSONObject jb = new JSONObject(responseInfo.result);
							// The device's own error field becomes what, while a failure below
							// uses the fixed value 100.
							int error = jb.getInt("error");
							handler.sendMessage(handler.obtainMessage(error, responseInfo.result));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(HttpException error, String msg) {   //false
						handler.sendMessage(handler.obtainMessage(100, msg));
					}
				});

			}
		}).start();
	}

	public static void IsSetWifi(final Wifi wifi, final Handler handler, final String pwd, final String ido_userid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				http.configCurrentHttpCacheExpiry(0);
				String url;
				String keyPart;
				// When auth is 2, the password is sent as wifi_key1 with wifi_defkey and
				// wifi_keytype both set to 1. Any other auth value sends it as wifi_wpapsk, and
				// both forms ask the device to reboot.
				if (2 == wifi.getAuth()) {
					keyPart = "&wifi_defkey=1&wifi_keytype=1&wifi_key1=" + encode(pwd) + "&reboot=1";
				} else {
					keyPart = "&wifi_wpapsk=" + encode(pwd) + "&reboot=1";
				}
				// keyPart must stay the last piece of the URL, because the log line below cuts
				// exactly keyPart.length() characters off the end; with a 120-character URL and a
				// 30-character keyPart, it prints the first 90. Type, auth and encrypt are
				// appended without encoding.
				url = Constant.DEVICE + "/set_params.cgi?user=admin&pwd=&save=1&wifi=1&wifi_ssid="
						+ encode(wifi.getSsid())
						+ "&wifi_type="
						+ wifi.getType()
						+ "&wifi_auth="
						+ wifi.getAuth()
						+ "&ido_userid="
						+ encode(ido_userid)
						+ "&wifi_encrypt="
						+ wifi.getEncrypt() + keyPart;
				// log the request without the Wi-Fi key part
				Log.i("Mytest", url.substring(0, url.length() - keyPart.length()));
				http.send(HttpMethod.GET, url, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Any successful response is passed on as what 5 without being parsed,
						// whatever the body says.
						handler.sendMessage(handler.obtainMessage(5, responseInfo.result));
						Log.i("Mytest", "绑定-----------》" + responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.i("Mytest", "绑定-----------》" + "失败");
						handler.sendMessage(handler.obtainMessage(100, msg));
						Log.i("Mytest", msg);
					}
				});
			}
		}).start();
	}


	public static void getDrivdid(final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				http.configCurrentHttpCacheExpiry(0);
				String url;
				url = Constant.DEVICE + "/get_params.cgi?user=admin&pwd=&id=&json=1";

				http.send(HttpMethod.GET, url, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Success is reported as what 6 with the unparsed parameter JSON, and a
						// failure below uses 100 like the other device calls.
						handler.sendMessage(handler.obtainMessage(6, responseInfo.result));
						Log.i("Mytest", "Drivid" + responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String s) {
						handler.sendMessage(handler.obtainMessage(100, s));
						Log.i("Mytest", "Drivid失败" + s);
					}
				});
			}
		}).start();
	}
}
