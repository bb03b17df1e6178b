// Stand-in for xUtils 2's HttpUtils: GET/POST and file download over HttpURLConnection on a background
// thread, callbacks on the main thread.
package com.lidroid.xutils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

public class HttpUtils {

	/** GET 结果缓存：地址 -> {保存时间, 文本} */
	private static final Map<String, Object[]> CACHE = new HashMap<String, Object[]>();

	/** 本对象的 GET 请求复用多久以内的缓存结果（毫秒），0 为不用缓存 */
	private long cacheExpiry = 0;
	private String charset = "UTF-8";

	public void configCurrentHttpCacheExpiry(long expiry) {
		cacheExpiry = expiry;
	}

	public void configResponseTextCharset(String charSet) {
		charset = charSet;
	}

	public void send(HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, null, callBack);
	}

	/**
	 * This stub's send returns nothing, while xUtils 2's send returns an HttpHandler through which
	 * the request can be cancelled.
	 */
	public void send(final HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		final long expiry = cacheExpiry;
		final String textCharset = charset;
		// This stub starts a new thread for each request, where xUtils 2 runs its requests on a
		// shared thread pool.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String fullUrl = params == null ? url : params.getQueryUrl(url);
					if (method == HttpMethod.GET && expiry > 0) {
						synchronized (CACHE) {
							Object[] hit = CACHE.get(fullUrl);
							if (hit != null && System.currentTimeMillis() - (Long) hit[0] < expiry) {
								success(main, callBack, (String) hit[1]);
								return;
							}
						}
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
					conn.setUseCaches(false);
					conn.setRequestMethod(method.name());
					if (method == HttpMethod.POST) {
						byte[] body = params == null ? new byte[0] : params.getBody();
						if (params != null) {
							conn.setRequestProperty("Content-Type", params.getContentType());
						}
						conn.setDoOutput(true);
						conn.setFixedLengthStreamingMode(body.length);
						OutputStream out = conn.getOutputStream();
						copy(new ByteArrayInputStream(body), out, body.length, 0, true, main, callBack);
						out.close();
					}
					if (failed(conn, main, callBack)) {
						return;
					}
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					InputStream in = conn.getInputStream();
					copy(in, data, conn.getContentLengthLong(), 0, false, main, callBack);
					in.close();
					String text = new String(data.toByteArray(), textCharset);
					if (method == HttpMethod.GET && expiry > 0) {
						synchronized (CACHE) {
							CACHE.put(fullUrl, new Object[] { System.currentTimeMillis(), text });
						}
					}
					success(main, callBack, text);
				} catch (Exception e) {
					failure(main, callBack, new HttpException(e.getMessage(), e), e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * 下载到 target（自动建目录）。autoResume：文件已有内容时只取余下部分；autoRename：按服务器给的
	 * Content-Disposition 文件名改名。
	 */
	public void download(final String url, final String target, final boolean autoResume,
			final boolean autoRename, final RequestCallBack<File> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File file = new File(target).getAbsoluteFile();
					file.getParentFile().mkdirs();
					long have = autoResume && file.exists() ? file.length() : 0;
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setUseCaches(false);
					if (have > 0) {
						conn.setRequestProperty("Range", "bytes=" + have + "-");
					}
					if (failed(conn, main, callBack)) {
						return;
					}
					boolean append = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
					long done = append ? have : 0;
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file, append);
					copy(in, out, done + conn.getContentLengthLong(), done, false, main, callBack);
					out.close();
					in.close();
					String disposition = conn.getHeaderField("Content-Disposition");
					int at = disposition == null ? -1 : disposition.indexOf("filename=");
					if (autoRename && at >= 0) {
						String name = new File(disposition.substring(at + 9).replace("\"", "").trim()).getName();
						File named = new File(file.getParentFile(), name);
						if (name.length() > 0 && file.renameTo(named)) {
							file = named;
						}
					}
					final File result = file;
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<File>(result));
						}
					});
				} catch (Exception e) {
					failure(main, callBack, new HttpException(e.getMessage(), e), e.getMessage());
				}
			}
		}).start();
	}

	/** 状态码不是 2xx 时报失败 */
	private static boolean failed(HttpURLConnection conn, Handler main, RequestCallBack<?> callBack)
			throws IOException {
		int status = conn.getResponseCode();
		if (status < 300) {
			return false;
		}
		String reason = conn.getResponseMessage();
		failure(main, callBack, new HttpException(status + " " + reason, null), reason);
		return true;
	}

	private static void copy(InputStream in, OutputStream out, final long total, long done,
			final boolean uploading, Handler main, final RequestCallBack<?> callBack) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			done += n;
			final long current = done;
			// This stub posts progress after every read of up to 4096 bytes, where xUtils 2
			// throttles download progress to the callback's rate, by default once a second.
			main.post(new Runnable() {
				@Override
				public void run() {
					callBack.onLoading(total, current, uploading);
				}
			});
		}
	}

	private static void success(Handler main, final RequestCallBack<String> callBack, final String text) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(new ResponseInfo<String>(text));
			}
		});
	}

	private static void failure(Handler main, final RequestCallBack<?> callBack,
			final HttpException error, final String msg) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, msg);
			}
		});
	}
}
