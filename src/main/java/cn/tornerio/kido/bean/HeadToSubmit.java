/*
 * Uploads a user or group avatar and submits profile text to the server, reporting each outcome as
 * a message on the caller's Handler. The avatar methods take a local file path, which createFile
 * can produce from a Bitmap, and post that file with the token. On server code 0 they delete any
 * cached copy of the returned image URL under Constant.IMAGES_PATH, save the URL locally, and send
 * what 2. isInside keeps that delete inside the image directory. Transport failures and parse
 * errors become what 100, and other server codes pass through as the what itself.
 */
package cn.tornerio.kido.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import cn.tornerio.kido.util.Constant;
import cn.tornerio.kido.util.MD5;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 修改用户头像
 */
public class HeadToSubmit {

	/**
	 * 上传自己头像
	 * @param path
	 * @param handler
	 */
	public static void getHeadToPath(final String token,final String path,final Handler handler,final Context context,final String phone,final Drawable drawable){
		// The upload runs on a new background thread, and results come back only through handler
		// messages, so the avatar is not yet updated when this method returns.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				RequestParams requestParams = new RequestParams();
				File file = new File(path);

				requestParams.addBodyParameter("file", file);
				requestParams.addQueryStringParameter("token", token);

				HttpUtils httpUtils = new HttpUtils();
				// A cache expiry of 0 keeps an earlier cached response from being reused for this
				// request.
				httpUtils.configCurrentHttpCacheExpiry(0);
				String uri = Constant.API + "/user/headimg/update";
				httpUtils.send(HttpMethod.POST, uri, requestParams,
						new RequestCallBack<String>() {
							/*** 请求失败 */
							@Override
							public void onFailure(HttpException error, String msg) {
								// Transport failure gives what 100, with the library's error text
								// as obj.
								handler.sendMessage(handler.obtainMessage(100, msg));
							}

							/*** 请求成功 */
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								try {
									
									JSONObject json = new JSONObject(responseInfo.result);
									// A body that is not JSON, or that has no "code" key, throws
									// here and falls into the catch, giving what 100 with no text.
									int code = json.getInt("code");
									if(code == 0){
										File filePath = new File(Constant.IMAGES_PATH);
										
										// For example, a downloadUrl ending in "/h/a.jpg" gives
										// the cache name MD5(whole URL) + ".jpg". A URL with no
										// dot makes substring(-1) throw, which ends in what 100
										// before the local record is touched.
										String downloadUrl = json.getString("downloadUrl");
										Log.i("Mytest", "MD5-->"+MD5.getMD5(downloadUrl));
										// 删除本地缓存的旧头像
										File cachedFile = new File(filePath,MD5.getMD5(downloadUrl)+downloadUrl
												.substring(downloadUrl.lastIndexOf(".")));
										// The file is deleted only if its canonical path lies
										// under the image directory, so a suffix that climbs out
										// with "../" is left alone.
										if(isInside(filePath, cachedFile) && cachedFile.exists()){
											cachedFile.delete();
										}
										
										// The URL is saved to the local user record, along with
										// phone, before message 2 is sent.
										UserBean bean = new UserBean(context);
										bean.updateHead(downloadUrl, null, null, phone);
									
										// obs[0] is the Drawable passed in for display and obs[1]
										// is the new URL; receivers must cast in that order.
										Object[] obs = {drawable,downloadUrl};
										// 修改头像
										handler.sendMessage(handler.obtainMessage(2, obs));
									}else if(code == 40008){
										// Server code 40008 maps to what 21 here, while the group
										// upload maps it to 40 and commitID maps it to 50.
										handler.sendMessage(handler.obtainMessage(21));
									}else{
										// Any other server code is sent as the what itself, so it
										// can collide with the local codes 2, 21 or 100 if the
										// server returns those numbers.
										handler.sendMessage(handler.obtainMessage(code));
									}
									
								} catch (Exception e) {
									handler.sendMessage(handler.obtainMessage(100));
									e.printStackTrace();
								}
								
							}

						});
			}
		}).start();
	}
	
	

/**
 * 群组头像上传
 * @param token 
 * @param path 本地图标路径
 * @param handler 
 * @param context
 * @param groupId 群Id
 * @param drawable 展示图片
 */
	public static void getGroupHeadToPath(final String token,final String path,final Handler handler,final Context context,final String groupId,final Drawable drawable){
		// Follows the same flow as getHeadToPath, but adds groupId to the query and saves the URL
		// through GroupBean instead of the user record; this request sets no cache expiry.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
			
				RequestParams requestParams = new RequestParams();
				File file = new File(path);

				requestParams.addBodyParameter("file", file);
				requestParams.addQueryStringParameter("token", token);
				requestParams.addQueryStringParameter("groupId", groupId);

				HttpUtils httpUtils = new HttpUtils();
				String uri = Constant.API + "/group/headimg/update";
				httpUtils.send(HttpMethod.POST, uri, requestParams,
						new RequestCallBack<String>() {
							/*** 请求失败 */
							@Override
							public void onFailure(HttpException error, String msg) {
								handler.sendMessage(handler.obtainMessage(100, msg));
							}

							/*** 请求成功 */
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								try {
									
									JSONObject json = new JSONObject(responseInfo.result);
									
									int code = json.getInt("code");
									if(code == 0){
										File filePath = new File(Constant.IMAGES_PATH);
										
										String downloadUrl = json.getString("downloadUrl");
										Log.i("Mytest", "MD5-->"+MD5.getMD5(downloadUrl));
										// 删除本地缓存的旧头像
										File cachedFile = new File(filePath,MD5.getMD5(downloadUrl)+downloadUrl
												.substring(downloadUrl.lastIndexOf(".")));
										
										if(isInside(filePath, cachedFile) && cachedFile.exists()){
											cachedFile.delete();
										}
										
										
										// updateGroupHead receives only the URL, because no group
										// id is passed at this step.
										GroupBean bean = GroupBean.getInstance(context);
										// 群组头像
										bean.updateGroupHead(downloadUrl);
									
										Object[] obs = {drawable,downloadUrl};
										// 修改头像
										handler.sendMessage(handler.obtainMessage(2, obs));
									}else if(code == 40008){
										handler.sendMessage(handler.obtainMessage(40));
									}else{
										handler.sendMessage(handler.obtainMessage(code));
									}
									
							
								} catch (Exception e) {
									handler.sendMessage(handler.obtainMessage(100));
									e.printStackTrace();
								}
								
							}

						});
			}
		}).start();
	}

	/**
	 * 传递bitmap然后转字节流 生成本地文件
	 * @param photo
	 * @return 本地路径
	 */
	public static String createFile(Bitmap photo) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The whole image is encoded to PNG in memory first, so the byte array holds the full file
		// before anything touches disk.
		photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] b = baos.toByteArray();
		String filename = null;

		try {
			// Names use the pattern yyyyMMddHHmmss, so two calls within the same second write to
			// the same path and the later call overwrites the earlier one.
			filename = Constant.IMAGES_PATH + "/"
					+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
					+ ".png";
			File fi = new File(Constant.IMAGES_PATH);
			if (!fi.exists()) {
				// Creates the image directory and any missing parents on first use; the mkdirs
				// result is not checked.
				fi.mkdirs();
			}

			FileOutputStream out = new FileOutputStream(filename);

			try {
				out.write(b);
				out.flush();
			} finally {
				// The finally block closes the stream even when write or flush throws.
				out.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// filename is assigned before any disk work, so this path is returned even when directory
		// creation or writing failed; it stays null only if building the name throws.
		return filename;
	}

	/**
	 * Both paths are made canonical, which resolves "." and ".." segments and symbolic links,
	 * before they are compared.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		// Appending the separator stops a sibling such as "images2" from matching a base named
		// "images", and it also rejects a file equal to the base itself.
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	/**
	 * 提交自己的昵称，和状态
	 * @param nickName 昵称
	 * @param status 职业
	 * @param handler         操作结果
	 */
	public static void commitID(final String token,final String nickName,final String status,final Handler handler) {

		// Sends token, nickname and identity as POST body fields from a background thread, so only
		// handler messages report the result.
		new Thread(new Runnable() {
			
			public void run() {
                				
				RequestParams requestParams = new RequestParams();
				requestParams.addBodyParameter("token", token);
				requestParams.addBodyParameter("nickname", nickName);
				requestParams.addBodyParameter("identity", status);

				String uri = Constant.API + "/user/profiles";
				HttpUtils httpUtils = new HttpUtils();
				httpUtils.send(HttpMethod.POST, uri, requestParams,
						new RequestCallBack<String>() {
					
							/*** 请求失败 */
							public void onFailure(HttpException error, String msg) {
								// Transport failure gives what 100 with no obj.
								handler.sendMessage(handler.obtainMessage(100));
								
									
							}

							/*** 请求成功 */
							public void onSuccess(ResponseInfo<String> responseInfo) {

								try {
									
									JSONObject json = new JSONObject(responseInfo.result);

									int code = json.getInt("code");
									if(code == 0){
										// Code 0 sends the raw response text as obj with what 3;
										// code 40008 sends the same text with what 50.
										handler.sendMessage(handler.obtainMessage(3,responseInfo.result));
									}else if(code == 40008){
										handler.sendMessage(handler.obtainMessage(50,responseInfo.result));
									}else{
										handler.sendMessage(handler.obtainMessage(code));
									}
									
								} catch (Exception e) {
									handler.sendMessage(handler.obtainMessage(100));
									e.printStackTrace();
								}
								

							}
						});

				
			
			}
		}).start();

	}
	




}
