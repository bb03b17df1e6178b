/*
 * Performs one blocking HTTP request with the given method, using the timeout for both connecting
 * and reading, and parses the whole response body as one JSON object. Any network, HTTP-status or
 * parse failure is thrown to the caller.
 */
package cn.tornerio.kido.util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Fetches a JSON object from a URL on the calling thread. Non-null params are sent as a URL-encoded
 * form body.
 */
public class JSONTools {

	public static JSONObject getJSONObject(String path, int timeout, String method, Map<String, String> params)
			throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestMethod(method);
		if (params != null) {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Pairs are joined with & in the map's iteration order, with each key and value
				// encoded as UTF-8; for example phone=1 and name=a b become phone=1&name=a+b. An
				// empty map still sends an empty body.
				body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// copy reads the whole response and closes the input stream.
		FileHelp.copy(conn.getInputStream(), bytes);
		conn.disconnect();
		return new JSONObject(bytes.toString("UTF-8"));
	}
}
