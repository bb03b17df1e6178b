// Stands in for the app's backend HTTP API under /robot/api: users, tokens, captchas (sent to the log), groups,
// invitations and applications, uploaded files, audio messages, news and version from the data folder.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final String ISO = "ISO-8859-1";

	static class User {
		String id, phone, password, nickname = "", identity = "", headImg = "", birthday = "", groupId, token;
		String baiduUserId, channelId;
	}

	static class Group {
		String id, owner, name = "宝贝", birthday = "", headImg = "", description = "", deviceId = "";
		int volume = 2, interval = 0;
		final List<String> members = new ArrayList<>();
	}

	/** An invitation (userId invited by byUserId) or an application (userId applying), under its push messageId. */
	static class Pending {
		String kind, groupId, userId, byUserId;
	}

	final HttpServer server;
	final File data;
	PushServer push;
	DeviceStandIn device;
	/** Members a group takes at most. */
	public int memberLimit = 10;
	private final SecureRandom random = new SecureRandom();
	private long nextId = 10000;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, String> captchas = new HashMap<>();
	private final List<String> captchaLog = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, Group> groups = new LinkedHashMap<>();
	private final Map<String, Pending> pending = new HashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Map<String, String> audioSender = new HashMap<>();
	private final Map<String, String> deviceOnline = new HashMap<>();
	private final Map<String, Integer> deviceBinding = new HashMap<>();
	public final List<String> feedback = Collections.synchronizedList(new ArrayList<>());

	ApiServer(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/robot/api/", this::handle);
		server.start();
	}

	/** Every line the SMS gateway would have sent: "SMS to <phone>: <code>". */
	public List<String> captchaLog() {
		return new ArrayList<>(captchaLog);
	}

	/** The last code sent to this phone, or null. */
	public String lastCaptcha(String phone) {
		String code = null;
		for (String line : captchaLog()) {
			if (line.startsWith("SMS to " + phone + ": ")) {
				code = line.substring(line.lastIndexOf(' ') + 1);
			}
		}
		return code;
	}

	/** The baidu channel recorded for the user of this phone, or null. */
	public synchronized String baiduChannel(String phone) {
		User u = byPhone(phone);
		return u == null ? null : u.channelId;
	}

	private void handle(HttpExchange ex) throws IOException {
		String reply;
		try {
			String path = ex.getRequestURI().getPath().substring("/robot/api".length());
			if (path.startsWith("/files/")) {
				serveFile(ex, path.substring("/files/".length()));
				return;
			}
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> upload = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data")) {
				multipart(body, type.substring(type.indexOf("boundary=") + 9), p, upload);
			} else if (type.startsWith("application/x-www-form-urlencoded")) {
				form(new String(body, StandardCharsets.UTF_8), p);
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort()) + "/robot/api";
			Map<String, Object> r;
			synchronized (this) {
				r = answer(path, p, upload, base);
			}
			reply = GSON.toJson(r);
		} catch (Exception e) {
			e.printStackTrace();
			reply = GSON.toJson(r(-1, "msg", String.valueOf(e)));
		}
		send(ex, 200, reply.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
	}

	private Map<String, Object> answer(String path, Map<String, String> p, Map<String, byte[]> upload, String base)
			throws Exception {
		String phone = p.get("phone");
		switch (path) {
		case "/user/login": {
			User u = byPhone(phone);
			if (u == null || !u.password.equals(p.get("password"))) {
				return r(40004, "msg", "wrong phone or password");
			}
			return r(0, "token", newToken(u));
		}
		case "/captcha/send": {
			String action = p.get("action");
			if ("register".equals(action) && byPhone(phone) != null) {
				return r(40003, "msg", "phone already registered");
			}
			if ("find".equals(action) && byPhone(phone) == null) {
				return r(40009, "msg", "phone not registered");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			captchas.put(phone + " " + action, code);
			String line = "SMS to " + phone + ": " + code;
			System.out.println(line);
			captchaLog.add(line);
			return r(0, "msg", "验证码已发送至" + phone);
		}
		case "/user/register": {
			if (byPhone(phone) != null) {
				return r(40003, "msg", "phone already registered");
			}
			if (!takeCaptcha(phone, "register", p.get("captcha"))) {
				return r(40007, "msg", "wrong captcha");
			}
			User u = new User();
			u.id = String.valueOf(++nextId);
			u.phone = phone;
			u.password = p.get("password");
			users.put(u.id, u);
			return r(0, "token", newToken(u));
		}
		case "/user/password/reset": {
			User u = byPhone(phone);
			if (u == null) {
				return r(40009, "msg", "phone not registered");
			}
			if (!takeCaptcha(phone, "find", p.get("captcha"))) {
				return r(40007, "msg", "wrong captcha");
			}
			u.password = p.get("password");
			return r(0);
		}
		case "/version/get": {
			JsonObject v = readData("version.json").getAsJsonObject();
			v.addProperty("url", resolve(v.get("url").getAsString(), base));
			Map<String, Object> r = r(0);
			for (Map.Entry<String, JsonElement> e : v.entrySet()) {
				r.put(e.getKey(), e.getValue());
			}
			return r;
		}
		default:
			break;
		}
		User me = users.get(tokens.get(p.get("token")));
		if (me == null) {
			return r(40008, "msg", "token invalid");
		}
		Group g = groups.get(p.get("groupId"));
		switch (path) {
		case "/user/password/change":
			if (!me.password.equals(p.get("oldPassword"))) {
				return r(40004, "msg", "wrong password");
			}
			me.password = p.get("newPassword");
			return r(0);
		case "/user/profiles/get":
			return profile(me);
		case "/user/profiles/get/byphone": {
			User u = byPhone(phone);
			return u == null ? r(40060, "msg", "no such user") : profile(u);
		}
		case "/user/profiles":
			me.nickname = p.getOrDefault("nickname", me.nickname);
			me.identity = p.getOrDefault("identity", me.identity);
			return r(0);
		case "/user/headimg/update":
			if (!upload.containsKey("file")) {
				return r(-1, "msg", "no file");
			}
			me.headImg = store(upload, ".png", base);
			return r(0, "downloadUrl", me.headImg);
		case "/group/headimg/update":
			if (g == null) {
				return r(40065, "msg", "no such group");
			}
			if (!upload.containsKey("file")) {
				return r(-1, "msg", "no file");
			}
			g.headImg = store(upload, ".png", base);
			return r(0, "downloadUrl", g.headImg);
		case "/user/baidu/info/setup":
			me.baiduUserId = p.get("baiduUserId");
			me.channelId = p.get("channelId");
			System.out.println("baidu channel of " + me.phone + ": " + me.channelId);
			return r(0);
		case "/user/exit":
			tokens.remove(me.token);
			me.token = null;
			me.baiduUserId = null;
			me.channelId = null;
			return r(0);
		case "/group/list/user": {
			if (g == null) {
				return r(40065, "msg", "no such group");
			}
			List<Object> list = new ArrayList<>();
			for (String id : g.members) {
				User u = users.get(id);
				list.add(m("userId", u.id, "nickname", u.nickname, "isOwner", u.id.equals(g.owner), "headImg", u.headImg,
						"phone", u.phone, "identity", u.identity, "birthday", u.birthday));
			}
			return r(0, "users", list);
		}
		case "/group/prifiles/save":
			if (g == null) {
				return r(40065, "msg", "no such group");
			}
			g.name = p.getOrDefault("name", g.name);
			g.birthday = p.getOrDefault("birthday", g.birthday);
			g.description = p.getOrDefault("description", g.description);
			return r(0);
		case "/group/find/byphone": {
			User u = byPhone(phone);
			Group owned = u == null ? null : groups.get(u.groupId);
			if (owned == null || !owned.owner.equals(u.id)) {
				return r(40061, "msg", "not a group owner");
			}
			return r(0, "group", m("groupId", owned.id, "groupName", owned.name, "description", owned.description,
					"headImg", owned.headImg));
		}
		case "/group/user/invitation": {
			if (g == null) {
				return r(40065, "msg", "no such group");
			}
			User u = byPhone(phone);
			if (u == null) {
				return r(40060, "msg", "no such user");
			}
			if (u.groupId != null) {
				return r(40062, "msg", "user already in a group");
			}
			String messageId = push.send(u.id, "invite", "userId", me.id, "nickname", me.nickname, "headImg", me.headImg,
					"groupId", g.id, "groupName", g.name);
			pending.put(messageId, pending("invite", g.id, u.id, me.id));
			return r(0);
		}
		case "/group/user/apply":
			if (g == null) {
				return r(40065, "msg", "group dissolved");
			}
			if (me.groupId != null) {
				return r(40062, "msg", "already in a group");
			}
			if (g.members.size() >= memberLimit) {
				return r(40064, "msg", "group full");
			}
			pending.put(push.send(g.owner, "apply", "userId", me.id, "nickname", me.nickname, "headImg", me.headImg,
					"groupId", g.id), pending("apply", g.id, me.id, null));
			return r(0);
		case "/group/user/response":
		case "/group/owner/response": {
			boolean invite = path.equals("/group/user/response");
			Pending pd = pending.get(p.get("messageId"));
			g = pd == null ? null : groups.get(pd.groupId);
			if (g == null || !pd.kind.equals(invite ? "invite" : "apply")
					|| !(invite ? pd.userId : g.owner).equals(me.id)) {
				return r(40065, "msg", "group dissolved");
			}
			User joiner = users.get(pd.userId);
			boolean yes = "yes".equals(p.get("answer"));
			if (yes && g.members.size() >= memberLimit) {
				return r(40064, "msg", "group full");
			}
			if (yes && joiner.groupId != null) {
				return r(40062, "msg", "already in a group");
			}
			pending.remove(p.get("messageId"));
			if (invite) {
				push.send(pd.byUserId, "invite_result", "result", yes ? 0 : 1, "phone", me.phone, "nickname", me.nickname,
						"headImg", me.headImg, "groupId", g.id);
			} else {
				push.send(joiner.id, "apply_result", "result", yes ? 0 : 1, "phone", me.phone, "nickname", me.nickname,
						"headImg", me.headImg, "groupId", g.id, "groupName", g.name);
			}
			if (yes) {
				for (String id : g.members) {
					if (!id.equals(invite ? pd.byUserId : me.id)) {
						push.send(id, "group_user_add", "userId", joiner.id, "nickname", joiner.nickname, "headImg",
								joiner.headImg, "groupId", g.id, "phone", joiner.phone);
					}
				}
				g.members.add(joiner.id);
				joiner.groupId = g.id;
			}
			return r(0);
		}
		case "/group/user/kick": {
			User u = users.get(p.get("userId"));
			if (g == null || !g.owner.equals(me.id)) {
				return r(40065, "msg", "not the owner of this group");
			}
			if (u == null || !g.members.remove(u.id)) {
				return r(40060, "msg", "no such member");
			}
			u.groupId = null;
			push.send(u.id, "kicked", "userId", me.id, "nickname", me.nickname, "headImg", me.headImg, "groupId", g.id,
					"groupName", g.name);
			for (String id : g.members) {
				if (!id.equals(me.id)) {
					push.send(id, "group_user_quit", "userId", u.id, "nickname", u.nickname, "headImg", u.headImg,
							"groupId", g.id, "phone", u.phone);
				}
			}
			return r(0);
		}
		case "/group/user/quit":
			if (g == null || !g.members.remove(me.id)) {
				return r(40065, "msg", "not in this group");
			}
			me.groupId = null;
			for (String id : g.members) {
				if (g.owner.equals(me.id)) {
					users.get(id).groupId = null;
					push.send(id, "group_dissolve", "nickname", me.nickname, "headImg", me.headImg, "groupId", g.id,
							"groupName", g.name, "phone", me.phone);
				} else {
					push.send(id, id.equals(g.owner) ? "quit" : "group_user_quit", "userId", me.id, "nickname",
							me.nickname, "headImg", me.headImg, "groupId", g.id, "phone", me.phone);
				}
			}
			if (g.owner.equals(me.id)) {
				groups.remove(g.id);
				deviceBinding.remove(g.deviceId);
			}
			return r(0);
		case "/device/prifiles/get":
			if (groupOfDevice(p.get("deviceId")) != null) {
				return r(40054, "msg", "device already in a group");
			}
			return r(0, "group", m("groupId", me.groupId != null ? me.groupId : ""));
		case "/device/prifiles/save":
			g = groupOfDevice(p.get("deviceId"));
			if (g == null) {
				return r(40065, "msg", "device in no group");
			}
			g.interval = Integer.parseInt(p.get("interval"));
			g.volume = Integer.parseInt(p.get("volume"));
			return r(0);
		case "/user/device/binding": {
			Integer code = deviceBinding.get(p.get("deviceId"));
			if (code == null || !me.id.equals(deviceOnline.get(p.get("deviceId")))) {
				return r(40056, "msg", "device not online yet");
			}
			return r(code);
		}
		case "/message/audio/send": {
			if (g == null || !g.members.contains(me.id)) {
				return r(40065, "msg", "not in this group");
			}
			if (!upload.containsKey("file")) {
				return r(-1, "msg", "no file");
			}
			String url = store(upload, ".bin", base);
			String audioId = "a" + (++nextId);
			long time = System.currentTimeMillis();
			audioSender.put(audioId, me.id);
			for (String id : g.members) {
				if (!id.equals(me.id)) {
					push.send(id, "message", "userId", me.id, "groupId", g.id, "timestamp", String.valueOf(time),
							"content", url);
				}
			}
			if (deviceOnline.containsKey(g.deviceId) && device != null && device.id.equals(g.deviceId)) {
				device.hear(url, audioId);
			}
			return r(0, "audioId", audioId, "timestamp", String.valueOf(time));
		}
		case "/news/list": {
			long since = Long.parseLong(p.getOrDefault("timestamp", "0"));
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			JsonArray news = new JsonArray();
			for (JsonElement e : readData("news.json").getAsJsonArray()) {
				JsonObject n = e.getAsJsonObject();
				if (f.parse(n.get("createDate").getAsString()).getTime() > since) {
					if (n.get("type").getAsInt() == 2) {
						n.addProperty("content", resolve(n.get("content").getAsString(), base));
					}
					news.add(n);
				}
			}
			return r(0, "news", news);
		}
		case "/feedback/add":
			feedback.add(me.phone + ": " + p.get("content"));
			System.out.println("feedback from " + me.phone + ": " + p.get("content"));
			return r(0);
		default:
			return r(-1, "msg", "unknown path " + path);
		}
	}

	// ---- the device's side (called by DeviceStandIn) ----

	synchronized String userOfToken(String token) {
		return tokens.get(token);
	}

	synchronized void deviceOffline(String deviceId) {
		deviceOnline.remove(deviceId);
		deviceBinding.remove(deviceId);
	}

	/** The device has joined a network for this user: a new group owned by the user, or 40055 if it has one. */
	synchronized void deviceOnline(String deviceId, String userId) {
		deviceOnline.put(deviceId, userId);
		User u = users.get(userId);
		if (groupOfDevice(deviceId) != null) {
			deviceBinding.put(deviceId, 40055);
		} else if (u != null && u.groupId == null) {
			Group g = new Group();
			g.id = String.valueOf(++nextId);
			g.owner = u.id;
			g.deviceId = deviceId;
			g.members.add(u.id);
			groups.put(g.id, g);
			u.groupId = g.id;
			deviceBinding.put(deviceId, 0);
		} else {
			deviceBinding.put(deviceId, 40062);
		}
		System.out.println("device " + deviceId + " online for user " + userId + ": " + deviceBinding.get(deviceId));
	}

	synchronized void audioRead(String audioId) {
		String sender = audioSender.get(audioId);
		if (users.containsKey(sender)) {
			push.send(sender, "read", "audioId", audioId);
		}
	}

	/** The device speaks into its group: the audio is stored and pushed to every member. */
	synchronized String deviceAudio(String deviceId, byte[] audio) {
		Group g = groupOfDevice(deviceId);
		if (g == null) {
			return null;
		}
		Map<String, byte[]> upload = new HashMap<>();
		upload.put("file", audio);
		String url = store(upload, ".bin", "http://127.0.0.1:" + server.getAddress().getPort() + "/robot/api");
		String audioId = "a" + (++nextId);
		String time = String.valueOf(System.currentTimeMillis());
		audioSender.put(audioId, deviceId);
		for (String id : g.members) {
			push.send(id, "message", "userId", deviceId, "groupId", g.id, "timestamp", time, "content", url);
		}
		return audioId;
	}

	// ---- helpers ----

	private Map<String, Object> profile(User u) {
		Group g = groups.get(u.groupId);
		Map<String, Object> group = g == null ? m() : m("id", g.id, "name", g.name, "deviceId", g.deviceId, "headImg",
				g.headImg, "birthday", g.birthday, "volume", g.volume, "interval", g.interval, "description",
				g.description, "isOwner", g.owner.equals(u.id));
		return r(0, "userId", u.id, "nickname", u.nickname, "identity", u.identity, "headImg", u.headImg, "birthday",
				u.birthday, "group", group);
	}

	private User byPhone(String phone) {
		for (User u : users.values()) {
			if (u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	private Group groupOfDevice(String deviceId) {
		for (Group g : groups.values()) {
			if (g.deviceId.equals(deviceId)) {
				return g;
			}
		}
		return null;
	}

	private String newToken(User u) {
		tokens.remove(u.token);
		u.token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(u.token, u.id);
		return u.token;
	}

	private boolean takeCaptcha(String phone, String action, String code) {
		return code != null && code.equals(captchas.get(phone + " " + action))
				&& captchas.remove(phone + " " + action) != null;
	}

	private static Pending pending(String kind, String groupId, String userId, String byUserId) {
		Pending pd = new Pending();
		pd.kind = kind;
		pd.groupId = groupId;
		pd.userId = userId;
		pd.byUserId = byUserId;
		return pd;
	}

	private String store(Map<String, byte[]> upload, String ext, String base) {
		String name = "f" + (++nextId) + ext;
		files.put(name, upload.get("file"));
		return base + "/files/" + name;
	}

	/** A name in the data folder becomes a URL under /files/; a full URL stays as it is. */
	private static String resolve(String value, String base) {
		return value.isEmpty() || value.startsWith("http") ? value : base + "/files/" + value;
	}

	private JsonElement readData(String name) throws IOException {
		try (Reader in = Files.newBufferedReader(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in);
		}
	}

	private void serveFile(HttpExchange ex, String name) throws IOException {
		byte[] bytes = files.get(name);
		File f = new File(data, name);
		if (bytes == null && name.matches("[\\w.-]+") && !name.startsWith(".") && f.isFile()) {
			bytes = Files.readAllBytes(f.toPath());
		}
		if (bytes == null) {
			send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
		} else {
			send(ex, 200, bytes, "application/octet-stream");
		}
	}

	static void send(HttpExchange ex, int status, byte[] bytes, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	/** Text parts go to p, parts with a filename to files (by field name). */
	private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files)
			throws IOException {
		String s = new String(body, ISO);
		String delim = "--" + boundary;
		int at = s.indexOf(delim);
		while (at >= 0) {
			int start = at + delim.length();
			if (s.startsWith("--", start)) {
				break;
			}
			int next = s.indexOf("\r\n" + delim, start);
			if (next < 0) {
				break;
			}
			String part = s.substring(start + 2, next);
			int split = part.indexOf("\r\n\r\n");
			String head = part.substring(0, split);
			String content = part.substring(split + 4);
			String name = head.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=")) {
				files.put(name, content.getBytes(ISO));
			} else {
				p.put(name, new String(content.getBytes(ISO), StandardCharsets.UTF_8));
			}
			at = next + 2;
		}
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Map<String, Object> r(int code, Object... kv) {
		Map<String, Object> m = m("code", code);
		m.putAll(m(kv));
		return m;
	}
}
