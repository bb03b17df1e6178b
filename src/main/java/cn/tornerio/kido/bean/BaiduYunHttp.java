/*
 * Reports the user's push-service ids to the app server, logs the user out on the server, and
 * checks the server for version information. Each public method starts its own thread and sends
 * one GET request through a new xUtils HttpUtils, so no state is shared between calls. Binding and
 * logout results are only written to the log. The version check is the only call that reports
 * back: it sends the raw JSON to the caller's Handler.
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
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;

public class BaiduYunHttp {

    /**
     * 获取推送服务对象
     */
    public static void getBaiduReceiver(final String token, final String baiduuserid,
            final String channelid) {

        // The request is started from a new thread, so this method returns at once and gives no
        // result to the caller.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String url = Constant.API + "/user/baidu/info/setup";
                Log.i("Mytest", "百度云绑定url====?" + url);

                RequestParams params = new RequestParams();
                // All four values go in the query string because the request is a GET; clientType
                // is always sent as "1".
                params.addQueryStringParameter("token", token);
                params.addQueryStringParameter("baiduUserId", baiduuserid);

                params.addQueryStringParameter("channelId", channelid);

                params.addQueryStringParameter("clientType", "1");

                HttpUtils http = new HttpUtils();

                http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {

                        Log.i("Mytest", "百度云绑定失败-------------------》" + msg);

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            // The body must be a JSON object with an integer "code"; a missing
                            // field or invalid JSON is caught below and logged as a failure.
                            JSONObject json = new JSONObject(responseInfo.result);
                            int code = json.getInt("code");
                            Log.i("Mytest", "百度云绑定Code-------------------》" + json.toString());
                            // Only code 0 counts as a successful binding; any other code has
                            // already been logged in full on the line above and is otherwise
                            // ignored.
                            if (code == 0) {
                                Log.i("Mytest", "百度云绑定成功-------------------》");
                            }
                        } catch (Exception e) {
                            Log.i("Mytest", "百度云绑定失败-------------------》");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 解除绑定推送服务器数据
     *
     * @param token 用户登陆成功获取的通行证
     */
    public static void unbundlingBaiduReceiver(final String token) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The token is concatenated straight into the URL here, rather than added through
                // RequestParams as in the binding call.
                String url = Constant.API + "/user/exit" + "?" + "token=" + token;
                HttpUtils http = new HttpUtils();
                http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Log.d("Mytest", "百度云解除绑定失败-------------------》");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        try {
                            JSONObject json = new JSONObject(responseInfo.result);
                            int code = json.getInt("code");
                            // Code 0 means the server accepted the logout; other codes are logged,
                            // and JSON parse errors are swallowed without a log entry.
                            if (code == 0) {
                                Log.d("Mytest", "百度云解除绑定成功-------------------》");
                            } else {
                                Log.d("Mytest", "百度云绑定失败-------------------》" + code);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 检查版本更新
     */
    public static void getUpdateManager(final Handler handler) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = Constant.API + "/version/get";

                HttpUtils http = new HttpUtils();
                http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

                    // No message is sent on a network failure, so the Handler simply hears
                    // nothing.
                    @Override
                    public void onFailure(HttpException error, String msg) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        try {
                            JSONObject json = new JSONObject(responseInfo.result);
                            int code = json.getInt("code");
                            if (code == 0) {
                                // On code 0 the whole response string is sent as obj with what =
                                // 1102; non-zero codes and parse errors send no message.
                                handler.sendMessage(handler
                                        .obtainMessage(1102,
                                                responseInfo.result));
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            }
        }).start();
    }
}
