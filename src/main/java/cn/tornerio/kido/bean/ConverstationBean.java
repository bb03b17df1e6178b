/*
 * Asks the server for user profiles and for a group's member list, each from a new thread with a
 * POST request. Each result reaches the caller's Handler as one Message. Its what is the caller's
 * type on code 0 and the server's code otherwise. A network failure or unreadable response gives
 * 100. Except on network failure, obj holds the raw response text. againLogin reads stored
 * credentials through GainToken and hands the re-login to it.
 */
package cn.tornerio.kido.bean;

import cn.tornerio.kido.util.Constant;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;

public class ConverstationBean {

    /**
     * 获取用户列表
     */
    public static void getUser(final String token, final Handler handler, final int type) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                RequestParams params = new RequestParams();
                // The token goes in the POST body rather than the query string.
                params.addBodyParameter("token", token);
                HttpUtils http = new HttpUtils();

                String url = Constant.API + "/user/profiles/get";
                http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String msg) {

                        // A network failure sends what = 100 with no obj, while a parse failure
                        // below sends 100 with the response text.
                        handler.sendMessage(handler.obtainMessage(100));
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        try {
                            String result = responseInfo.result;
                            Log.i("Mytest", result);
                            JSONObject json = new JSONObject(responseInfo.result);
                            int code = json.getInt("code");

                            if (code == 0) {
                                // Callers should pick a type that differs from every server error
                                // code and from 100, or they cannot tell success from failure; for
                                // example, with type 5, a server code of 5 would look like
                                // success.
                                handler.sendMessage(handler.obtainMessage(type, responseInfo.result));
                            } else {
                                handler.sendMessage(handler.obtainMessage(code, responseInfo.result));
                            }
                        } catch (Exception e) {
                            handler.sendMessage(handler.obtainMessage(100, responseInfo.result));
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    public static void getGroupUser(final String token, final String groupId, final Handler handler, final int type) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                RequestParams params = new RequestParams();
                params.addBodyParameter("token", token);
                // groupId is sent in the query string while the token goes in the body of the same
                // POST.
                params.addQueryStringParameter("groupId", groupId);
                HttpUtils http = new HttpUtils();
                // Cache expiry 0 keeps HttpUtils from returning a stored response, so the member
                // list is fetched fresh each time.
                http.configCurrentHttpCacheExpiry(0);

                String url = Constant.API + "/group/list/user";
                http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        handler.sendMessage(handler.obtainMessage(100));
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject json = new JSONObject(responseInfo.result);
                            int code = json.getInt("code");

                            if (code == 0) {
                                // The same what mapping as getUser: type on code 0, otherwise the
                                // server code, with the raw response as obj.
                                handler.sendMessage(handler.obtainMessage(type, responseInfo.result));
                            } else {
                                handler.sendMessage(handler.obtainMessage(code, responseInfo.result));
                            }
                        } catch (Exception e) {
                            handler.sendMessage(handler.obtainMessage(100, responseInfo.result));
                        }


                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the caller's thread; it reads the saved phone and the "pwd" value through GainToken,
     * then passes them on with the handler and type.
     */
    public static void againLogin(Context context, Handler handler, int type) {


        String phone = GainToken.GetPhone(context);
        String pwd = GainToken.getUser(context, "pwd");
        GainToken.againLogin(phone, pwd, handler, context, type);
    }
}
