// Stand-in for xUtils 2's RequestParams: query-string, form and file parameters of a request.
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	private final List<String[]> queryParams = new ArrayList<String[]>();
	private final List<String[]> bodyParams = new ArrayList<String[]>();
	private final List<Object[]> fileParams = new ArrayList<Object[]>();
	private final String boundary = "----RequestParams" + Long.toHexString(System.nanoTime());

	public void addQueryStringParameter(String name, String value) {
		queryParams.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		fileParams.add(new Object[] { name, file });
	}

	/** 加上查询参数后的地址（HttpUtils 使用） */
	public String getQueryUrl(String url) {
		if (queryParams.isEmpty()) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + encode(queryParams);
	}

	/** 请求体类型：有文件时为 multipart/form-data，否则为表单（HttpUtils 使用） */
	public String getContentType() {
		return fileParams.isEmpty() ? "application/x-www-form-urlencoded; charset=UTF-8"
				: "multipart/form-data; boundary=" + boundary;
	}

	/** 请求体（HttpUtils 使用） */
	public byte[] getBody() throws IOException {
		if (fileParams.isEmpty()) {
			return encode(bodyParams).getBytes("UTF-8");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String[] p : bodyParams) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0]
					+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n"
					+ (p[1] == null ? "" : p[1]) + "\r\n").getBytes("UTF-8"));
		}
		for (Object[] p : fileParams) {
			File file = (File) p[1];
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0]
					+ "\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// Each file is read whole into memory here, where xUtils 2 streams file parts through
			// its multipart entity.
			out.write(Files.readAllBytes(file.toPath()));
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	private static String encode(List<String[]> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (String[] p : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=')
						.append(p[1] == null ? "" : URLEncoder.encode(p[1], "UTF-8"));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
