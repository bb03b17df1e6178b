package cn.tornerio.kido.util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Fetches a JSON object from a URL on the calling thread.
 */
public class JSONTools {

	public static JSONObject getJSONObject(String path, int timeout, String method, Map<String, String> params)
			throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestMethod(method);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		FileHelp.copy(conn.getInputStream(), bytes);
		conn.disconnect();
		return new JSONObject(bytes.toString("UTF-8"));
	}
}
