// Stands in for the robot: its CGI on its own Wi-Fi (wifi_scan, set_params, get_params), coming online for a user
// after a reboot, playing the group's audio (then reported read) and speaking into its group (speak.cgi).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceStandIn {
	final HttpServer server;
	private final ApiServer api;
	/** The device's 12-character id (its QR code). */
	public final String id;
	private final JsonArray networks;
	private final Map<String, String> params = new ConcurrentHashMap<>();
	/** Audio ids the device has played. */
	public final List<String> played = Collections.synchronizedList(new ArrayList<>());

	DeviceStandIn(int port, File data, ApiServer api) throws IOException {
		this.api = api;
		JsonObject d;
		try (Reader in = Files.newBufferedReader(new File(data, "device.json").toPath(), StandardCharsets.UTF_8)) {
			d = JsonParser.parseReader(in).getAsJsonObject();
		}
		id = d.get("id").getAsString();
		networks = d.getAsJsonArray("networks");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/wifi_scan.cgi", ex -> json(ex, ApiServer.m("error", 0, "ap", networks)));
		server.createContext("/get_params.cgi", ex -> json(ex, ApiServer.m("error", 0, "id", id, "wifi_ssid",
				params.getOrDefault("wifi_ssid", ""), "ido_userid", params.getOrDefault("ido_userid", ""))));
		server.createContext("/set_params.cgi", this::setParams);
		server.createContext("/speak.cgi", ex -> {
			String audioId = speak(ex.getRequestBody().readAllBytes());
			text(ex, audioId == null ? "error: the device is in no group" : "sent " + audioId);
		});
		server.start();
	}

	private void setParams(HttpExchange ex) throws IOException {
		ApiServer.form(ex.getRequestURI().getRawQuery(), params);
		text(ex, "ok, joining " + params.get("wifi_ssid"));
		if ("1".equals(params.get("reboot"))) {
			api.deviceOffline(id);
			String userId = params.get("ido_userid");
			Thread t = new Thread(() -> {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					return;
				}
				online(userId);
			});
			t.setDaemon(true);
			t.start();
		}
	}

	/** Comes online for this user at once, as it does after set_params and its reboot. */
	public void online(String userId) {
		api.deviceOnline(id, userId);
	}

	/** Plays an audio pushed to its group, then reports it read. */
	void hear(String url, String audioId) {
		Thread t = new Thread(() -> {
			try (InputStream in = new URL(url).openStream()) {
				in.readAllBytes();
				Thread.sleep(1000);
				played.add(audioId);
				api.audioRead(audioId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Sends this audio into the device's group as the device; returns its audioId, null when in no group. */
	public String speak(byte[] audio) {
		return api.deviceAudio(id, audio);
	}

	private static void json(HttpExchange ex, Object reply) throws IOException {
		ApiServer.send(ex, 200, ApiServer.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8),
				"text/plain; charset=UTF-8");
	}

	private static void text(HttpExchange ex, String reply) throws IOException {
		ApiServer.send(ex, 200, reply.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
	}
}
